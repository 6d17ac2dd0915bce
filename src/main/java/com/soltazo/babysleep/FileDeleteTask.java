/*
 * AsyncTask whose result travels from the worker thread to the callback through onPostExecute.
 */
package com.soltazo.babysleep;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then hands whether it was deleted to its callback on the main
 * thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onResult(boolean result);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete gives false when nothing was deleted, such as
		// for a missing file.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
