package com.qualeto.android.view;

import android.content.Context;

import com.qualeto.android.commons.R;

/**
 * One-time hint shown before a user's first action of a kind (the first like, comment or comment
 * like). Button 1 goes on with the action, the cancel button drops it; the caller does the action
 * and records the prompt in onClickButton1.
 */
public abstract class UserPromptDialogBuilder extends MessageDialog.VerticalButtonLayoutDialog {

	public UserPromptDialogBuilder(Context context, int messageResId) {
		// Button 1 is labelled with user_prompt_go_on and the cancel button with cancel.
		super(context, messageResId, R.string.user_prompt_go_on, null, R.string.cancel);
	}
}
