package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtilities {

	public static boolean permissionGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(Activity activity, String permission, int requestCode) {
		ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
	}

	/**
	 * Asks for the permissions not granted yet; true only when something was asked.
	 */
	public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) if (! permissionGranted(activity, permission)) missing.add(permission);
		if (missing.isEmpty()) return false;
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		return true;
	}

	/**
	 * True when no mandatory permission was denied in the results. A mandatory permission missing
	 * from a non-empty result was granted before the request; empty results mean a cancelled request.
	 */
	public static boolean permissionsGranted(String[] permissions, String[] mandatory, int[] grantResults) {
		List<String> mandatoryList = Arrays.asList(mandatory);
		for (int i = 0; i < permissions.length; i++) if (mandatoryList.contains(permissions[i]) && (grantResults[i] != PackageManager.PERMISSION_GRANTED)) return false;
		return grantResults.length > 0;
	}
}
