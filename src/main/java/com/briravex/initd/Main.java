/*
 * Application subclass whose single instance is reachable through getInstance. It owns the billing
 * observer, a promo-code verifier and a root-preferred shell process. Activities call
 * checkRunnable first, which checks the package signature, the ads consent dialog and runtime
 * permissions in turn, and ends the app when a check fails. Pro access comes from hasPayedFor: a
 * full promo registration, then a recent license verification stored by the billing observer, then
 * the observer's cached state. canUseProFeatures also accepts a rewarded ad watched within 24
 * hours or a small promo registration.
 */
package com.briravex.initd;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.widget.Toast;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.RSA;
import com.briravex.utilities.ShellProcess;

import java.util.ArrayList;
import java.util.List;

public class Main extends Application {
	public static final String ACTION_ON_REWARDED_AD_DISPLAYED = Main.class.getName() + ".ON_REWARDED_AD_DISPLAYED";
    public static final String TAG = "InitD";
	private static final String[] REQUESTED_PERMISSIONS = new String[] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.FOREGROUND_SERVICE,
	};
	private static final String ACCOUNT_TYPE_LEGACY_IMAP = "com.google.android.legacyimap";
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	public static final String[] AVAILABLE_ACCOUNT_TYPES = new String[] { ACCOUNT_TYPE_GOOGLE, ACCOUNT_TYPE_LEGACY_IMAP };
	private static final boolean ADD_ONLY_GOOGLE_ACCOUNTS = false;
	private static final String LAST_REWARDED_AD_VISUALIZATION_TIME_KEY = "last-rewarded-ad-visualization-time";

	/**
	 * Checks the stored registration key against the device accounts; each check's result is
	 * cached until clear() resets the flags and reloads the accounts.
	 */
	private class PromoCodeVerifier {
		private static final String ACCEPT_ALL_PACKAGES_MODIFIER = "*";
		private static final String ACCEPT_ALL_ACCOUNTS_MODIFIER = "*";
		private boolean iFullRegistered, iSmallRegistered;
		private final List<String> iAccounts = new ArrayList<String>();
		private boolean iFullRegistrationVerified = false, iSmallRegistrationVerified = false;

		private void loadAccountsData() {
			Account[] accounts = AccountManager.get(getBaseContext()).getAccounts();
			iAccounts.clear();
			// Keeps the names of accounts whose type is in AVAILABLE_ACCOUNT_TYPES; the break
			// stops one account from being added twice.
			for (Account account : accounts) for (String type : AVAILABLE_ACCOUNT_TYPES) if (type.equals(account.type)) {
				iAccounts.add(account.name);
				break;
			}
		}
		
		/**
		 * Decrypts the trimmed key with the private key held in a raw resource; returns null for a
		 * null key or any exception.
		 */
		private String decodeKey(final String key) {
			if (key != null) try {
				return RSA.rsaDecrypt(RSA.readPrivateKeyFromFile(getResources().openRawResource(R.raw.promo_codes_key)), key.trim());
			} catch (Exception e) { LogUtilities.show(this, e); }
			return null;
		}
		
		/**
		 * The decrypted key must split into exactly three comma fields: the package (or "*"), an
		 * account, and an expiry in milliseconds, where 0 means no expiry. Returns the first given
		 * account equal to the second field. For example, a key decoding to "*,*,0" matches the
		 * accounts {"*"} and never expires.
		 */
		protected String isRegistered(final String[] accounts) {
			String key = ApplicationPreferences.getString(getBaseContext(), "pro-version-key", null);
			if (key != null) {
				String decodedKey = decodeKey(key);
				if (decodedKey != null) {
					String[] chunks = decodedKey.split(",");
					if (chunks.length == 3) if (((chunks[0].equals(getPackageName())) || (chunks[0].equals(ACCEPT_ALL_PACKAGES_MODIFIER))) && (chunks.length == 3)) {
						for (String account : accounts) if (chunks[1].equals(account)) {
							long expirationDate = Long.parseLong(chunks[2]);
							if ((expirationDate == 0) || (expirationDate > System.currentTimeMillis())) return account;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Full registration needs the stored account to be among the loaded device accounts and
		 * the key to be bound to that account.
		 */
		public boolean isFullRegistered() {
			if (! iFullRegistrationVerified) {
				iFullRegistrationVerified = true;
				iFullRegistered = false;
				String account = ApplicationPreferences.getString(getBaseContext(), "pro-version-account", "");
				if ((account != null) && (iAccounts.contains(account)) && (isRegistered(new String[] { account }) != null)) iFullRegistered = true;
			}
			return iFullRegistered;
		}
		
		/**
		 * Small registration holds when the raw key equals an entry of the fixed list, or when the
		 * decrypted key's account field is the "*" wildcard.
		 */
		public boolean isSmallRegistered() {
			if (! iSmallRegistrationVerified) {
				iSmallRegistrationVerified = true;
				iSmallRegistered = false;
				String key = ApplicationPreferences.getString(getBaseContext(), "pro-version-key", null);
				for (String allowedKey : new String[] { "PROMO_CODE_PLACEHOLDER" }) if (allowedKey.equals(key)) {
					iSmallRegistered = true;
					break;
				}
				if (! iSmallRegistered) if (isRegistered(new String[] { ACCEPT_ALL_ACCOUNTS_MODIFIER }) != null) iSmallRegistered = true;
			}
			return iSmallRegistered;
		}

		public void clear() {
			loadAccountsData();
			iFullRegistrationVerified = iSmallRegistrationVerified = false;
		}
		
		public String[] getAccounts() {
			return iAccounts.toArray(new String[iAccounts.size()]);
		}
	}

	public static final String BASE64_PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER";
	public static final String BACKGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "background-service";
	/**
	 * Compared against Signature.hashCode() in testSignatures; any one match accepts the package.
	 */
	private static final int[] VALID_SIGNS = { 90925382, 971007396 };
	private static final int REQUEST_PERMISSIONS = 104;
	/**
	 * FOREGROUND_SERVICE is requested but may be refused; only these permissions must be granted
	 * for the app to continue.
	 */
	private static final String[] MANDATORY_PERMISSIONS = new String[] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
	};
	private static Main iInstance = null;
	/**
	 * Per-process flags: a passed startup check, a permission request already issued, and a
	 * pending termination.
	 */
	private boolean iRunnableChecked = false, iPermissionsRequested = false, iTerminated = false;
	private InAppPurchaseObserver iInAppPurchaseObserver;
	private PromoCodeVerifier iPromoCodeVerifier;
	private ShellProcess iShellProcess;
	
	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		iPromoCodeVerifier = new PromoCodeVerifier();
		// Accounts are loaded at startup so isFullRegistered can compare the stored account
		// against them.
		iPromoCodeVerifier.loadAccountsData();
		LogUtilities.setTag(TAG);
		// Preferences are set up before the billing observer, whose constructor starts setup and
		// whose callbacks write a preference.
		ApplicationPreferences.initialize(this);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_PREFERRED);
		LogUtilities.show(this, String.format("Class created (current app version is %s and sdk version is %d)", getString(R.string.app_version), Build.VERSION.SDK_INT));
        createNotificationsChannels();
	}
	
    private void createNotificationsChannels() {
        // Notification channels only exist from Android O on; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(BACKGROUND_SERVICE_NOTIFICATION_CHANNEL_ID, getString(R.string.running_in_background), NotificationManager.IMPORTANCE_MIN);
			// Clearing the sound keeps the minimum-importance background notification silent.
			channel.setSound(null, null);
			channel.setDescription(getString(R.string.running_in_background));
			notificationManager.createNotificationChannel(channel);
		}
	}

    public boolean canBuyProVersion() {
    	return iInAppPurchaseObserver.isBillingSupported();
    }
    
	private boolean testSignatures() {
		boolean result = false;
		Signature[] signs = PackageManagerUtilities.getSignature(this, getPackageName());
		// The break exits only the inner loop; remaining signatures are still checked but cannot
		// reset the result.
		if (signs != null) for (Signature sign : signs) for (int i = 0; i < VALID_SIGNS.length; i++) if (sign.hashCode() == VALID_SIGNS[i]) {
			result = true;
			break;
		}
		return result;
	}
	
	private void showEndDialog(final Activity activity, final String message) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(R.string.error);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.exit_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
				// Kills the process after finishing the activity, so the app cannot continue past
				// the error.
				terminate(true);
			}
		});
		dialog.show();
	}
	
	/**
	 * Once terminate() has flagged the app, any activity calling this finishes and the process is
	 * killed. Until the first full pass, the checks run in order: signature, then the consent
	 * dialog, then the permission request. Each of these returns false; a failed signature also
	 * shows a blocking dialog. Only when all three pass is the success remembered, so later calls
	 * return true at once.
	 */
	public boolean checkRunnable(final Activity activity) {
		if (iTerminated) {
			activity.finish();
			terminate(true);
			return false;
		} else if (! iRunnableChecked) if (! testSignatures()) {
			showEndDialog(activity, activity.getString(R.string.invalid_app_signature));
		} else if (AdsUtilities.showCookiesConsentDialogIfNeeded(activity)) {
			return false;
		} else if (requestPermissions(activity)) {
			return false;
		} else iRunnableChecked = true;
		return iRunnableChecked;
	}
	
	public boolean isRunnableChecked() {
		return iRunnableChecked;
	}
	
	private void terminate(boolean forced) {
		try {
			// The flag is set in finally, so it holds even when the kill throws; the public
			// terminate() only sets it and leaves the kill to checkRunnable.
			try { if (forced) android.os.Process.killProcess(android.os.Process.myPid()); } catch (Exception e) { LogUtilities.show(this, e); }
		} finally {
			iTerminated = true;
		}
	}
	
	public void terminate() {
		terminate(false);
	}
	
	public boolean terminated() {
		return iTerminated;
	}

	private static final String LAST_LICENSE_VERIFICATION_TIME_KEY = "last-license-verification-time";
	private static final long PRO_FEATURES_CHECK_TIME = 3 * 3600000;

	public boolean hasPayedFor() {
		if (iPromoCodeVerifier.isFullRegistered()) return true;
		// A license verification written at time T counts as paid until T + 3 × 3,600,000 = T +
		// 10,800,000 ms, without asking the billing observer.
		if (ApplicationPreferences.getLong(this, LAST_LICENSE_VERIFICATION_TIME_KEY, 0) + PRO_FEATURES_CHECK_TIME > System.currentTimeMillis()) return true;
		return iInAppPurchaseObserver.hasPayedFor();
	}
	
    public boolean isShowingAds() {
    	return ! hasPayedFor();
    }

    public boolean canUseProFeatures(boolean ignoreRewardedAdVisualization) {
		if (hasPayedFor()) return true;
		// Callers pass true to judge access without the temporary rewarded-ad grant.
		if (! ignoreRewardedAdVisualization) if (isRewardedAdIntervalActive()) return true;
		if (iPromoCodeVerifier.isSmallRegistered()) return true;
		return false;
	}
	
	public boolean canUseProFeatures() {
		return canUseProFeatures(false);
	}
	
	public void buyProVersion(final Activity activity) {
		iInAppPurchaseObserver.buyProVersion(activity);
	}
	
    private boolean isRewardedAdIntervalActive() {
    	return getRewardedAdIntervalEndTime() > System.currentTimeMillis();
    }

    public long getRewardedAdIntervalEndTime() {
    	// End time is the last ad display plus 24 × 3,600,000 = 86,400,000 ms; with no stored time
    	// the default 0 gives an end long past, so the grant is inactive.
    	return ApplicationPreferences.getLong(this, LAST_REWARDED_AD_VISUALIZATION_TIME_KEY, 0) + (24 * 3600000);
    }
    
    public void displayRewardedAd(final Activity activity) {
    	AdsUtilities.RewardedAd rewardedAd = AdsUtilities.instanceRewardedAd(activity, new AdsUtilities.OnRewardedAdEvent() {
			// Returns null once the activity is finishing or destroyed, so the toasts are skipped
			// rather than shown on a dead window.
			private Activity getActivity() { return ((! activity.isFinishing()) && (! activity.isDestroyed())) ? activity : null; }

			@Override
			public void onRewardedAdLoading() {
				Activity activityObj = getActivity();
				if (activityObj != null) Toast.makeText(activityObj, R.string.loading_rewarded_ad, Toast.LENGTH_LONG).show();
		    }
		    
			@Override
		    public void onRewardedAdLoadError() {
				Activity activityObj = getActivity();
				if (activityObj != null) Toast.makeText(activityObj, R.string.cannot_load_rewarded_ad, Toast.LENGTH_LONG).show();
		    }
		    
			@Override
		    public void onRewardedAdDisplayed() {
				// The time is stored even if the activity is gone; the broadcast lets open screens
				// refresh their pro state.
				ApplicationPreferences.putLong(Main.this.getBaseContext(), LAST_REWARDED_AD_VISUALIZATION_TIME_KEY, System.currentTimeMillis());
				Activity activityObj = getActivity();
				if (activityObj != null) Toast.makeText(activityObj, R.string.you_are_pro_for_24_hours_from_now, Toast.LENGTH_LONG).show();
				Main.this.sendBroadcast(new Intent(ACTION_ON_REWARDED_AD_DISPLAYED));
	    	}
		});
		// No ad is shown when instanceRewardedAd returns null.
		if (rewardedAd != null) rewardedAd.show(activity);
    }

    public void showPremiumFeatureDialog(final Activity activity) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, getString(R.string.premium_feature_advertisement));
		dialog.setTitle(R.string.information);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.buy_it), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyProVersion(activity);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.show_rewarded_ad), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayRewardedAd(activity);
			}
		});
		dialog.show();
    }

    /**
     * Activities forward results here; true means the billing helper handled the purchase request
     * code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return iInAppPurchaseObserver.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean requestPermissions(Activity activity) {
		if (! iPermissionsRequested) {
			// The request is attempted only once per process; true means a request was issued,
			// which holds back checkRunnable until the result comes in.
			iPermissionsRequested = PermissionUtilities.requestPermissions(activity, REQUESTED_PERMISSIONS, REQUEST_PERMISSIONS);
			if (iPermissionsRequested) return true;
		}
		return false;
	}
	
	public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS) {
			// Only the mandatory permissions decide; a refusal of one of them shows the blocking
			// exit dialog.
			if (PermissionUtilities.permissionsGranted(permissions, MANDATORY_PERMISSIONS, grantResults)) return true;
			else showEndDialog(activity, activity.getString(R.string.not_all_required_permissions_has_been_granted));
		}
		return false;
	}

	public boolean isRegistrationKeyValid() {
		// Clearing first discards the cached checks, so a key or account stored since the last
		// check is evaluated anew.
		iPromoCodeVerifier.clear();
		if (iPromoCodeVerifier.isFullRegistered()) return true;
		if (iPromoCodeVerifier.isSmallRegistered()) return true;
		return false;
	}
	
	public void clearRegistration() {
		iPromoCodeVerifier.clear();
	}
	
	public String[] getRegistrationAvailableAccounts() {
		return iPromoCodeVerifier.getAccounts();
	}

	public boolean isShellProcessConnected() {
		return iShellProcess.isConnected();
	}
	
	public void terminateShellProcess() {
		iShellProcess.disconnect();
	}
	
	public static Main getInstance() {
		return iInstance;
	}
}
