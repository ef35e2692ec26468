package com.qualeto.android.controller.activity;

import android.view.View.OnClickListener;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;

/**
 * Share screen: the top bar names the app shared to and carries the share or authorize button.
 */
@ContentView(R.layout.activity_share)
public class ShareActivity extends BaseShareActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// The title is set first; the base class then completes the bar.
		topBar.setTitle(getString(R.string.share_to, appToShare.getDisplayName()));
		super.initTopBar();
	}

	@Override
	protected void updateTopBarButton(int textResId, OnClickListener onClickListener) {
		// Each call adds the right button with the given text and listener.
		topBar.addRightButton(getString(textResId), onClickListener);
	}

	@Override
	protected void updateBtnState(boolean enabled) {
		// Acts on the right text button, so a button must have been added already.
		topBar.getRightTextButton().setEnabled(enabled);
	}
}
