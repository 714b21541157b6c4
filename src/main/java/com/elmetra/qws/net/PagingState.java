/*
 * Tracks paging for list responses parsed as Result2, in the same way as ListPagingState but
 * without a reset. pageIndex 0 means no page has been requested yet. The caller increments it
 * before each fetch and stores each response's total. copyWithLimit produces a single first page
 * that covers everything loaded so far.
 */
package com.elmetra.qws.net;

import com.elmetra.qws.api.Result2;

/**
 * 分页状态
 */

public class PagingState {
    public static final int DEFAULT_PAGE_SIZE = 20;

    private int totalCount;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int pageIndex = 0;

    public void updateFromResponse(Result2 response) {
        this.totalCount = response.getTotal();
    }

    public PagingState copyWithLimit() {
        PagingState state = new PagingState();
        state.pageIndex = 1;
        // Items loaded so far are capped at the total. With pageIndex 2, pageSize 20 and a total
        // of 35, the copy asks for 35 items.
        state.pageSize = pageIndex * pageSize <= totalCount ? pageIndex * pageSize : totalCount;

        return state;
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
