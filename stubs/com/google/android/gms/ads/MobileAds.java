// Stand-in for the Google Mobile Ads SDK (no package registry serves it), written from this app's
// callers only. Answers: initialize is accepted; each call gives a new RewardedVideoAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	private MobileAds() {}

	public static void initialize(Context context, String applicationId) {}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd();
	}
}
