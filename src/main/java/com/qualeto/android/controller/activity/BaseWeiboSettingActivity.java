/*
 * Screen for the settings that sync the user's likes and comments to a weibo account, for the app
 * passed in under the "app" extra. On create, LoadWeiboSettingsTask fetches the current settings,
 * fills the checkboxes and the style label, and only then attaches change listeners. From then on,
 * each checkbox change or style choice runs the single shared SetWeiboSettingTask, which posts the
 * whole current state. The like-format string and the checkbox states are the shared state that
 * the load, the dialog and the save all read or write.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.domain.WeiboSyncStyle;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.event.EventManager;

public class BaseWeiboSettingActivity extends TrackedRoboActivity {

    /**
     * Dependencies are filled in by injection before onCreate runs; none are created here.
     */
    @Inject
    private EventManager eventManager;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;
    protected TextView displayStyle;
    protected SettingCheckBox likeArticle;
    protected SettingCheckBox comment;
    protected SettingCheckBox likeComment;
    protected LinearLayout syncLikeItemDownLayout;
    /**
     * Display labels for the weibo sync styles, indexed by WeiboSyncStyle ordinal, so the array
     * resource must list them in enum order.
     */
    private String[] weiboDisplayStyle;
    private RadioSelectionDialog<WeiboSyncStyle> weiboSyncStyleDialog;

    protected MobileSocialConnectApp app;

    private static final String EXTRA_APP = "app";

    /**
     * Server format string for the like sync style; set by the load task and by the style dialog,
     * and sent with every save.
     */
    private String likeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app is read back from the saved state when recreating, which is why
        // onSaveInstanceState writes it under the same key.
        app = (MobileSocialConnectApp) getExtras(savedInstanceState).getSerializable(EXTRA_APP);
        setContentView(R.layout.activity_weibo_setting);
        weiboDisplayStyle = getResources().getStringArray(R.array.weibo_display_style);
        initViews();
        // The save task must exist before loading starts, because the listeners installed in the
        // load task's onSuccess call it directly.
        setWeiboSettingTask = new SetWeiboSettingTask(this);
        new LoadWeiboSettingsTask(this).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_APP, app);
        super.onSaveInstanceState(outState);
    }

    protected void initViews() {
        likeArticle = (SettingCheckBox) findViewById(R.id.like_article);
        comment = (SettingCheckBox) findViewById(R.id.comment);
        likeComment = (SettingCheckBox) findViewById(R.id.like_comment);
        displayStyle = (TextView) findViewById(R.id.display_style);
        syncLikeItemDownLayout = (LinearLayout) this.findViewById(R.id.sync_like_item_down_layout);
    }

    /**
     * Loads this app's sync settings from the server and wires up the checkboxes only after they
     * hold the server values.
     */
    public class LoadWeiboSettingsTask extends ProgressWithLoginAccessTask<JsonNode> {

        public LoadWeiboSettingsTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(EXTRA_APP, app);

            // Sends the app as a query parameter and keeps only the "settings" object of the
            // reply.
            return httpHelper.get("tool/apps", params).get("settings");
        }

        @Override
        protected void onSuccess(JsonNode node) throws Exception {
            likeFormat = node.get("likeFormat").asText();
            // Maps the format string to an enum and uses its ordinal to pick the label; for
            // example, a style with ordinal 1 shows weiboDisplayStyle[1].
            displayStyle.setText(weiboDisplayStyle[WeiboSyncStyle.toStyle(likeFormat).ordinal()]);
            // The checked state is set before the listener is attached, so filling in the loaded
            // value does not trigger a save.
            likeArticle.setChecked(node.get("syncLike").asBoolean());
            if (likeArticle.isChecked()) {
                afterSyncLikeArticleChecked();
            }
            likeArticle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                    // Checking shows the lower row and opens the style dialog; unchecking hides
                    // the row and restores the standalone rounded background.
                    if (isChecked) {
                        afterSyncLikeArticleChecked();
                        showWeiboSyncStyleDialog(likeArticle);
                    } else {
                        syncLikeItemDownLayout.setVisibility(View.GONE);
                        SkinUtil.updateViewBackgroundResource(likeArticle, R.drawable.round_corner_item_single_bg,
                                R.drawable.round_corner_item_single_bg_night, imageLoader.themeMode());
                    }
                    setWeiboSettingTask.execute();
                }
            });
            // One listener is shared by both comment checkboxes, since either change only needs a
            // save of the full state.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setWeiboSettingTask.execute();
                }
            };
            comment.setChecked(node.get("syncComment").asBoolean());
            comment.setOnCheckedChangeListener(onCheckedChangeListener);
            likeComment.setChecked(node.get("syncCommentLike").asBoolean());
            likeComment.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        /**
         * When like sync is on, the row below becomes visible, so the like row switches to the
         * "above" background to join it visually.
         */
        private void afterSyncLikeArticleChecked() {
            syncLikeItemDownLayout.setVisibility(View.VISIBLE);
            SkinUtil.updateViewBackgroundResource(likeArticle, R.drawable.round_corner_item_above_bg,
                    R.drawable.round_corner_item_above_bg_night, imageLoader.themeMode());
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // A load failure only shows a toast; the listeners are never attached, so the
            // checkboxes stay unsaved.
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * One instance is reused for every save; its execute override cancels the previous run first,
     * so only the latest state is posted.
     */
    private SetWeiboSettingTask setWeiboSettingTask;

    private class SetWeiboSettingTask extends QualetoAsyncTask<Boolean> {

        private SetWeiboSettingTask(Context context) {
            super(context);
        }

        @Override
        public Boolean call() throws Exception {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("app", app);
            params.put("likeFormat", likeFormat);
            params.put("syncLike", likeArticle.isChecked());
            params.put("syncComment", comment.isChecked());
            params.put("syncCommentLike", likeComment.isChecked());

            // The server reply is parsed for its "success" field; any other reply shape makes
            // fromJson fail and lands in processOwnException.
            return jacksonMapper.fromJson(httpHelper.post("tool/apps", params), Boolean.class, "success");
        }


        @Override
        protected void onSuccess(Boolean result) throws Exception {
            if (result) {
                // After a successful save the user detail is reloaded, to find which prompts the
                // user still lacks.
                loadUserDetailInfoTask.execute(context, false, new LoadUserDetailInfoTask.LoadCallback() {
                    @Override
                    protected void onSuccess(Context context, UserDetailInfo userDetailInfo) {
                        // Collects every MobilePrompt the user lacks; for example, with values [A,
                        // B, C] and user prompts [B], the list becomes [A, C].
                        final List<MobilePrompt> promptsToAdd = new ArrayList<MobilePrompt>(Arrays.asList(MobilePrompt.values()));
                        promptsToAdd.removeAll(userDetailInfo.getPrompts());
                        if (!promptsToAdd.isEmpty()) {
                            // Add the missing prompts one after another
                            new AddPromptTask(context) {
                                @Override
                                protected void onSuccess(Void t) throws Exception {
                                    // Each prompt is sent only after the previous one succeeds:
                                    // the head is removed and the same task runs on the next, so
                                    // [A, C] sends A, then C, then calls super.onSuccess once the
                                    // list is empty.
                                    promptsToAdd.remove(0);
                                    if (!promptsToAdd.isEmpty()) {
                                        execute(promptsToAdd.get(0));
                                    } else {
                                        super.onSuccess(t);
                                    }
                                }
                            }.execute(promptsToAdd.get(0));
                        }
                    }
                }, false);
            } else {
                contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onInterrupted(Exception e) {
            // An interruption, such as a save cancelled by a newer one, only logs a warning, so it
            // shows no failure toast.
            logger.w("Ignore interrupted.");
        }

        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_save_failed, Toast.LENGTH_SHORT);
        }

        @Override
        public void execute() {
            // Cancel a pending save before starting a new one
            try {
                // The exception is swallowed so that a cancel the base task rejects does not block
                // the new save.
                this.cancel(true);
            } catch (UnsupportedOperationException e) {
            }
            super.execute();
        }
    }

    /**
     * Builds the style dialog lazily on first use and reuses it afterwards.
     */
    public void showWeiboSyncStyleDialog(View v) {
        if (weiboSyncStyleDialog == null) {
            weiboSyncStyleDialog = new RadioSelectionDialog<WeiboSyncStyle>(this, getString(R.string.weibo_sync_style),
                    new RadioSelectionDialog.EnumConverter<WeiboSyncStyle>(WeiboSyncStyle.class), imageLoader.themeMode(), eventManager) {
                @Override
                protected void onSelected(WeiboSyncStyle t) {
                    // A choice updates the stored format and the label first, so the save that
                    // follows posts the new style.
                    likeFormat = t.getFormat();
                    displayStyle.setText(weiboDisplayStyle[t.ordinal()]);
                    setWeiboSettingTask.execute();
                }

                @Override
                protected RadioSelectionDialogAdapter<WeiboSyncStyle> getAdapter() {
                    return new RadioSelectionDialogAdapter<WeiboSyncStyle>(
                            getContext(),
                            weiboDisplayStyle
                    );
                }
            };
        }
        // Opens with the current style preselected, found by mapping the stored format to its enum
        // ordinal.
        weiboSyncStyleDialog.show(WeiboSyncStyle.toStyle(likeFormat).ordinal());
    }

    @Override
    public void updateSkins(ThemeMode themeMode) {
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        // The like row's shape follows its checked state: the "above" shape when checked, because
        // the lower row is then shown.
        SkinUtil.updateViewBackgroundResource(likeArticle, likeArticle.isChecked() ? R.drawable.round_corner_item_above_bg_night : R.drawable.round_corner_item_single_bg_night);
        likeArticle.updateSkins(themeMode);
        ((TextView) findViewById(R.id.weibo_display_style_title)).setTextColor(getResources().getColor(R.color.color_4));
        SkinUtil.updateViewBackgroundResource(syncLikeItemDownLayout, R.drawable.round_corner_item_below_bg_night);

        SkinUtil.updateViewBackgroundResource(comment, R.drawable.round_corner_item_single_bg_night);
        comment.updateSkins(themeMode);

        SkinUtil.updateViewBackgroundResource(likeComment, R.drawable.round_corner_item_single_bg_night);
        likeComment.updateSkins(themeMode);
    }
}
