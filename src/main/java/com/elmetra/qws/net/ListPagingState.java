/*
 * Tracks paging for list responses parsed as ResultV2. pageIndex starts at 0, meaning no page has
 * been requested yet. The caller increments it before each fetch and feeds each response's total
 * back in through updateFromResponse. copyWithLimit builds a single-page state that covers every
 * item loaded so far, for reloading them all in one request.
 */
package com.elmetra.qws.net;

import com.elmetra.qws.api.ResultV2;

public class ListPagingState {
    public static final int DEFAULT_PAGE_SIZE = 20;

    private int totalCount;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int pageIndex = 0;

    public void updateFromResponse(ResultV2 response) {
        this.totalCount = response.getTotal();
    }

    public ListPagingState copyWithLimit() {
        ListPagingState state = new ListPagingState();
        state.pageIndex = 1;
        // The page size is capped at the total. With pageIndex 3, pageSize 20 and a total of 50,
        // 60 > 50, so the copy asks for 50 items; with a total of 100 it asks for 60.
        state.pageSize = pageIndex * pageSize <= totalCount ? pageIndex * pageSize : totalCount;

        return state;
    }

    /**
     * Back to the first page of an empty list.
     */
    public void reset() {
        this.totalCount = 0;
        // The page size is kept. Because pageIndex becomes 1 and the total 0, hasMore returns
        // false until a response updates the total.
        this.pageIndex = 1;
    }

    public void incrementPage() {
        this.pageIndex++;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    @Deprecated
    public boolean hasMore() {
        // Page 0: the first page has not been asked for yet.
        return pageIndex == 0 || pageIndex * pageSize < totalCount;
    }

    public void setPageSize(int pageSize){
        this.pageSize = pageSize;
    }
}
