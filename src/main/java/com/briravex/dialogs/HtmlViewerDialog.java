package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.initd.R;
import com.briravex.utilities.LogUtilities;

/**
 * Shows either a text stored in the preferences or a page given by its url in a WebView.
 */
public class HtmlViewerDialog extends AlertDialog {

	/**
	 * Shows the text stored under key, read as mimeType.
	 */
	public HtmlViewerDialog(Context context, SharedPreferences preferences, String key, String mimeType) {
		super(context);
		init().loadDataWithBaseURL(null, preferences.getString(key, ""), mimeType, "UTF-8", null);
		LogUtilities.show(this, "Class created");
	}

	public HtmlViewerDialog(Context context, String url) {
		super(context);
		init().loadUrl(url);
		LogUtilities.show(this, "Class created");
	}

	private WebView init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.html_viewer_dialog, null, false);
		setView(view);
		return view.findViewById(R.id.webview);
	}
}
