package com.qualeto.android.controller;

import com.qualeto.android.controller.adapter.UpdateEntriesAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.BooleanUtils;

/**
 * Keeps an updates list and its cache file in step after a comment in it was deleted or
 * (un)liked from the comment menu.
 */
public class ChangeCommentUpdatesCallback implements BaseCommentHandler.CommentOperationCallback {
	private final Logger logger = new Logger(getClass());

	private FileHelper fileHelper;
	private UpdateEntriesAdapter updateEntriesAdapter;
	/**
	 * The file that updateChanged overwrites with the whole list after every change.
	 */
	private String filename;

	public ChangeCommentUpdatesCallback(FileHelper fileHelper, UpdateEntriesAdapter updateEntriesAdapter, String filename) {
		this.fileHelper = fileHelper;
		this.updateEntriesAdapter = updateEntriesAdapter;
		this.filename = filename;
	}

	/**
	 * Drops every update about the deleted comment: the comment itself and likes of it.
	 */
	@Override
	public void onCommentDeleted(String commentId) {
		// An explicit iterator is used because removing from the list inside a for-each loop could
		// throw ConcurrentModificationException.
		Iterator<MobileUpdateEntry> entries = updateEntriesAdapter.getUpdatesData().getUpdateEntries().iterator();
		while (entries.hasNext()) {
			MobileCommentDetail detail = getCommentDetail(entries.next());
			// Entries that are neither comments nor comment likes have no detail and are always
			// kept.
			if (detail != null && commentId.equals(detail.getComment().getId())) {
				entries.remove();
			}
		}
		updateChanged();
	}

	/**
	 * Flips the like state of the comment (the count moves by +1 or -1 with it) and copies it to
	 * the other updates showing the same comment.
	 */
	@Override
	public void onCommentLiked(MobileCommentDetail commentDetail) {
		// Toggles first so the count below follows the new state. For example, 4 likes that get
		// unliked become 3, and liking again makes 4.
		commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
		commentDetail.setLikeCount(commentDetail.getLikeCount()
				+ BooleanUtils.toInteger(commentDetail.isLikedByLogin(), 1, -1));
		String commentId = commentDetail.getComment().getId();
		for (MobileUpdateEntry entry : updateEntriesAdapter.getUpdatesData().getUpdateEntries()) {
			MobileCommentDetail detail = getCommentDetail(entry);
			// Other entries hold separate objects for the same comment. The tapped one is skipped
			// because it already has the new values.
			if (detail != null && detail != commentDetail && commentId.equals(detail.getComment().getId())) {
				detail.setLikedByLogin(commentDetail.isLikedByLogin());
				detail.setLikeCount(commentDetail.getLikeCount());
			}
		}
		updateChanged();
	}

	/**
	 * Only comment and comment-like entries carry a comment; any other entry gives null.
	 */
	private static MobileCommentDetail getCommentDetail(MobileUpdateEntry entry) {
		if (entry instanceof MobileCommentUpdateEntry) {
			return ((MobileCommentUpdateEntry) entry).getCommentDetail();
		} else if (entry instanceof MobileCommentLikeUpdateEntry) {
			return ((MobileCommentLikeUpdateEntry) entry).getCommentDetail();
		}
		return null;
	}

	/**
	 * The screen is refreshed before the write, so a failed write is only logged and the file
	 * falls behind the list.
	 */
	private void updateChanged() {
		updateEntriesAdapter.notifyDataSetChanged();
		try {
			fileHelper.write(updateEntriesAdapter.getUpdatesData().toStoreData(), filename);
		} catch (IOException e) {
			logger.e(e);
		}
	}
}
