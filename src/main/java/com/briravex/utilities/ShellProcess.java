package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One long-lived shell (su or sh) that runs commands one after another. Two daemon threads move
 * the shell's stdout and stderr lines into queues, ending each with END_OF_STREAM when it closes.
 */
public class ShellProcess {
	/** Compared by identity, so no real line can be taken for it. */
	private static final String END_OF_STREAM = new String("");

	public enum RootMode { ROOT_REQUIRED, ROOT_PREFERRED, ROOT_NOT_NEEDED }

	private final RootMode iRootMode;
	private Process iProcess = null;
	private BlockingQueue<String> iStandardQueue, iErrorQueue;
	private ShellProcessExecutor iShellProcessExecutor = null;

	public ShellProcess(Context context, RootMode rootMode) {
		iRootMode = rootMode;
		LogUtilities.show(this, "Class created");
	}

	/**
	 * su is only kept when `id -u` answers 0; ROOT_PREFERRED then falls back to sh.
	 */
	public boolean connect() {
		if (iProcess != null) return true;
		if (iRootMode != RootMode.ROOT_NOT_NEEDED && start("su", true)) return true;
		return iRootMode != RootMode.ROOT_REQUIRED && start("sh", false);
	}

	private boolean start(String pShell, boolean pRootRequired) {
		try {
			iProcess = Runtime.getRuntime().exec(pShell);
			iStandardQueue = read(iProcess.getInputStream());
			iErrorQueue = read(iProcess.getErrorStream());
			iShellProcessExecutor = new ShellProcessExecutor();
			iShellProcessExecutor.execute("id -u");
			iShellProcessExecutor.iRoot = iShellProcessExecutor.iStandardOutput.trim().equals("0");
			LogUtilities.show(this, String.format("Shell %s started (root: %b)", pShell, iShellProcessExecutor.iRoot));
			if (iShellProcessExecutor.iRoot || ! pRootRequired) return true;
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
		disconnect();
		return false;
	}

	private static BlockingQueue<String> read(final InputStream pStream) {
		final BlockingQueue<String> lQueue = new LinkedBlockingQueue<>();
		Thread lThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try (BufferedReader lReader = new BufferedReader(new InputStreamReader(pStream, StandardCharsets.UTF_8))) {
					String lLine;
					while ((lLine = lReader.readLine()) != null) lQueue.add(lLine);
				} catch (IOException e) {
					// The stream was closed by disconnect.
				} finally {
					lQueue.add(END_OF_STREAM);
				}
			}
		});
		lThread.setDaemon(true);
		lThread.start();
		return lQueue;
	}

	public boolean isConnected() {
		return iProcess != null;
	}

	public ShellProcessExecutor getShellProcessExecutor() {
		return iShellProcessExecutor;
	}

	public void disconnect() {
		if (iProcess != null) {
			try {
				OutputStream lStream = iProcess.getOutputStream();
				lStream.write("exit\n".getBytes(StandardCharsets.UTF_8));
				lStream.flush();
			} catch (IOException e) {
				// The shell is already gone.
			}
			iProcess.destroy();
			LogUtilities.show(this, "Shell ended");
		}
		iProcess = null;
		iStandardQueue = iErrorQueue = null;
		iShellProcessExecutor = null;
	}

	public class ShellProcessExecutor {
		private String iStandardOutput = "", iErrorOutput = "";
		private boolean iRoot = false;

		/**
		 * Runs the command with stdin from /dev/null, so it can't eat the following commands, then
		 * echoes a fresh marker to stdout and stderr and waits for both (or for the shell's end).
		 */
		public void execute(String command) throws IOException, InterruptedException {
			String lMarker = "END-" + UUID.randomUUID().toString();
			OutputStream lStream = iProcess.getOutputStream();
			lStream.write(String.format("{ %s\n} </dev/null\necho %s; echo %s >&2\n", command, lMarker, lMarker).getBytes(StandardCharsets.UTF_8));
			lStream.flush();
			iStandardOutput = take(iStandardQueue, lMarker);
			iErrorOutput = take(iErrorQueue, lMarker);
		}

		/**
		 * Lines up to the marker, joined by "\n". A line ending with the marker (output without a
		 * final newline) gives its prefix.
		 */
		private String take(BlockingQueue<String> pQueue, String pMarker) throws InterruptedException {
			StringBuilder lBuilder = new StringBuilder();
			String lLine;
			while ((lLine = pQueue.take()) != END_OF_STREAM) {
				boolean lLast = lLine.endsWith(pMarker);
				if (lLast) lLine = lLine.substring(0, lLine.length() - pMarker.length());
				if (! lLast || ! lLine.isEmpty()) lBuilder.append(lLine).append('\n');
				if (lLast) break;
			}
			// Left in the queue, so later commands on a dead shell end at once too.
			if (lLine == END_OF_STREAM) pQueue.add(END_OF_STREAM);
			if (lBuilder.length() > 0) lBuilder.setLength(lBuilder.length() - 1);
			return lBuilder.toString();
		}

		public String getStandardOutput() {
			return iStandardOutput;
		}

		public String getErrorOutput() {
			return iErrorOutput;
		}

		public boolean isRoot() {
			return iRoot;
		}
	}

	/**
	 * Connects the shell in the background, then on the main thread tells the listener whether it
	 * runs as root. A shell without root is disconnected before onRootPermissionsDenied.
	 */
	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {
		public interface OnRootPermissionsListener {
			void onRootPermissionsGranted(ShellProcess shellProcess);
			void onRootPermissionsDenied();
		}

		private final ShellProcess iShellProcess;
		private final OnRootPermissionsListener iListener;

		public RootShellProcessConnectorTask(Context context, OnRootPermissionsListener listener) {
			this(context, new ShellProcess(context, RootMode.ROOT_REQUIRED), listener);
		}

		public RootShellProcessConnectorTask(Context context, ShellProcess shellProcess, OnRootPermissionsListener listener) {
			iShellProcess = shellProcess;
			iListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			return iShellProcess.connect() && iShellProcess.getShellProcessExecutor().isRoot();
		}

		@Override
		protected void onPostExecute(Boolean root) {
			if (root) {
				iListener.onRootPermissionsGranted(iShellProcess);
			} else {
				iShellProcess.disconnect();
				iListener.onRootPermissionsDenied();
			}
		}
	}
}
