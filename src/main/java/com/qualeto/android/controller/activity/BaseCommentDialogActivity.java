/*
 * Shows one comment conversation as a list and keeps it up to date as the user comments, likes or
 * deletes. Once login access is granted, onAccessibleCreate takes the comment id from the saved
 * state or the extras and starts LoadDialogTask, which fetches the thread and sets the adapter. A
 * new comment returned as an OK result is added to the list locally, while a deletion reloads the
 * whole thread. Comment taps go to a handler that the subclass creates on first use, and it
 * reports back through the CommentOperationCallback methods.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.controller.adapter.CommentDialogAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang.BooleanUtils;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseCommentDialogActivity extends LoginAccessActivity implements
        BaseCommentHandler.CommentOperationCallback {

    @Inject
    private ImageLoader imageLoader;
    @Inject
    protected UserService userService;
    @Inject
    protected LoadUserDetailInfoTask loadUserDetailInfoTask;

    protected CommentDialogAdapter adapter;
    private String commentId;
    private ListView messageDetailList;
    /**
     * Created lazily on the first clickOnComment, then reused.
     */
    private BaseCommentHandler commentHandler;

    @Override
    protected void onAccessibleCreate(Bundle savedInstanceState) {
        Bundle bundle = getExtras(savedInstanceState);
        commentId = bundle.getString("commentId");

        setContentView(R.layout.activity_comment_dialog);
        messageDetailList = (ListView) findViewById(R.id.comment_list);
        initTopBar();
        new LoadDialogTask(this).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("commentId", commentId);
        super.onSaveInstanceState(outState);
    }

    protected abstract void initTopBar();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result counts as a new comment. The entry is built locally from the result
        // extras, with the logged-in user as author, the current time, zero likes and not liked,
        // and the thread is not reloaded.
        if (resultCode == Activity.RESULT_OK && adapter != null) {
            // adapter is set only after LoadDialogTask succeeds. A result arriving before then is
            // not added; the list is what that load brings.
            adapter.add(new MobileCommentDetail(new MobileComment(data.getStringExtra("commentId"), userService
                    .getLoginUserInfo().getUser(), null, data.getStringExtra("comment"), Utils.now(), null), 0L, false));
            // Scrolls to the entry just added, the last index in the list.
            messageDetailList.setSelection(adapter.getCount() - 1);
        }
    }

    protected abstract BaseCommentHandler createCommentHandler(Activity activity, UserService userService,
            LoadUserDetailInfoTask loadUserDetailInfoTask);

    public void clickOnComment(View view) {
        if (commentHandler == null) {
            commentHandler = createCommentHandler(this, userService, loadUserDetailInfoTask);
        }
        commentHandler.clickOnComment(view, imageLoader.themeMode());
    }

    @Override
    public void onCommentLiked(MobileCommentDetail commentDetail) {
        // Toggles the like locally. For example, unliked with 5 likes becomes liked with 6, and
        // unliking again gives 5.
        commentDetail.setLikedByLogin(!commentDetail.isLikedByLogin());
        commentDetail.setLikeCount(commentDetail.getLikeCount()
                + (BooleanUtils.toInteger(commentDetail.isLikedByLogin(), 1, -1)));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCommentDeleted(String commentId) {
        // The deleted id is ignored; the whole thread is fetched again and a new adapter replaces
        // the old one.
        new LoadDialogTask(this).execute();
    }

    @Override
    public void updateSkins(ThemeMode mode) {
        // The mode is ignored, and the same background is set in every theme.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
    }

    public void clickOnUser(View view) {
        // The tag holds the author's screen name; tapping a view with no tag does nothing.
        String screenName = (String) view.getTag();
        if (screenName != null) {
            BaseUserActivity.startFrom(BaseCommentDialogActivity.this, screenName);
        }
    }

    public class LoadDialogTask extends ProgressAsyncTask<ArrayList<MobileCommentDetail>> {
        @Inject
        private HttpHelper httpHelper;

        public LoadDialogTask(Context context) {
            super(context);
        }

        @Override
        public ArrayList<MobileCommentDetail> call() throws Exception {
            // The URL uses the commentId field as it stands when the task runs, so a reload
            // fetches the same thread.
            return httpHelper.get("comment/dialog/" + commentId, Collections.<String, Object> emptyMap(),
                    new TypeReference<ArrayList<MobileCommentDetail>>() {
                    }, "commentDetails");
        }

        @Override
        protected void onSuccess(ArrayList<MobileCommentDetail> data) throws Exception {
            // Each successful load creates a new adapter, and from then on onActivityResult can
            // add entries to the list.
            adapter = new CommentDialogAdapter(context, data, userService.getLoginUserInfo().getUser());
            messageDetailList.setAdapter(adapter);
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // On failure, the adapter and list already shown are left unchanged.
            contextToast.show(R.string.toast_load_comment_dialog_list_fail, Toast.LENGTH_SHORT);
        }
    }
}
