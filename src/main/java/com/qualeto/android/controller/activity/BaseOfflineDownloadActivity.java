/*
 * Shows an offline-download screen with one row per process item and talks to a download service
 * through two Messengers. On create, a background task reads the saved channel list and drops
 * channels whose stored state is false. The subclass then builds the rows with addItem, and the
 * screen binds to the service and starts it with those items. The service sends progress, per-item
 * unfinished states and a sync snapshot back to the incoming handler, which updates the total
 * percentage and each row's button and progress text. The main button's tag and each row button's
 * working tag decide which updates and cancel taps still take effect.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * Subclasses supply the channel type T, the top bar, the type reference used to read channels, the
 * mapping from a channel to its ProcessItem, the row building and the intent that targets the
 * download service.
 */
public abstract class BaseOfflineDownloadActivity<T extends IdModel> extends TrackedRoboActivity {
    /**
     * Bundle keys used in messages to and from the download service; the item list itself travels
     * under the literal key "processItems".
     */
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_PROCESS_ITEM = "processItem";
    public static final String EXTRA_CANCELED_PROCESS_ITEMS = "canceledProcessItems";
    public static final String EXTRA_UNFINISHED_PROCESS_ITEMS = "unfinishedProcessItems";
    private static final Logger logger = new Logger(BaseOfflineDownloadActivity.class);
    @Inject
    private ContextToast contextToast;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private NotificationManager notificationManager;
    @Inject
    private ActivityService activityService;
    @Inject
    private FileHelper fileHelper;

