package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one progress dialog per activity, from show until hide.
 */
public class ProgressDialogViewer {
	private static final Map<Activity, ProgressDialog> iDialogs = new HashMap<Activity, ProgressDialog>();

	/**
	 * Showing again for the same activity only updates the message of the dialog already shown.
	 */
	public static void show(Activity activity, String message) {
		ProgressDialog dialog = iDialogs.get(activity);
		if (dialog == null) {
			dialog = new ProgressDialog(activity);
			iDialogs.put(activity, dialog);
		}
		dialog.setMessage(message);
		dialog.show();
	}

	public static void hide(Activity activity) {
		ProgressDialog dialog = iDialogs.remove(activity);
		if (dialog != null) dialog.dismiss();
	}
}
