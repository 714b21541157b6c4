/*
 * Lists the cities the offline map manager reports as downloading, then those it reports as
 * downloaded. Each row shows the city's name, a state label from ProvinceAdapter.stateText and a
 * delete button that asks the manager to remove that city's map.
 */
package com.elmetra.qws.ui.offlinemap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cities being downloaded, then the downloaded ones, each with its state and a button that
 * deletes the city's map.
 */
public class DownloadedAdapter extends BaseListAdapter<OfflineMapCity> {
    private final OfflineMapManager mapManager;

    public DownloadedAdapter(Context context, OfflineMapManager mapManager) {
        super(context, new ArrayList<OfflineMapCity>());
        // The manager must be set before refresh() runs, since refresh reads both lists from it.
        this.mapManager = mapManager;
        refresh();
    }

    /** Reads both lists from the manager again. */
    public void refresh() {
        // Copied into a new list so that adding the downloaded cities leaves the manager's list
        // untouched; downloading cities come first.
        List<OfflineMapCity> cities = new ArrayList<>(mapManager.getDownloadingCityList());
        cities.addAll(mapManager.getDownloadOfflineMapCityList());
        items = cities;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.offline_downloaded_item, parent, false);
        }
        final OfflineMapCity city = items.get(position);
        ((TextView) convertView.findViewById(R.id.tvCityName)).setText(city.getCity());
        ((TextView) convertView.findViewById(R.id.tvCityState)).setText(ProvinceAdapter.stateText(context, city.getState()));
        // Set again on each bind because rows are recycled, so a click removes the city the row
        // shows now. The row stays until refresh() is called.
        convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapManager.remove(city.getCity());
            }
        });
        return convertView;
    }
}
