/*
 * Brings up the launcher activity, then reports both as text and as a picture. start builds the
 * activity, idles the main looper and flushes fragment transactions, so the preference screen and
 * any first-start dialog exist before anything is read. print walks the screen depth first, one
 * line per preference. The picture draws the activity window and then the dialog window onto one
 * bitmap, because the dialog lives in a separate window.
 */
package com.briravex.initd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way Android does (the manifest's Application, then the launcher activity),
 * prints what the screen shows and saves it as target/screen.png. Not a test: it runs only when
 * named, with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.getFragmentManager().executePendingTransactions();
		System.out.println("Screen: " + activity.getTitle());
		print(((PreferencesActivity.PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.list)).getPreferenceScreen(), "");
		// Only the latest dialog is looked at; if its message view is missing, an empty message is
		// printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			TextView message = dialog.findViewById(R.id.description);
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + (message != null ? message.getText() : ""));
		}
		View decor = activity.getWindow().getDecorView();
		// Native graphics mode makes draw produce real pixels, and the bitmap takes the decor
		// view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			// Centres the dialog by shifting the canvas by half the size difference: for example,
			// a 1080 by 1920 screen and a 900 by 600 dialog place it at 90, 660.
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	private static void print(Preference preference, String indent) {
		CharSequence summary = preference.getSummary();
		if (preference instanceof TwoStatePreference) {
			TwoStatePreference checkBox = (TwoStatePreference) preference;
			// A two-state preference shows its on or off summary when that one is set, otherwise
			// its plain summary, prefixed by [x] or [ ].
			if ((checkBox.isChecked() ? checkBox.getSummaryOn() : checkBox.getSummaryOff()) != null) summary = checkBox.isChecked() ? checkBox.getSummaryOn() : checkBox.getSummaryOff();
			summary = "[" + (checkBox.isChecked() ? "x" : " ") + "] " + summary;
		}
		System.out.println(indent + preference.getTitle() + " | " + summary + (preference.isEnabled() ? "" : " (disabled)"));
		// Groups recurse with two more spaces of indent, so the printed lines mirror the nesting.
		if (preference instanceof PreferenceGroup) for (int i = 0; i < ((PreferenceGroup) preference).getPreferenceCount(); i++) print(((PreferenceGroup) preference).getPreference(i), indent + "  ");
	}
}
