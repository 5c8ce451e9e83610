/*
 * Runs the settings screen for executing the scripts in a chosen folder. The activity hosts a
 * preference fragment, owns one ShellProcess and, while resumed, listens for billing, pro-version
 * and service start and end broadcasts. The fragment attaches click and change listeners to its
 * preferences and uses them to open a folder picker after an interstitial ad, a delay dialog,
 * result viewers and purchase or rewarded-ad flows. Picked folders come back through the
 * activity's onActivityResult, which stores them and asks the fragment to refresh. Registration
 * goes through onPromoCodeEnterRequired, which may first request the accounts permission or show
 * an account chooser, then re-enters itself from the result handlers; a static flag carries
 * whether dismissing the dialog closes the activity.
 */
package com.briravex.initd;

import android.Manifest.permission;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AppCompatDelegateUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StorageUtilities;
import com.briravex.utilities.StringUtilities;

public class PreferencesActivity extends AppCompatActivity {
	private static final String RUN_SCRIPTS_NOW_KEY = "run-scripts-now";
	private static final String SHOW_LAST_EXECUTION_RESULTS_KEY = "show-last-execution-results";
	private static final String DISPLAY_REWARDED_AD_KEY = "show-rewarded-ad";
	private static final String BUY_PRO_VERSION_KEY = "buy-pro-version";
	private static final String APP_VERSION_KEY = "app_version";
    private static final String MORE_BY_RYO_SOFTWARE_KEY = "more_by_ryo_software";
    private static final String USER_DATA_POLICY_KEY = "user_data_policy";
    private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
    private static final String OTHERS_KEY = "others";
    /**
     * Number of taps on the version entry between registration prompts: with 7, the 7th, 14th and
     * 21st taps open it, unless the user has already paid.
     */
    private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7; 


	/**
	 * Request code for the folder picker, matched in onActivityResult after Main has declined the
	 * result.
	 */
	private static final int FOLDER_SELECTION_ACTIVITY = 101;
	private static final int GET_ACCOUNTS = 102;
	/**
	 * Request code for the GET_ACCOUNTS permission request, matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_ACCOUNT_PERMISSION = 101;

	/**
	 * Static so the static fragment class can pass it to showInterstitialAd; it is reloaded on
	 * every onCreate.
	 */
	private static InterstitialAd iInterstitialAd;

	private PreferencesFragment iPreferencesFragment;
	private MainActivityBroadcastReceiver iReceiver;
	private boolean iInitialized = false;
	private ShellProcess iShellProcess = null;
	/**
	 * Static because onPromoCodeEnterRequired is static, and the value must survive the permission
	 * request and account chooser round trip before the dialog is shown.
	 */
	private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed;
	private AdLoadedListener iAdLoadedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppCompatDelegateUtilities.setThemeToUse(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		// The fragment is kept in a field so that onActivityResult and the receiver can call its
		// refresh methods.
		getFragmentManager().beginTransaction().replace(android.R.id.list, iPreferencesFragment = new PreferencesFragment()).commit();
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		iReceiver = new PreferencesActivity.MainActivityBroadcastReceiver(this);
		// The listener is kept so that later visibility refreshes from the receiver and
		// onActivityResult reuse the same instance.
		AdsUtilities.setAdsVisibility(this, iAdLoadedListener = new AdLoadedListener(this));
		LogUtilities.show(this, "Class created");
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
	}

