/*
 * Declares what a map host must handle: LocationFragment list updates, item selection, integer
 * state changes and refresh requests, plus supplying a BikeInfoModel.
 */
package com.elmetra.qws.fragment.base;

import com.elmetra.qws.model.bike.BikeInfoModel;

public interface MapCallback {

    void onItemsUpdated(LocationFragment[] items);

    void onItemSelected(LocationFragment item);

    void onStateChanged(int state);

    void refresh();

    BikeInfoModel getBikeInfo();
}
