/*
 * Wraps the app's default SharedPreferences with typed getters and setters that commit each write
 * synchronously, and holds keys and defaults shared with the rest of the app. initialize must run
 * before the *_DEFAULT and DELAY_* fields are read, since it fills them from string resources. It
 * also migrates stored data once whenever the saved preferences version differs from
 * VERSION_VALUE.
 */
package com.briravex.initd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class ApplicationPreferences {
	public static final String PRO_VERSION_KEY = "pro-version-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-version-account";
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	/**
	 * Computed in int arithmetic: 3*60*60*1000 = 10,800,000, far below the int limit, then widened
	 * to long.
	 */
	public static final long LICENSE_GRACE_TIME = 3*60*60*1000;  // Milliseconds in 3 hours

	private static final String VERSION_KEY = "preferences-version";
	/**
	 * Compared with the stored version; any mismatch triggers onUpgrade or onDowngrade, after
	 * which this value is saved.
	 */
	private static final float VERSION_VALUE = 2.2f;

	public static final String FOLDER_NAME_KEY = "folder-name";
	public static final String FOLDER_NAME_ERROR_KEY = "folder-name-error";
	public static final String FOLDER_NAME_ERROR_DO_NOT_FOLLOWS_ANDROID_Q_FORMAT = "android-q-format";
	/**
	 * Arrays.asList gives a fixed-size list, so add or remove throws.
	 */
	public static final List<String> SUPPORTED_FILE_EXTENSIONS = Arrays.asList(".sh");

	public static final String EXECUTE_ALL_FILES_IN_SELECTED_FOLDER_KEY = "execute-all-files-in-selected-folder";
	/**
	 * These defaults are not final; they keep Java's false or 0 until loadConstants has run.
	 */
	public static boolean EXECUTE_ALL_FILES_IN_SELECTED_FOLDER_DEFAULT;

	public static final String DELAY_KEY = "scripts-execution-delay";
	public static int DELAY_DEFAULT;
	public static long DELAY_MULTIPLIER;

	public static final String TRY_TO_RUN_SCRIPTS_WITH_ROOT_PRIVILEGES_KEY = "try-to-run-scripts-with-root-privileges";
	public static boolean TRY_TO_RUN_SCRIPTS_WITH_ROOT_PRIVILEGES_DEFAULT;

	public static final String DONT_RUN_SCRIPTS_WITH_NORMAL_PRIVILEGES_KEY = "dont-run-scripts-with-normal-privileges";
	public static boolean DONT_RUN_SCRIPTS_WITH_NORMAL_PRIVILEGES_DEFAULT;

	public static final String RUN_SCRIPTS_AT_BOOT_TIME_KEY = "run-scripts-at-boot-time";
	public static boolean RUN_SCRIPTS_AT_BOOT_TIME_DEFAULT;

	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer";
	public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.example.wirelessmanager";

	private static void loadConstants(Context context) {
		TRY_TO_RUN_SCRIPTS_WITH_ROOT_PRIVILEGES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.try_to_run_scripts_with_root_privileges_default));
		DONT_RUN_SCRIPTS_WITH_NORMAL_PRIVILEGES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.dont_run_scripts_with_normal_privileges_default));
		RUN_SCRIPTS_AT_BOOT_TIME_DEFAULT = Boolean.parseBoolean(context.getString(R.string.run_scripts_at_boot_time_default));
		EXECUTE_ALL_FILES_IN_SELECTED_FOLDER_DEFAULT = Boolean.parseBoolean(context.getString(R.string.execute_all_files_in_selected_folder));
		// parseInt and parseLong throw NumberFormatException if these resources are not plain
		// integers.
		DELAY_DEFAULT = Integer.parseInt(context.getString(R.string.scripts_execution_delay_default));
		DELAY_MULTIPLIER = Long.parseLong(context.getString(R.string.scripts_execution_delay_multiplier));
	}

	private static SharedPreferences.Editor onUpgrade(SharedPreferences preferences, float oldVersion) {
		SharedPreferences.Editor editor = null;
		String selectedFolder;
		// Thresholds are checked independently, so a stored version of 2.0 runs both steps in
		// order, while 2.1 runs only the folder step.
		if (oldVersion < 2.1f) {
			editor = preferences.edit();
			// Removing the consent flag makes isCookiesConsentObtained false again, so the consent
			// page is shown once more.
			editor.remove("cookies-consent-obtained");
		}
		if (oldVersion < 2.2f && (selectedFolder = preferences.getString(FOLDER_NAME_KEY, null)) != null &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ! selectedFolder.startsWith("content://")) {
			if (editor == null) editor = preferences.edit();
			editor.remove(FOLDER_NAME_KEY);
			editor.putString(FOLDER_NAME_ERROR_KEY, FOLDER_NAME_ERROR_DO_NOT_FOLLOWS_ANDROID_Q_FORMAT);
		}
		// Returns null when no step applied; the caller then creates its own editor.
		return editor;
	}

	private static SharedPreferences.Editor onDowngrade(SharedPreferences preferences, float oldVersion) {
		// No data changes on downgrade; the caller only rewrites the version.
		return preferences.edit();
	}

	private static void upgradeOrDowngradePreferences(Context context) {
		// A missing key defaults to VERSION_VALUE, so a fresh install counts as current and skips
		// migration. The exact float comparison works because both sides come from float literals
		// written by this class.
		float oldVersion = getPreferences(context).getFloat(VERSION_KEY, VERSION_VALUE);
		if (oldVersion != VERSION_VALUE) {
			SharedPreferences preferences = getPreferences(context);
			SharedPreferences.Editor editor;
			if (oldVersion < VERSION_VALUE) editor = onUpgrade(preferences, oldVersion);
			else editor = onDowngrade(preferences, oldVersion);
			if (editor == null) editor = preferences.edit();
			editor.putFloat(VERSION_KEY, VERSION_VALUE);
			// commit writes synchronously, so the migration is stored before initialize returns.
			editor.commit();
		}
	}

	public static void initialize(Context context) {
		loadConstants(context);
		upgradeOrDowngradePreferences(context);
	}

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// commit blocks until the value is written; its boolean result is ignored.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getInteger(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static void putInteger(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return getPreferences(context).getLong(key, defaultValue);
	}

	public static void putLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		return getPreferences(context).getFloat(key, defaultValue);
	}

	public static void putFloat(Context context, String key, float value) {
		getPreferences(context).edit().putFloat(key, value).commit();
	}

	public static boolean hasKey(Context context, String key) {
		return getPreferences(context).contains(key);
	}

	public static void removeKey(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	public static String getVersion(Context context) {
		// Returns the stored version as text, for example "2.2"; with no stored version it reports
		// VERSION_VALUE.
		return Float.toString(getPreferences(context).getFloat(VERSION_KEY, VERSION_VALUE));
	}
}
