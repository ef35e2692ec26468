/*
 * Hosts the main screen: a content area for channel fragments, a left sliding menu with the
 * channel list, and a right menu with discussion groups that only opens once enableDiscussGroup
 * switches the menu mode. On create it may show a cover activity and, once authenticated, runs
 * init, which loads the per-channel read item ids in the background, asks the channel list to
 * initialize, registers receivers and starts the unread-notification service. Fragments are
 * created and cached by class through getFragment and tagged with their class simple name, so they
 * can be found again after recreation. Channel switches go through switchFragment and
 * updateChannel, which give the reader list the read ids of the chosen channel. Articles open
 * through viewFullArticle, and onActivityResult adds their ids to that map, which onDestroy saves
 * asynchronously.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.TrackedRoboSlidingFragmentActivity;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ArticleInfoCreator;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.DiscussGroupFragment;
import com.qualeto.android.controller.fragment.NotificationTabFragment;
import com.qualeto.android.controller.fragment.NotificationUpdateCallback;
import com.qualeto.android.controller.fragment.PrivateMsgFragment;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.fragment.RecommendationFragment;
import com.qualeto.android.controller.fragment.UpdateFragment;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.FlushViewRecordsTask;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.SaveReadItemIdsTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ThreadType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.receiver.NetworkStateChangeReceiver;
import com.qualeto.android.service.UnreadNotificationService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileReaderItemEntry;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.SafeAsyncTask;

/**
 * 主 Activity
 * 
 * */

