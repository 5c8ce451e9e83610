/*
 * Manages banner, interstitial and rewarded ads for activities, gated by Main's isShowingAds flag
 * and a stored cookies-consent flag. Banners are set up by setAdsVisibility and re-checked in
 * onAdLoaded, and they must be paused, resumed and destroyed along with their activity. The same
 * lifecycle calls also reach the rewarded ad cached per activity in iRewardedAds. Interstitials
 * are loaded up front, and showInterstitialAd then shows only one in three attempts, counted in
 * preferences across launches. SDK initialization happens once per process through the shared
 * iInitialized flag.
 */
package com.briravex.initd;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

import java.util.HashMap;
import java.util.Map;

public class AdsUtilities {
	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
    /**
     * Last banner attached by setAdsVisibility; destroyAds clears it only when it destroys that
     * same view.
     */
    private static AdView iCurrentAdView = null;
    private static boolean iInitialized = false;
    /**
     * Holds at most one rewarded ad per activity, and keeps the activity reference, until
     * destroyAds removes the entry.
     */
    private static Map<Activity,RewardedAd> iRewardedAds = new HashMap<Activity,RewardedAd>();
    
    /**
     * Waits briefly off the main thread; onPostExecute then calls show on the main thread, as the
     * AsyncTask contract provides.
     */
    private static class ShowInterstitialTask extends AsyncTask<Void,Void,Void> {
    	private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;
    	
    	private final InterstitialAd iInterstitialAd;

    	ShowInterstitialTask(InterstitialAd interstitialAd, AdListener listener) {
    		iInterstitialAd = interstitialAd;
    		// The listener is attached before execution, so close events reach the caller.
    		iInterstitialAd.setAdListener(listener);
    	}

