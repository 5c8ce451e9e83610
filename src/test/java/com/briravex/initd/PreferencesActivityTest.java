/*
 * Exercises the settings screen together with the app's licence, ads and permission logic under
 * Robolectric. Most tests call launch and then click preferences by key. They read the outcome
 * from the latest dialog, the latest toast, the next started activity or a value stored through
 * ApplicationPreferences. Pro access is checked from several sources: a rewarded ad within its
 * window, a registration key, or a recent licence check, while the purchase flow here ends
 * cancelled. State lives in shared preferences and the Main singleton, so each test sets what it
 * needs before the call that reads it.
 */
package com.briravex.initd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PreferencesActivityTest extends AppTestSupport {
	/**
	 * One hour in milliseconds, used to place stored timestamps on either side of the time limits
	 * that the pro checks apply.
	 */
	private static final long HOUR = 3600000;

	private static String message(Dialog dialog) {
		// Reads the message view that the app's dialog layouts share; a dialog without
		// R.id.description makes this throw on the null view.
		return ((TextView) dialog.findViewById(R.id.description)).getText().toString();
	}

	private static WebView webView(Dialog dialog) {
		return dialog.findViewById(R.id.webview);
	}

	private static void accept(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTheScreenBehindTheSignatureCheck() {
		// The activity is built directly here so the checks see exactly what a first start
		// produces.
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
		// Flushes the pending fragment transactions so the preference screen exists before
		// preferences are looked up.
		activity.getFragmentManager().executePendingTransactions();
		// The invalid-signature dialog shows on this start, yet the notification channel, the pro
		// offer, the summaries and the toolbar menu are still set up behind it.
		assertEquals(app.getString(R.string.invalid_app_signature), message(dialog()));
		assertTrue(dialog().isShowing());
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("background-service"));
		assertTrue(Main.getInstance().canBuyProVersion());
		assertEquals(app.getString(R.string.no_folder_set), preference("folder-name").getSummary());
		assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
		assertTrue(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.buy_it).isVisible());
	}

	@Test
	public void cookieConsentAcceptStoresItAndExitEndsTheApp() throws Exception {
		launch();
		// Without stored consent the call returns true and opens the cookies page as its own
		// activity.
		assertTrue(AdsUtilities.showCookiesConsentDialogIfNeeded(activity));
		Intent intent = nextStarted();
		HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/cookies_policy.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		// Accepting finishes the page and stores consent, so a second call returns false and opens
		// nothing.
		page.findViewById(R.id.accept).performClick();
		assertTrue(page.isFinishing());
		assertTrue(AdsUtilities.isCookiesConsentObtained(app));
		assertFalse(AdsUtilities.showCookiesConsentDialogIfNeeded(activity));
		page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		// Exiting from a fresh page instead makes checkRunnable answer false and finishes the
		// settings activity as well.
		page.findViewById(R.id.exit).performClick();
		assertTrue(page.isFinishing());
		assertFalse(Main.getInstance().checkRunnable(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void permissionsAreRequestedAndADeniedMandatoryOneEndsTheApp() throws Exception {
		launch();
		// Returns true when a request was made; storage reading and foreground service are asked
		// for together in one request.
		assertTrue(Main.getInstance().requestPermissions(activity));
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(permission.READ_EXTERNAL_STORAGE, permission.FOREGROUND_SERVICE), Arrays.asList(request.requestedPermissions));
		// Denying only the foreground-service permission shows no dialog, so storage reading is
		// the only one treated as mandatory.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertFalse(dialog() != null && dialog().isShowing());
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertEquals(app.getString(R.string.not_all_required_permissions_has_been_granted), message(dialog()));
	}

	@Test
	public void choosingTheFolderStoresItAndShowsItsPathAndScripts() throws Exception {
		// The folder holds one .sh and one .txt file; only the .sh file counts while all-files is
		// off.
		String treeUri = scriptsFolder("Scripts", "a.sh", "echo a", "b.txt", "b");
		launch();
		click("folder-name");
		Intent picker = nextStarted();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// Delivers the tree URI as the system picker would; the app stores the URI itself but
		// shows it as a path under external storage.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(treeUri)));
		assertEquals(treeUri, ApplicationPreferences.getString(app, "folder-name", null));
		assertEquals(Environment.getExternalStorageDirectory() + "/Scripts", preference("folder-name").getSummary());
		// Once a folder is set, the run entry is enabled.
		assertTrue(preference("run-scripts-now").isEnabled());
		assertEquals("1 script file in the selected folder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void folderSelectionActivityReturnsTheChosenFolder() throws Exception {
		// Two real folders under the cache directory, one of them with a name that fails the
		// regular expression passed in the intent.
		File root = new File(app.getCacheDir(), "root");
		new File(root, "bad name").mkdirs();
		new File(root, "Scripts").mkdirs();
		Intent intent = new Intent().putStringArrayListExtra("root-folders", new ArrayList<>(Arrays.asList(root.getPath())))
				.putExtra("folder-name-regexp", "^[a-zA-Z0-9_\\-\\.]+$").putExtra("folder-name-error-message", "letters only");
		FolderSelectionActivity picker = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup().get();
		ListView folders = picker.findViewById(R.id.folders);
		// Each choice clicks position 0 and then the folder's position; after the first click the
		// adapter holds bad name at position 1.
		folders.performItemClick(null, 0, 0);
		assertEquals("bad name", folders.getAdapter().getItem(1));
		folders.performItemClick(null, 1, 0);
		// Selecting a name that fails the regular expression shows the error text from the intent
		// and keeps the activity open.
		picker.findViewById(R.id.select).performClick();
		assertEquals("letters only", ShadowToast.getTextOfLatestToast());
		folders.performItemClick(null, 0, 0);
		folders.performItemClick(null, 2, 0);
		picker.findViewById(R.id.select).performClick();
		assertTrue(picker.isFinishing());
		// A valid choice finishes the activity with the folder's full path in the selected-folder
		// extra.
		assertEquals(new File(root, "Scripts").getPath(), shadowOf(picker).getResultIntent().getStringExtra("selected-folder"));
	}

	@Test
	public void delayIsStoredWithNoDelayAsNegative() throws Exception {
		launch();
		click("scripts-execution-delay");
		((NumberPicker) dialog().findViewById(R.id.number_picker)).setValue(15);
		((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(false);
		// An unchecked box means a real delay, so 15 is stored as it is and shown in seconds.
		accept(dialog());
		assertEquals(15, ApplicationPreferences.getInteger(app, "scripts-execution-delay", 0));
		assertEquals("15 seconds", preference("scripts-execution-delay").getSummary());
		click("scripts-execution-delay");
		// Reopening the dialog restores the picker from the stored value.
		assertEquals(15, ((NumberPicker) dialog().findViewById(R.id.number_picker)).getValue());
		((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
		accept(dialog());
		// Checking no delay stores the same number negated, and the summary then reads no delay.
		assertEquals(-15, ApplicationPreferences.getInteger(app, "scripts-execution-delay", 0));
		assertEquals(app.getString(R.string.no_delay), preference("scripts-execution-delay").getSummary());
	}

	@Test
	public void turningRootOnRunsTheRootCheck() throws Exception {
		launch();
		// Checking the box stores it and runs the root check at once, reporting the outcome as a
		// toast; here root is acquired.
		click("try-to-run-scripts-with-root-privileges");
		assertTrue(((CheckBoxPreference) preference("try-to-run-scripts-with-root-privileges")).isChecked());
		assertTrue(ApplicationPreferences.getBoolean(app, "try-to-run-scripts-with-root-privileges", false));
		assertEquals(app.getString(R.string.root_privileges_acquired), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void executeAllFilesCountsEveryFile() throws Exception {
		ApplicationPreferences.putString(app, "folder-name", scriptsFolder("All", "a.sh", "echo a", "b.txt", "b"));
		launch();
		// While the option is off, its summary says that only .sh files run.
		assertEquals("Only .sh files are run", ((CheckBoxPreference) preference("execute-all-files-in-selected-folder")).getSummaryOff());
		click("execute-all-files-in-selected-folder");
		assertTrue(ApplicationPreferences.getBoolean(app, "execute-all-files-in-selected-folder", false));
		// Turning it on recounts the folder, and the toast now includes the .txt file.
		assertEquals("2 script files in the selected folder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastExecutionResultsShowForProOnly() throws Exception {
		// A report is seeded directly so the entry has content to show.
		ApplicationPreferences.putString(app, "last-execution-results", "<p>report</p>");
		launch();
		click("show-last-execution-results");
		// Without pro the click shows the premium advert message instead of the report.
		assertEquals(app.getString(R.string.premium_feature_advertisement), message(dialog()));
		pro();
		click("show-last-execution-results");
		// With pro the stored HTML is loaded unchanged into the dialog's web view.
		assertEquals("<p>report</p>", shadowOf(webView(dialog())).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void rewardedAdGivesPro() throws Exception {
		launch();
		click("show-rewarded-ad");
		// No ad is available at first, so the click only shows a load-failure toast and grants
		// nothing.
		assertEquals(app.getString(R.string.cannot_load_rewarded_ad), ShadowToast.getTextOfLatestToast());
		assertFalse(Main.getInstance().canUseProFeatures());
		RewardedVideoAd.setAdAvailable(true);
		// Availability is reset in finally so that a failing click cannot leave ads available for
		// the tests that follow.
		try {
			click("show-rewarded-ad");
		} finally {
			RewardedVideoAd.setAdAvailable(false);
		}
		// Watching the ad grants pro for 24 hours.
		assertEquals(app.getString(R.string.you_are_pro_for_24_hours_from_now), ShadowToast.getTextOfLatestToast());
		assertTrue(Main.getInstance().canUseProFeatures());
	}

	@Test
	public void buyProVersionFromPreferenceAndMenuEndsUnpaid() throws Exception {
		launch();
		// The preference and the menu item each start a purchase flow, and both end with the user
		// cancelling, so each log line appears twice and nothing is paid for.
		click("buy-pro-version");
		shadowOf(activity).clickMenuItem(R.id.buy_it);
		idle();
		assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("Launching purchase flow")).count());
		assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.msg.contains("User cancelled")).count());
		assertFalse(Main.getInstance().hasPayedFor());
		assertFalse(Main.getInstance().canUseProFeatures());
	}

	@Test
	public void registrationKeyAfterSevenClicksOnAppVersion() throws Exception {
		launch();
		// Seven clicks on the version entry start key registration, which first asks for access to
		// accounts.
		for (int i = 0; i < 7; i++) click("app_version");
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(permission.GET_ACCOUNTS, request.requestedPermissions[0]);
		// The grant is recorded on the application as well as reported to the activity's callback.
		shadowOf(app).grantPermissions(permission.GET_ACCOUNTS);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent chooser = nextStarted();
		assertNotNull(chooser);
		// The account is added before the chooser's result arrives, so the registration can tie
		// the key to it, as the stored pro account shows later.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		Dialog registration = dialog();
		assertTrue(registration instanceof RegistrationDialog);
		((EditText) registration.findViewById(R.id.key)).setText("unknown");
		accept(registration);
		// An unknown key is rejected with a toast, and the dialog stays open for another try.
		assertEquals(app.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(registration.isShowing());
		((EditText) registration.findViewById(R.id.key)).setText("PROMO_CODE_PLACEHOLDER");
		accept(registration);
		assertEquals(app.getString(R.string.registration_key_is_valid), ShadowToast.getTextOfLatestToast());
		assertFalse(registration.isShowing());
		assertEquals("user@example.com", ApplicationPreferences.getString(app, "pro-version-account", null));
		// The argument true leaves out the rewarded-ad grant, as the 23-hour case below shows, so
		// this holds only through the key.
		assertTrue(Main.getInstance().canUseProFeatures(true));
	}

	@Test
	public void moreAppsUserDataPolicyAndLicences() throws Exception {
		launch();
		// Each about entry is checked by what it opens: a store page intent, or a dialog whose web
		// view loads a given address.
		click("more_by_ryo_software");
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", store.getDataString());
		click("user_data_policy");
		assertEquals("https://developer.example/android-apps-privacy.html#user-data-policy", shadowOf(webView(dialog())).getLastLoadedUrl());
		click("free-software-licenses");
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf(webView(dialog())).getLastLoadedUrl());
	}

	@Test
	public void olderPlainFolderPathIsDroppedWithANoticeShownOnce() throws Exception {
		// Seeds preferences as version 2.0 with a plain folder path and consent, then initializes
		// again so the upgrade step runs on them.
		ApplicationPreferences.getPreferences(app).edit().putFloat("preferences-version", 2.0f).putString("folder-name", "/sdcard/Scripts")
				.putBoolean("cookies-consent-obtained", true).commit();
		ApplicationPreferences.initialize(app);
		launch();
		// The upgrade drops the plain path and also clears cookie consent, then shows the
		// folder-permissions notice.
		assertFalse(ApplicationPreferences.hasKey(app, "folder-name"));
		assertFalse(AdsUtilities.isCookiesConsentObtained(app));
		Dialog notice = dialog();
		assertEquals(app.getString(R.string.android_q_folder_permissions_error), message(notice));
		// A second start shows no new dialog, so the notice appears only once.
		Robolectric.buildActivity(PreferencesActivity.class).setup();
		idle();
		assertSame(notice, dialog());
	}

	@Test
	public void rewardedAdIntervalGivesProFor24Hours() {
		idle();
		// An ad seen 23 hours ago is inside the 24-hour window, so pro applies but not when true
		// excludes the ad; at 25 hours the grant has lapsed.
		ApplicationPreferences.putLong(app, "last-rewarded-ad-visualization-time", System.currentTimeMillis() - 23 * HOUR);
		assertTrue(Main.getInstance().canUseProFeatures());
		assertFalse(Main.getInstance().canUseProFeatures(true));
		ApplicationPreferences.putLong(app, "last-rewarded-ad-visualization-time", System.currentTimeMillis() - 25 * HOUR);
		assertFalse(Main.getInstance().canUseProFeatures());
	}

	@Test
	public void proFromPlaceholderKeyAndLicenceCacheNotFromUnknownKeyOrBilling() {
		idle();
		assertFalse(Main.getInstance().hasPayedFor());
		// This key counts as valid and grants pro, yet it does not count as paid.
		ApplicationPreferences.putString(app, "pro-version-key", "PROMO_CODE_PLACEHOLDER");
		assertTrue(Main.getInstance().isRegistrationKeyValid());
		assertTrue(Main.getInstance().canUseProFeatures());
		assertFalse(Main.getInstance().hasPayedFor());
		ApplicationPreferences.putString(app, "pro-version-key", "unknown");
		assertFalse(Main.getInstance().isRegistrationKeyValid());
		assertFalse(Main.getInstance().canUseProFeatures());
		// A licence verified 2 hours ago counts as paid but one verified 4 hours ago does not, so
		// the cached result expires somewhere in between.
		ApplicationPreferences.putLong(app, "last-license-verification-time", System.currentTimeMillis() - 2 * HOUR);
		assertTrue(Main.getInstance().hasPayedFor());
		ApplicationPreferences.putLong(app, "last-license-verification-time", System.currentTimeMillis() - 4 * HOUR);
		assertFalse(Main.getInstance().hasPayedFor());
	}

	@Test
	public void interstitialShowsOneTimeInThree() throws Exception {
		// Consent is set first so interstitials can show at all.
		AdsUtilities.setCookiesConsentObtained(app);
		launch();
		// Each of the three folder clicks still opens the picker, and only one interstitial is
		// counted across them.
		for (int i = 0; i < 3; i++) {
			click("folder-name");
			assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, nextStarted().getAction());
		}
		assertEquals(1, ApplicationPreferences.getInteger(app, "number-of-interstitial-ads-showed", 0));
	}
}
