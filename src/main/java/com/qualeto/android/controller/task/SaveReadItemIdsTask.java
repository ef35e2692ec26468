package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

/**
 * Writes the read item ids of every channel to the user's file in the background. Nothing is
 * written for null, e.g. when the main screen closed before the ids were ever read.
 */
public class SaveReadItemIdsTask extends SafeAsyncTask<Void> {
	private static final Logger logger = new Logger(SaveReadItemIdsTask.class);
	private Context context;
	private FileHelper fileHelper;
	private Map<String, LinkedHashSet<String>> readIds;

	public SaveReadItemIdsTask(Context context, FileHelper fileHelper) {
		this.context = context;
		this.fileHelper = fileHelper;
	}

	public void execute(Map<String, LinkedHashSet<String>> readIds) {
		if (readIds == null) {
			return;
		}
		// A copy is written, so the screen may go on changing its own sets meanwhile.
		Map<String, LinkedHashSet<String>> copy = new HashMap<String, LinkedHashSet<String>>();
		for (Map.Entry<String, LinkedHashSet<String>> e : readIds.entrySet()) {
			// Each set is copied as well, not only the map, since the screen changes the sets
			// themselves.
			copy.put(e.getKey(), new LinkedHashSet<String>(e.getValue()));
		}
		// call() writes the copy held when it runs, so a second execute() before then replaces
		// this one.
		this.readIds = copy;
		execute();
	}

	@Override
	public Void call() throws Exception {
		// One file holds the ids of every channel.
		fileHelper.write(readIds, context.getString(R.string.path_article_read_ids_filename));
		return null;
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// A failed save is only logged; the screen's own sets still hold the ids.
		logger.w("Save read item ids error", e);
	}
}
