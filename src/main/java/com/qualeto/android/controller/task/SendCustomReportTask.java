package com.qualeto.android.controller.task;

import android.os.AsyncTask;

import java.util.Map;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Sends a silent crash report through ACRA, with the given data map as custom data.
 * Parameters: the data map, the Throwable to report and the Thread it happened on.
 */
public class SendCustomReportTask extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... params) {
		@SuppressWarnings("unchecked")
		Map<String, Object> dataMap = (Map<String, Object>) params[0];
		ErrorReporter reporter = ACRA.getErrorReporter();
		for (Map.Entry<String, Object> e : dataMap.entrySet()) {
			// Values are stored as text, and a null value becomes "null".
			reporter.putCustomData(e.getKey(), String.valueOf(e.getValue()));
		}
		// This is set after the map's entries, so it replaces any "thread" key the map had.
		reporter.putCustomData("thread", ((Thread) params[2]).getName());
		reporter.handleSilentException((Throwable) params[1]);
		return null;
	}
}
