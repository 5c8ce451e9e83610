/*
 * Tracks whether the pro item has been bought through Google Play in-app billing, and runs a
 * purchase when asked. The item's SKU is the app package name plus ".pro". The constructor calls
 * connect(), which creates an IabHelper and starts setup. The inner receiver gets the setup,
 * inventory and purchase callbacks, updates the cached flags and sends broadcasts. After a
 * successful setup, onConnected either launches a pending purchase or queries the inventory; the
 * helper is disposed once the inventory loads with no purchase pending, or once a purchase
 * finishes.
 */
package com.briravex.initd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.utilities.IabHelper;
import com.android.vending.billing.utilities.IabResult;
import com.android.vending.billing.utilities.Inventory;
import com.android.vending.billing.utilities.Purchase;
import com.briravex.utilities.LogUtilities;

public class InAppPurchaseObserver {
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
		/**
		 * Boolean extra of the pro-state broadcast; it has the same key as BILLING_AVAILABILITY,
		 * but the two ride on different actions.
		 */
		public static final String PRO_VERSION_INSTALLED = "state";

	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
		public static final String BILLING_AVAILABILITY = "state";

	/**
	 * How long hasPayedFor trusts a cached answer before reconnecting: 12 × 3,600,000 = 43,200,000
	 * ms (12 hours) when paid, 1 hour when not.
	 */
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 3600000;
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 1 * 3600000;

