package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {

	/**
	 * Runs the task on the thread pool, so tasks don't wait for each other. The parameters' array is
	 * made at the call site with the task's own type, as doInBackground expects.
	 */
	@SafeVarargs
	@SuppressWarnings("deprecation")
	public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
