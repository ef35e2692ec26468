/*
 * Hosts the main article list for a chosen channel, with a swipeable header and title bar, and
 * loads items through a LoadReaderItemsTask on channel change, pull refresh and load-more. After a
 * non-paging load the header is refreshed, fed from the adapter's module on the MAIN channel. Once
 * enableTaobaoAd is called, the title bar becomes two tabs while the MAIN channel is shown: the
 * list, and a lazily created web page of ads. showReaderList and showTaobaoAdPage swap the
 * indicators, colours and page visibility between them. Badge images for notification counts are
 * updated through NotificationUpdateCallback, and list rows are turned into ArticleInfo objects by
 * position.
 */
package com.qualeto.android.controller.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.app.TrackedRoboSlidingFragmentActivity;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.BaseWebViewActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ItemInfoListAdapter;
import com.qualeto.android.controller.task.LoadReaderItemsTask;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.ReaderListHeaderView;
import com.qualeto.android.view.ReaderListView;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ReaderListFragment extends RoboFragment 
implements ArticleInfoCreator,NotificationUpdateCallback {
    
    /**
     * Built in onActivityCreated, so updateContent and the list listeners must not run before it.
     */
    private LoadReaderItemsTask loadReaderItemsTask;

    private ItemInfoListAdapter readerListAdapter;
    
    @InjectView(R.id.reader_list_title_layout)
    private RelativeLayout readerListTitleLayout;
    private View readerListTitleLine;
    private TextView readerListTitle;
    @InjectView(R.id.reader_list)
    private ReaderListView readerList;
    private ReaderListHeaderView headerView;
    @InjectView(R.id.notice)
    private ImageView noticeImage;
    @InjectView(R.id.group_notice)
    private ImageView groupNoticeImage;
    @InjectView(R.id.discuss_menu)
    private ImageView discussMenu;
    
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private ApplicationInfoService applicationInfoService;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private DisplayMetrics displayMetrics;
    
    /**
     * White title colour for single-title mode, restored when the tab layout is turned off.
     */
    private int readerListTitleNormalColor;
    private int tabTitleWidth;
    private int tabTitleSelectedColor;
    private int tabTitleNormalColor;
    private View topBarTabSeparatorLine;
    /**
     * Title width in single-title mode; tabTitleWidth is used instead while two tabs are shown.
     */
    private int readerListTitleWidth;
    private View taobaoAdTitleLayout;
    private TextView taobaoAdTitle;
    private View taobaoAdTitleLine;
    /**
     * Set only by enableTaobaoAd. While true, taobaoAdTitleLayout is non-null because
     * enableTaobaoAd calls supportTabTitle, which inflates it.
     */
    private boolean taobaoAdEnabled;
    /**
     * Stays null until the ad tab is first opened, and is destroyed in onDestroyView.
     */
    private WebView taobaoAdPageView;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader_list, null);
    }
    
    @Override
    public void onViewCreated(View view,Bundle savedInstanceState) {
        // The super call injects the @InjectView fields, so discussMenu can be used only after it.
        super.onViewCreated(view,savedInstanceState);
        
        // Requires the host to be a MainActivity.
        if (((MainActivity) getActivity()).isDicussGroupEnabled()) {
            discussMenu.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        readerListTitleNormalColor = getResources().getColor(android.R.color.white);
        readerListTitle = (TextView) readerListTitleLayout.findViewById(R.id.title);
        readerListTitle.setTextColor(readerListTitleNormalColor);
        
        // The adapter, header and task are created here rather than in onViewCreated because they
        // need the activity.
        readerListAdapter = new ItemInfoListAdapter(getActivity(),imageLoader);
        headerView = new ReaderListHeaderView(getActivity(), imageLoader, displayMetrics,prefHelper,networkHelper);
        readerList.addViewPagerHeader(headerView);
        readerList.setAdapter(readerListAdapter);

        ((TrackedRoboSlidingFragmentActivity) getActivity()).getSlidingMenu()
                .setContentViewInterceptTouchEventListener(headerView);
        
        loadReaderItemsTask = new LoadReaderItemsTask(getActivity(),readerList) {
            @Override
            protected void onSuccess(MobileReaderModule newModule) throws Exception {
                super.onSuccess(newModule);
                
                // Paging loads leave the header alone. Refresh and channel loads refresh the
                // header, fed from the adapter's module on MAIN and through updateHeaderView(true)
                // on other channels.
                if (loadMode != LoadMode.LOADMORE) {
                    if (ChannelItem.MAIN.equals(channel)) {
                        headerView.updateAdapter(readerListAdapter.getReaderModule());
                    } else {
                        headerView.updateHeaderView(true);
                    }
                }
            }
        };

        readerList.setOnRefreshListener(new XListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The same task object serves refresh and load-more, telling them apart by
                // LoadMode.
                loadReaderItemsTask.execute(LoadMode.REFRESH);
            }
        });
        readerList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                loadReaderItemsTask.execute(LoadMode.LOADMORE);
            }
        });
    }

    /**
     * Applies the read-item set and the display flags from the application meta-data, then loads
     * the channel. Missing meta-data keys read as false, so source site and time stay visible.
     */
    public void updateContent(ChannelItem channel,LinkedHashSet<String> readItemIds) {
        readerListAdapter.setReadItemIds(readItemIds);
        Bundle metaData = applicationInfoService.getMetaData();
        readerListAdapter.setHideSourceSite(metaData.getBoolean("QUALETO_HIDE_SOURCE_SITE"));
        readerListAdapter.setHideDisplayTime(metaData.getBoolean("QUALETO_HIDE_DISPLAY_TIME"));
        loadReaderItemsTask.execute(channel);
        readerListTitle.setText(channel.getName());
        
        if (taobaoAdEnabled) {
            // Both conditions together mean the ad page is currently shown, so a channel change
            // first switches back to the list.
            if (taobaoAdTitleLayout.getVisibility() == View.VISIBLE && taobaoAdTitleLine.getVisibility() == View.VISIBLE) {
                showReaderList();
            }
            // Two tabs appear only for the MAIN channel; any other channel falls back to the
            // single title.
            supportTabTitle(channel.equals(ChannelItem.MAIN));
        }
    }
    
    private void supportTabTitle(boolean supported) {
        // Each ViewStub inflates once, so the tab views are created on the first call only and
        // reused afterwards.
        if (taobaoAdTitleLayout == null) {
            taobaoAdTitleLayout = ((ViewStub) getActivity().findViewById(
                    R.id.taobao_ad_title_layout)).inflate();
            taobaoAdTitle = (TextView) taobaoAdTitleLayout.findViewById(R.id.title);
            taobaoAdTitle.setText(R.string.taobao_ad_page_title);
            taobaoAdTitleLine = taobaoAdTitleLayout.findViewById(R.id.indicator_line);

            taobaoAdTitleLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the ad page only when it is not already the selected tab, because
                    // showTaobaoAdPage reloads an existing page.
                    if (taobaoAdTitleLine.getVisibility() != View.VISIBLE) {
                        showTaobaoAdPage();
                    } 
                }
            });
            topBarTabSeparatorLine = ((ViewStub) getActivity().findViewById(
                    R.id.top_bar_tab_separator_line)).inflate();
        }

        if (supported) {
            taobaoAdTitleLayout.setVisibility(View.VISIBLE);
            topBarTabSeparatorLine.setVisibility(View.VISIBLE);
            readerListTitle.setTextColor(tabTitleSelectedColor);
            readerListTitleLine.setVisibility(View.VISIBLE);
            readerListTitleLayout.getLayoutParams().width = tabTitleWidth;
        } else if (taobaoAdTitleLayout.getVisibility() == View.VISIBLE) {
            taobaoAdTitleLayout.setVisibility(View.GONE);
            topBarTabSeparatorLine.setVisibility(View.GONE);
            readerListTitle.setTextColor(readerListTitleNormalColor);
            readerListTitleLine.setVisibility(View.GONE);
            readerListTitleLayout.getLayoutParams().width = readerListTitleWidth;
        }
    }
    
    /**
     * Turns on the ad tab. It has to run before the tab-related paths in updateContent and
     * supportTabTitle, since it sets readerListTitleLine, the tab colours and widths, and creates
     * the ad tab views.
     */
    public void enableTaobaoAd() {
        taobaoAdEnabled = true;
        readerListTitleLine = readerListTitleLayout.findViewById(R.id.indicator_line);
        readerListTitleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches back only when both tabs are shown and the ad tab is selected, which
                // the hidden list indicator marks.
                if (taobaoAdTitleLayout.getVisibility() == View.VISIBLE
                        && readerListTitleLine.getVisibility() == View.GONE) {
                    showReaderList();
                }
            }
        });

        Resources res = getResources();
        tabTitleNormalColor = res
                .getColor(R.color.top_bar_indicator_text_color_normal);
        tabTitleSelectedColor = res
                .getColor(R.color.top_bar_indicator_text_color_selected);
        tabTitleWidth = res.getDimensionPixelSize(R.dimen.top_bar_tab_width);
        readerListTitleWidth = res.getDimensionPixelSize(R.dimen.top_bar_title_max_width);
        // Starts in the layout for whichever channel ChannelListFragment currently has selected.
        supportTabTitle(ChannelItem.MAIN
                .equals(((MainActivity) getActivity())
                        .getFragment(ChannelListFragment.class)
                        .getCurrentChannel()));
    }
    
    /**
     * Selects the list tab: hides the web page, moves the indicator and swaps the text colours. It
     * needs the ad page to have been created.
     */
    private void showReaderList() {
        taobaoAdPageView.setVisibility(View.GONE);
        readerListTitleLine.setVisibility(View.VISIBLE);
        taobaoAdTitleLine.setVisibility(View.GONE);
        readerListTitle.setTextColor(tabTitleSelectedColor);
        taobaoAdTitle.setTextColor(tabTitleNormalColor);
    }
    
    private void showTaobaoAdPage() {
        if (taobaoAdPageView == null) {
            taobaoAdPageView = (WebView) ((ViewStub) getActivity()
                    .findViewById(R.id.taobao_ad_stub)).inflate();
            // JavaScript is enabled for the ad page.
            taobaoAdPageView.getSettings().setJavaScriptEnabled(true);
            taobaoAdPageView.setWebViewClient(new WebViewClient() {

                private ProgressingDialog progressingDialog = new ProgressingDialog(
                        getActivity());

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps every link out of this embedded view and opens it in
                    // BaseWebViewActivity instead.
                    BaseWebViewActivity.startFrom(
                            getActivity(),
                            url,
                            getString(R.string.taobao_web_view_title));
                    return true;
                };

                @Override
                public void onPageStarted(WebView view, String url,
                        Bitmap favicon) {
                    // The dialog is shown on each page start and dismissed on finish.
                    progressingDialog.show();
                };

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressingDialog.dismiss();
                };
            });
            Map<String, String> extraHeaders = ((MainApplication) getActivity()
                    .getApplication()).moduleConfig().getHttpExtraHeaders(
                    applicationInfoService.getMetaData());
            // The request goes through HttpHelper.pointAtServer and carries the module config's
            // extra HTTP headers built from the app meta-data.
            taobaoAdPageView.loadUrl(
                    HttpHelper.pointAtServer("http://www.news-vendor.example/app/mobile/auto_app/ad/taobao"),
                    extraHeaders);
            ((TrackedRoboSlidingFragmentActivity) getActivity())
                    .getSlidingMenu().addIgnoredView(taobaoAdPageView);
        } else {
            // Later openings reload the existing page instead of inflating the stub again.
            taobaoAdPageView.reload();
        }

        taobaoAdPageView.setVisibility(View.VISIBLE);
        readerListTitleLine.setVisibility(View.GONE);
        taobaoAdTitleLine.setVisibility(View.VISIBLE);
        readerListTitle.setTextColor(tabTitleNormalColor);
        taobaoAdTitle.setTextColor(tabTitleSelectedColor);
    }
    
    public void addReadItemId(String itemId) {
        readerListAdapter.addReadItemId(itemId);
    }
    
    public LoadReaderItemsTask getLoadReaderItemsTask() {
        return loadReaderItemsTask;
    }
    
    @Override
    public void updateNotificationCount() {
        // Skips the update while the fragment has no activity.
        if (getActivity() != null) {
            AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity().getApplication()).getUnreadNotificationCount();
            Utils.setVisibilityByCount(noticeImage,unreadNotificationCount.getNotificationCount());
            Utils.setVisibilityByCount(groupNoticeImage,unreadNotificationCount.getDiscussGroupNotificationCount());
        }
    }
    
    @Override
    public ArticleInfo createArticleInfo(int position) {
        List<MobileReaderItemEntry> entries = readerListAdapter.getReaderModule().getItemEntries();
        // Positions past the end yield null, e.g. with 10 entries position 10 returns null.
        return position >= entries.size() ? null : new ArticleInfo(entries.get(position));
    }
    
    public void enableDiscussGroup() {
        discussMenu.setVisibility(View.VISIBLE);
    }

    public void showRecommendationPrompt() {
        ((ViewStub) getView().findViewById(R.id.recommendation_prompt))
                .inflate();
    }

    public void hideRecommendationPrompt() {
        // Hides whatever view is found under the prompt id.
        getView().findViewById(R.id.recommendation_prompt).setVisibility(
                View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Detaches the ad web view from the fragment's root and destroys it, only if it was ever
        // created, before the view is torn down.
        if (taobaoAdPageView != null) {
            ((ViewGroup) getView()).removeView(taobaoAdPageView);
            taobaoAdPageView.destroy();
        }
        super.onDestroyView();
    }

}
