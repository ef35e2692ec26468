/*
 * Shows the signed-in user's private-message conversations in a pull-to-refresh list, loaded from
 * the "message" endpoint, and lets the user open a conversation or delete it by long press. A
 * single LoadChatInfoTask is created on the first load and run again by every pull refresh. It
 * fills ChatInfosListAdapter, toggles the empty-state view, zeroes the application's
 * unread-message count and tells the host activity that data changed. DeleteChatTask posts the
 * partner's screen name for deletion and then removes that row from the adapter. The host activity
 * must implement DataChangeListener and its application must be an AbsMainApplication.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbsMainApplication;
import com.qualeto.android.controller.activity.DataChangeListener;
import com.qualeto.android.controller.adapter.ChatInfosListAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;

public class PrivateMsgFragment extends RoboFragment {
    
    private XListView chatInfoListView;
    private ChatInfosListAdapter chatInfoListAdapter;
    /**
     * Stays null until the first updateMsgList call creates it. The same instance is then executed
     * by every pull refresh, so null also means the list has never been loaded.
     */
    private LoadChatInfoTask loadChatInfosTask;
    @Inject
    private UserService userService;
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ImageLoader imageLoader;
    /**
     * Empty-state view, made visible whenever a load or a delete leaves no conversations.
     */
    private TextView noMsg;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_private_msg, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initViews();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // First load once the activity exists; updateMsgList reads the unread count from the
        // activity's application, so it needs the activity.
        updateMsgList();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment again reloads only when updateMsgList's conditions hold; hiding it
        // does nothing.
        if (!hidden) {
            updateMsgList();
        }
    }
    
    /**
     * Reloads only on the first call or while the application reports unread messages. For
     * example, with the task already created and getNumMsg() at 0, showing the fragment again
     * skips the network request.
     */
    private void updateMsgList() {
        if (loadChatInfosTask == null || ((AbsMainApplication) getActivity().getApplication()).getUnreadNotificationCount().getNumMsg() > 0) {
            if (loadChatInfosTask == null) {
                //loadChatInfosTask 为空表示尚未加载过，首次加载不受未读私信数限制
                loadChatInfosTask = new LoadChatInfoTask(getActivity());
            }
            // The task has to exist before this point because the refresh listener executes
            // loadChatInfosTask directly.
            updateChatInfoList();
        }
    }
    
    /**
     * Starts a refresh through the list's fakePullRefresh, without the unread-count check that
     * updateMsgList applies.
     */
    public void updateChatInfoList() {
        chatInfoListView.fakePullRefresh();
    }
    
    private void initViews() {
        // Passes the logged-in user's screen name to the adapter, and getMessageUser later uses
        // the adapter to pick the other party of each chat.
        String loginUserScreenName = (userService.getLoginUserInfo().getUser()).getScreenName();
        chatInfoListAdapter = new ChatInfosListAdapter(getActivity(), loginUserScreenName, imageLoader);
        chatInfoListView = (XListView) getView().findViewById(R.id.chat_info_list);
        chatInfoListView.setAdapter(chatInfoListAdapter);
        // Load-more is off because one request returns the whole conversation list.
        chatInfoListView.enableLoadMore(false);
        chatInfoListView.setOnRefreshListener(new XListView.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                loadChatInfosTask.execute();
            }
        });
        
        chatInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
                // Positions 0 and 1 are not chat rows, matching the position - 2 mapping used on
                // long click.
                if (position > 1) {
                    // The adapter index is taken from the row id rather than from the list
                    // position.
                    int chatIndex = (int)id;
                    MobilePrivateMsgChatInfo chatInfo = chatInfoListAdapter.getChatInfos().get(chatIndex);
                    MobileUser messageUser = chatInfoListAdapter.getMessageUser(chatInfo);
                    Bundle bundle = new Bundle();
                    bundle.putString("screenName",messageUser.getScreenName());
                    // 43 is the request code whose result makes MainActivity refresh this list.
                    Utils.startActivityForResult(getActivity(),R.string.uri_message_detail_component,bundle,
                            43);
                }
            }
        });
     
        chatInfoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,View view,final int position,long id) {
                
                // Returning false for the first two positions leaves the long press unhandled, so
                // no menu opens.
                if (position <= 1) {
                    return false;
                }
                
                // Converts the list position to a chat index, e.g. a long press at position 3
                // gives chatPosition 1, the second entry of getChatInfos().
                final int chatPosition = position - 2;
                
                final List<Integer> menuResId = new ArrayList<Integer>();
                menuResId.add(R.string.menu_item_name_delete_chat);
                menuResId.add(R.string.menu_item_name_cancel);
                
                new ListPopupMenu<Integer>(getActivity(),imageLoader.themeMode()) {
                    
                    @Override
                    protected PopupMenuAdapter<Integer> createAdapter(Context context) {
                        return new PopupMenuAdapter<Integer>(context,menuResId,R.layout.menu_list_item) {
                            
                            @Override
                            protected String displayText(int position) {
                                // Each menu string resource is formatted with the chat partner's
                                // screen name as its argument.
                                return getString(getItem(position),chatInfoListAdapter.getMessageUser(chatInfoListAdapter.getChatInfos().get(chatPosition)).getScreenName());
                            }
                        };
                    }
                    
                    @Override
                    protected void onMenuItemClicked(View row,int position) {
                        // The row's tag holds the menu string resource id. Only the delete entry
                        // starts work, and the cancel entry triggers nothing here.
                        int menuType = getTagContent(row);
                        if (menuType == R.string.menu_item_name_delete_chat) {
                            new DeleteChatTask(getContext()).execute(chatPosition);
                        }
                    }
                }.show();
                return true;
            }
            
        });
        
        noMsg = (TextView) getView().findViewById(R.id.empty_msg);
    }
    
    /**
     * Fetches the conversation summaries and applies them to the list, the empty-state view and
     * the unread count.
     */
    private class LoadChatInfoTask extends QualetoAsyncTask<List<MobilePrivateMsgChatInfo>> {
     
        protected LoadChatInfoTask(Context context) {
            super(getActivity());
        }

        @Override
        public List<MobilePrivateMsgChatInfo> call() throws Exception {
            // GET on "message" with no parameters, reading the "chatInfos" field as a list of
            // MobilePrivateMsgChatInfo.
            return httpHelper.get("message", Collections.emptyMap(), new TypeReference<ArrayList<MobilePrivateMsgChatInfo>>() {}, "chatInfos");
        }
        
        @Override
        protected void onSuccess(List<MobilePrivateMsgChatInfo> chatInfos) throws Exception {
            // An empty result also empties the adapter's list and shows the empty-state view.
            if (!chatInfos.isEmpty()) {
                noMsg.setVisibility(View.GONE);
                chatInfoListAdapter.setChatInfos(chatInfos);
            } else {
                noMsg.setVisibility(View.VISIBLE);
                chatInfoListAdapter.setChatInfos(chatInfos);
            }
        }
        
        @Override
        protected void onFinally() {
            // Ends the refresh animation and scrolls back to the top of the list.
            chatInfoListView.onRefreshComplete();
            chatInfoListView.setSelection(0);
            UnreadNotificationCount unreadNotificationCount = ((AbsMainApplication) getActivity().getApplication()).getUnreadNotificationCount();
            // Zeroes the unread-message count after a load, so later updateMsgList calls skip
            // reloading until the count rises again. onDataChanged then lets the activity react,
            // and it needs the activity to implement DataChangeListener.
            unreadNotificationCount.setNumMsg(0);
            ((DataChangeListener) getActivity()).onDataChanged();
        }
        
        @Override
        protected void processOwnException(Exception ex) {
            contextToast.show(R.string.load_chat_infos_error, Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Deletes one conversation on the server and then removes it locally. The chat index must be
     * passed through execute(int).
     */
    private class DeleteChatTask extends ProgressWithLoginAccessTask<Void> {
        
        private int position;
    
        private DeleteChatTask(Context context) {
            super(context);
        }

        @Override
        public Void call() throws Exception {
            Map<String,Object> httpParams = new HashMap<String,Object>();
            // The server identifies the chat by the partner's screen name, sent as the "u"
            // parameter.
            httpParams.put("u", chatInfoListAdapter.getMessageUser(chatInfoListAdapter.getChatInfos().get(position)).getScreenName());
            httpHelper.post("message/chat/delete", httpParams);
            return null;
        }
        
        @Override
        protected void onSuccess(Void t) throws Exception {
            // The local row is removed only after the POST returns without an exception, and the
            // empty-state view appears when the last chat is gone.
            chatInfoListAdapter.deleteChatByChatIndex(position);
            if (chatInfoListAdapter.getChatInfos().size() == 0) {
                noMsg.setVisibility(View.VISIBLE);
            }
        }
        
        @Override
        protected void processOwnException(Exception ex) {
            contextToast.show(R.string.toast_delete_error, Toast.LENGTH_SHORT);
        }
        
        /**
         * Stores the adapter index that call and onSuccess both read, then runs the task.
         */
        public void execute(int position) {
            this.position = position;
            execute();
        }
    }
    
}
