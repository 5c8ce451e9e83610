// Stand-in for the Google Mobile Ads SDK (no package registry serves it), written from this app's
// callers only. Answers: no ad is available, so loadAd reports onRewardedVideoAdFailedToLoad (no
// fill) unless a test has called setAdAvailable(true); then loadAd reports loaded and show reports
// opened, started, onRewarded, completed and closed. All reports are posted to the main thread;
// pause, resume and destroy are accepted.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private static final int ERROR_CODE_NO_FILL = 3;
	private static volatile boolean iAdAvailable = false;
	private RewardedVideoAdListener iListener;

	/**
	 * Only for tests' own calls: makes later loads find an ad (false by default).
	 */
	public static void setAdAvailable(boolean available) {
		iAdAvailable = available;
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		iListener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		final boolean available = iAdAvailable;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (available) iListener.onRewardedVideoAdLoaded();
				else iListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
			}
		});
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				iListener.onRewardedVideoAdOpened();
				iListener.onRewardedVideoStarted();
				iListener.onRewarded(new RewardItem() {});
				iListener.onRewardedVideoCompleted();
				iListener.onRewardedVideoAdClosed();
			}
		});
	}

	public void pause(Context context) {}

	public void resume(Context context) {}

	public void destroy(Context context) {}
}
