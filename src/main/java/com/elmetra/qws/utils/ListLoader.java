package com.elmetra.qws.utils;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.net.ListPagingState;

/**
 * Pages a list of the main API: asks the listener for the next page when the list is scrolled to
 * its end and the server has more, and for the first page again on refresh. The listener sends
 * the request and hands each response to handleResult.
 */
public class ListLoader implements AbsListView.OnScrollListener {

    public interface LoadListener {
        /**
         * isRefresh: the first page again, replacing the rows; else the next page, appended.
         */
        void loadRecords(boolean isRefresh, ListPagingState pagingState);
    }

    private final LoadListener listener;
    private ListPagingState pagingState = new ListPagingState();
    private boolean loading;

    /**
     * Takes over the list's scroll listener. The first page is asked for as soon as the list is
     * laid out empty.
     */
    public ListLoader(ListView listView, LoadListener listener) {
        this.listener = listener;
        loading = true;
        listView.setOnScrollListener(this);
        loading = false;
    }

    public void refresh() {
        pagingState.reset();
        loading = true;
        listener.loadRecords(true, pagingState);
    }

    /**
     * Takes the total of a successful response; any response ends the running load.
     */
    public void handleResult(Context context, ResultV2 result) {
        loading = false;
        if (result.isSuccess(context)) {
            pagingState.updateFromResponse(result);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount && pagingState.hasMore()) {
            pagingState.incrementPage();
            loading = true;
            listener.loadRecords(false, pagingState);
        }
    }
}