public class MainActivity extends TrackedRoboSlidingFragmentActivity implements
		DataChangeListener {
	private static final Logger logger = new Logger(MainActivity.class);
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	@Inject
	private AuthenticateTask authenticateTask;
	@Inject
	private ActivityService activityService;
	@Inject
	private UserService userService;
	@Inject
	private NetworkStateChangeReceiver networkReceiver;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private ArticlePageFactory articlePageFactory;
	@Inject
	private ContextToast contextToast;
	@Inject
	private UnreadNotificationService notificationService;
	@Inject
	private ApplicationInfoService applicationInfoService;
	/**
	 * Time of the last back press that showed the exit toast; a second press before
	 * DOUBLE_CLICK_INTERVAL passes clears the activity stack.
	 */
	private long lastBackInMillis;
	/**
	 * Cache of fragment instances keyed by class and filled by getFragment. It stays null when
	 * onCreate returns early, which onDestroy checks.
	 */
	private Map<Class<? extends Fragment>, Fragment> activeFragments;
	/**
	 * Channel name mapped to the ids of items read in that channel, in insertion order. It is null
	 * until init's file read finishes or fails.
	 */
	private Map<String, LinkedHashSet<String>> readIds;
	private UnreadNotificationReceiver unreadNotificationReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by init, so onDestroy unregisters the receivers only when they were registered.
	 */
	private boolean receiverRegistered;
	@InjectResource(R.string.unread_notification_count_received_action)
	private String unreadNotificationCountReceivedAction;
	/**
	 * When false, onCreate shows the cover first; onSaveInstanceState forces it to true for
	 * recreation.
	 */
	private boolean skipCover;
	private String notificationType;
	/**
	 * Guards viewFullArticle so repeated taps start only one article activity until request 41
	 * returns.
	 */
	private boolean showingArticle;
	/**
	 * Login state seen at the last check; onResume compares it with the current state to detect a
	 * login or logout made elsewhere.
	 */
	private boolean isPreviousLogin;
	private boolean dicussGroupEnabled;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras come from the saved state or the launch intent; with none, skipCover stays
		// false and the cover is shown.
		Bundle extras = Utils.getExtras(savedInstanceState, this);
		if (extras != null) {
			skipCover = extras.getBoolean("skipCover");
			notificationType = extras.getString("notificationType");
		}
		final boolean authenticated = userService.checkAuthentication();
		// The cover is started with request 34; an OK result there makes onActivityResult finish
		// this activity.
		if (!skipCover) {
			Intent intent = new Intent(this, CoverActivity.class);
			intent.putExtra("authenticated", authenticated);
			startActivityForResult(intent, 34);
			// An unauthenticated start on the cover path finishes at once, leaving activeFragments
			// null and no receivers registered.
			if (!authenticated) {
				finish();
				return;
			}
		}
		isPreviousLogin = userService.isLoggedIn();
		// Registered with the activity service so onDestroy can remove it and clearActivityStack
		// can close it.
		activityService.add(this, false);
		activeFragments = new HashMap<Class<? extends Fragment>, Fragment>();
		setUpSlidingMenu();

		// With no cover and no authentication, init is deferred until the task succeeds; failure
		// finishes the activity.
		if (!authenticated) {
			authenticateTask.execute(this, new AuthenticateTask.LoadCallback() {
				@Override
				protected void onSuccess() {
					init();
				}

				@Override
				protected void onException() {
					MainActivity.this.finish();
				}
			});
		} else {
			init();
		}
	}

	private void setUpSlidingMenu() {
		setBehindContentView(R.layout.menu_frame);
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		// All three fragments share one transaction committed below. replaceFragment skips any
		// fragment already added, such as one restored by tag after recreation.
		replaceFragment(R.id.menu_frame, ChannelListFragment.class, t);

		setContentView(R.layout.content_frame);
		replaceFragment(R.id.content_frame, ReaderListFragment.class, t);
		SlidingMenu sm = getSlidingMenu();
		// The secondary menu gets its fragment now, but LEFT mode keeps it unreachable until
		// enableDiscussGroup.
		sm.setSecondaryMenu(R.layout.menu_frame_two);
		replaceFragment(R.id.menu_frame_two, DiscussGroupFragment.class, t);
		t.commit();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setMode(SlidingMenu.LEFT);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A recreated activity must not show the cover again, and the pending notification type
		// survives recreation.
		outState.putBoolean("skipCover", true);
		outState.putString("notificationType", notificationType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		notificationType = intent.getStringExtra("notificationType");
		// A non-null readIds means init's read has completed, so the channel list can select a
		// channel now; before that, requestInitChannel handles it.
		if (readIds != null) {
			ChannelListFragment frag = getFragment(ChannelListFragment.class);
			frag.selectChannel();
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		final ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
		ChannelListAdapter adapter = channelListFrag.getChannelListAdapter();
		// If the list has channels but none is selected (for example, after a resume), the main
		// channel is chosen.
		if (adapter != null && adapter.getCurrentChannel() == null
				&& adapter.getCount() > 0) {
			channelListFrag.clickOnItem(ChannelItem.MAIN);
		}
		// The login state changed while paused, so read ids, view records, push config and
		// discussion-group data are reloaded for the new user.
		if (isPreviousLogin != userService.isLoggedIn()) {
			// The file read runs off the main thread; the main thread, which alone reads and changes
			// readIds, replaces it when the read completes. Until then, updateChannel and the article
			// result still use the previous map. If the read fails, readIds keeps its old value.
			final Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						final Map<String, LinkedHashSet<String>> ids = fileHelper.read(
								getString(R.string.path_article_read_ids_filename),
								new TypeReference<Map<String, LinkedHashSet<String>>>() {
								});
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								readIds = ids;
							}
						});
					} catch (JacksonMapper.JacksonException e) {
						logger.w("Read readIds error", e);
					}
				}
			};
			thread.start();
			new FlushViewRecordsTask(this).execute();
			new GetPushConfTask(this).execute();
			// A login refreshes group infos; a logout refreshes notification counts and clears the
			// user's groups if discussion is enabled.
			if(userService.isLoggedIn()){
				getFragment(DiscussGroupFragment.class).updateDiscussGroupInfos();
			}else {
				onDataChanged();
				if(prefHelper.get(Boolean.class, R.id.discuss_enabled, false)) {
					getFragment(DiscussGroupFragment.class).resetMyDiscussGroupInfos();
				}
			}
			// Updated last, so the reload runs once per change.
			isPreviousLogin = userService.isLoggedIn();
		}
		super.onResume();
	}

	private void init() {
		// The call body runs off the main thread; a failed read falls back to an empty map, so
		// readIds is non-null before onFinally asks the channel list to initialize.
		new SafeAsyncTask<Void>() {
			@Override
			public Void call() throws Exception {
				readIds = fileHelper
						.read(getString(R.string.path_article_read_ids_filename),
								new TypeReference<Map<String, LinkedHashSet<String>>>() {
								});
				return null;
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				readIds = new HashMap<String, LinkedHashSet<String>>();
				logger.w("Read readIds error", e);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				getFragment(ChannelListFragment.class).requestInitChannel();
			}
		}.execute();
		new FlushViewRecordsTask(this).execute();
		articlePageFactory.prepare();
		new GetPushConfTask(this).execute();

		// The unread-count receiver listens on the local broadcast manager and the network
		// receiver on system connectivity broadcasts; both are undone in onDestroy.
		unreadNotificationReceiver = new UnreadNotificationReceiver();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(unreadNotificationReceiver,
				new IntentFilter(unreadNotificationCountReceivedAction));
		registerReceiver(networkReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		receiverRegistered = true;

		notificationService.start();
	}
	
	public void enableDiscussGroup(){
		dicussGroupEnabled = true;
		// LEFT_RIGHT lets the user swipe open the discussion-group menu set up in
		// setUpSlidingMenu.
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		getFragment(ReaderListFragment.class).enableDiscussGroup();
		getFragment(UpdateFragment.class).enableDiscussGroup();
		getFragment(NotificationTabFragment.class).enableDiscussGroup();
		ChannelListAdapter adapter = getFragment(ChannelListFragment.class).getChannelListAdapter();
		// The recommendation fragment is only told when the adapter holds a non-null item at
		// RECOMMENDATION_CHANNEL_INDEX, that is, when the channel exists.
		if(adapter.getCount() > ChannelListFragment.RECOMMENDATION_CHANNEL_INDEX
				&& adapter.getItem(ChannelListFragment.RECOMMENDATION_CHANNEL_INDEX) != null) {
			getFragment(RecommendationFragment.class).enableDiscussGroup();
		}
		getFragment(DiscussGroupFragment.class).updateDiscussGroupInfos();
	}
	
	public boolean isDicussGroupEnabled(){
		return dicussGroupEnabled;
	}
	
	public void enableTaobaoAd(){
		getFragment(ReaderListFragment.class).enableTaobaoAd();
	}

	/**
	 * Returns the fragment the caller should treat as current: oldFrag unchanged when the channel
	 * is already selected, otherwise newFrag. A millis of 0 shows the content at once; otherwise
	 * it is shown after that delay.
	 */
	public Fragment switchFragment(Fragment oldFrag, Fragment newFrag,
			ChannelItem channel, boolean added, int millis) {
		ChannelItem c = getFragment(ChannelListFragment.class)
				.getCurrentChannel();
		if (channel.equals(c)) {
			hideMenu();
		} else {
			if (oldFrag != newFrag) {
				FragmentTransaction t = this.getSupportFragmentManager()
						.beginTransaction();
				t.hide(oldFrag);
				// An added fragment only needs showing. Otherwise the cached instance for that
				// class is added under its class simple name, which is the tag getFragment
				// searches for.
				if (added) {
					t.show(newFrag);
				} else {
					Fragment cachedFrag = getFragment(newFrag.getClass());
					if (!cachedFrag.isAdded()) {
						t.add(R.id.content_frame, cachedFrag, newFrag
								.getClass().getSimpleName());
					}
				}
				t.commit();
			}
			updateChannel(channel);
			if(millis==0){
				showContent();
			}else{
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						showContent();
					}
				},  millis);
			}

			oldFrag = newFrag;
		}
		return oldFrag;
	}

	/**
	 * Returns true only when the menu was open and is now closed, which lets the back key close
	 * the menu instead of counting toward exit.
	 */
	public boolean hideMenu() {
		boolean isMenuShown;
		if (getSlidingMenu().isMenuShowing()) {
			isMenuShown = true;
			showContent();
		} else {
			isMenuShown = false;
		}
		return isMenuShown;
	}

	private void updateChannel(ChannelItem channel) {
		ChannelListAdapter channelListAdapter = getFragment(
				ChannelListFragment.class).getChannelListAdapter();
		channelListAdapter.setCurrentChannel(channel);
		// Notification, update and recommendation channels do not use the reader list, so they get
		// no read-id set.
		if (!ChannelItem.NOTIFICATION.equals(channel)
				&& !ChannelItem.UPDATE.equals(channel)
				&& !ChannelItem.RECOMMENDATION.equals(channel)) {
			// Precondition: readIds is non-null, which init guarantees. The set is created and
			// stored on first use so ids added later are saved with the map.
			LinkedHashSet<String> channelReadIds = readIds.get(channel
					.getName());
			if (channelReadIds == null) {
				channelReadIds = new LinkedHashSet<String>();
				readIds.put(channel.getName(), channelReadIds);
			}
			getFragment(ReaderListFragment.class).updateContent(channel,
					channelReadIds);
		}
	}

	/**
	 * on click button of menuLayout;
	 * 
	 * @param view
	 */
	public void clickOnMenu(View view) {
		toggle();
	}

	public void clickOnDiscussGroup(View view) {
		showSecondaryMenu();
	}

	public void clickOnMyDiscussThreads(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			MyDiscussThreadsActivity.startFrom(
					getFragment(DiscussGroupFragment.class), ThreadType.MY_THREAD);
		}

	}

	public void clickOnMyDiscussReplies(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			MyDiscussThreadsActivity.startFrom(
					getFragment(DiscussGroupFragment.class), ThreadType.REPLIED_THREAD);
		}

	}

	public void clickOnMyDiscussGroups(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			getFragment(DiscussGroupFragment.class).startActivityForResult(new Intent(this, MyDiscussGroupActivity.class), 0);
		}
		
	}

	public void clickOnUpdateType(View view) {
		getFragment(UpdateFragment.class).showUpdateTypePopup();
	}

	public void clickOnMine(View view) {
		if (Utils.verifyLogin(this, userService.isLoggedIn())) {
			UserActivity.startFrom(this, userService.getLoginUserInfo()
					.getUser().getScreenName());
		}
	}

	public void clickOnSettings(View view) {
		startActivityForResult(new Intent(this, SettingsActivity.class), 46);
	}

	public void showArticleFromNotification(View view) {
		startActivity(ArticleActivity.createDefaultIntent(this,
				new ArticleInfo((MobileItem) view.getTag())));
	}

	public void showReceiverSelectionPage(View view) {
		Intent intent = new Intent(this, PrivateMsgReceiverListActivity.class);
		startActivityForResult(intent, 43);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is always consumed, on both down and up; it acts only on ACTION_UP so one press
		// counts once.
		boolean result = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (!hideMenu()) {
					// First press shows the exit toast and records the time; a second press within
					// DOUBLE_CLICK_INTERVAL milliseconds of it clears the stack.
					if (lastBackInMillis + Constants.DOUBLE_CLICK_INTERVAL > System.currentTimeMillis()) {
						activityService.clearActivityStack();
					} else {
						lastBackInMillis = System.currentTimeMillis();
						contextToast.show(R.string.exit_msg,
								Toast.LENGTH_SHORT);
					}
				}
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled article result must still clear showingArticle, or no further article could
		// open.
		if (resultCode == RESULT_CANCELED && requestCode == 41) {
			showingArticle = false;
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 43:
				// Request 43 comes from the receiver selection page; the notification tab's
				// current fragment is expected to be the private-message fragment.
				PrivateMsgFragment frag = (PrivateMsgFragment) getFragment(
						NotificationTabFragment.class).getCurrentFragment();
				frag.updateChatInfoList();
				break;
			case 46:
				final ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
				ChannelItem channel = channelListFrag.getCurrentChannel();
				// After settings return, the update and notification channels are left for the
				// main channel.
				if(ChannelItem.UPDATE.equals(channel) || ChannelItem.NOTIFICATION.equals(channel)){
					channelListFrag.clickOnItem(ChannelItem.MAIN);
				}
				break;
			case 41:
				showingArticle = false;
				// flag bit 1 marks the article as read
				if (Utils.isBitOn(data.getFlags(), BaseArticleActivity.FLAG_READ_ARTICLE)) {
					String itemId = data.getStringExtra("itemId");
					ReaderListFragment readerFragment = getFragment(ReaderListFragment.class);
					// The id goes both to the reader list and to the current channel's set in
					// readIds, creating that set if needed, so it is saved on destroy.
					readerFragment.addReadItemId(itemId);
					ChannelItem currentChannel = getFragment(ChannelListFragment.class).getCurrentChannel();
					if (currentChannel != null) {
						LinkedHashSet<String> channelReadIds = readIds.get(currentChannel.getName());
						if (channelReadIds == null) {
							channelReadIds = new LinkedHashSet<String>();
							readIds.put(currentChannel.getName(), channelReadIds);
						}
						channelReadIds.add(itemId);
					}
				}
				break;
			case 69:
				onDataChanged();
				break;
			case 34:
				// Request 34 is the cover; its OK result finishes this activity.
				finish();
				break;
			}
		}
	}

	/**
	 * Returns the live map, so changes by callers are part of what onDestroy saves.
	 */
	public Map<String, LinkedHashSet<String>> getArticleReadIds() {
		return readIds;
	}

	@Override
	public void onDataChanged() {
		Collection<Fragment> fragments = activeFragments.values();
		// Every cached fragment is cast to NotificationUpdateCallback, so each fragment that
		// getFragment caches must implement it.
		for (Fragment frag : fragments) {
			((NotificationUpdateCallback) frag).updateNotificationCount();
		}
	}

	private <T extends Fragment> void replaceFragment(int containerViewId,
			Class<T> fragmentClazz, FragmentTransaction t) {
		// The fragment is tagged with its class simple name, matching getFragment's lookup by tag.
		Fragment f = getFragment(fragmentClazz);
		if (!f.isAdded()) {
			t.replace(containerViewId, f, fragmentClazz.getSimpleName());
		}
	}

	/**
	 * <pre>
	 * 获取或创建Fragment：
	 * 1. 先从activeFragments里找，找到直接返回
	 * 2. 通过FragmentManager找，找到直接将其放入activeFragments里并返回
	 * 3. 都没找到，创建新的实例，放入activeFragments里并返回
	 * </pre>
	 * 
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Fragment> T getFragment(Class<T> clazz) {
		T frag = (T) activeFragments.get(clazz);
		if (frag == null) {
			frag = (T) getSupportFragmentManager().findFragmentByTag(
					clazz.getSimpleName());
			if (frag!=null) {
				activeFragments.put(clazz, frag);
			} else {
				try {
					// The class needs an accessible no-argument constructor; reflection failures
					// are rethrown unchecked. A new instance is only cached here, not yet added to
					// any container.
					frag = clazz.newInstance();
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				activeFragments.put(clazz, frag);
			}
		}
		return frag;
	}

	@Override
	protected void onDestroy() {
		// The authentication task is cancelled so its callback cannot call init on a destroyed
		// activity. Only a skipped cover means the task is this activity's: on the cover path the
		// shared task is the cover's own.
		if (skipCover) authenticateTask.cancel(true);
		// Invalid user info is cleared on destroy, so the next start begins logged out.
		if (userService.isUserInfoInvalid()) {
			userService.logoutAndClean();
		}
		if (receiverRegistered) {
			broadcastManager.unregisterReceiver(unreadNotificationReceiver);
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
		// Non-null only when onCreate got past the cover check, which is also when the activity
		// service received this activity.
		if (activeFragments != null) {
			activeFragments.clear();
			activityService.remove(this);
		}
		articlePageFactory.destroy();
		loadUserDetailInfoTask.clearCache();
		
		// The application context is used because the activity is being destroyed; readIds
		// includes every id added while running.
		new SaveReadItemIdsTask(getApplicationContext(), fileHelper).execute(readIds);
		// The AQuery file cache is trimmed in the background when it exceeds 30000000 bytes, down
		// toward 20000000.
		AQUtility.cleanCacheAsync(this, 30000000, 20000000);
		super.onDestroy();
	}

	public void viewFullArticle(MobileReaderItemEntry itemEntry) {
		ArticleInfo articleInfo = new ArticleInfo(itemEntry);
		viewFullArticle(articleInfo);
	}

	public void viewFullArticle(View view) {
		// The view's tag holds the item index, and the current channel fragment must implement
		// ArticleInfoCreator.
		ArticleInfoCreator frag = (ArticleInfoCreator) getFragment(
				ChannelListFragment.class).getCurrentFrag();
		final Integer index = (Integer) view.getTag();
		ArticleInfo articleInfo = frag.createArticleInfo(index);
		viewFullArticle(articleInfo);
	}

	private void viewFullArticle(ArticleInfo articleInfo) {
		if (!showingArticle) {
			// A null info means the adapter data changed before the list was redrawn; the tap is
			// dropped with a warning.
			if(articleInfo == null){
				logger.w("ItemInfoListBaseAdapter data updated but list views have not been refreshed.");
			}else{
				// Hide flags come from application metadata booleans, so each build can turn them
				// on or off.
				articleInfo.setHideDisplayTime(applicationInfoService.getMetaData().getBoolean("QUALETO_HIDE_DISPLAY_TIME"));
				articleInfo.setHideSourceSite(applicationInfoService.getMetaData().getBoolean("QUALETO_HIDE_SOURCE_SITE"));
				// The article page is preloaded before the article activity starts; request 41
				// brings the read flag back.
				articlePageFactory.get().load(articleInfo);
				Intent intent = ArticleActivity.createDefaultIntent(
						activityService.getRootActivity(), articleInfo);
				startActivityForResult(intent, 41);
				showingArticle = true;
			}
		}
	}

	public static void startFrom(Context context) {
		// skipCover keeps the relaunched screen from showing the cover, and CLEAR_TOP removes
		// activities above an existing instance.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("skipCover", true);
		context.startActivity(intent);
	}

	private class UnreadNotificationReceiver extends RoboBroadcastReceiver {
		@Override
		protected void handleReceive(Context context, Intent intent) {
			// Counts are refreshed only for a logged-in user.
			if (userService.isLoggedIn()) {
				onDataChanged();
			}
		}
	}

	public void clickOnUser(View view) {
		String userScreenname = (String) view.getTag();
		// A view without a screen-name tag is ignored.
		if (userScreenname != null) {
			UserActivity.startFrom(this, userScreenname);
		}
	}

	public void clickOnComment(View v) {
		// The current channel fragment must implement CommentHandlerCreator.
		CommentHandlerCreator frag = (CommentHandlerCreator) getFragment(
				ChannelListFragment.class).getCurrentFrag();
		frag.clickOnComment(v);
	}

	public void clickOnRecommendationPrompt(View v) {
		showMenu();
		final ChannelListFragment channelListFrag = getFragment(ChannelListFragment.class);
		// The menu list is scrolled to the top, and the recommendation channel is chosen with a
		// 1000 ms delay.
		channelListFrag.getListView().setSelection(0);
		channelListFrag.clickOnItem(ChannelItem.RECOMMENDATION, 1000);
		// Saving false stops the prompt from being offered again.
		prefHelper.save(false, R.id.show_recommendation_prompt);
		getFragment(ReaderListFragment.class).hideRecommendationPrompt();
	}

	@Override
	protected int getNightTheme() {
		return 0;
	}

	/**
	 * The type is handed out once, so a later channel selection (e.g. after recreation) keeps the
	 * user's channel.
	 */
	public String getNotificationType() {
		String type = notificationType;
		notificationType = null;
		return type;
	}
	public void showRecommendationPrompt(){
		getFragment(ReaderListFragment.class).showRecommendationPrompt();
	}

}
