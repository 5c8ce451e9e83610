// Stand-in for the Google Mobile Ads SDK (no package registry serves it), written from this app's
// callers only. Answers: nothing by itself; AdView and InterstitialAd call these hooks.
package com.google.android.gms.ads;

/**
 * Ad events; subclasses override the ones they need.
 */
public class AdListener {
	public void onAdLoaded() {}

	public void onAdClosed() {}
}
