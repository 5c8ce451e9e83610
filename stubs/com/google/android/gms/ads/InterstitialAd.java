// Stand-in for the Google Mobile Ads SDK (no package registry serves it), written from this app's
// callers only. Answers: loadAd makes the ad loaded (it stays loaded after show); show reports
// onAdClosed to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private AdListener iListener;
	private boolean iLoaded = false;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}

	public void setAdListener(AdListener listener) {
		iListener = listener;
	}

	public void loadAd(AdRequest request) {
		iLoaded = true;
	}

	public boolean isLoaded() {
		return iLoaded;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				iListener.onAdClosed();
			}
		});
	}
}
