/*
 * Comment dialog screen that only adds a fixed title and chooses the comment handler; the base
 * dialog activity does the rest.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.CommentHandler;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.TopBar;

public class CommentDialogActivity extends BaseCommentDialogActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.comment_dialog));
    }

    @Override
    protected BaseCommentHandler createCommentHandler(Activity context, UserService userService,
                                                      LoadUserDetailInfoTask loadLoginUserDetailInfo) {
        // Passes this activity along with the injected services, so the handler can reach the
        // screen it serves.
        return new CommentHandler(context, userService, loadLoginUserDetailInfo, this);
    }

}
