package com.qualeto.android.controller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.service.BaseOfflineDownloadService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Offline download of the site-category channels of the channel menu. The top bar's button
 * chooses which channels take part; the choice is kept in the preference
 * offline_download_channel_state, and the list and the download restart with it.
 */
public class OfflineDownloadActivity extends BaseOfflineDownloadActivity<MobileSiteCategory> {
	/** The preference the base screen reads the chosen channels from. */
	static final String PREF_CHANNEL_STATE = "offline_download_channel_state";

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(R.string.title_offline_download);
		topBar.addRightButton(getString(R.string.offline_download_choose_channels), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseChannels();
			}
		});
	}

	@Override
	protected TypeReference<List<MobileSiteCategory>> getChannelsTypeRef() {
		return new TypeReference<List<MobileSiteCategory>>() {
		};
	}

	/**
	 * One row per chosen channel, in the channel menu's order; the rows join into one rounded
	 * group.
	 */
	@Override
	protected void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState, List<MobileSiteCategory> channels) {
		// E.g. three channels give above, above, below; one channel gives single; no channel adds
		// no row.
		int size = channels.size();
		for (int i = 0; i < size; i++) {
			int bgResId;
			if (size == 1) {
				bgResId = R.drawable.round_corner_item_single_bg;
			} else if (i == size - 1) {
				bgResId = R.drawable.round_corner_item_below_bg;
			} else {
				bgResId = R.drawable.round_corner_item_above_bg;
			}
			addItem(i, create(channels.get(i)), bgResId);
		}
	}

	/**
	 * A category is not part of a subscription channel, so its channel id is null and its id is
	 * the category's.
	 */
	@Override
	protected ProcessItem create(MobileSiteCategory channel) {
		// chooseChannels builds its preference keys with this method both when saving and when
		// looking up, so both must give the same ids for a channel.
		return new ProcessItem(null, channel.getId(), channel.getName());
	}

	@Override
	protected Intent createDownloadServiceIntent() {
		Intent intent = Utils.createIntent(this, R.string.uri_offline_download_service_component, null);
		intent.putExtra(BaseOfflineDownloadService.EXTRA_IC_RES_ID, R.drawable.ic_notification);
		return intent;
	}

	/**
	 * Lists every channel with its toggle; a channel counts as chosen until it is switched off.
	 * Confirming saves all toggles and reloads the list as a RESULT_OK does, which restarts the
	 * download with the chosen channels.
	 */
	private void chooseChannels() {
		final List<MobileSiteCategory> channels;
		try {
			// If the channels cannot be loaded, only a toast shows and no dialog opens.
			channels = getDownloadChannels();
		} catch (Exception e) {
			ContextToast.show(this, R.string.toast_load_error, Toast.LENGTH_SHORT);
			return;
		}
		Map<ProcessItem, Boolean> savedState = prefHelper.get(new TypeReference<Map<ProcessItem, Boolean>>() {
		}, PREF_CHANNEL_STATE, new HashMap<ProcessItem, Boolean>());
		String[] names = new String[channels.size()];
		final boolean[] checked = new boolean[channels.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = channels.get(i).getName();
			// Only an explicit false unchecks a channel; one missing from the saved state, such as
			// a new channel, counts as chosen.
			checked[i] = !Boolean.FALSE.equals(savedState.get(create(channels.get(i))));
		}
		new AlertDialog.Builder(this).setTitle(R.string.offline_download_choose_channels)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The dialog changes this array in place, and the confirm button reads it;
						// cancelling drops the changes.
						checked[which] = isChecked;
					}
				}).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every channel is written, on or off, in the menu's order, so the saved
						// state replaces the old one whole.
						Map<ProcessItem, Boolean> state = new LinkedHashMap<ProcessItem, Boolean>();
						for (int i = 0; i < checked.length; i++) {
							state.put(create(channels.get(i)), checked[i]);
						}
						prefHelper.save(state, PREF_CHANNEL_STATE);
						// Goes through the same path as a returning screen's RESULT_OK, which
						// reloads the list and restarts the download.
						onActivityResult(0, RESULT_OK, null);
					}
				}).show();
	}
}
