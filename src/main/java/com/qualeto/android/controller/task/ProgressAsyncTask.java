package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.view.ProgressingDialog;

/**
 * Task that shows a progressing dialog from onPreExecute until onFinally. The dialog is shown only
 * when the context is a running Activity; any other context runs the task without it.
 */
public abstract class ProgressAsyncTask<T> extends QualetoAsyncTask<T> {
    /**
     * This is R.string.progressing unless a constructor is given another message.
     */
    private final int msgRes;

    private ProgressingDialog progressingDialog;

    protected ProgressAsyncTask(Context context) {
        this(context, R.string.progressing);
    }

    protected ProgressAsyncTask(Context context, int msgRes) {
        super(context);
        this.msgRes = msgRes;
    }

    @Override
    protected void onPreExecute() throws Exception {
        // A finishing activity's window may already be gone, so no dialog is shown over it.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            progressingDialog = new ProgressingDialog(context, msgRes);
            progressingDialog.show();
        }
    }

    /**
     * Subclasses that override this must call super, or the dialog stays on screen.
     */
    @Override
    protected void onFinally() throws RuntimeException {
        if (progressingDialog != null) {
            try {
                progressingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already gone with its activity.
                logger.w(e.getMessage());
            }
            // The field is cleared so that a second onFinally, or the next run, does not dismiss
            // the old dialog again.
            progressingDialog = null;
        }
    }
}
