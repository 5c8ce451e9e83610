/*
 * show packs the URL, the preference key, two string resource ids for the button labels and the
 * terminate flag into extras, and onCreate reads them back under the same keys. Both buttons
 * finish the activity and return to the caller. The outcome is seen only through the stored
 * preference, not through an activity result.
 */
package com.briravex.initd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.briravex.utilities.LogUtilities;

/**
 * Shows a page with an Accept button, which stores true under the preference key, and an Exit
 * button, which may end the app through Main.terminate.
 */
public class HtmlActivity extends Activity {
	private static final String URL_EXTRA = "url";
	private static final String PREFERENCE_KEY_EXTRA = "preference-key";
	private static final String ACCEPT_TEXT_ID_EXTRA = "accept-text-id";
	private static final String EXIT_TEXT_ID_EXTRA = "exit-text-id";
	private static final String TERMINATE_ON_EXIT_EXTRA = "terminate-on-exit";

	/**
	 * Returns as soon as the activity is started, before the user answers.
	 */
	public static void show(Activity activity, String url, String preferenceKey, int acceptTextId, int exitTextId, boolean terminateOnExit) {
		Intent intent = new Intent(activity, HtmlActivity.class);
		intent.putExtra(URL_EXTRA, url);
		intent.putExtra(PREFERENCE_KEY_EXTRA, preferenceKey);
		intent.putExtra(ACCEPT_TEXT_ID_EXTRA, acceptTextId);
		intent.putExtra(EXIT_TEXT_ID_EXTRA, exitTextId);
		intent.putExtra(TERMINATE_ON_EXIT_EXTRA, terminateOnExit);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);
		// Final so the click listeners can read the extras when a button is pressed.
		final Intent intent = getIntent();
		((WebView) findViewById(R.id.webview)).loadUrl(intent.getStringExtra(URL_EXTRA));
		Button accept = findViewById(R.id.accept);
		// The label must be a string resource id passed by show; the default 0 is not a resource
		// id.
		accept.setText(intent.getIntExtra(ACCEPT_TEXT_ID_EXTRA, 0));
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only Accept writes the preference; Exit leaves it unchanged.
				ApplicationPreferences.putBoolean(HtmlActivity.this, intent.getStringExtra(PREFERENCE_KEY_EXTRA), true);
				finish();
			}
		});
		Button exit = findViewById(R.id.exit);
		exit.setText(intent.getIntExtra(EXIT_TEXT_ID_EXTRA, 0));
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				// The caller's next checkRunnable then finishes it and ends the process.
				if (intent.getBooleanExtra(TERMINATE_ON_EXIT_EXTRA, false)) Main.getInstance().terminate();
			}
		});
		LogUtilities.show(this, "Class created");
	}
}
