package com.briravex.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class PackageManagerUtilities {

	/**
	 * The signatures of the installed package, or null when they can't be read.
	 */
	@SuppressWarnings("deprecation")
	public static Signature[] getSignature(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
		} catch (Exception e) {
			LogUtilities.show(PackageManagerUtilities.class, e);
			return null;
		}
	}
}
