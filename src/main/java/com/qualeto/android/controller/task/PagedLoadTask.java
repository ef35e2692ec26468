package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.view.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Loads a list page by page into an XListView: pulling the list down loads the first page again,
 * load-more the next one, which is offered while the server has pages left. The server's answer
 * says which page it is (pageNum, from 0) and how many there are (pageCount).
 */
public abstract class PagedLoadTask<T> extends QualetoAsyncTask<T> {
    @Inject
    private HttpHelper httpHelper;

    private final XListView listView;

    /** True while the first page is loaded again, false while the next one is. */
    protected boolean forceUpdate;

    /**
     * This is 0 until a page has been answered. pageCount is 0 as well then, so hasMorePages()
     * starts out false.
     */
    private int nextPageNum;

    private int pageCount;

    protected PagedLoadTask(Context context, XListView listView) {
        super(context);
        this.listView = listView;
        // Load-more stays off until a page says there are more.
        listView.enableLoadMore(false);
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                execute(true);
            }
        });
        listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                execute(false);
            }
        });
    }

    /**
     * Gets the page this run wants (param "p") with the given fields and the page fields.
     */
    protected JsonNode getPage(String apiPath, Map<String, Object> params, String... fields)
            throws IOException, JacksonMapper.JacksonException {
        // A refresh always asks for page 0, and load-more asks for the page after the last one
        // answered.
        params.put("p", forceUpdate ? 0 : nextPageNum);
        // The list is copied because Arrays.asList gives a fixed-size list, and the add calls
        // below would throw on it.
        List<String> requiredNodes = new ArrayList<String>(Arrays.asList(fields));
        // The page fields are always requested with the caller's, because they are read just
        // below.
        requiredNodes.add(AppConstants.FILED_PAGE_COUNT);
        requiredNodes.add(AppConstants.FILED_PAGE_NUM);
        JsonNode node = httpHelper.get(apiPath, params, requiredNodes);
        // The next page is worked out from the page the server says it sent, not the one asked
        // for. For example, pageNum 2 with pageCount 3 gives next page 3, and no more pages are
        // offered.
        nextPageNum = node.get(AppConstants.FILED_PAGE_NUM).asInt() + 1;
        pageCount = node.get(AppConstants.FILED_PAGE_COUNT).asInt();
        return node;
    }

    /** Whether load-more is offered once this run is over. */
    protected boolean hasMorePages() {
        return nextPageNum < pageCount;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        if (forceUpdate) {
            listView.onRefreshComplete();
        } else {
            listView.onLoadMoreComplete();
        }
        // A failed run leaves nextPageNum and pageCount as they were, so load-more keeps its
        // previous state.
        listView.enableLoadMore(hasMorePages());
    }

    public void execute(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        execute();
    }
}
