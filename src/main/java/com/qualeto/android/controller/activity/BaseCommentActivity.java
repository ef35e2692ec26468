/*
 * Lets a logged-in user write and post a comment on an item, either on its own, as a reply to
 * another comment, or as a repost with quoted text already filled in. onCreate sends a user who is
 * not logged in to login and closes. Otherwise it reads the item and reply context from the saved
 * state or the intent extras, and onSaveInstanceState writes them back under the same keys. Each
 * text change updates a remaining-length counter and the publish button through
 * updateCommentState. clickOnPublish checks the length and loads the user's details, and
 * AddCommentTask then posts the comment and returns its id and text as the activity result.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class BaseCommentActivity extends EditActivity {
    private static final String EXTRA_REPOST_COMMENT = "repostComment";
    private static final String EXTRA_REPLY_TO_WEIBO_SCREEN_NAME = "replyToWeiboScreenName";
    private static final String EXTRA_REPLIED_USER_SCREEN_NAME = "replyTo";

    /**
     * The same "rcid" key is used for the extra, the HTTP parameter and the result extra.
     */
    private static final String EXTRA_REPLIED_COMMENT_ID = "rcid";

    @Inject
    protected UserService userService;
    @Inject
    protected HttpHelper httpHelper;
    @Inject
    protected LoadUserDetailInfoTask loadUserDetailInfoTask;

    /**
     * These fields are null when the extras lack them; a non-null repliedUserScreenName makes
     * completeComment add a reply prefix.
     */
    private String itemId;
    private String repliedCommentId;
    private String repliedUserScreenName;
    private String repostComment;
    private String replyToWeiboScreenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the user is not logged in, no extras are read and the edit layout is never set up,
        // so the fields stay null.
        if (!userService.isLoggedIn()) {
            BaseLoginActivity.startWithNext(this);
            finish();
        } else {
            Bundle extras = Utils.getExtras(savedInstanceState, this);
            itemId = extras.getString("itemId");

            repliedCommentId = extras.getString(BaseCommentActivity.EXTRA_REPLIED_COMMENT_ID);
            repliedUserScreenName = extras.getString(BaseCommentActivity.EXTRA_REPLIED_USER_SCREEN_NAME);
            repostComment = extras.getString(BaseCommentActivity.EXTRA_REPOST_COMMENT);
            replyToWeiboScreenName = extras.getString(BaseCommentActivity.EXTRA_REPLY_TO_WEIBO_SCREEN_NAME);

            // The fields must be set before initEditLayout, because it uses repostComment and
            // replyToWeiboScreenName to pre-fill the box.
            initTopBar(replyToWeiboScreenName, repliedUserScreenName);
            initEditLayout();
            // This sets the counter and button for the starting text; when the box only shows a
            // hint, no text change fires to do it.
            updateCommentState(editBox.getText().toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("itemId", itemId);
        outState.putString(BaseCommentActivity.EXTRA_REPLIED_COMMENT_ID, repliedCommentId);
        outState.putString(BaseCommentActivity.EXTRA_REPLIED_USER_SCREEN_NAME, repliedUserScreenName);
        outState.putString(BaseCommentActivity.EXTRA_REPOST_COMMENT, repostComment);
        outState.putString(BaseCommentActivity.EXTRA_REPLY_TO_WEIBO_SCREEN_NAME, replyToWeiboScreenName);

        super.onSaveInstanceState(outState);
    }

    /**
     * Subclasses build the title bar from the repost and reply names, either of which may be null.
     */
    protected abstract void initTopBar(String replyToWeiboScreenName, String repliedUserScreenName);

    /**
     * Called on every text change with whether the user typed anything.
     */
    protected abstract void updateBtnState(boolean enabled);

    protected void clickOnPublish() {
        // The limit is 300 display units, counted like the counter in updateCommentState on the
        // text as posted, reply prefix included.
        int length = Utils.getDisplayLength(completeComment(editBox.getText().toString()));
        if (length > Constants.CONTENT_MAX_LENGTH) {
            ContextToast.show(BaseCommentActivity.this, String.format(getString(R.string.toast_comment_text_limit),
                    Constants.CONTENT_MAX_LENGTH), Toast.LENGTH_SHORT);
        } else {
            // The post is sent only from this success callback, so if loading the user details
            // fails, no comment is posted.
            loadUserDetailInfoTask.execute(BaseCommentActivity.this, false, new LoadUserDetailInfoTask.LoadCallback() {
                @Override
                protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                    // First comment by this user: show the hint dialog and record the prompt as seen
                    if (!userDetailInfo.getPrompts().contains(MobilePrompt.FIRST_COMMENT)) {
                        // Only onClickButton1 is overridden here, and that handler both posts the
                        // comment and records the first-comment prompt.
                        new UserPromptDialogBuilder(context, R.string.first_action_hint_comment) {
                            @Override
                            public void onClickButton1() {
                                new AddCommentTask(context).execute();
                                new AddPromptTask(context).execute(MobilePrompt.FIRST_COMMENT);
                            }
                        }.show();
                    } else {
                        new AddCommentTask(context).execute();
                    }
                }
            });
        }
    }

    @Override
    protected void initEditLayout() {
        super.initEditLayout();
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCommentState(editBox.getText().toString());
            }
        });
        // For a repost, the box is pre-filled as "//@" + name + ":" + text. For example, "alice"
        // and "nice" give "//@alice:nice". Because the listener is already attached, this setText
        // also updates the counter.
        if (repostComment == null) {
            editBox.setHint(R.string.comment_edit_hint);
        } else {
            String comment = "//@" + replyToWeiboScreenName + ":" + repostComment;
            editBox.setText(comment);
        }
    }

    /**
     * The counter counts the text as posted, reply prefix included. The button only looks at what
     * the user typed, so the prefix alone never enables it.
     */
    private void updateCommentState(String input) {
        delete.setText(String.valueOf(Constants.CONTENT_MAX_LENGTH - Utils.getDisplayLength(completeComment(input))));
        updateBtnState(input.length() > 0);
    }

    protected Map<String, Object> createPostCommentParams() {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", itemId);
        // The posted text is rebuilt from the edit box here, so it matches what the length check
        // and the counter measured.
        httpParams.put("c", completeComment(editBox.getText().toString()));
        // For a comment that is not a reply, this is null.
        httpParams.put("rcid", repliedCommentId);
        return httpParams;
    }

    private String completeComment(String input) {
        // For repliedUserScreenName "bob" and input "hi" this returns "@bob:hi"; with no replied
        // user the input is returned unchanged.
        return (repliedUserScreenName == null ? "" : "@" + repliedUserScreenName + ":") + input;
    }

    /**
     * call runs the HTTP post, then onSuccess or processOwnException handles the outcome.
     */
    private class AddCommentTask extends ProgressWithLoginAccessTask<JsonNode> {

        protected AddCommentTask(Context context) {
            super(context, R.string.progressing_text_comment);
        }

        @Override
        public JsonNode call() throws Exception {
            return httpHelper.post("comment/add", createPostCommentParams());
        }

        @Override
        protected void onSuccess(JsonNode jsonNode) throws Exception {
            ContextToast.show(context, R.string.toast_comment_succeed, Toast.LENGTH_SHORT);

            Intent intent = new Intent();
            // The caller reads "commentId" and "comment" from this result;
            // BaseCommentDialogActivity uses them to append the new entry.
            intent.putExtra("commentId", jsonNode.get("commentId").getTextValue());
            intent.putExtra("comment", completeComment(editBox.getText().toString()));
            intent.putExtra(BaseCommentActivity.EXTRA_REPLIED_COMMENT_ID, repliedCommentId);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            ContextToast.show(context, R.string.toast_comment_error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the @-user list screen for a result under request_code_at_user_list_activity.
     */
    public void showAtUserListPage(View view) {
        Utils.startActivityForResult(this, R.string.uri_at_user_list_component, null,
                R.id.request_code_at_user_list_activity);
    }
}
