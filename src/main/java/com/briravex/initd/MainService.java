/*
 * Runs the executable files in a user-chosen folder through a shell, as root when possible, and
 * saves an HTML report of the outcome in preferences. startService launches the service, onCreate
 * makes it the owner of a static handler, and the handler's onOwnerAssigned posts DO_PROCESS,
 * after iDelay when set. That message calls onScriptsExecutionRequired(), which either requests
 * root through RootShellProcessConnectorTask (answered by onRootPermissionsGranted or
 * onRootPermissionsDenied) or opens a plain shell. The shell overload then runs each script with
 * sh, stores the report under LAST_EXECUTION_RESULT_KEY, disconnects and stops the service. On
 * Android 10 and later the folder is a content tree URI whose documents are copied into the
 * private files folder, while earlier versions read a plain path.
 */
package com.briravex.initd;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.IBinder;
import android.os.Message;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ShellProcess.RootMode;
import com.briravex.utilities.ShellProcess.RootShellProcessConnectorTask;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;
import com.briravex.utilities.UriUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MainService extends Service implements RootShellProcessConnectorTask.OnRootPermissionsListener {
	/**
	 * Broadcast from onCreate and onDestroy so other components can follow the service's lifetime.
	 */
	public static final String ACTION_SERVICE_STARTED = MainService.class.getName() + ".SERVICE_STARTED";
	public static final String ACTION_SERVICE_ENDED = MainService.class.getName() + ".SERVICE_ENDED";

	/**
	 * Preference key holding the report; each run overwrites it and onBootCompleted clears it.
	 */
	public static final String LAST_EXECUTION_RESULT_KEY = "last-execution-results";
	public static final String LAST_EXECUTION_RESULTS_MIME_TYPE = "text/html";

	/**
	 * Used both as the foreground notification id and as the PendingIntent request code.
	 */
	private static final int NOTIFICATION_ID = 101;

	/**
	 * Shared by all service instances; whether it has an owner is how startService and isRunning
	 * tell that a service is live.
	 */
	private static MainServiceHandler iHandler = null;
	/**
	 * Set by onBootCompleted before the service starts, read once by onOwnerAssigned, then reset
	 * to 0.
	 */
	private static long iDelay = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// A service launched with startForegroundService must enter the foreground soon, so this
		// is done before any other work.
		if (VERSION.SDK_INT >= VERSION_CODES.O) startForeground(NOTIFICATION_ID, getNotification());
		if (iHandler == null) iHandler = new MainServiceHandler();

		LogUtilities.show(this, "Service started");
		sendBroadcast(new Intent(ACTION_SERVICE_STARTED));
		// The owner set here is what onHandleMessage casts back to MainService to start the run.
		iHandler.setOwner(this);
	}

	@Override
	public void onDestroy() {
		// Unsetting the owner removes a pending DO_PROCESS, so a delayed run cannot fire on a
		// destroyed service, and lets startService start a new one.
		iHandler.unsetOwner(this);
		super.onDestroy();
		LogUtilities.show(this, "Service destroyed");
		sendBroadcast(new Intent(ACTION_SERVICE_ENDED));
	}

	/**
	 * Minimum-priority notification; tapping it opens PreferencesActivity.
	 */
	private Notification getNotification() {
		Builder builder = new Builder(this);
		builder.setContentText(getString(R.string.running_in_background));
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, new Intent(this, PreferencesActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setPriority(Notification.PRIORITY_MIN);
		if (VERSION.SDK_INT >= VERSION_CODES.O) builder.setChannelId("background-service");
		return builder.build();
	}

	private String getMessageIncludingTime(int pId) {
		// Wraps the string resource with the current date and time through the message_at_time
		// format.
		return getString(R.string.message_at_time, getString(pId), DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis()));
	}

	private String getMessageIncludingTime(int pId, Object... pArgs) {
		return getString(R.string.message_at_time, getString(pId, pArgs), DateTimeUtilities.getStringDateTime(getBaseContext(), System.currentTimeMillis()));
	}

	/**
	 * Types choose the report styling: titles and subtitles get a blank paragraph before them,
	 * success is green, error red, the rest black.
	 */
	private static final int TITLE_MESSAGE_TYPE = 1;
	private static final int SUBTITLE_MESSAGE_TYPE = 2;
	private static final int NORMAL_MESSAGE_TYPE = 3;
	private static final int SUCCESS_MESSAGE_TYPE = 4;
	private static final int ERROR_MESSAGE_TYPE = 5;

	private void addExecutionResult(StringBuilder pBuilder, String pMessage, int pMessageType) {
		// Null or empty messages add nothing, so a script with no output adds no paragraph for it.
		if ((pMessage != null) && (! pMessage.isEmpty())) {
			if ((pMessageType == TITLE_MESSAGE_TYPE) || (pMessageType == SUBTITLE_MESSAGE_TYPE)) pBuilder.append("<P>&nbsp;</P>");
			String lStyle = String.format("color: %s;", (pMessageType == SUCCESS_MESSAGE_TYPE)?"green":(pMessageType == ERROR_MESSAGE_TYPE)?"red":"black");
			if (pMessageType == TITLE_MESSAGE_TYPE) lStyle += String.format("font-weight: bold;");
			// For example "a\nb" as SUCCESS_MESSAGE_TYPE gives <P STYLE='color:
			// green;'>a<BR>b</P>.
			pBuilder.append(String.format("<P STYLE='%s'>%s</P>", lStyle, pMessage.replace("\n", "<BR>")));
		}
	}

	/**
	 * One script's block: its name as a subtitle, standard output in green, error output in red.
	 */
	private void addExecutionResult(StringBuilder pBuilder, String pTitle, String pStandardOutput, String pErrorOutput) {
		addExecutionResult(pBuilder, pTitle, SUBTITLE_MESSAGE_TYPE);
		addExecutionResult(pBuilder, pStandardOutput, SUCCESS_MESSAGE_TYPE);
		addExecutionResult(pBuilder, pErrorOutput, ERROR_MESSAGE_TYPE);
	}

	private void onScriptsCantBeExecuted(int pMessageErrorTagId) {
		// The report holds only this timestamped error and replaces any earlier report before the
		// service stops.
		StringBuilder lBuilder = new StringBuilder();
		addExecutionResult(lBuilder, getMessageIncludingTime(pMessageErrorTagId), ERROR_MESSAGE_TYPE);
		ApplicationPreferences.putString(getBaseContext(), LAST_EXECUTION_RESULT_KEY, lBuilder.toString());
		stopSelf();
	}

	/**
	 * Whatever path is taken, the finally block saves the report, closes the shell and stops the
	 * service.
	 */
	private void onScriptsExecutionRequired(ShellProcess pShellProcess) {
		StringBuilder lBuilder = new StringBuilder();
		Map<String,File> lScriptFiles = null;
		try {
			ShellProcessExecutor lShellProcessExecutor = pShellProcess.getShellProcessExecutor();
			// With no executor nothing runs, and an empty report is still saved.
			if (lShellProcessExecutor != null) {
				// The first line of the report records whether the shell has root.
				addExecutionResult(lBuilder, getMessageIncludingTime((lShellProcessExecutor.isRoot())?R.string.root_privileges_acquired:R.string.cant_acquire_root_privileges), (lShellProcessExecutor.isRoot())?SUCCESS_MESSAGE_TYPE:ERROR_MESSAGE_TYPE);
				String lFolder = ApplicationPreferences.getString(getBaseContext(), "folder-name", null);
				if (lFolder != null) {
					addExecutionResult(lBuilder, getMessageIncludingTime(R.string.executing_folder_scripts, getScriptFilesFolderPathname(this, lFolder)), TITLE_MESSAGE_TYPE);
					// Copies are requested here because the shell cannot run a content URI
					// directly.
					lScriptFiles = getScriptFiles(this, lFolder, true);
					if (lScriptFiles != null) {
						int lExecutedScripts = 0;
						// HashMap iteration order is unspecified, so scripts do not run in any set
						// order such as by name.
						for (Entry<String,File> lScriptFile: lScriptFiles.entrySet()) {
							String lScriptName = lScriptFile.getKey();
							File lFile = lScriptFile.getValue();
							LogUtilities.show(this, String.format("Running script %s at %s", lScriptName, lFile.getPath()));
							// Running through sh means the file needs no execute permission; the
							// path is quoted so spaces survive.
							lShellProcessExecutor.execute(String.format("sh \"%s\"", lFile.getPath()));
							addExecutionResult(lBuilder, lScriptName, lShellProcessExecutor.getStandardOutput(), lShellProcessExecutor.getErrorOutput());
							// Deleting right after each run keeps temporary copies from piling up.
							deleteScriptFileIfNeeded(this, lFile);
							lExecutedScripts++;
						}
						Toast.makeText(this, (lExecutedScripts > 0)?getResources().getQuantityString(R.plurals.number_of_executed_scripts, lExecutedScripts, lExecutedScripts):getString(R.string.no_scripts_executed), Toast.LENGTH_LONG).show();
					} else {
						LogUtilities.show(this, "Folder is empty or can't be read");
						Toast.makeText(this, R.string.empty_folder, Toast.LENGTH_LONG).show();
						addExecutionResult(lBuilder, getString(R.string.empty_folder), ERROR_MESSAGE_TYPE);
					}
				} else {
					LogUtilities.show(this, "No folder set");
					Toast.makeText(this, R.string.no_folder_set, Toast.LENGTH_LONG).show();
					addExecutionResult(lBuilder, getString(R.string.no_folder_set), ERROR_MESSAGE_TYPE);
				}
			}
		} catch (Exception e) {
			LogUtilities.show(this, e);
			// The exception text goes into the report as an error line.
			addExecutionResult(lBuilder, e.getMessage(), ERROR_MESSAGE_TYPE);
		} finally {
			// Copies left unrun when a script throws are removed too.
			if (lScriptFiles != null) for (File lFile: lScriptFiles.values()) deleteScriptFileIfNeeded(this, lFile);
			ApplicationPreferences.putString(getBaseContext(), LAST_EXECUTION_RESULT_KEY, lBuilder.toString());
			// The shell is closed after the report is saved.
			pShellProcess.disconnect();
			stopSelf();
		}
	}

	@Override
	public void onRootPermissionsGranted(ShellProcess pShellProcess) {
		LogUtilities.show(this, "Root privileges acquired");
		onScriptsExecutionRequired(pShellProcess);
	}

	@Override
	public void onRootPermissionsDenied() {
		LogUtilities.show(this, "Can't acquire root privileges");
		// Without root, scripts run as a normal user unless the user disabled that fallback.
		if (! ApplicationPreferences.getBoolean(this, "dont-run-scripts-with-normal-privileges", ApplicationPreferences.DONT_RUN_SCRIPTS_WITH_NORMAL_PRIVILEGES_DEFAULT)) {
			LogUtilities.show(this, "Starting shell process with no root privileges");
			ShellProcess lShellProcess = new ShellProcess(this,  RootMode.ROOT_NOT_NEEDED);
			if (lShellProcess.connect()) {
				onScriptsExecutionRequired(lShellProcess);
			} else {
				LogUtilities.show(this, "Can't start shell process");
				Toast.makeText(this, R.string.cant_start_shell_process, Toast.LENGTH_LONG).show();
				// Stores an error report and stops the service.
				onScriptsCantBeExecuted(R.string.cant_start_shell_process);
			}
		} else {
			Toast.makeText(this, R.string.cant_acquire_root_privileges, Toast.LENGTH_LONG).show();
			onScriptsCantBeExecuted(R.string.cant_acquire_root_privileges);
		}
	}

	/**
	 * Entry point reached from the handler's DO_PROCESS message.
	 */
	private void onScriptsExecutionRequired() {
		if (ApplicationPreferences.getBoolean(this, "try-to-run-scripts-with-root-privileges", ApplicationPreferences.TRY_TO_RUN_SCRIPTS_WITH_ROOT_PRIVILEGES_DEFAULT)) {
			LogUtilities.show(this, "Trying to get root privileges");
			// Root is requested asynchronously; the run continues in one of the permission
			// callbacks.
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(this, this));
		} else {
			LogUtilities.show(this, "Starting shell process with no root privileges");
			ShellProcess lShellProcess = new ShellProcess(this,  RootMode.ROOT_NOT_NEEDED);
			if (lShellProcess.connect()) {
				onScriptsExecutionRequired(lShellProcess);
			} else {
				LogUtilities.show(this, "Can't start shell process");
				Toast.makeText(this, R.string.cant_start_shell_process, Toast.LENGTH_LONG).show();
				onScriptsCantBeExecuted(R.string.cant_start_shell_process);
			}
		}
	}
	

	/**
	 * The service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent pIntent) {
		return null;
	}

	private static boolean fileCanBeExecuted(Context pContext, String pFilePathname) {
		// With the all-files preference on, every file qualifies; otherwise only listed extensions
		// do.
		if (ApplicationPreferences.getBoolean(pContext, "execute-all-files-in-selected-folder", ApplicationPreferences.EXECUTE_ALL_FILES_IN_SELECTED_FOLDER_DEFAULT)) return true;
		String lExtension = FileUtilities.getFileExtension(pFilePathname);
		return ApplicationPreferences.SUPPORTED_FILE_EXTENSIONS.contains(lExtension);
	}

	private static void deleteScriptFileIfNeeded(Context pContext, File pFile) {
		// Only temporary copies made in the private files folder are removed
		if ((VERSION.SDK_INT >= VERSION_CODES.Q) && pContext.getFilesDir().getPath().equals(pFile.getParent())) pFile.delete();
	}

	private static Map<String,File> getScriptFilesQ(Context pContext, String pFolder, boolean pCopyFiles) {
		if (pFolder.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
			try {
				Uri lTreeUri = Uri.parse(pFolder);
				// Lists the direct children of the selected tree's root document.
				Uri lChildrensUri = DocumentsContract.buildChildDocumentsUriUsingTree(lTreeUri, DocumentsContract.getTreeDocumentId(lTreeUri));
				Cursor lCursor = pContext.getContentResolver().query(lChildrensUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_MIME_TYPE,DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
				try {
					Map<String,File> lResult = new HashMap<String,File>();
					while (lCursor.moveToNext()) {
						String lFilePathname = lCursor.getString(0);
						String lFileName = lCursor.getString(2);
						// Directories are skipped and the filter uses the display name, so
						// extensions come from what the user sees.
						if ((! DocumentsContract.Document.MIME_TYPE_DIR.equals(lCursor.getString(1))) && fileCanBeExecuted(pContext, lFileName)) {
							// Without copying, the File just wraps the document id and serves only
							// for counting in getScriptFilesCount.
							File lSourceFile = new File(lFilePathname);
							boolean lResultForCopy = true;
							if (pCopyFiles) {
								// Documents are copied to a local file so the shell can run them
								lSourceFile = File.createTempFile("script-", "", pContext.getFilesDir());
								// Stays false until the copy succeeds, so an unopened document or
								// a failed copy drops its temporary file.
								lResultForCopy = false;
								try {
									InputStream lInputStream = pContext.getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(lChildrensUri, lFilePathname));
									if (lInputStream != null) {
										try {
											OutputStream lOutputStream = new FileOutputStream(lSourceFile);
											try {
												lResultForCopy = FileUtilities.copy(lInputStream, lOutputStream);
											} finally {
												lOutputStream.close();
											}
										} finally {
											lInputStream.close();
										}
									}
								} catch (Exception e) {
									LogUtilities.show(MainService.class, e);
								}
							}
							// Keyed by display name, so a later document with the same name
							// replaces an earlier one. A copy that failed is removed.
							if (lResultForCopy) lResult.put(lFileName, lSourceFile); else lSourceFile.delete();
						}
					}
					return lResult;
				} finally {
					lCursor.close();
				}
			} catch (Exception e) {
				LogUtilities.show(MainService.class, e);
			}
		}
		return null;
	}

	private static Map<String,File> getScriptFilesPreQ(Context pContext, String pFolder) {
		// listFiles returns null when the path is not a readable directory, which the caller
		// reports as an empty folder.
		File[] lFiles = new File(pFolder).listFiles();
		if (lFiles == null) return null;
		Map<String,File> lResult = new HashMap<String,File>();
		// Only regular files that pass the filter are kept, keyed by name.
		for (File lFile : lFiles) if (lFile.isFile() && fileCanBeExecuted(pContext, lFile.getName())) lResult.put(lFile.getName(), lFile);
		return lResult;
	}

	private static Map<String,File> getScriptFiles(Context pContext, String pFolder, boolean pCopyFiles) {
		// Android 10 and later go through the storage access framework.
		return (VERSION.SDK_INT < VERSION_CODES.Q)?getScriptFilesPreQ(pContext, pFolder):getScriptFilesQ(pContext, pFolder, pCopyFiles);
	}

	public static int getScriptFilesCount(Context pContext, String pFolder) {
		// Returns 0 for a null folder or one that cannot be listed; no temporary copies are made.
		Map<String,File> lFiles = (pFolder != null)?getScriptFiles(pContext, pFolder, false):null;
		return (lFiles != null)?lFiles.size():0;
	}

	private static String getScriptFilesFolderPathnameQ(Context pContext, String pFolder) {
		if ((pFolder != null) && pFolder.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
			try {
				Uri lTreeUri = Uri.parse(pFolder);
				// Tries to turn the tree URI into a readable path for the report, falling back to
				// the raw string.
				String lSelectedFolderPathname = UriUtilities.getPath(pContext, DocumentsContract.buildDocumentUriUsingTree(lTreeUri, DocumentsContract.getTreeDocumentId(lTreeUri)));
				if (lSelectedFolderPathname != null ) return lSelectedFolderPathname;
			} catch (Exception e) {
				LogUtilities.show(MainService.class, e);
			}
		}
		return pFolder;
	}

	private static String getScriptFilesFolderPathnamePreQ(Context pContext, String pFolder) {
		// Before Android 10 a content URI cannot be listed, so it gives null rather than a path.
		return ((pFolder == null) || pFolder.startsWith(ContentResolver.SCHEME_CONTENT + "://"))?null:pFolder;
	}

	private static String getScriptFilesFolderPathname(Context pContext, String pFolder) {
		return (VERSION.SDK_INT < VERSION_CODES.Q)?getScriptFilesFolderPathnamePreQ(pContext, pFolder):getScriptFilesFolderPathnameQ(pContext, pFolder);
	}

	public static String getScriptFilesFolderPathname(Context pContext) {
		return getScriptFilesFolderPathname(pContext, ApplicationPreferences.getString(pContext, "folder-name", null));
	}

	public static void startService(Context pContext) {
		// Skips starting when a live service already owns the handler, so one boot or tap cannot
		// start two runs.
		if ((iHandler == null) || (! iHandler.hasOwner())) {
			Intent lIntent = new Intent(pContext, MainService.class);
			// From Android O a foreground start is required, matching startForeground in onCreate.
			if (VERSION.SDK_INT < VERSION_CODES.O) pContext.startService(lIntent);
			else pContext.startForegroundService(lIntent);
		}
	}

	public static boolean isRunning(Context pContext) {
		return ((iHandler != null) && iHandler.hasOwner());
	}

	public static void onBootCompleted(Context pContext) {
		// A boot starts with no report until a run writes one.
		ApplicationPreferences.removeKey(pContext, LAST_EXECUTION_RESULT_KEY);
		if (ApplicationPreferences.getBoolean(pContext, "run-scripts-at-boot-time", ApplicationPreferences.RUN_SCRIPTS_AT_BOOT_TIME_DEFAULT)) {
			// For example a preference of 5 gives a delay of 5 times DELAY_MULTIPLIER; iDelay must
			// be set before startService for the delay to apply.
			iDelay = ApplicationPreferences.getInteger(pContext, "scripts-execution-delay", ApplicationPreferences.DELAY_DEFAULT)*ApplicationPreferences.DELAY_MULTIPLIER;
			startService(pContext);
		}
	}

	/**
	 * Posts the run message once a service owns it and drops it when the owner goes away.
	 */
	private static class MainServiceHandler extends EnhancedHandler {
		private static final int DO_PROCESS = 1;

		@Override
		public void onHandleMessage(Message pMessage) {
			if (pMessage.what == DO_PROCESS) {
				((MainService) getOwner()).onScriptsExecutionRequired();
			}
		}

		@Override
		protected void onOwnerAssigned() {
			// The delay is used once and then reset, so a later manual start runs without waiting.
			if (iDelay > 0) sendEmptyMessageDelayed(DO_PROCESS, iDelay);
			else sendEmptyMessage(DO_PROCESS);
			iDelay = 0;
		}

		@Override
		protected void onOwnerUnassigned() {
			// Cancels a delayed run that has not fired yet.
			removeMessages(DO_PROCESS);
		}
	}
}
