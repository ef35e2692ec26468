/*
 * Shows the home screen's channel list and swaps the main content fragment when a channel is
 * clicked. Loading channels needs two things: the activity must be created, and requestInitChannel
 * must be called. It then fetches remote categories on a single-thread executor, writes them to a
 * file cache, and falls back to that cache when the request is slow or fails. Once the list is
 * built, a second request reads app settings that can add the recommendation channel and turn on
 * features in MainActivity. The current fragment class, and the channel when it is a special one,
 * are kept across recreation through the saved state bundle.
 */
package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileSiteCategory;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

/**
 * 主页频道列表
 */
public class ChannelListFragment extends RoboListFragment implements
		NotificationUpdateCallback {
	private static final Logger logger = new Logger(ChannelListFragment.class);

	// 新的粉丝数量提示
	@InjectView(R.id.new_fans_notification_count)
	private TextView newFansNotificationCount;
	/**
	 * Created in onCreate; holds the list rows and the current channel selection, which several
	 * methods below read and write.
	 */
	private ChannelListAdapter channelListAdapter;
	// 当前页面
	private Fragment currentFrag;
	/**
	 * Fragments for the three special channels are cached after first use, so clickOnItem can tell
	 * switchFragment whether they were already added.
	 */
	private RecommendationFragment recommendationFragment;
	private UpdateFragment updateFrag;

	private NotificationTabFragment notificationFrag;
	@InjectResource(R.string.path_reader_channels_filename)
	private String channelsCacheFilename;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private UserService userService;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private ContextToast contextToast;

	/**
	 * A new executor is created on each load that passes the readiness check; onDestroy shuts down
	 * only the latest one.
	 */
	private ScheduledExecutorService executorService;
	/**
	 * loadChannels does nothing until both flags are true, so whichever of onActivityCreated or
	 * requestInitChannel runs second starts the load.
	 */
	private boolean activityReady;
	private boolean requestInitChannel;
	private static final String EXTRA_CURRENT_FRAG = "currentFrag";
	private static final String EXTRA_CURRENT_CHANNEL = "currentChannel";
	private ProgressingDialog loadChannelsDialog;

	// 频道索引从0开始，代表推荐频道的索引
	public static final int RECOMMENDATION_CHANNEL_INDEX = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channelListAdapter = new ChannelListAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_channel_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Utils.disableOverScroll(getListView());
		setListAdapter(channelListAdapter);

		// Defaults to the reader list unless the saved state names another fragment class.
		Class<? extends Fragment> initClazz = ReaderListFragment.class;

		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Fragment> clazz = (Class<? extends Fragment>) savedInstanceState
					.getSerializable(EXTRA_CURRENT_FRAG);
			if (clazz != null) {
				initClazz = clazz;
				// The channel is restored only together with a saved class. onSaveInstanceState
				// stores it only for UPDATE, NOTIFICATION and RECOMMENDATION, so a reader channel
				// comes back as null and selectChannel later falls back to MAIN.
				channelListAdapter
						.setCurrentChannel((ChannelItem) savedInstanceState
								.getSerializable(EXTRA_CURRENT_CHANNEL));
			}
		}

		currentFrag = ((MainActivity) getActivity()).getFragment(initClazz);

		// A restored special fragment is put into its cache field so a later click reuses it
		// instead of fetching it again with added set to false.
		if (currentFrag.getClass() == UpdateFragment.class) {
			updateFrag = (UpdateFragment) currentFrag;
		} else if (currentFrag.getClass() == NotificationTabFragment.class) {
			notificationFrag = (NotificationTabFragment) currentFrag;
		} else if (currentFrag.getClass() == RecommendationFragment.class) {
		recommendationFragment = (RecommendationFragment) currentFrag;
		}

		activityReady = true;
		loadChannels();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the Class object itself; onActivityCreated hands it back to
		// MainActivity.getFragment.
		outState.putSerializable(EXTRA_CURRENT_FRAG, currentFrag.getClass());

		ChannelItem currentChannel = channelListAdapter.getCurrentChannel();
		if (currentChannel == ChannelItem.UPDATE
				|| currentChannel == ChannelItem.NOTIFICATION
				|| currentChannel == ChannelItem.RECOMMENDATION) {
			outState.putSerializable(EXTRA_CURRENT_CHANNEL, currentChannel);
		}

		super.onSaveInstanceState(outState);
	}

	public void requestInitChannel() {
		requestInitChannel = true;
		loadChannels();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Each row view carries its ChannelItem as its tag; a null tag is ignored by clickOnItem.
		clickOnItem((ChannelItem) v.getTag());
	}

	public void clickOnItem(ChannelItem channel) {
		clickOnItem(channel, 0);
	}

	/**
	 * Opening NOTIFICATION without a login starts LoginActivity and leaves the current fragment as
	 * it is. Otherwise it picks the target fragment and passes added=false only the first time a
	 * special channel's fragment is fetched. The return value of switchFragment becomes the new
	 * current fragment, and delay is passed straight through.
	 */
	public void clickOnItem(ChannelItem channel, int delay) {
		if (channel == null) {
			return;
		}

		if (ChannelItem.NOTIFICATION.equals(channel)
				&& !userService.isLoggedIn()) {
			LoginActivity.startFrom(getActivity());
		} else {
			Fragment newFrag;
			boolean added = true;

			// 切换到的目标页面
			if (channel.equals(ChannelItem.UPDATE)) {
				if (updateFrag == null) {
					added = false;
					updateFrag = ((MainActivity) getActivity())
							.getFragment(UpdateFragment.class);
				}
				newFrag = updateFrag;
			} else if (channel.equals(ChannelItem.NOTIFICATION)) {
				if (notificationFrag == null) {
					added = false;
					notificationFrag = ((MainActivity) getActivity())
							.getFragment(NotificationTabFragment.class);
				}
				newFrag = notificationFrag;
			} else if (channel.equals(ChannelItem.RECOMMENDATION)) {
				if(recommendationFragment==null){
					added=false;
					recommendationFragment = ((MainActivity)getActivity())
							.getFragment(RecommendationFragment.class);
				}
				newFrag = recommendationFragment;
			}
			else {
				newFrag = ((MainActivity) getActivity())
						.getFragment(ReaderListFragment.class);
			}

			// 切换frag
			currentFrag = ((MainActivity) getActivity()).switchFragment(
					currentFrag, newFrag, channel, added, delay);
		}
	}

	/**
	 * 更新通知提示消息数量。
	 */
	@Override
	public void updateNotificationCount() {
		// Skipped while detached, because the counts come from the activity's application object.
		if (getActivity() != null) {
			AppUnreadNotificationCount unreadNotificationCount = ((MainApplication) getActivity()
					.getApplication()).getUnreadNotificationCount();
			Utils.setViewNum(newFansNotificationCount,
					unreadNotificationCount.getNumFollowNotification());
			channelListAdapter.setNotificationCount(unreadNotificationCount
					.getUnreadNotificationCount());
		}
	}

	public ChannelListAdapter getChannelListAdapter() {
		return channelListAdapter;
	}

	public Fragment getCurrentFrag() {
		return currentFrag;
	}

	/**
	 * The network fetch runs on its own executor while a SafeAsyncTask waits for it with a
	 * progress dialog showing, so the wait can time out and switch to the cache without cancelling
	 * the fetch.
	 */
	private void loadChannels() {
		if (activityReady && requestInitChannel) {
			executorService = Executors.newScheduledThreadPool(1);
			Future<List<ChannelItem>> futureTask = executorService
					.submit(new Callable<List<ChannelItem>>() {
						@Override
						public List<ChannelItem> call() throws Exception {
							List<ChannelItem> channels;
							try {
								List<MobileSiteCategory> categories = httpHelper
										.get(
												"auto/site/categories",
												Collections
														.<String, Object> emptyMap(),
												new TypeReference<ArrayList<MobileSiteCategory>>() {
												}, "categories");
								channels = new ArrayList<ChannelItem>();
								for (MobileSiteCategory category : categories) {
									channels.add(new ChannelItem(category));
								}
								// Each successful fetch overwrites the file cache that
								// readCachedChannels falls back to.
								fileHelper
										.write(channels,
												channelsCacheFilename, false);
							} catch (HttpHelper.AuthenticationException e) {
								// An authentication failure invalidates the stored user, asks for
								// a fresh login and returns null rather than throwing. The waiting
								// task therefore treats it like a timeout: it reads the cache and
								// may wait again.
								userService.markUserInfoInvalid();
								// reLogin shows a toast, so it runs on the main thread.
								final Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Utils.reLogin(activity);
										}
									});
								}
								return null;
							} catch (IOException e) {
								logger.w(
										"Fallback to get channels from file cache.",
										e);
								// Ends up as an ExecutionException from the future, which makes
								// the waiting task mark the request as canceled and use only the
								// cache.
								throw new ExecutionException(e);
							}
							return channels;
						}
					});

			new SafeAsyncTask<List<ChannelItem>>() {
				@Override
				protected void onPreExecute() throws Exception {
					loadChannelsDialog = new ProgressingDialog(getActivity(),
							R.string.loading_channels);
					loadChannelsDialog.show();
				};

				@Override
				public List<ChannelItem> call() {
					// Set only when the request failed or the wait was interrupted; a timeout
					// leaves it false, so the request may still be awaited below.
					boolean isRequestCanceled = false;
					List<ChannelItem> channels = null;
					try {
						channels = futureTask.get(3000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						isRequestCanceled = true;
						logger.w(e);
					} catch (ExecutionException e) {
						isRequestCanceled = true;
						logger.w(e);
					} catch (java.util.concurrent.TimeoutException e) {
						logger.w(e);
					}
					// Example: a slow network times out after 3000 ms and the cache is read. If
					// the cache holds no channels, the task blocks on the same request with no
					// limit. If the cache has channels, those are shown and the late result only
					// refreshes the file.
					if (channels == null) {
						channels = readCachedChannels();
						if (!isRequestCanceled && channels.isEmpty()) {
							try {
								channels = futureTask.get();
							} catch (InterruptedException e) {
								logger.w(e);
							} catch (ExecutionException e) {
								logger.w(e);
							}
						}
					}
					return channels;
				}

				@Override
				protected void onSuccess(List<ChannelItem> result)
						throws Exception {
					if (getActivity() == null) {
						return;
					}
					// A null result still rebuilds the list, which then holds only the fixed
					// channels.
					if (result == null) {
						contextToast.show(R.string.get_channels_error, Toast.LENGTH_SHORT);
					}
					updateChannels(result);

				}

				@Override
				protected void onFinally() throws RuntimeException {
					loadChannelsDialog.dismiss();
				}
			}.execute();
		}
	}

	/**
	 * A Jackson read error is rethrown unchecked, which fails the SafeAsyncTask call.
	 */
	private List<ChannelItem> readCachedChannels() {
		try {
			return fileHelper.read(channelsCacheFilename,
					new TypeReference<ArrayList<ChannelItem>>() {
					});
		} catch (JacksonMapper.JacksonException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the four fixed channels at indices 0 to 3, then, only if loaded channels exist, a
	 * null entry at index 4 followed by them. For example, loaded channels A and B give MAIN,
	 * TODAY_HOT, UPDATE, NOTIFICATION, null, A, B.
	 */
	private void updateChannels(List<ChannelItem> result) {
		List<ChannelItem> channels = new ArrayList<ChannelItem>();
		channels.add(ChannelItem.MAIN);
		channels.add(ChannelItem.TODAY_HOT);
		channels.add(ChannelItem.UPDATE);
		channels.add(ChannelItem.NOTIFICATION);
		if (!Utils.isEmpty(result)) {
			channels.add(null);
			channels.addAll(result);
		}
		channelListAdapter.setChannels(channels);

		// 设置当前的channel
		selectChannel();

		// 设置是否展现推荐频道
		new RoboAsyncTask<JsonNode>(getActivity()) {
			private static final String FIELD_SHOW_PROMOTION = "showPromotion";
			// 用于动态控制是否启用小组讨论功能
			private static final String FIELD_DISCUSS_GROUP_ENABLED = "discussGroupEnabled";
			// 淘宝广告启用开关
			private static final String FIELD_TAOBAO_AD_ENABLED = "taobaoAdEnabled";

			@Override
			public JsonNode call() throws Exception {
				// Asks the settings endpoint for just the three named fields.
				return httpHelper.get("auto_app/settings",
						Collections.<String, Object> emptyMap(), Arrays
								.asList(new String[] { FIELD_SHOW_PROMOTION,
										FIELD_DISCUSS_GROUP_ENABLED,
										FIELD_TAOBAO_AD_ENABLED}));
			}

			@Override
			protected void onSuccess(JsonNode node) throws Exception {
				// Index 4 is the first slot after the four fixed channels that updateChannels puts
				// first.
				if (node.get(FIELD_SHOW_PROMOTION).asBoolean()) {
					// 把推荐好友添加到index 4的位置
					channelListAdapter.add(
							RECOMMENDATION_CHANNEL_INDEX,
							ChannelItem.RECOMMENDATION);
					// 没有关闭弹出提示的时候，才弹出提示框，指导用户新的频道功能
					if (getActivity() != null
							&& prefHelper.get(Boolean.class,
									R.id.show_recommendation_prompt, true)) {
						((MainActivity) getActivity())
								.showRecommendationPrompt();
					}
				}

				// 设置小组讨论动态配置
				Boolean discussEnabled = node
						.get(FIELD_DISCUSS_GROUP_ENABLED).asBoolean();
				// Saving the flag lets onException reuse the last known value when a later
				// settings request fails.
				prefHelper.save(discussEnabled, R.id.discuss_enabled);
				if (getActivity() != null && discussEnabled) {
					((MainActivity) getActivity()).enableDiscussGroup();
				}
				
				// 设置淘宝广告启用开关 
				Boolean taobaoAdEnabled = node
						.get(FIELD_TAOBAO_AD_ENABLED).asBoolean();
				prefHelper.save(taobaoAdEnabled, R.id.taobao_ad_enabled);
				if (getActivity() != null && taobaoAdEnabled) {
					((MainActivity) getActivity()).enableTaobaoAd();
				}
				
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				// On failure, each feature is enabled from its saved flag, which counts as off
				// when it was never saved.
				if (getActivity() != null
						&& prefHelper.get(Boolean.class,
								R.id.discuss_enabled, false)) {
					((MainActivity) getActivity()).enableDiscussGroup();
				}
				//淘宝广告开关
				if (getActivity() != null
						&& prefHelper.get(Boolean.class,
								R.id.taobao_ad_enabled, false)) {
					((MainActivity) getActivity()).enableTaobaoAd();
				}
				// 网络错误没必要打log
				if (!(e instanceof HttpHelper.NetworkErrorException)) {
					logger.e(e);
				}
			}
		}.execute();
	}

	/**
	 * Clicks a channel only when none is selected yet or MainActivity reports a notification type.
	 * An empty type selects NOTIFICATION; anything else selects MAIN.
	 */
	public void selectChannel() {
		String notificationType = ((MainActivity) getActivity())
				.getNotificationType();

		if ((channelListAdapter.getCurrentChannel() == null)
				|| (notificationType != null)) {
			clickOnItem("".equals(notificationType) ? ChannelItem.NOTIFICATION
					: ChannelItem.MAIN);
		}
	}

	public ChannelItem getCurrentChannel() {
		return channelListAdapter.getCurrentChannel();
	}

	@Override
	public void onDestroy() {
		// shutdown lets an already running fetch finish but accepts no new tasks.
		if (executorService != null) {
			executorService.shutdown();
		}
		if (loadChannelsDialog != null && loadChannelsDialog.isShowing()) {
			loadChannelsDialog.dismiss();
		}
		super.onDestroy();
	}
}
