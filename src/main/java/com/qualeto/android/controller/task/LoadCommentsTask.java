package com.qualeto.android.controller.task;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Loads one comment list page by page into the CommentListAdapter of the list view. The url is
 * asked with the page "p" and the order "ord"; the answer holds the page's "comments", the
 * "pageCount" and the "total" number of comments.
 *
 * @param <T> the comment class of the list
 * @param <A> the adapter that shows it
 */
public class LoadCommentsTask<T, A extends CommentListAdapter<T>> extends QualetoAsyncTask<List<T>> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private JacksonMapper jacksonMapper;

    private final String url;
    private final XListView listView;
    private final TextView emptyHint;
    private final TypeReference<List<T>> commentsType;

    /**
     * Newest requests use HOT_DESC until execute(Order) picks another order.
     */
    private Order ord = Order.HOT_DESC;
    /** The page asked by the running load: 0 reloads the list, others are appended. */
    private int pageNumber;
    /**
     * Moves only on success, so a failed append asks the same page again.
     */
    private int nextPageNumber;
    private int pageCount;
    private long total;
    /**
     * Stays true after the first success, even if later loads fail.
     */
    private boolean loaded;

    public LoadCommentsTask(Context context, String url, XListView listView, TextView emptyHint,
                            TypeReference<List<T>> commentsType) {
        super(context);
        this.url = url;
        this.listView = listView;
        this.emptyHint = emptyHint;
        this.commentsType = commentsType;
    }

    /**
     * Reloads the list from its first page in the given order, showing the list's loading state.
     */
    public void execute(Order ord) {
        this.ord = ord;
        listView.showLoadingState();
        execute(true);
    }

    /**
     * true reloads the first page, false appends the next one.
     */
    public void execute(boolean refresh) {
        // The page is chosen before execute(), because call() reads pageNumber on the worker.
        pageNumber = refresh ? 0 : nextPageNumber;
        execute();
    }

    @Override
    public List<T> call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("p", pageNumber);
        httpParams.put("ord", ord.name());
        JsonNode node = httpHelper.get(url, httpParams);
        // pageCount and total are written on the worker and read in onSuccess, onFinally and the
        // getters.
        pageCount = jacksonMapper.fromJson(node, Integer.class, "pageCount");
        total = jacksonMapper.fromJson(node, Long.class, "total");
        return jacksonMapper.fromJson(node, commentsType, "comments");
    }

    @Override
    protected void onSuccess(List<T> comments) throws Exception {
        loaded = true;
        nextPageNumber = pageNumber + 1;
        A adapter = getCommentListAdapter();
        // Page 0 replaces the list, and any later page is appended.
        adapter.setCommentList(comments, pageNumber > 0);
        if (pageNumber == 0) {
            // After a reload, the list scrolls back to the top.
            listView.setSelection(0);
        }
        emptyHint.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        contextToast.show(R.string.toast_load_comments_error, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // pageNumber tells which indicator is showing: the load-more footer for later pages, the
        // refresh header for page 0.
        if (pageNumber > 0) {
            listView.onLoadMoreComplete();
        } else {
            listView.onRefreshComplete();
        }
        // With pageCount 3, loading page 2 sets nextPageNumber to 3, and load-more turns off.
        // Before any success it stays off; after a failed append it keeps its state, so the user
        // can retry.
        listView.enableLoadMore(loaded && nextPageNumber < pageCount);
    }

    @SuppressWarnings("unchecked")
    private A getCommentListAdapter() {
        ListAdapter adapter = listView.getAdapter();
        // The list view may wrap the adapter, for headers or footers, so the wrapped
        // CommentListAdapter is taken out.
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return (A) adapter;
    }

    public Order getOrd() {
        return ord;
    }

    /**
     * The number of comments the server reported, moved by updateTotalBy since; 0 until a load
     * succeeded (see isLoaded).
     */
    public long getTotal() {
        return total;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Counts comments added (+1) or deleted (-1) here without reloading.
     */
    public void updateTotalBy(int delta) {
        // The local count can drift from the server's; the next successful load overwrites it.
        total += delta;
    }
}