	/**
	 * One listener object for all three helper callbacks, so every asynchronous result lands back
	 * in this observer's fields.
	 */
	private class InAppPurchaseEventsReceiver implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
		@Override
		public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
			LogUtilities.show(this, String.format("%s: Purchase finished: %s, purchase: %s", TAG, (result != null) ? result.toString() : "-", (purchase != null) ? purchase.toString() : "-"));
			if (result.isSuccess()) {
				// Only a successful result refreshes the check time and flag; on failure the old
				// cached state stays and only the disconnect in onPurchaseFinished runs.
				iHasPayedForCheckTime = System.currentTimeMillis();
				iHasPayedFor = purchase.getSku().equals(iProPackageName);
				if (iHasPayedFor) LogUtilities.show(this, String.format("%s: PRO package %s been buyed", TAG, iHasPayedFor ? "has" : "hasn't"));
				notifyProVersionAvailabilityStateChanged();
			}
			onPurchaseFinished();
		}

		@Override
		public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
			LogUtilities.show(this, String.format("%s: Query inventory finished %s errors", TAG, result.isSuccess() ? "without" : "with"));
			if (result.isSuccess()) {
				iHasPayedForCheckTime = System.currentTimeMillis();
				// Owning the pro SKU in the queried inventory is what counts as paid; a refunded
				// or never-bought item leaves the flag false.
				iHasPayedFor = inventory.hasPurchase(iProPackageName);
				LogUtilities.show(this, String.format("%s: PRO features state: %s", TAG, iHasPayedFor ? "Unlocked" : "Locked"));
				notifyProVersionAvailabilityStateChanged();
			}
			onQueryInventoryLoaded();
		}

		@Override
		public void onIabSetupFinished(IabResult result) {
			iBillingSupported = result.isSuccess();
			LogUtilities.show(this, String.format("%s: %s", TAG, iBillingSupported ? "Supported" : "Not supported by device: " + result.toString()));
			notifyBillingAvailabilityStateChanged();
			// onConnected dereferences iHelper, so it is skipped when the helper has already been
			// cleared.
			if (iBillingSupported && (iHelper != null)) onConnected();
		}
	}
	
	public static final String PRO_PACKAGE_SUFFIX = ".pro";
	public static final int LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE = 10001;
 	private static final String TAG = "Billing";
	private final Context iContext;
	private final String iProPackageName;
	private final InAppPurchaseEventsReceiver iInAppPurchaseEventsReceiver;
	private boolean iBillingSupported, iConnected;
	private long iHasPayedForCheckTime = 0;
	private boolean iHasPayedFor = false;
	private IabHelper iHelper;
	private Activity iActivity = null;
	private boolean iBuyStarted = false;

	InAppPurchaseObserver(final Context context) {
		super();
		iContext = context;
		iInAppPurchaseEventsReceiver = new InAppPurchaseEventsReceiver();
		iProPackageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
		iConnected = false;
		connect();
	}
	
	private synchronized void connect() {
		// Does nothing while a helper exists, so repeated calls from hasPayedFor or buyProVersion
		// don't start a second setup; any exception disposes and clears the helper.
		if (iHelper == null) try {
			String key = "BASE64_PUBLIC_KEY_PLACEHOLDER";
			iHelper = new IabHelper(iContext, key);
			iHelper.enableDebugLogging(true);
			iHelper.startSetup(iInAppPurchaseEventsReceiver);
		} catch (Exception e) { LogUtilities.show(this, e); disconnect(); }
	}
	
	private synchronized void disconnect() {
		try {
			try { if (iHelper != null) iHelper.dispose(); } catch (Exception e) { LogUtilities.show(this, e); }
		} finally {
			iHelper = null;
			iConnected = false;
		}
	}
	
	private synchronized void onConnected() {
		try {
			iConnected = true;
			// A buy requested while setup was running is launched here; otherwise the connection
			// is used to refresh ownership.
			if (iBuyStarted && (iActivity != null)) buyProVersion();
			else iHelper.queryInventoryAsync(iInAppPurchaseEventsReceiver);
		} catch (Exception e) { LogUtilities.show(this, e); }
	}
	    
	private synchronized void onQueryInventoryLoaded() {
		// While a purchase is pending, the helper stays connected so the purchase flow can run on
		// it.
		if (! iBuyStarted) disconnect();
    }
	
	private synchronized void onPurchaseFinished() {
		disconnect();
    }
	
	private void notifyProVersionAvailabilityStateChanged() {
		// Writes the time only when paid; Main.hasPayedFor treats this timestamp as a recent
		// license check.
		if (iHasPayedFor) ApplicationPreferences.putLong(iContext, "last-license-verification-time", System.currentTimeMillis());
    	iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(PRO_VERSION_INSTALLED, iHasPayedFor));
	}
	
	private void notifyBillingAvailabilityStateChanged() {
    	iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(BILLING_AVAILABILITY, iBillingSupported));
	}
	
	private synchronized void buyProVersion() {
		LogUtilities.show(this, String.format("%s: Launching purchase flow activity", TAG));
		iHelper.launchPurchaseFlow(iActivity, iProPackageName, LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE, iInAppPurchaseEventsReceiver, null);
	}

	/**
	 * Returns false with no action until setup has reported billing support. Otherwise it stores
	 * the activity and marks a buy as started. With no helper it reconnects, so onConnected
	 * launches the flow; with a connected helper it launches now; while setup is still running it
	 * waits for onConnected. True means the request was accepted, not that anything was bought.
	 */
	public synchronized boolean buyProVersion(final Activity activity) {
		if (iBillingSupported) try {
			iActivity = activity;
			iBuyStarted = true;
			if (iHelper == null) connect();
			else if (iConnected) buyProVersion();
			return true;
		} catch (Exception e) { LogUtilities.show(this, e); iBuyStarted = false; }
		return false;
	}
	
	public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE) {
			// The pending flag is cleared before the helper parses the result, so a later
			// inventory load can disconnect again.
			iBuyStarted = false;
			if (iHelper != null) return iHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}
	
	public synchronized void cancelBuyProVersion() {
		// Without an activity, onConnected queries the inventory instead of launching the flow;
		// iBuyStarted itself is left set.
		iActivity = null;
	}
	
	public boolean isBillingSupported() {
    	return iBillingSupported;
    }

	public boolean hasPayedFor() {
		long cacheTime = iHasPayedFor ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO;
		// Expired cache triggers an asynchronous reconnect, so this call still returns the old
		// value and the fresh one arrives by broadcast.
		if (iHasPayedForCheckTime+cacheTime < System.currentTimeMillis()) connect();
		return iHasPayedFor;
	}
}
