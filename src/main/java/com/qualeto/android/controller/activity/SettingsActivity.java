/*
 * The screen reads each setting from prefHelper in onCreate and shows it, then writes each change
 * straight back. Text size and image-load mode are keyed by their views' R.id values, and the
 * offline mode by PREF_OFFLINE_DOWNLOAD_MODE. Text size uses a new SeekBarDialog per tap and
 * image-load mode one cached RadioSelectionDialog; both refresh their label after saving. Logout
 * asks for confirmation, then stops the offline download service, clears the user through
 * UserService and returns.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SeekBarDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.android.view.TopBar;

import roboguice.event.EventManager;

/**
 * The settings screen: article text size, image-load mode, text-only offline download, the way
 * into offline download and logging out. Every value goes to the multi-process preferences, under
 * the keys its readers use. After a logout the screen finishes with RESULT_OK.
 */
public class SettingsActivity extends TrackedRoboActivity {
	/** The key BaseOfflineDownloadService reads the mode from. */
	static final String PREF_OFFLINE_DOWNLOAD_MODE = "offline_download_mode";

	@Inject
	private TopBar topBar;
	@Inject
	private EventManager eventManager;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private UserService userService;

	private TextView articleTextSize;
	private TextView imageLoadMode;
	private SettingCheckBox offlineDownloadMode;
	private String[] imageLoadModes;
	/**
	 * Built on first use in changeImageLoadMode and kept from then on, so its adapter labels come
	 * from imageLoadModes as loaded in onCreate.
	 */
	private RadioSelectionDialog<ImageLoadMode> imageLoadModeDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		topBar.setTitle(R.string.settings);
		// Indexed by ImageLoadMode ordinal, as the dialog's EnumConverter maps positions.
		imageLoadModes = getResources().getStringArray(R.array.image_load_modes);

		articleTextSize = (TextView) findViewById(R.id.article_text_size);
		imageLoadMode = (TextView) findViewById(R.id.image_load_mode);
		offlineDownloadMode = (SettingCheckBox) findViewById(R.id.offline_download_mode);

		updateArticleTextSize();
		// With nothing saved, the label is that of ALL_NETWORK.
		imageLoadMode.setText(imageLoadModes[getImageLoadMode().ordinal()]);
		// Only DOWNLOAD_TEXT_ONLY checks the box; DOWNLOAD_ALL, the default, and any other saved
		// mode leave it unchecked.
		offlineDownloadMode.setChecked(getOfflineDownloadMode() == OfflineDownloadMode.DOWNLOAD_TEXT_ONLY);
		// Set after the initial state, so showing the screen saves nothing.
		offlineDownloadMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking stores DOWNLOAD_ALL rather than removing the key, so after a tap the
				// saved value matches the box.
				prefHelper.save(isChecked ? OfflineDownloadMode.DOWNLOAD_TEXT_ONLY : OfflineDownloadMode.DOWNLOAD_ALL,
						PREF_OFFLINE_DOWNLOAD_MODE);
			}
		});
		// Visibility is decided once here, from the login state at creation.
		findViewById(R.id.logout).setVisibility(userService.isLoggedIn() ? View.VISIBLE : View.GONE);
	}

	private float getArticleTextSize() {
		// The default comes from an integer resource, so a resource value of 16 reads as 16.0f
		// until a size is saved.
		return prefHelper.get(Float.class, R.id.article_text_size,
				(float) getResources().getInteger(R.integer.default_text_size));
	}

	private void updateArticleTextSize() {
		// The label shows the size passed through Utils.round with 1 as its second argument.
		articleTextSize.setText(getString(R.string.setting_article_text_size, Utils.round(getArticleTextSize(), 1)));
	}

	private ImageLoadMode getImageLoadMode() {
		return prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, ImageLoadMode.ALL_NETWORK);
	}

	private OfflineDownloadMode getOfflineDownloadMode() {
		return prefHelper.get(OfflineDownloadMode.class, PREF_OFFLINE_DOWNLOAD_MODE, OfflineDownloadMode.DOWNLOAD_ALL);
	}

	/**
	 * Each tap builds a fresh dialog that starts at the saved size; only onConfirmed writes the
	 * preference.
	 */
	public void changeArticleTextSize(View view) {
		new SeekBarDialog(this, getArticleTextSize(), imageLoader.themeMode()) {
			@Override
			protected void onConfirmed(float textSize) {
				prefHelper.save(textSize, R.id.article_text_size);
				updateArticleTextSize();
			}
		}.show();
	}

	/**
	 * Builds the dialog once; each time it opens with the saved mode checked.
	 */
	public void changeImageLoadMode(View view) {
		if (imageLoadModeDialog == null) {
			imageLoadModeDialog = new RadioSelectionDialog<ImageLoadMode>(this, getString(R.string.setting_image_load_mode),
					new RadioSelectionDialog.EnumConverter<ImageLoadMode>(ImageLoadMode.class), imageLoader.themeMode(),
					eventManager) {
				@Override
				protected RadioSelectionDialogAdapter<ImageLoadMode> getAdapter() {
					return new RadioSelectionDialogAdapter<ImageLoadMode>(getContext(), imageLoadModes);
				}

				@Override
				protected void onSelected(ImageLoadMode mode) {
					// Saving here matters for the next opening, because show is given the checked
					// position read back from the preference.
					prefHelper.save(mode, R.id.image_load_mode);
					imageLoadMode.setText(imageLoadModes[mode.ordinal()]);
				}
			};
		}
		imageLoadModeDialog.show(getImageLoadMode().ordinal());
	}

	public void showOfflineDownload(View view) {
		// No extras are passed to the offline download screen.
		Utils.startActivity(this, R.string.uri_offline_download_component, null);
	}

	/**
	 * Stops a running offline download first, since it downloads with the session being dropped.
	 */
	public void logout(View view) {
		new MessageDialog.ConfirmDialogBuilder(this, R.string.setting_logout_confirm, imageLoader.themeMode()) {
			@Override
			protected void onConfirm() {
				stopService(Utils.createIntent(SettingsActivity.this, R.string.uri_offline_download_service_component, null));
				userService.logoutAndClean();
				// A declined confirmation leaves the screen open and the result unset.
				setResult(RESULT_OK);
				finish();
			}
		}.show();
	}
}
