package com.briravex.initd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * What the tests share: the app started behind Main's signature check, preference clicks, the
 * service run, and the host's external storage documents provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected Application app;
	protected PreferencesActivity activity;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run their background part at once; their results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Marks Main's runnable check as passed (the signature check stays), then starts the screen. */
	protected PreferencesActivity launch() throws Exception {
		Field checked = Main.class.getDeclaredField("iRunnableChecked");
		checked.setAccessible(true);
		checked.setBoolean(Main.getInstance(), true);
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		idle();
		activity.getFragmentManager().executePendingTransactions();
		return activity;
	}

	protected PreferencesActivity.PreferencesFragment fragment() {
		return (PreferencesActivity.PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.list);
	}

	protected Preference preference(String key) {
		return fragment().findPreference(key);
	}

	protected void click(String key) {
		preference(key).performClick(fragment().getPreferenceScreen());
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Pro for the next 24 hours, as a rewarded ad leaves it. */
	protected void pro() {
		ApplicationPreferences.putLong(app, "last-rewarded-ad-visualization-time", System.currentTimeMillis());
	}

	/** Runs the service that the app started, as Android would, and returns the saved report. */
	protected String runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent).create();
		idle();
		controller.destroy();
		idle();
		return ApplicationPreferences.getString(app, MainService.LAST_EXECUTION_RESULT_KEY, null);
	}

	/**
	 * Makes the folder name of the external storage with the files given as name, content pairs
	 * (a name ending with "/" is a folder) and returns its tree URI, as the system picker gives it.
	 */
	protected String scriptsFolder(String name, String... files) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		folder.mkdirs();
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(folder, files[i]);
			file.getParentFile().mkdirs();
			try (FileWriter writer = new FileWriter(file)) {
				writer.write(files[i + 1]);
			}
		}
		Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
		return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + name).toString();
	}

	/**
	 * The host's part: Android's external storage documents provider, over the external storage,
	 * for the children query and the file reads that the app makes.
	 */
	public static class ExternalStorageProvider extends ContentProvider {
		static final String AUTHORITY = "com.android.externalstorage.documents";

		private static File file(Uri uri) {
			return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).substring("primary:".length()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME });
			File folder = file(uri);
			for (File file : folder.listFiles()) cursor.addRow(new Object[] { DocumentsContract.getDocumentId(uri) + "/" + file.getName(), file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", file.getName() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
