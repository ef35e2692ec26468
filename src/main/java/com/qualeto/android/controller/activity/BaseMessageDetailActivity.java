/*
 * Shows one private-message conversation with the user named by the "screenName" extra, and lets
 * the user send a message or delete one from a long-click menu. onCreate builds the list, bottom
 * bar and a single reusable load task, then starts a pull-refresh so the first page arrives. Each
 * later pull asks for the next older page, working the page out from how many messages the adapter
 * holds, so sends and deletes change which page comes next. Successful sends and deletes set
 * RESULT_OK, and subclasses supply the top bar and the feedback task.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.MessageDetailListAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseMessageDetailActivity extends TrackedRoboActivity{
    /**
     * Conversation partner that marks the customer-service chat: its messages get a fixed suffix
     * and are also passed to the subclass's feedback task.
     */
    public static final String CUSTOM_SERVICE_SCREEN_NAME = "无觅客服";

    /**
     * Sent as the "u" parameter by both the load and the send request, and kept across recreation
     * through onSaveInstanceState.
     */
    protected String screenName;
    private XListView messageDetailListView;
    private TextView msgEmpty;
    private MessageDetailListAdapter messageDetailListAdapter;
    private EditText msgEditBox;
    private LoadMessageDetailTask loadMessageDetailTask;
    private Button send;
    private SendPrivateMsgTask sendPrivateMsgTask;

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private UserService userService;
    @Inject
    private ContextToast contextToast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before fakePullRefresh below, because the first load sends it to the
        // server.
        screenName = getExtras(savedInstanceState).getString("screenName");

        setContentView(R.layout.activity_message_detail);
        initTopBar();
        initContentView();
        initBottomView();

        // The task is created once and reused; each pull-refresh fetches the messages older than
        // those shown.
        loadMessageDetailTask = new LoadMessageDetailTask(this);
        // Has to come after the task is assigned, since the refresh listener calls execute on that
        // field and would hit null otherwise.
        messageDetailListView.fakePullRefresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("screenName", screenName);
        super.onSaveInstanceState(outState);
    }

    protected abstract void initTopBar();

    /**
     * Only the customer-service conversation gets the fixed suffix; text to any other partner is
     * returned unchanged.
     */
    private String completeContent(String rawContent) {
        return CUSTOM_SERVICE_SCREEN_NAME.equals(screenName)?rawContent + "「发自我的Android App」":rawContent;
    }

    private void initBottomView() {
        send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rawContent = msgEditBox.getText().toString();
                final String sendContent=completeContent(rawContent);

                // The blank check uses the raw text so the suffix cannot make an empty message
                // pass, while the limit check uses sendContent, so the suffix counts toward the
                // maximum.
                if (Utils.getDisplayLength(rawContent) == 0) {
                    msgEditBox.setError(getString(R.string.not_null));
                } else if(Utils.getDisplayLength(sendContent)>Constants.CONTENT_MAX_LENGTH){
                    contextToast.show(getString(R.string.words_out_of_limit), Toast.LENGTH_SHORT);
                } else {
                    // Created on the first valid send and reused afterwards; execute(String)
                    // stores the text in the task before it runs.
                    if (sendPrivateMsgTask == null) {
                        sendPrivateMsgTask = new SendPrivateMsgTask(BaseMessageDetailActivity.this);
                    }
                    sendPrivateMsgTask.execute(sendContent);

                    // The same text goes to the feedback task right after the private-message
                    // request is started, without waiting for that request's result.
                    if(CUSTOM_SERVICE_SCREEN_NAME.equals(screenName)){
                        getSendFeedbackTask().execute(sendContent);
                    }
                }
            }
        });

        // word remain count
        final TextView wordLimit = (TextView) findViewById(R.id.word_limit);
        msgEditBox = (EditText) findViewById(R.id.message_edit_box);
        msgEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The remaining-count label shows only once the text wraps past one line; it
                // counts the raw text without the suffix and can drop below zero.
                if (msgEditBox.getLineCount() > 1) {
                    if (!wordLimit.isShown()) {
                        wordLimit.setVisibility(View.VISIBLE);
                    }
                    wordLimit.setText(getString(R.string.words_remain_count, String.valueOf(Constants.CONTENT_MAX_LENGTH - Utils.getDisplayLength(s.toString()))));
                } else if (wordLimit.isShown()) {
                    wordLimit.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    protected abstract BaseSendFeedbackTask getSendFeedbackTask() ;

    public void initContentView() {
        msgEmpty = (TextView) findViewById(R.id.msg_empty);
        messageDetailListView = (XListView) findViewById(R.id.msg_list);
        messageDetailListAdapter = new MessageDetailListAdapter(this, imageLoader, userService.getLoginUserInfo().getUser().getScreenName());
        messageDetailListView.setAdapter(messageDetailListAdapter);
        // Older messages come by pulling down; the list has nothing to load at its end.
        messageDetailListView.enableLoadMore(false);
        messageDetailListView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reruns the same task instance, which reads the adapter size when it runs, so
                // each pull fetches whatever is older than what is shown now.
                loadMessageDetailTask.execute();
            }
        });
    }

    public void clearMessage(View view) {
        msgEditBox.setText("");
    }

    public void deleteMessage(final View view) {
        // The row view's tag holds the message's adapter index; a tag that is not an Integer fails
        // this cast.
        final int index = (Integer) view.getTag();

        ListPopupMenu<String> menuDialog = new ListPopupMenu<String>(this, imageLoader.themeMode()) {
            @Override
            protected PopupMenuAdapter<String> createAdapter(Context context) {
                return new ListPopupMenuAdapter(context, R.array.dialog_private_msg_detail_long_click);
            }

            @Override
            protected void onMenuItemClicked(View v, int position) {
                // Only the first menu entry deletes; any other choice closes the menu without a
                // request.
                if (position == 0) {
                    new DeletePrivateMsgTask(getContext()).execute(messageDetailListAdapter.getIdByIndex(index), index);
                }
            }
        };
        menuDialog.show();
    }

    @Override
    public void updateSkins(ThemeMode themeMode) {
        Resources res = getResources();
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        SkinUtil.updateViewBackgroundResource(findViewById(R.id.bottom_menu_layout), R.drawable.bottom_bar_bg_night);
        SkinUtil.updateViewBackgroundResource(msgEditBox, R.drawable.white_bg_night);
        msgEditBox.setTextColor(res.getColor(R.color.color_12));
        SkinUtil.updateViewBackgroundResource(send, R.drawable.send_button_bg_night);
        send.setTextColor(res.getColor(R.color.color_4));
        msgEmpty.setTextColor(res.getColor(R.color.color_9));
    }

    private class LoadMessageDetailTask extends QualetoAsyncTask<List<MobilePrivateMsg>> {

        /**
         * Counts non-empty pages added, so only the very first load scrolls to the newest message.
         */
        private int pageNumber;
        // The messages shown when the page was asked for.
        private int shown;

        protected LoadMessageDetailTask(Context context) {
            super(context);
        }

        @Override
        public List<MobilePrivateMsg> call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("u", screenName);
            // Sending and deleting move the server's pages (10 messages each, newest first), so
            // the page asked for is the one holding the next older message.
            shown = messageDetailListAdapter.getCount();
            // For example, with 23 messages shown the request asks for page 2 (messages 20–29
            // counting from the newest), and onSuccess then drops its first 3, which are already
            // listed.
            params.put("p", shown / 10);
            return httpHelper.get("message/detail", params, new TypeReference<LinkedList<MobilePrivateMsg>>() {
            }, "messages");
        }

        @Override
        protected void onSuccess(List<MobilePrivateMsg> messages) throws Exception {
            // The front of that page is shown already. Nothing shown and nothing new means no
            // conversation yet; otherwise history is exhausted.
            messages = messages.subList(Math.min(shown % 10, messages.size()), messages.size());
            if (messages.isEmpty()) {
                if (shown == 0) {
                    msgEmpty.setVisibility(View.VISIBLE);
                } else {
                    contextToast.show(R.string.no_earlier_messages, Toast.LENGTH_SHORT);
                }
            } else {
                msgEmpty.setVisibility(View.GONE);
                // The server sends newest first; reversing puts the batch oldest first, matching
                // the list, whose newest message is at the bottom.
                Collections.reverse(messages);
                messageDetailListAdapter.addPrivateMsg(messages);
                if (pageNumber == 0) {
                    // Selecting the last row brings the latest message into view.
                    messageDetailListView.setSelection(messageDetailListAdapter.getCount()-1);
                }
                // Counts the pages shown, so only the first one scrolls.
                pageNumber++;
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            messageDetailListView.onRefreshComplete();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
    }

    private class SendPrivateMsgTask extends ProgressAsyncTask<JsonNode> {

        /**
         * Set by execute(String) before each run, so call and onSuccess both see the text that was
         * sent.
         */
        private String content;

        protected SendPrivateMsgTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("u", screenName);
            params.put("c", content);
            return httpHelper.post("message/add", params);
        }

        @Override
        protected void onSuccess(JsonNode result) throws Exception {
            // On success the reply carries the partner's userName, an optional userPic and the new
            // message id. A local message is built from them and the logged-in user as sender, so
            // the list shows it without reloading. This raises the adapter count by one, which
            // moves the next older-page offset.
            boolean success = result.get("success").asBoolean();
            if (success) {
                String screenName = result.get("userName").asText();
                // userPic can be missing from the reply, in which case the partner's picture URL
                // is null.
                String url = result.get("userPic") == null ? null : result.get("userPic").asText();
                String messageId = result.get("id").asText();
                MobileUser user = new MobileUser(null, screenName, null, url, null);
                MobilePrivateMsg item = new MobilePrivateMsg(messageId, userService.getLoginUserInfo().getUser(), user, content, true, Utils.now());
                messageDetailListAdapter.addPrivateMsg(item);
                if (msgEmpty.isShown()) {
                    msgEmpty.setVisibility(View.GONE);
                }
                messageDetailListView.setSelection(messageDetailListAdapter.getCount()-1);
                setResult(RESULT_OK);
            } else {
                contextToast.show(result.get("error").asText(), Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // The super call keeps the parent's finishing steps before the input box is emptied.
            msgEditBox.setText("");
        }

        /**
         * Stores the text before starting the task so that call reads the current message.
         */
        public void execute(String content) {
            this.content = content;
            super.execute();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_send_failed, Toast.LENGTH_SHORT);
        }
    }

    private class DeletePrivateMsgTask extends QualetoAsyncTask<Void> {

        private String msgId;
        private int index;

        protected DeletePrivateMsgTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("mid", msgId);
            // Only the message id is posted and no response body is read, so success means the
            // request did not throw.
            httpHelper.postNoResponse("message/detail/delete", params);
            return null;
        }

        @Override
        protected void onSuccess(Void result) throws Exception {
            // Removes the row at the index captured when the menu opened; the smaller count also
            // shifts the offset of the next older-page load.
            messageDetailListAdapter.delete(index);
            contextToast.show(R.string.toast_delete_succeed, Toast.LENGTH_SHORT);
            setResult(RESULT_OK);
        }

        public void execute(String msgId, int index) {
            this.msgId = msgId;
            this.index = index;
            super.execute();
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_delete_error, Toast.LENGTH_SHORT);
        }
    }
}
