package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {

	/**
	 * Runs the task on the thread pool, so tasks don't wait for each other.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public static void execute(AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
