package com.qualeto.android.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.qualeto.android.commons.R;

/**
 * Indeterminate progress dialog that can't be cancelled, with a message from resources.
 */
public class ProgressingDialog extends ProgressDialog {

	public ProgressingDialog(Context context) {
		this(context, R.string.progressing);
	}

	public ProgressingDialog(Context context, int messageId) {
		super(context);
		setIndeterminate(true);
		// The back key cannot dismiss it, so the owner must always call dismiss.
		setCancelable(false);
		setMessage(context.getString(messageId));
	}
}
