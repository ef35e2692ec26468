/*
 * Comment and repost compose screen whose top bar title depends on what is being answered and
 * whose publish button sends the text. It also holds a checkbox for syncing the comment to weibo.
 * Once the user detail is loaded, the box is filled from the server setting if any social account
 * is bound. Each click saves the new state, but only if a SINA or QQ account is bound.
 * weiboSyncStat carries the value between the checkbox, the load task and the update task.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_comment)
public class CommentActivity extends BaseCommentActivity {

    @Inject
    private TopBar topBar;

    @InjectView(R.id.layout_edit_container)
    private LinearLayout layoutEditContainer;

    @InjectView(R.id.sync_check_box)
    private CheckBox syncCheck;

    /**
     * Last sync value loaded from or sent to the server; the update task posts it and then writes
     * it back into the checkbox.
     */
    private boolean weiboSyncStat;

    @Override
    protected void initTopBar(String replyToWeiboScreenName, String repliedUserScreenName) {
        // A repost name takes priority over a replied user: if both are set the title is the
        // repost title, and if neither is set it is the plain comment title.
        if (replyToWeiboScreenName == null) {
            if (repliedUserScreenName == null) {
                topBar.setTitle(getString(R.string.comment));
            } else {
                topBar.setTitle(getString(R.string.reply_to, repliedUserScreenName));
            }
        } else {
            topBar.setTitle(getString(R.string.menu_item_name_repost));
        }
        topBar.addRightButton(getString(R.string.publish), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickOnPublish();
            }
        });
    }

    @Override
    protected void updateBtnState(boolean enabled) {
        // The base class decides when publishing is allowed; here that only toggles the top bar's
        // right button.
        topBar.getRightTextButton().setEnabled(enabled);
    }

    @Override
    protected void initEditLayout() {
        super.initEditLayout();

        loadUserDetailInfoTask.execute(this, true, new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                // Any bound app user name triggers loading the sync setting; with none, the box is
                // simply unchecked.
                if (userDetailInfo.getUserDetail().getAppUserNames().size() != 0) {
                    new LoadCommentSyncSettingTask(getApplicationContext()).execute();
                } else {
                    syncCheck.setChecked(false);
                }
            }
        });

        syncCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUserDetailInfoTask.execute(CommentActivity.this, false, new LoadUserDetailInfoTask.LoadCallback() {
                    @Override
                    protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                        Map<MobileSocialConnectApp, String> appUserNames = userDetailInfo.getUserDetail().getAppUserNames();
                        if (appUserNames.containsKey(MobileSocialConnectApp.SINA) || appUserNames.containsKey(MobileSocialConnectApp.QQ)) {
                            // A CheckBox has already toggled itself when its click listener runs,
                            // so isChecked here is the state the user just chose.
                            weiboSyncStat = syncCheck.isChecked();
                            new UpdateCommentSyncSettingTask(getApplicationContext()).execute();
                        } else {
                            // No weibo bound: revert the click
                            syncCheck.toggle();
                            ContextToast.show(getApplicationContext(), R.string.toast_weibo_not_bind, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
    }

    public static void startFrom(Context from, String itemId) {
        Intent intent = new Intent(from, CommentActivity.class);
        intent.putExtra("itemId", itemId);
        ((Activity) from).startActivityForResult(intent, 27);
    }

    public static void startFrom(Context from, String itemId, String replyTo, String repostComment, String replyToScreenName) {
        Intent intent = new Intent(from, CommentActivity.class);
        intent.putExtra("itemId", itemId);
        if (replyTo != null) {
            // replyTo is added only when non-null, while the repost text and screen name are
            // always put and may be null.
            intent.putExtra("replyTo", replyTo);
        }
        intent.putExtra("repostComment", repostComment);
        intent.putExtra("replyToWeiboScreenName", replyToScreenName);
        ((Activity) from).startActivityForResult(intent, 27);
    }

    private class LoadCommentSyncSettingTask extends QualetoAsyncTask<Boolean> {

        protected LoadCommentSyncSettingTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {
            // Sends no parameters and reads the boolean "syncComment" field of the reply.
            return httpHelper.get("setting/sync/comment", Collections.<String, Object>emptyMap(), Boolean.class, "syncComment");
        }

        @Override
        protected void onSuccess(Boolean result) throws Exception {
            syncCheck.setChecked(result);
            // The loaded value is stored as well, so a later update starts from the server's
            // state.
            weiboSyncStat = result;
        }
    }

    private class UpdateCommentSyncSettingTask extends QualetoAsyncTask<Void> {

        protected UpdateCommentSyncSettingTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("sync", weiboSyncStat);
            httpHelper.postNoResponse("setting/sync/comment", httpParams);
            return null;
        }

        @Override
        protected void onSuccess(Void result) throws Exception {
            // Re-applying the posted value keeps the box in step with what the server now holds.
            syncCheck.setChecked(weiboSyncStat);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_sync_comment_setting_error, Toast.LENGTH_SHORT);
        }
    }

}
