/*
 * Shows the comments for one item, as either site comments or Weibo comments, in a list that
 * supports refresh and load-more. newInstance puts the comment type and item id into the
 * arguments, and onSaveInstanceState writes them back under the same keys, so onCreate reads both
 * keys from whichever bundle Utils.getExtras returns. onActivityCreated picks a matching adapter
 * and LoadCommentsTask, wires refresh and load-more to that one task, and starts the first load
 * with Order.HOT_DESC.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.controller.adapter.SiteCommentListAdapter;
import com.qualeto.android.controller.adapter.WeiboCommentListAdapter;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileSinaComment;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class CommentListFragment extends RoboFragment {
	/**
	 * Shared by the arguments and the saved state; itemId uses the literal "itemId" key in both
	 * places.
	 */
	private static final String EXTRA_COMMENT_LIST_TYPE = "commentListType";
	private CommentListType commentListType;
	@InjectView(R.id.list_view)
	private XListView listView;
	@InjectView(R.id.empty_comment)
	private TextView noCommentHint;
	private String itemId;
	@Inject
	private ImageLoader imageLoader;

	/**
	 * Created in onActivityCreated and reused for every refresh and load-more, so the getters
	 * return null before that call.
	 */
	private LoadCommentsTask<?, ?> loadCommentsTask;
	private CommentListAdapter<?> commentListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = Utils.getExtras(savedInstanceState,this);
		commentListType = (CommentListType) extras
				.getSerializable(EXTRA_COMMENT_LIST_TYPE);
		itemId = extras.getString("itemId");
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(EXTRA_COMMENT_LIST_TYPE, commentListType);
		outState.putString("itemId", itemId);
		super.onSaveInstanceState(outState);
	}
	public static CommentListFragment newInstance(
			CommentListType commentListType, String itemId) {
		CommentListFragment fragment = new CommentListFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_COMMENT_LIST_TYPE, commentListType);
		args.putString("itemId", itemId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.comment_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only QUALETO comments get a clickable hint that opens the comment screen; every other type
		// is read as Weibo comments.
		if (commentListType == CommentListType.QUALETO) {
			noCommentHint.setText(getString(R.string.empty_comment_hint));
			noCommentHint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommentActivity.startFrom(getActivity(), itemId);
				}
			});
			commentListAdapter = new SiteCommentListAdapter(getActivity(),
					imageLoader);
			listView.setAdapter(commentListAdapter);

			// The request URL is the type's URL with the item id appended; the TypeReference
			// carries the list element type for this comment source.
			loadCommentsTask = new LoadCommentsTask<>(
					getActivity(), commentListType.getUrl() + itemId, listView,
					noCommentHint, new TypeReference<List<MobileCommentDetail>>() {
					});
		} else {
			noCommentHint.setText(getString(R.string.empty_weibo_comment_hint));
			commentListAdapter = new WeiboCommentListAdapter(getActivity(),
					imageLoader);
			listView.setAdapter(commentListAdapter);
			loadCommentsTask = new LoadCommentsTask<>(
					getActivity(), commentListType.getUrl() + itemId, listView,
					noCommentHint, new TypeReference<List<MobileSinaComment>>() {
					});
		}

		// Refresh and load-more both reuse the one task and differ only in the boolean they pass;
		// the first load below passes an Order instead.
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadCommentsTask.execute(true);
			}
		});
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadCommentsTask.execute(false);
			}
		});
		listView.showLoadingState();
		loadCommentsTask.execute(Order.HOT_DESC);
	}

	public LoadCommentsTask<?, ?> getLoadCommentsTask() {
		return loadCommentsTask;
	}

	public CommentListAdapter<?> getCommentListAdapter() {
		return commentListAdapter;
	}

	public XListView getListView() {
		return listView;
	}

	public TextView getNoCommentHint() {
		return noCommentHint;
	}
}
