// Stand-in for the Google Mobile Ads SDK (no package registry serves it), written from this app's
// callers only. Answers: a plain grey View that layouts can inflate; loadAd reports onAdLoaded to the
// listener on the main thread; pause, resume and destroy are accepted.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener iListener;

	public AdView(Context context) {
		this(context, null);
	}

	/** A light grey strip marks where the banner shows. */
	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
		setBackgroundColor(0xFFE0E0E0);
	}

	public void setAdListener(AdListener listener) {
		iListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				iListener.onAdLoaded();
			}
		});
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {}
}