	@Override
	protected void onDestroy() {
		if (iShellProcess != null && iShellProcess.isConnected()) iShellProcess.disconnect();
		AdsUtilities.destroyAds(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	protected void onPause() {
		// The receiver stays off while paused; initialize re-enables it on resume, but only if
		// checkRunnable passes.
		iReceiver.disable();
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		initialize();
	}

	/**
	 * Creates the ShellProcess once per activity instance on the first resume. Until then
	 * getShellProcess returns null, which onRootPrivilegesNeeded treats as nothing to probe.
	 */
	private void initialize() {
		if (! iInitialized) {
			iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
			iInitialized = true;
		}
		if (Main.getInstance().checkRunnable(this)) iReceiver.enable();
		// The flag is removed before the message is shown, so the dialog appears once per stored
		// error.
		if ("android-q-format".equals(ApplicationPreferences.getString(this, "folder-name-error", null))) {
			ApplicationPreferences.removeKey(this, "folder-name-error");
			ShowMessageDialog.show(this, getString(R.string.information), getString(R.string.android_q_folder_permissions_error), getString(R.string.accept_button));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);
		// The buy item appears only when a purchase is possible and not yet made;
		// invalidateOptionsMenu calls from the receiver re-run this check.
		menu.findItem(R.id.buy_it).setVisible(Main.getInstance().canBuyProVersion() && ! Main.getInstance().hasPayedFor());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.buy_it:
				Main.getInstance().buyProVersion(this);
				break;
		}
		// Every item reports as handled, including ones not matched above.
		return true;
	}

	private ShellProcess getShellProcess() {
		return iShellProcess;
	}

	private void getAccounts() {
		// On Android O and later, the chooser is limited to Main.AVAILABLE_ACCOUNT_TYPES and its
		// result returns under GET_ACCOUNTS. Older versions go straight back to the registration
		// flow with the stored flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
				Main.AVAILABLE_ACCOUNT_TYPES, null, null, null, null), GET_ACCOUNTS);
		} else {
			onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	// The account branch checks the current grant state rather than grantResults. Any other
    	// result goes to Main, and a true return re-runs initialize.
    	if (requestCode == REQUEST_ACCOUNT_PERMISSION && PermissionUtilities.permissionGranted(this, permission.GET_ACCOUNTS)) {
    		getAccounts();
		} else if (Main.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
			initialize();
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed account choice re-enters the registration flow; cancelling the chooser does
		// nothing.
		if (requestCode == GET_ACCOUNTS) {
			if (resultCode == RESULT_OK) {
				onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
			}
		} else if (Main.getInstance().onActivityResult(requestCode, resultCode, data)) {
			AdsUtilities.setAdsVisibility(this, iAdLoadedListener);
		} else if (resultCode == RESULT_OK && requestCode == FOLDER_SELECTION_ACTIVITY && data != null) {
			String folder;
			// Before Q, the in-app picker returns a path in the "selected-folder" extra. On Q and
			// later, the document tree picker returns a content URI, stored as its string form.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				folder = data.getStringExtra("selected-folder");
			} else {
				folder = data.getDataString();
			}
			// Null or unchanged selections are ignored, so no preference write, summary refresh or
			// count toast happens for them.
			if (folder != null && !folder.equals(ApplicationPreferences.getString(this, "folder-name", null))) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Taking the persistable read grant keeps the tree URI readable after the app
					// restarts, not just for this result.
					getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				ApplicationPreferences.putString(this, "folder-name", folder);
				iPreferencesFragment.onFolderNameChanged();
			}
		}
	}

	/**
	 * Has three outcomes. Without the accounts permission it requests it and defers the dialog to
	 * onRequestPermissionsResult. On O and later inside this activity, if Main reports no
	 * available accounts, it opens the account chooser instead. Otherwise it shows the
	 * registration dialog.
	 */
	public static void onPromoCodeEnterRequired(final Activity activity, boolean terminateAppIfPromoCodeVerificationDialogDismissed) {
		iTerminateAppIfPromoCodeVerificationDialogDismissed = terminateAppIfPromoCodeVerificationDialogDismissed;
		boolean showRegistrationDialog = true;
		if (! PermissionUtilities.permissionGranted(activity, permission.GET_ACCOUNTS)) {
			PermissionUtilities.requestPermission(activity, permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
			showRegistrationDialog = false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity instanceof PreferencesActivity) {
			// The registration is cleared on every O-or-later pass from this activity, even when
			// the dialog is then shown directly.
			Main.getInstance().clearRegistration();
			String[] availableAccounts = Main.getInstance().getRegistrationAvailableAccounts();
			if (availableAccounts == null || availableAccounts.length == 0) {
				((PreferencesActivity)activity).getAccounts();
				showRegistrationDialog = false;
			}
		}
		if (showRegistrationDialog) {
			RegistrationDialog dialog = new RegistrationDialog(activity);
			dialog.setTitle(R.string.registration);
			// In terminate mode, back and outside taps cannot dismiss the dialog, so only its
			// buttons close it.
			if (iTerminateAppIfPromoCodeVerificationDialogDismissed) dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The account and key are written to preferences before isRegistrationKeyValid
					// runs, which takes no arguments.
					ApplicationPreferences.putString(activity, "pro-version-account", ((RegistrationDialog)dialog).getAccount());
					ApplicationPreferences.putString(activity, "pro-version-key", ((RegistrationDialog)dialog).getKey());
					boolean result = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, result ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
					if (result) {
						dialog.dismiss();
						// Recreating rebuilds the fragment, so the hasPayedFor check in
						// initializePreferences and the version summary run again.
						if (activity instanceof PreferencesActivity) activity.recreate();
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel finishes the activity only in terminate mode; otherwise it just
					// closes the dialog.
					if (iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish(); 
				}
			});
			dialog.show();
		}
	}

	private PreferencesActivity getActivity() {
		return this;
	}

	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {

		public MainActivityBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event: %s", action));
			// Billing availability and pro-version changes get the same handling: ad visibility
			// and the buy menu item are re-evaluated.
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action)) {
				AdsUtilities.setAdsVisibility(PreferencesActivity.this.getActivity(), iAdLoadedListener);
				invalidateOptionsMenu();
			} else if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
				AdsUtilities.setAdsVisibility(PreferencesActivity.this.getActivity(), iAdLoadedListener);
				invalidateOptionsMenu();
			} else if (MainService.ACTION_SERVICE_STARTED.equals(action)) {
				// A progress dialog covers service runs: shown on start, hidden on end. Both
				// events refresh whether last results can be opened.
				ProgressDialogViewer.show(PreferencesActivity.this.getActivity(), PreferencesActivity.this.getString(R.string.please_wait));
				iPreferencesFragment.onMainServiceStateChanged();
			} else if (MainService.ACTION_SERVICE_ENDED.equals(action)) {
				ProgressDialogViewer.hide(PreferencesActivity.this.getActivity());
				iPreferencesFragment.onMainServiceStateChanged();
			}
		}

		/**
		 * Registers for the four actions handled in onReceive, then catches up on changes missed
		 * while paused: ads, menu, results entry, and a progress dialog left open if the service
		 * ended meanwhile.
		 */
		public void enable() {
			enable(new String[] { InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED,
					MainService.ACTION_SERVICE_STARTED, MainService.ACTION_SERVICE_ENDED });
			AdsUtilities.setAdsVisibility(PreferencesActivity.this.getActivity(), iAdLoadedListener);
			if (! MainService.isRunning(PreferencesActivity.this.getBaseContext())) ProgressDialogViewer.hide(PreferencesActivity.this.getActivity());
			iPreferencesFragment.onMainServiceStateChanged();
			invalidateOptionsMenu();
		}
	}

	/**
	 * Static nested fragment; it reaches the activity's shell process and request codes by casting
	 * getActivity to PreferencesActivity.
	 */
	public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
		/**
		 * Tap counter for the version entry; it lives as long as this fragment instance and
		 * restarts at zero when the activity is recreated.
		 */
		private int iAppVersionKeyClicks = 0;
		/**
		 * Ensures the root probe runs at most once per fragment instance, on the first resume with
		 * the root preference enabled.
		 */
		private boolean iInitialized = false;
				
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			initializePreferences();
		}

		@Override
		public void onResume() {
			super.onResume();
			if (! iInitialized && ApplicationPreferences.getBoolean(getActivity(), "try-to-run-scripts-with-root-privileges", ApplicationPreferences.TRY_TO_RUN_SCRIPTS_WITH_ROOT_PRIVILEGES_DEFAULT)) {
				iInitialized = true;
				onRootPrivilegesNeeded();
			}
			setAppVersionPreference();
		}

	    public void setAppVersionPreference() {
	    	// Guarded by isAdded because getString and findPreference need an attached fragment.
	    	if (isAdded()) {
	    		String summary = getString(R.string.app_version);
	    		// Nothing is appended when canUseProFeatures(false) is false. Otherwise the plain
	    		// pro label is added when canUseProFeatures(true) holds, and if not, a "pro until"
	    		// text with the rewarded-ad interval end time formatted as a date.
	    		if (Main.getInstance().canUseProFeatures(false)) summary += String.format(" %s", Main.getInstance().canUseProFeatures(true) ? getString(R.string.pro) : getString(R.string.pro_until, DateTimeUtilities.getStringDateTime(getActivity(), Main.getInstance().getRewardedAdIntervalEndTime())));
	    		findPreference(APP_VERSION_KEY).setSummary(summary);
	    	}
	    }
	    
		private void initializePreferences() {
			findPreference("try-to-run-scripts-with-root-privileges").setOnPreferenceChangeListener(this);
			findPreference("scripts-execution-delay").setOnPreferenceClickListener(this);
			findPreference("folder-name").setOnPreferenceClickListener(this);
			((CheckBoxPreference)findPreference("execute-all-files-in-selected-folder")).setSummaryOff(getString(R.string.execute_all_files_in_selected_folder_off, StringUtilities.join(ApplicationPreferences.SUPPORTED_FILE_EXTENSIONS, getString(R.string.middle_strings_separator), getString(R.string.last_strings_separator))));
			findPreference("execute-all-files-in-selected-folder").setOnPreferenceChangeListener(this);
			findPreference(RUN_SCRIPTS_NOW_KEY).setOnPreferenceClickListener(this);
			findPreference(SHOW_LAST_EXECUTION_RESULTS_KEY).setOnPreferenceClickListener(this);
			findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
			findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
			findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
			findPreference(DISPLAY_REWARDED_AD_KEY).setOnPreferenceClickListener(this);
			findPreference(BUY_PRO_VERSION_KEY).setOnPreferenceClickListener(this);
			// Paid users lose the rewarded-ad and buy entries from the "others" category; this
			// runs only at creation, so a later purchase shows after recreate.
			if (Main.getInstance().hasPayedFor()) {
				((PreferenceCategory)findPreference(OTHERS_KEY)).removePreference(findPreference(DISPLAY_REWARDED_AD_KEY));
				((PreferenceCategory)findPreference(OTHERS_KEY)).removePreference(findPreference(BUY_PRO_VERSION_KEY));
			}
			findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
			setAppVersionPreference();
			// Summaries and enabled states are filled from stored values once all listeners are
			// attached.
			onFolderNameChanged();
			onDelayChanged();
		}

		private void onFolderNameChanged() {
			// Uses the folder resolved by MainService for the summary and the run-now gate, while
			// showNumberOfScripts reads the raw stored preference.
			String folder = MainService.getScriptFilesFolderPathname(getActivity());
			findPreference("folder-name").setSummary((folder == null) ? getString(R.string.no_folder_set) : folder);
			findPreference(RUN_SCRIPTS_NOW_KEY).setEnabled(folder != null);
			showNumberOfScripts();
		}
		
		private void showNumberOfScripts() {
			String folder = ApplicationPreferences.getString(getActivity(), "folder-name", null);
			if (folder != null) {
				int files = MainService.getScriptFilesCount(getActivity(), folder);
				// The count is passed twice: once to pick the plural form and once as the format
				// argument, e.g. 3 picks the "other" form and fills in 3.
				Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.number_of_script_files_in_selected_folder, files, files), Toast.LENGTH_LONG).show();
			}
		}
		
		private void onMainServiceStateChanged() {
			// Last results can be opened only when some are stored and no run is in progress.
			findPreference(SHOW_LAST_EXECUTION_RESULTS_KEY).setEnabled(ApplicationPreferences.hasKey(getActivity(), "last-execution-results") && ! MainService.isRunning(getActivity()));
		}

		/**
		 * Returns false when it starts a probe, so onPreferenceChange rejects the check; the box
		 * stays unchecked and disabled until a callback arrives. It returns true when the fragment
		 * is detached, there is no shell process, or it is already connected.
		 */
		private boolean onRootPrivilegesNeeded() {
			if (isAdded()) {
				ShellProcess shellProcess = ((PreferencesActivity)getActivity()).getShellProcess();
				if (shellProcess != null && ! shellProcess.isConnected()) {
					CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference("try-to-run-scripts-with-root-privileges");
					checkBoxPreference.setEnabled(false);
					checkBoxPreference.setChecked(false);
					ShellProcess.RootShellProcessConnectorTask rootPermissionsTask = new ShellProcess.RootShellProcessConnectorTask(getActivity(), shellProcess, this);
					AsyncTaskUtilities.execute(rootPermissionsTask);
					return false;
				}
			}
			return true;
		}
		
		@Override
		public void onRootPermissionsGranted(ShellProcess shellProcess) {
			if (isAdded()) {
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference("try-to-run-scripts-with-root-privileges");
				checkBoxPreference.setEnabled(true);
				checkBoxPreference.setChecked(true);
				Toast.makeText(getActivity(), R.string.root_privileges_acquired, Toast.LENGTH_LONG).show();
				shellProcess.disconnect();
			}
		}
		
		@Override
		public void onRootPermissionsDenied() {
			if (isAdded()) {
				((CheckBoxPreference)findPreference("try-to-run-scripts-with-root-privileges")).setEnabled(true);
				Toast.makeText(getActivity(), R.string.cant_acquire_root_privileges, Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * The picker is launched from onAdClosed so it opens after the interstitial closes. It is
		 * started through the activity, so its result arrives in
		 * PreferencesActivity.onActivityResult under FOLDER_SELECTION_ACTIVITY.
		 */
		private void openFolderSelectionActivity(final String preference) {
			AdsUtilities.showInterstitialAd(getActivity(), iInterstitialAd, new AdListener() {
				@Override
				public void onAdClosed() {
					try {
						Intent intent;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
							intent = new Intent(getActivity(), FolderSelectionActivity.class);
							intent.putExtra("start-folder", ApplicationPreferences.getString(getActivity(), preference, null));
							intent.putStringArrayListExtra("root-folders", StorageUtilities.getAvailableMountPoints(getActivity(), true, true));
							// The in-app picker accepts only folder names of ASCII letters,
							// digits, underscore, hyphen and dot.
							intent.putExtra("folder-name-regexp", "^[a-zA-Z0-9_\\-\\.]+$");
							intent.putExtra("folder-name-error-message", getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name));
						} else {
							intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						}
						getActivity().startActivityForResult(intent, FOLDER_SELECTION_ACTIVITY);
					} catch (Exception e) {
						LogUtilities.show(this, e);
					}
				}
			});
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (preference.getKey().equals("folder-name")) {
				openFolderSelectionActivity(preference.getKey());
			} else if (preference.getKey().equals("scripts-execution-delay")) {
				final SelectTimeIntervalDialog dialog;
				// The sign of the stored delay carries the no-delay choice: zero or negative means
				// no delay. The absolute value seeds the 1 to 60 seconds picker, and the check
				// starts ticked when the delay is not positive.
				int storedDelay = ApplicationPreferences.getInteger(getActivity(), "scripts-execution-delay", ApplicationPreferences.DELAY_DEFAULT);
				dialog = new SelectTimeIntervalDialog(getActivity(),
						getString(R.string.scripts_execution_delay_description),
						Math.abs(storedDelay), 1, 60, new String[] { getString(R.string.seconds) }, 0, true,
						getString(R.string.no_delay), (storedDelay <= 0));
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface _dialog, int which) {
								SelectTimeIntervalDialog dialog = (SelectTimeIntervalDialog) _dialog;
								int value = dialog.getValue();
								ApplicationPreferences.putInteger(getActivity(),
										"scripts-execution-delay",
										(dialog.isChecked()) ? (value * -1) : value);
								onDelayChanged();
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if (preference.getKey().equals(RUN_SCRIPTS_NOW_KEY)) {
				// Running now is a pro feature; other users get the premium dialog instead.
				if (Main.getInstance().canUseProFeatures()) MainService.startService(getActivity());
				else Main.getInstance().showPremiumFeatureDialog(getActivity());
			} else if (preference.getKey().equals(SHOW_LAST_EXECUTION_RESULTS_KEY)) {
				if (Main.getInstance().canUseProFeatures()) {
					HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), ApplicationPreferences.getPreferences(getActivity()), "last-execution-results", "text/html");
					dialog.setTitle(preference.getTitle());
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close_button), (DialogInterface.OnClickListener) null);
					dialog.show();
				} else {
					Main.getInstance().showPremiumFeatureDialog(getActivity());
				}
			} else if (preference.getKey().equals(MORE_BY_RYO_SOFTWARE_KEY)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
				// NEW_TASK opens the store listing outside this activity's task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent);
			} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
				HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "https://developer.example/android-apps-privacy.html#user-data-policy");
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if (FREE_SOFTWARE_LICENSES_KEY.equals(preference.getKey())) {
				HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if (DISPLAY_REWARDED_AD_KEY.equals(preference.getKey())) {
				Main.getInstance().displayRewardedAd(getActivity());
			} else if (BUY_PRO_VERSION_KEY.equals(preference.getKey())) {
				Main.getInstance().buyProVersion(getActivity());
			} else if (preference.getKey().equals(APP_VERSION_KEY)) {
				// The counter is never reset, so the prompt repeats at every seventh tap.
				iAppVersionKeyClicks++;
				if (iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS == 0 && ! Main.getInstance().hasPayedFor()) {
					onPromoCodeEnterRequired(getActivity(), false);
				}
			}
			// Returns false for every key, so the framework still does its default click handling
			// after these actions.
			return false;
		}
		
		private void onDelayChanged() {
			int delay = ApplicationPreferences.getInteger(getActivity(), "scripts-execution-delay", ApplicationPreferences.DELAY_DEFAULT);
			// The stored delay is passed as the format argument for either string, e.g. 15 yields
			// the value string with 15 and -15 yields the no-delay text.
			findPreference("scripts-execution-delay").setSummary(getString((delay <= 0) ? R.string.no_delay : R.string.scripts_execution_delay_value, delay));
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().equals("try-to-run-scripts-with-root-privileges")) {
				// Turning root on is decided by onRootPrivilegesNeeded; turning it off is always
				// accepted.
				if ((Boolean)newValue) return onRootPrivilegesNeeded();
			} else if (preference.getKey().equals("execute-all-files-in-selected-folder")) {
				// Written before showNumberOfScripts so the count sees the new value; the
				// framework only saves it after this returns true.
				ApplicationPreferences.putBoolean(getActivity(), preference.getKey(), (Boolean)newValue);
				showNumberOfScripts();
			}
			return true;
		}
	}
}
