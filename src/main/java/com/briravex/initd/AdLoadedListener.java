/*
 * Ad listener bound to one activity; once a banner loads, it hands off to AdsUtilities.onAdLoaded
 * to show or hide that activity's banner.
 */
package com.briravex.initd;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdLoadedListener extends AdListener {
	private final Activity iActivity;
	
	public AdLoadedListener(Activity activity) {
		iActivity = activity;
	}
	
	protected Activity getActivity() {
		return iActivity;
	}
	
	@Override
	public void onAdLoaded() {
		AdsUtilities.onAdLoaded(getActivity());
	}
}