    /**
     * Set only on the first load, when the task binds the service; onDestroy unbinds only when it
     * is non-null.
     */
    private ServiceConnection connection;
    // Messenger for incoming message from the download service.
    private Messenger incomingMessenger;
    // Messenger for outgoing message to the download service.
    private Messenger serviceMessenger;
    /**
     * Its plain tag holds a Boolean: true while downloading (the button shows stop), false when
     * idle, and null until setStartButton first runs, so taps and timed starts are ignored before
     * then.
     */
    private TextView button;
    private TextView progress;
    private LinearLayout downloadChannelList;
    private LayoutInflater inflater;
    // Map of a process item to the index of its corresponding item in downloadChannelList.
    private Map<ProcessItem, Integer> processItemToIndex;
    /**
     * One instance is executed on create and again after an OK activity result, with the restart
     * flag set the second time.
     */
    private AddProcessItemsTask addProcessItemsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_download);
        activityService.add(this, false);
        button = (TextView) findViewById(R.id.button);
        progress = (TextView) findViewById(R.id.progress);
        downloadChannelList = (LinearLayout) findViewById(R.id.channel_list);
        initTopBar();
        inflater = LayoutInflater.from(this);
        // Insertion order is kept, so item lists built from keySet follow the row order when they
        // are sent to the service.
        processItemToIndex = new LinkedHashMap<ProcessItem, Integer>();
        addProcessItemsTask = new AddProcessItemsTask(this);
        // The false flag makes the first load bind to the service before starting it.
        addProcessItemsTask.execute(false);
        updateTotalProgress(0);
        incomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                if (what == R.id.offline_download_msg_update_progress) {
                    Bundle bundle = msg.getData();
                    // The loader must be the app's own so that getParcelable can rebuild
                    // ProcessItem objects from the parcel.
                    bundle.setClassLoader(getClassLoader());
                    // The total is updated on every progress message, even when the item is
                    // unknown or already stopped on screen.
                    updateTotalProgress(bundle.getFloat(EXTRA_TOTAL));
                    ProcessItem processItem = bundle.getParcelable(EXTRA_PROCESS_ITEM);
                    if (processItem != null) {
                        float progress = bundle.getFloat(EXTRA_PROGRESS);
                        // Rows are matched by ProcessItem equality with the keys stored by
                        // addItem; a miss only logs a warning.
                        Integer index = processItemToIndex.get(processItem);
                        if (index == null) {
                            logger.w("processItemToIndex doesn't contain key: " + processItem);
                        } else {
                            View view = downloadChannelList.getChildAt(index);
                            TextView btn = (TextView) view.findViewById(R.id.button);
                            // Check if the user didn't cancel this item via onCancel().
                            if (!Boolean.FALSE.equals(btn.getTag(R.id.process_item_working_tag))) {
                                TextView progressView = (TextView) view.findViewById(R.id.progress);
                                progressView.setText(Utils.getPercentage(progress) + "%");
                                // On completion the percentage is cleared, a tick is shown and the
                                // row stops counting as working, so later progress messages and
                                // cancel taps no longer touch it.
                                if (Utils.isComplete(progress)) {
                                    progressView.setText(null);
                                    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tick, 0, 0, 0);
                                    btn.setTag(R.id.process_item_working_tag, false);
                                }
                            }
                        }
                    }
                } else if (what == R.id.offline_download_msg_unfinished) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    ProcessItem processItem = bundle.getParcelable(EXTRA_PROCESS_ITEM);
                    Integer index = processItemToIndex.get(processItem);
                    if (index == null) {
                        logger.w("processItemToIndex doesn't contain key: " + processItem);
                    } else {
                        View view = downloadChannelList.getChildAt(index);
                        TextView btn = (TextView) view.findViewById(R.id.button);
                        // Check if the user didn't cancel this item via onCancel().
                        if (!Boolean.FALSE.equals(btn.getTag(R.id.process_item_working_tag))) {
                            // Unlike a progress message, the total here changes only when the row
                            // was still working.
                            updateTotalProgress(bundle.getFloat(EXTRA_TOTAL));
                            btn.setTag(R.id.process_item_working_tag, false);
                            btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            btn.setText(R.string.unfinished);
                        }
                    }
                } else if (what == R.id.offline_download_msg_sync) {
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    List<ProcessItem> processItems = bundle.getParcelableArrayList("processItems");
                    List<ProcessItem> canceledProcessItems = bundle.getParcelableArrayList(EXTRA_CANCELED_PROCESS_ITEMS);
                    List<ProcessItem> unfinishedProcessItems = bundle
                            .getParcelableArrayList(EXTRA_UNFINISHED_PROCESS_ITEMS);
                    // Finished rows are found by subtraction. For example, rows A, B, C and D with
                    // the service reporting B pending, C canceled and none unfinished leave A and
                    // D, which get a tick.
                    List<ProcessItem> finishedItems = new ArrayList<ProcessItem>(processItemToIndex.keySet());
                    finishedItems.removeAll(processItems);
                    finishedItems.removeAll(canceledProcessItems);
                    finishedItems.removeAll(unfinishedProcessItems);
                    updateItemBtnStates(finishedItems, R.drawable.ic_tick, 0);
                    updateItemBtnStates(canceledProcessItems, 0, R.string.canceled);
                    updateItemBtnStates(unfinishedProcessItems, 0, R.string.unfinished);
                    updateTotalProgress(bundle.getFloat(EXTRA_TOTAL));
                } else if (what == R.id.offline_download_msg_start_timing_download) {
                    // A timed start applies only while the button reads start (tag false), and it
                    // switches the screen to the downloading state; a null tag means the load or
                    // binding has not finished yet.
                    Boolean preStarted = (Boolean) button.getTag();
                    if (preStarted != null && !preStarted) {
                        setStartButton(true);
                        updateProcessItemStates(false);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Opening the screen clears the notification about a skipped timed download.
        notificationManager.cancel(R.id.timing_offline_download_skipped);
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reaching the screen through a new intent clears the download-finished notification.
        notificationManager.cancel(R.id.notify_offline_download_finished);
        super.onNewIntent(intent);
    }

    /**
     * Puts each listed row into a final state. A zero btnBgResId clears the left drawable, and a
     * zero textResId leaves the button text as it was.
     */
    private void updateItemBtnStates(List<ProcessItem> processItems, int btnBgResId, int textResId) {
        for (ProcessItem processItem : processItems) {
            Integer index = processItemToIndex.get(processItem);
            if (index == null) {
                // Items the service reports that have no row are skipped, so one stale item does
                // not stop the loop.
                logger.w(processItem + " has been removed from user subscriptions.");
                continue;
            }
            View view = downloadChannelList.getChildAt(index);
            TextView btn = (TextView) view.findViewById(R.id.button);
            // Make sure that the item doesn't respond to onCancel() as its state has reached finished, canceled
            // or unfinished.
            btn.setTag(R.id.process_item_working_tag, false);
            btn.setCompoundDrawablesWithIntrinsicBounds(btnBgResId, 0, 0, 0);
            if (textResId != 0) {
                btn.setText(textResId);
            }
        }
    }

    protected abstract void initTopBar();

    /**
     * Because addItem always appends, this count equals the child position that the next added row
     * will take.
     */
    protected int getCurrentDownloadChannelCount() {
        return downloadChannelList.getChildCount();
    }

    /**
     * Reads the file named by the first entry of extra_undeletable_filenames and parses it with
     * the subclass's type reference; read failures propagate to the load task.
     */
    protected List<T> getDownloadChannels() throws Exception {
        return fileHelper.read(getResources().getStringArray(R.array.extra_undeletable_filenames)[0],
                getChannelsTypeRef());
    }

    protected abstract TypeReference<List<T>> getChannelsTypeRef();

    /**
     * Called on the UI thread with the stored state map and the already filtered channels; it
     * builds the rows by calling addItem.
     */
    protected abstract void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState, List<T> channels);

    /**
     * The view is appended at the end, but the given index is what gets stored. Every later lookup
     * uses getChildAt(index), so the index must equal the row's child position, which is
     * getCurrentDownloadChannelCount() before the call.
     */
    protected void addItem(int index, ProcessItem processItem, int bgResId) {
        View view = inflater.inflate(R.layout.progress_view_item, downloadChannelList, false);
        view.setBackgroundResource(bgResId);
        int padding = getResources().getDimensionPixelSize(R.dimen.more_bg_item_padding);
        view.setPadding(padding, padding, 0, padding);
        ((TextView) view.findViewById(R.id.title)).setText(processItem.getName());
        View itemButton = view.findViewById(R.id.button);
        itemButton.setTag(R.id.process_item_tag, processItem);
        // New rows start as working, so progress updates and cancel taps apply to them.
        itemButton.setTag(R.id.process_item_working_tag, true);
        downloadChannelList.addView(view);
        processItemToIndex.put(processItem, index);
        // In night mode the row gets the night discard icon and night text colours.
        if (!imageLoader.isDayMode()) {
            SkinUtil.updateCompoundDrawablesWithIntrinsicBounds((TextView) view.findViewById(R.id.button),
                    R.drawable.ic_discard, R.drawable.ic_discard_night, 0, 0, 0, 0, 0, 0, ThemeMode.NIGHT);
            ((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.color_4));
            ((TextView) view.findViewById(R.id.button)).setTextColor(getResources().getColor(R.color.color_4));
        }
    }

    /**
     * Shows the percentage and, once the value counts as complete, turns the main button back to
     * start.
     */
    private void updateTotalProgress(float value) {
        progress.setText(Utils.getPercentage(value) + "%");
        if (Utils.isComplete(value)) {
            setStartButton(false);
        }
    }

    protected abstract ProcessItem create(T channel);

    /**
     * Messages are dropped while no service messenger exists. replyTo lets the service answer on
     * the incoming messenger.
     */
    private void sendMsgToService(Message msg) {
        if (serviceMessenger != null) {
            try {
                msg.replyTo = incomingMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                logger.e(e);
            }
        }
    }

    /**
     * Applies the night background resources and text colours to the container, the progress
     * panel, the title and the main button.
     */
    @Override
    public void updateSkins(ThemeMode themeMode) {
        Resources res = getResources();
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        SkinUtil.updateViewBackgroundResource(findViewById(R.id.layout_download_progress),
                R.drawable.round_corner_item_single_bg_night);
        ((TextView) findViewById(R.id.title)).setTextColor(res.getColor(R.color.color_4));
        button.setTextColor(res.getColor(R.color.color_4));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stops the current download and clears both the rows and the index map before reloading,
        // so the new rows start again at index zero.
        if (resultCode == Activity.RESULT_OK) {
            sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
            downloadChannelList.removeAllViews();
            processItemToIndex.clear();
            // Reload download channels and restart the download service.
            addProcessItemsTask.execute(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering happens before unbinding, while the service messenger is still available.
        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_unregister_client));
        if (connection != null) {
            unbindService(connection);
        }
        // A load still running then binds and starts nothing for this gone screen.
        addProcessItemsTask.cancel(false);
        activityService.remove(this);
        super.onDestroy();
    }

    /**
     * Click handler for a row button. It does nothing when unbound or when the row is no longer
     * working. Otherwise the row shows canceled immediately, and only then is the service told.
     */
    public void onCancel(View view) {
        if (serviceMessenger != null && !Boolean.FALSE.equals(view.getTag(R.id.process_item_working_tag))) {
            ProcessItem processItem = (ProcessItem) view.getTag(R.id.process_item_tag);
            view.setTag(R.id.process_item_working_tag, false);
            // The tapped row must have an entry in the map, because its index is unboxed here.
            View parent = downloadChannelList.getChildAt(processItemToIndex.get(processItem));
            ((TextView) parent.findViewById(R.id.progress)).setText(null);
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ((TextView) view).setText(R.string.canceled);
            Message msg = Message.obtain(null, R.id.offline_download_msg_cancel_subscription);
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_PROCESS_ITEM, processItem);
            msg.setData(bundle);
            sendMsgToService(msg);
        }
    }

    /**
     * Toggles on the main button's tag. Stopping sends stop and switches to the start look.
     * Starting needs at least one row and a network connection, then sends every row's item in
     * order.
     */
    public void startOrStopDownload(View view) {
        Boolean preStarted = (Boolean) view.getTag();
        if (preStarted != null) {
            if (preStarted) {
                sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
                setStartButton(false);
            } else {
                if (processItemToIndex.keySet().isEmpty()) {
                    return;
                }
                if (!networkHelper.isConnected()) {
                    contextToast.show(R.string.network_error, Toast.LENGTH_SHORT);
                    return;
                }
                Message msg = Message.obtain(null, R.id.offline_download_msg_start_to_download);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("processItems", new ArrayList<ProcessItem>(processItemToIndex.keySet()));
                msg.setData(bundle);
                sendMsgToService(msg);
                setStartButton(true);
            }
            // Only a new start resets the total to zero; a stop keeps the last percentage.
            if (!preStarted) {
                updateTotalProgress(0);
            }
            // After a stop, rows that were still working show canceled. After a start, every row
            // is reset to the discard icon and marked working again.
            updateProcessItemStates(preStarted);
        }
    }

    /**
     * Storing the new state as the tag lets the next tap and the timed-start message know which
     * way to toggle.
     */
    private void setStartButton(boolean changeToStop) {
        button.setText(changeToStop ? R.string.stop_downlaoding : R.string.start_to_downlaod);
        button.setBackgroundResource(changeToStop ? R.drawable.ic_btn_state_2_bg : R.drawable.ic_btn_state_1_bg);
        button.setTag(changeToStop);
    }

    /**
     * With preStarted true, only rows whose working tag is true change, so finished rows keep
     * their tick. For example, rows with tags true, false, true end with the first and third
     * showing canceled, and all three end with the working tag false.
     */
    private void updateProcessItemStates(boolean preStarted) {
        for (Map.Entry<ProcessItem, Integer> e : processItemToIndex.entrySet()) {
            View view = downloadChannelList.getChildAt(e.getValue());
            TextView progressView = (TextView) view.findViewById(R.id.progress);
            TextView btn = (TextView) view.findViewById(R.id.button);
            if (preStarted) {
                if (Boolean.TRUE.equals(btn.getTag(R.id.process_item_working_tag))) {
                    progressView.setText(null);
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btn.setText(R.string.canceled);
                }
            } else {
                progressView.setText(null);
                btn.setText(null);
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_discard, 0, 0, 0);
            }
            btn.setTag(R.id.process_item_working_tag, !preStarted);
        }
    }

    protected abstract Intent createDownloadServiceIntent();

    /**
     * call runs off the UI thread and onSuccess runs back on it; the fields carry the state map
     * and the restart flag between the two.
     */
    private class AddProcessItemsTask extends ProgressAsyncTask<List<T>> {
        private Map<ProcessItem, Boolean> processItemToDownloadState;
        private boolean restartService;

        @Override
        public List<T> call() throws Exception {
            List<T> downloadChannels = getDownloadChannels();
            // The state map comes from preferences, or is empty when absent. Only a stored FALSE
            // removes a channel: for channels A, B and C with the map {A: false, B: true}, B and C
            // remain.
            processItemToDownloadState = prefHelper.get(new TypeReference<Map<ProcessItem, Boolean>>() {
            }, "offline_download_channel_state", new HashMap<ProcessItem, Boolean>());
            Iterator<T> channelIter = downloadChannels.iterator();
            while (channelIter.hasNext()) {
                if (Boolean.FALSE.equals(processItemToDownloadState.get(create(channelIter.next())))) {
                    channelIter.remove();
                }
            }
            return downloadChannels;
        }

        @Override
        protected void onSuccess(List<T> channels) throws Exception {
            // SafeAsyncTask still calls onSuccess after a cancel; a screen gone by then binds nothing.
            if (future.isCancelled()) {
                return;
            }
            initDownloadList(processItemToDownloadState, channels);
            // With no rows the total shows 0%.
            if (processItemToIndex.keySet().isEmpty()) {
                updateTotalProgress(0);
            }
            Intent intent;
            // Only the first load binds; a reload reuses the existing binding and sets the button
            // directly.
            if (!restartService) {
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        serviceMessenger = null;
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        serviceMessenger = new Messenger(service);
                        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_register_client));
                        // The button reads stop when there are rows, matching the startService
                        // call made with those rows.
                        setStartButton(!processItemToIndex.keySet().isEmpty());
                    }
                };
                // BIND_AUTO_CREATE creates the service if it is not already running.
                bindService(createDownloadServiceIntent(), connection, Context.BIND_AUTO_CREATE);
            } else {
                setStartButton(!processItemToIndex.keySet().isEmpty());
            }
            // The service is started on every load with the current row items in row order; a
            // reload also carries the restartService extra.
            intent = createDownloadServiceIntent();
            intent.putParcelableArrayListExtra("processItems", new ArrayList<ProcessItem>(processItemToIndex
                    .keySet()));
            if (restartService) {
                intent.putExtra("restartService", true);
            }
            startService(intent);
        }

        protected AddProcessItemsTask(Context context) {
            super(context);
        }

        @Override
        protected void processOwnException(Exception ex) throws RuntimeException {
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }

        /**
         * The flag is stored before execute so that call and onSuccess see the value for this run.
         */
        public void execute(boolean restartService) {
            this.restartService = restartService;
            execute();
        }
    }
}