		@Override
		protected Void doInBackground(Void... unused) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			iInterstitialAd.show();
		}
    }
    
    private static void initialize(Activity activity) {
    	// Later calls are no-ops, so the ad unit id read from the first activity is the one used.
    	if (! iInitialized) {
    		MobileAds.initialize(activity, activity.getString(R.string.ad_unit_id));
    		iInitialized = true;
    	}
    }
    
    /**
     * A new request is built on each call; the two listed ids mark devices that receive test ads.
     */
    private static AdRequest getAdRequest() {
	    return new AdRequest.Builder()
		    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
		    .addTestDevice("319AE7768E9F698CC37C75DF2B56002F")
	    	.build();
    }
    
    public static void onAdLoaded(Activity activity) {
    	// The flag is checked again at load time because it may have changed since the request was
    	// sent. A loaded banner is hidden if ads are now off, and the show time is only recorded
    	// when the banner is shown.
    	boolean showAds = Main.getInstance().isShowingAds(); 
		AdView adView = activity.findViewById(R.id.ads);
		if (showAds) ApplicationPreferences.putLong(activity, LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		adView.setVisibility(showAds?View.VISIBLE:View.GONE);
    }
    
    public static synchronized void setAdsVisibility(Activity activity, AdLoadedListener listener) {
	    AdView adView = activity.findViewById(R.id.ads);
	    iCurrentAdView = adView;
    	boolean showAds = Main.getInstance().isShowingAds() && isCookiesConsentObtained(activity);
   	    // The listener is attached before loadAd, so onAdLoaded cannot be missed.
   	    initialize(activity);

   	    // Without consent the banner stays GONE and no request is made, although the SDK is still
   	    // initialized.
   	    adView.setVisibility(showAds ? View.VISIBLE : View.GONE);
		adView.setAdListener(listener);
    	if (showAds && isCookiesConsentObtained(activity)) {
    		adView.loadAd(getAdRequest());
    	}
    }

    public static void refreshInterstitialAd(Activity activity, InterstitialAd interstitialAd) {
    }

    public static synchronized void destroyAds(Activity activity) {
		AdView adView = null;
		try {
			adView = activity.findViewById(R.id.ads);
    		adView.destroy();
		} catch (Exception exception) {
    		LogUtilities.show(AdsUtilities.class, exception);
		} finally {
			// Runs even when findViewById or destroy throws; if the lookup failed, adView is null,
			// which clears the field only when it was already null.
			if (iCurrentAdView == adView) iCurrentAdView = null;
		}
		RewardedAd ad = iRewardedAds.get(activity);
		if (ad != null) {
			try {
				ad.destroy();
			} catch (Exception exception) {
				LogUtilities.show(AdsUtilities.class, exception);
			} finally {
				// The entry is dropped even if destroy throws, so the cache does not keep a
				// destroyed activity alive.
				iRewardedAds.remove(activity);
			}
		}
    }

    /**
     * Each part is caught separately, so a missing banner view does not stop the rewarded ad from
     * pausing.
     */
    public static synchronized void pauseAds(Activity activity) {
    	try {
    		AdView adView = activity.findViewById(R.id.ads);
    		adView.pause();
    	} catch (Exception exception) {
    		LogUtilities.show(AdsUtilities.class, exception);
    	}
		RewardedAd rewardedAd = iRewardedAds.get(activity);
		if (rewardedAd != null) {
			try {
				rewardedAd.pause();
    		} catch (Exception exception) {
    			LogUtilities.show(AdsUtilities.class, exception);
    		}
		}
    }
    
    public static synchronized void resumeAds(Activity activity) {
    	try {
    		AdView adView = activity.findViewById(R.id.ads);
    		adView.resume();
    	} catch (Exception exception) {
    		LogUtilities.show(AdsUtilities.class, exception);
    	}
		RewardedAd rewardedAd = iRewardedAds.get(activity);
		if (rewardedAd != null) {
			try {
				rewardedAd.resume();
    		} catch (Exception exception) {
    			LogUtilities.show(AdsUtilities.class, exception);
    		}
		}
    }
    
    public static boolean isCookiesConsentObtained(Context context) {
    	return ApplicationPreferences.getBoolean(context, COOKIES_CONSENT_OBTAINED_KEY, false);
    }
    
    public static void setCookiesConsentObtained(Context context) {
    	ApplicationPreferences.putBoolean(context, COOKIES_CONSENT_OBTAINED_KEY, true);
    }

    public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
    	if (! AdsUtilities.isCookiesConsentObtained(activity)) {
			// Returns true once the policy page has been launched with the consent key, so the
			// caller can wait instead of loading ads.
			HtmlActivity.show(activity, "file:///android_asset/cookies_policy.html", COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button, R.string.exit_button, true);
				return true;
    	} else return false;
    }

    /**
     * Returns null when ads are off. When consent is missing, the ad object is still created but
     * never loaded, so isLoaded stays false and showInterstitialAd treats it as not shown.
     */
    public static InterstitialAd loadInterstitialAd(Activity activity) {
        InterstitialAd interstitialAd = null; 
   	    initialize(activity);
        boolean showAds = Main.getInstance().isShowingAds();
        if (showAds) {
        	interstitialAd = new InterstitialAd(activity);
        	interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
        	if (isCookiesConsentObtained(activity)) {
        		interstitialAd.loadAd(getAdRequest());
        	}
        }
        return interstitialAd;
    }
    
    public static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd, AdListener listener) {
    	boolean shown = false;
    	if (interstitialAd != null && interstitialAd.isLoaded() && Main.getInstance().isShowingAds()) {
    		// The counter is saved before the test, so it grows on every offer of a loaded ad.
    		// With stored values 0, 1, 2 and 3, the ad shows on 0 and 3, that is, the first and
    		// fourth attempts.
    		int attempts = ApplicationPreferences.getInteger(activity, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
    		ApplicationPreferences.putInteger(activity, NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, attempts + 1);
    		if ((attempts % 3) == 0) {
	    		ApplicationPreferences.putLong(activity, LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
	    		ApplicationPreferences.putInteger(activity, NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInteger(activity, NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
	    		AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitialAd, listener));
	    		shown = true;
    		}
    	}   	
    	// When nothing is shown, onAdClosed is called at once, so the caller's follow-up runs
    	// either way.
    	if (! shown && (listener != null)) listener.onAdClosed();
    }
    
    public interface OnRewardedAdEvent {
    	void onRewardedAdLoading();
    	void onRewardedAdDisplayed();
    	void onRewardedAdLoadError();
    }
    
    /**
     * Three flags drive it: iRequested means a caller is waiting to see the ad, iLoaded that a
     * video is ready, and iRewarded that the user earned the reward during the current showing.
     */
    public static class RewardedAd implements RewardedVideoAdListener {
    	private final Activity iActivity;
    	private final RewardedVideoAd iRewardedAd;
    	private boolean iRequested = false, iLoaded = false, iRewarded = false;
    	private OnRewardedAdEvent iListener;
    	
	    RewardedAd(Activity activity, OnRewardedAdEvent listener) {
	    	iActivity = activity;
	    	iRewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
	    	iRewardedAd.setRewardedVideoAdListener(this);
	    	iListener = listener;
	    }
	    
		@Override
		public void onRewardedVideoAdLeftApplication() {}

		@Override
		public void onRewardedVideoAdLoaded() {
			iLoaded = true;
			// A load that finishes with no pending request only marks the ad ready for a later
			// show.
			if (iRequested) iRewardedAd.show();
			iRequested = false;
		}

		@Override
		public void onRewardedVideoAdOpened() {}

		@Override
		public void onRewardedVideoStarted() {}

		@Override
		public void onRewardedVideoAdClosed() {
			iLoaded = false;
			// Closing without a reward reports nothing to the listener.
			if (iRewarded && (iListener != null)) {
				iListener.onRewardedAdDisplayed();
			}
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int error) {
			boolean requested = iRequested;
			iRequested = false;
			// Load errors reach the listener only while a show request is pending; failed preloads
			// stay silent.
			if (requested && (iListener != null)) {
				iListener.onRewardedAdLoadError();
			}
		}

		@Override
		public void onRewardedVideoCompleted() {
			iLoaded = false;
			// Preloads the next video for later use, unless the activity is gone.
			if (! iActivity.isDestroyed()) iRewardedAd.loadAd(iActivity.getString(R.string.rewarded_ad_unit_id), getAdRequest());
		}

		@Override
		public void onRewarded(RewardItem reward) {
			iRewarded = true;
		}

		/**
		 * Returns true when a ready video is shown at once. Otherwise it reports loading and
		 * returns false, and the video shows from onRewardedVideoAdLoaded if the load succeeds.
		 * The activity argument only supplies the ad unit id.
		 */
		public boolean show(Activity activity) {
	    	iRequested = true;
	    	iRewarded = false;
			if (iLoaded) {
				onRewardedVideoAdLoaded();
				return true;
			} else {
		    	if (iListener != null) iListener.onRewardedAdLoading();
		    	iRewardedAd.loadAd(activity.getString(R.string.rewarded_ad_unit_id), getAdRequest());
		    	return false;
			}
	    }

		public void pause() {
			// Clearing the request keeps a load that completes while paused from showing the video
			// later.
			iRequested = false;
	    	iRewardedAd.pause(iActivity);
	    }
	    
	    public void resume() {
			iRewardedAd.resume(iActivity);
	    }
	    
	    public void destroy() {
	    	iRewardedAd.destroy(iActivity);
	    }
    }
    
    public static RewardedAd instanceRewardedAd(Activity activity, OnRewardedAdEvent listener) {
    	initialize(activity);
    	// Paid users get null, so callers must check the result before calling show.
    	if (Main.getInstance().hasPayedFor()) return null;
    	else {
    		// A later call for the same activity returns the cached ad with its first listener;
    		// the new listener is ignored.
    		if (! iRewardedAds.containsKey(activity))
    			iRewardedAds.put(activity, new RewardedAd(activity, listener));
    		return iRewardedAds.get(activity);
    	}
    }
}
