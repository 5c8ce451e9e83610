/*
 * Drives the script-running service through the app's settings and checks what it runs and what it
 * writes to the stored execution report. Each test seeds preferences, then starts the service by a
 * button click, a boot broadcast or MainService.startService. It then builds the started intent
 * into a service with Robolectric, so the run happens on the looper under test control. The report
 * read back from preferences is the main thing checked: script output appears as green paragraphs,
 * while standard error and failures appear as red ones. Pro status, root use and the boot delay
 * are all preferences, so each test sets them before the start that should see them.
 */
package com.briravex.initd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.briravex.dialogs.ShowMessageDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainServiceTest extends AppTestSupport {
	/**
	 * Reads the last report the service stored, or null when none is stored; the boot test relies
	 * on that null to see that a boot broadcast cleared the old value.
	 */
	private String report() {
		return ApplicationPreferences.getString(app, MainService.LAST_EXECUTION_RESULT_KEY, null);
	}

	@Test
	public void runScriptsNowIsProThenRunsEveryScriptShowingProgress() throws Exception {
		ApplicationPreferences.putString(app, "folder-name", scriptsFolder("Scripts", "a.sh", "echo hello from a", "b.sh", "echo oops >&2"));
		launch();
		// Before any run there is no report, so the results entry starts disabled and only turns
		// enabled once the service finishes.
		assertFalse(preference("show-last-execution-results").isEnabled());
		click("run-scripts-now");
		// Without pro the click only shows a message dialog, so no service intent is queued.
		assertTrue(dialog() instanceof ShowMessageDialog);
		assertNull(shadowOf(app).getNextStartedService());

		pro();
		click("run-scripts-now");
		// The click only queues an intent; building and creating the service from it is what
		// begins the run, and idling lets its posted work finish.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
		idle();
		assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
		// Both scripts count, including the one that wrote only to standard error.
		assertEquals("2 scripts executed", ShadowToast.getTextOfLatestToast());
		// Destroying the service is what dismisses the progress dialog and enables the results
		// entry, so those checks come after it.
		service.destroy();
		idle();
		assertFalse(dialog().isShowing());
		assertTrue(preference("show-last-execution-results").isEnabled());
		// Each output line is wrapped in a paragraph coloured by its stream: standard output
		// green, standard error red.
		assertTrue(report().contains("<P STYLE='color: green;'>hello from a</P>"));
		assertTrue(report().contains("<P STYLE='color: red;'>oops</P>"));
	}

	@Test
	public void bootClearsTheReportAndRunsAfterTheDelayWhenEnabled() throws Exception {
		ApplicationPreferences.putString(app, "folder-name", scriptsFolder("Scripts", "a.sh", "echo at boot"));
		// A stale report proves that the boot broadcast clears it even when scripts are not set to
		// run at boot.
		ApplicationPreferences.putString(app, MainService.LAST_EXECUTION_RESULT_KEY, "old");
		ApplicationPreferences.putBoolean(app, "run-scripts-at-boot-time", false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With boot running off, the report is gone and no service was started.
		assertNull(report());
		assertNull(shadowOf(app).getNextStartedService());

		ApplicationPreferences.putBoolean(app, "run-scripts-at-boot-time", true);
		// A stored 5 means five seconds: at 4999 ms nothing has run, and the last millisecond
		// reaches 5000 ms and triggers the run.
		ApplicationPreferences.putInteger(app, "scripts-execution-delay", 5);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertNull(report());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(report().contains("at boot"));
		service.destroy();

		// "No delay" is stored negative: the scripts run at once.
		ApplicationPreferences.putInteger(app, "scripts-execution-delay", -5);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(runStartedService().contains("at boot"));
	}

	@Test
	public void onlyShellScriptsRunUnlessAllFilesAreAskedAndSubFoldersNever() throws Exception {
		// The folder holds a shell script, a text file and a script in a subfolder, so each filter
		// rule has exactly one file to catch.
		ApplicationPreferences.putString(app, "folder-name", scriptsFolder("Scripts", "a.sh", "echo ran a", "b.txt", "echo ran b", "sub/c.sh", "echo ran c"));
		MainService.startService(app);
		String report = runStartedService();
		assertTrue(report.contains("ran a"));
		assertFalse(report.contains("ran b") || report.contains("ran c"));
		// The toast uses the singular when exactly one script ran.
		assertEquals("1 script executed", ShadowToast.getTextOfLatestToast());

		// Running all files adds the text file but still skips the subfolder, because the listing
		// does not descend into subfolders.
		ApplicationPreferences.putBoolean(app, "execute-all-files-in-selected-folder", true);
		MainService.startService(app);
		report = runStartedService();
		assertTrue(report.contains("ran a") && report.contains("ran b"));
		assertFalse(report.contains("ran c"));
	}

	@Test
	public void reportTellsOfNoFolderAnEmptyOneAndAnUnreadableOne() throws Exception {
		// With no folder set, the report says so, and counting scripts for a null folder gives 0
		// rather than failing.
		MainService.startService(app);
		assertTrue(runStartedService().contains("No folder set"));
		assertEquals(0, MainService.getScriptFilesCount(app, null));

		ApplicationPreferences.putString(app, "folder-name", scriptsFolder("Empty"));
		MainService.startService(app);
		runStartedService();
		// An empty folder yields the zero-count toast.
		assertEquals("No scripts executed", ShadowToast.getTextOfLatestToast());

		// A plain path is not readable from Android Q on.
		ApplicationPreferences.putString(app, "folder-name", "/sdcard/Scripts");
		MainService.startService(app);
		// So a plain path reports the same red error as an empty folder.
		assertTrue(runStartedService().contains("<P STYLE='color: red;'>The folder is empty or can't be read</P>"));
	}

	@Test
	public void rootIsTriedFirstThenTheNormalShellUnlessForbidden() throws Exception {
		ApplicationPreferences.putString(app, "folder-name", scriptsFolder("Scripts", "a.sh", "id -u"));
		ApplicationPreferences.putBoolean(app, "try-to-run-scripts-with-root-privileges", true);
		MainService.startService(app);
		// When root is tried, the report opens with the green root line before any script output.
		assertTrue(runStartedService().startsWith("<P STYLE='color: green;'>Root privileges acquired"));

		MainService.startService(app);
		// Here the service is only created, and the root answer is driven by hand through
		// onRootPermissionsDenied.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
		service.get().onRootPermissionsDenied();
		// On a denial the scripts still run with normal privileges by default.
		assertTrue(report().contains("a.sh"));

		ApplicationPreferences.putBoolean(app, "dont-run-scripts-with-normal-privileges", true);
		// The preference is read at each denial, so setting it on the same service changes the
		// outcome: no script runs and the report holds the root error.
		service.get().onRootPermissionsDenied();
		assertFalse(report().contains("a.sh"));
		assertTrue(report().contains("Can't acquire root privileges"));
		service.destroy();
	}
}
