/*
 * Shows a promotion web page in a WebView and shows a progress dialog while each page loads. The
 * page address is the server address with the app's QUALETO_AUTO_APP_ID meta-data value appended.
 * Links tapped in the page are never followed inside the WebView; they are handed to another
 * activity through an ACTION_VIEW intent. The top bar shows the channel title, an optional
 * discussion menu and two badge icons. The badges follow the unread counts held by the application
 * object and are refreshed through updateNotificationCount.
 */
package com.qualeto.android.controller.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class RecommendationFragment extends RoboFragment implements NotificationUpdateCallback {
    @Inject
    private ApplicationInfoService applicationInfoService;

    @InjectView(R.id.web_view)
    private WebView webView;

    @InjectView(R.id.title)
    private TextView title;

    @InjectView(R.id.notice)
    private ImageView noticeImage;

    @InjectView(R.id.group_notice)
    private ImageView groupNoticeImage;

    @InjectView(R.id.discuss_menu)
    private ImageView discussMenu;

    @Inject
    private ContextToast contextToast;

    /**
     * Set in onViewCreated, so enableDiscussGroup touches discussMenu only after the view exists
     * and its injected views are bound.
     */
    private boolean viewCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recommendation, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        title.setText(ChannelItem.RECOMMENDATION.getName());
        // The activity is asked once, at view creation; if the discussion group is switched on
        // later, enableDiscussGroup shows the menu instead.
        if (((MainActivity)getActivity()).isDicussGroupEnabled()){
            discussMenu.setVisibility(View.VISIBLE);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // The id is appended after pointAtServer has adjusted the base address, so it becomes the
        // value of the trailing id= parameter.
        webView.loadUrl(HttpHelper.pointAtServer("http://www.apps.example/app/mobile/promoting/apps/page?type=android&id=") + applicationInfoService.getMetaData().getString("QUALETO_AUTO_APP_ID"));
        webView.setWebViewClient(new WebViewClient() {
            // One dialog per client, built with the activity at setup time; it is shown on every
            // page start and dismissed on every page finish.
            private ProgressingDialog progressingDialog = new ProgressingDialog(getActivity());

            @Override
            public void onPageFinished(WebView view, String url) {
                progressingDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressingDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true below keeps the WebView from navigating, so every link leaves the
                // page: it goes to an external viewer, or, if none can handle it, a short toast
                // uses the no_app_found string with a fixed label.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (Utils.isIntentAvailable(getActivity(), intent)) {
                    startActivity(intent);
                } else {
                    contextToast.show(getString(R.string.no_app_found, "浏览器"), Toast.LENGTH_SHORT);
                }
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the badges once the activity exists; later changes arrive through the
        // NotificationUpdateCallback.
        updateNotificationCount();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the fragment is shown again, the page reloads so its content is current after
        // switching tabs.
        if (!hidden) {
            webView.reload();
        }
    }

    @Override
    public void updateNotificationCount() {
        // The callback can arrive while the fragment is detached, when getActivity is null; in
        // that case nothing is updated.
        if (getActivity() != null) {
            AppUnreadNotificationCount unreadNotificationCount = ((MainApplication)getActivity().getApplication()).getUnreadNotificationCount();
            // The general badge follows the notification count and the group badge follows the
            // discussion-group count.
            Utils.setVisibilityByCount(noticeImage, unreadNotificationCount.getNotificationCount());
            Utils.setVisibilityByCount(groupNoticeImage, unreadNotificationCount.getDiscussGroupNotificationCount());
        }
    }

    /**
     * Has no effect before onViewCreated, because viewCreated is still false.
     */
    public void enableDiscussGroup(){

        if (viewCreated){
            discussMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView together with the fragment.
        webView.destroy();
    }
}
