package com.elmetra.qws.utils;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elmetra.qws.api.Result2;
import com.elmetra.qws.net.PagingState;

/**
 * Pages a list of the places API (Result2), as ListLoader does for the main API: the next page
 * when the list is scrolled to its end and the server has more, the first page again on reload.
 */
public class PlaceLoader implements AbsListView.OnScrollListener {

    public interface Listener {
        /**
         * cycled: the list starts over at the first page, the rows shown so far go; else the
         * next page is appended.
         */
        void onLoadRequested(boolean cycled, PagingState state);
    }

    private final Listener listener;
    private PagingState pagingState = new PagingState();
    private boolean loading;

    /**
     * Takes over the list's scroll listener. The first page is asked for as soon as the list is
     * laid out empty.
     */
    public PlaceLoader(ListView listView, Listener listener) {
        this.listener = listener;
        listView.setOnScrollListener(this);
    }

    public void reload() {
        reload(true);
    }

    /**
     * Asks for the first page again; cycled is handed to the listener.
     */
    public void reload(boolean cycled) {
        pagingState = new PagingState();
        pagingState.incrementPage();
        loading = true;
        listener.onLoadRequested(cycled, pagingState);
    }

    /**
     * Takes the total of a successful response; any response ends the running load.
     */
    public void handleResult(Context context, Result2 result) {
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
            listener.onLoadRequested(false, pagingState);
        }
    }
}
