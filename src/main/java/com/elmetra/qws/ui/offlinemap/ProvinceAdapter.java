/*
 * Feeds an expandable list of provinces, each group holding that province's cities, and listens to
 * the list's expand and collapse events to label each group. Group rows show the name, the city
 * count and an expand or collapse label taken from the expanded array. City rows show the city
 * name and a state label from stateText, which DownloadedAdapter also uses. A click on a city row
 * calls the manager's downloadByCityName when isStartable accepts the city's current state, then
 * rebinds the rows.
 */
package com.elmetra.qws.ui.offlinemap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.submarine.R;

import java.util.List;

/**
 * Provinces with their cities. A tap on a city that is not downloaded, or whose download stopped,
 * starts its download; the row shows each city's download state.
 */
public class ProvinceAdapter extends BaseExpandableListAdapter implements
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    private final List<OfflineMapProvince> provinces;
    private final OfflineMapManager mapManager;
    private final Context context;
    /**
     * One flag per province, indexed by group position and set only by onGroupExpand and
     * onGroupCollapse. Its size is fixed from the list at construction, so the province list must
     * not grow afterwards.
     */
    private final boolean[] expanded;

    public ProvinceAdapter(List<OfflineMapProvince> provinces, OfflineMapManager mapManager, Context context) {
        this.provinces = provinces;
        this.mapManager = mapManager;
        this.context = context;
        this.expanded = new boolean[provinces.size()];
    }

    @Override
    public int getGroupCount() {
        return provinces.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return provinces.get(groupPosition).getCityList().size();
    }

    @Override
    public OfflineMapProvince getGroup(int groupPosition) {
        return provinces.get(groupPosition);
    }

    @Override
    public OfflineMapCity getChild(int groupPosition, int childPosition) {
        return provinces.get(groupPosition).getCityList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // These ids are plain positions, which change when the data changes; hasStableIds returns
        // false to match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.offline_province_group, parent, false);
        }
        // The expand label comes from expanded, not isExpanded, so it follows the list only when
        // this adapter is registered as the list's expand and collapse listener.
        OfflineMapProvince province = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.tvProvinceName)).setText(province.getProvinceName());
        ((TextView) convertView.findViewById(R.id.tvCityCount)).setText(
                context.getString(R.string.offline_city_count, province.getCityList().size()));
        ((TextView) convertView.findViewById(R.id.tvExpand)).setText(
                expanded[groupPosition] ? R.string.offline_collapse : R.string.offline_expand);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.offline_city_item, parent, false);
        }
        final OfflineMapCity city = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.tvCityName)).setText(city.getCity());
        TextView state = (TextView) convertView.findViewById(R.id.tvCityState);
        // Uses the same label set as the downloads page; for example, UNZIP shows the loading
        // text.
        state.setText(stateText(context, city.getState()));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read when the tap happens, not when the row was bound, so a tap on
                // a city that has since moved to loading or waiting does nothing.
                if (isStartable(city.getState())) {
                    try {
                        mapManager.downloadByCityName(city.getCity());
                    } catch (AMapException e) {
                        // A failed request shows the exception's message as a short toast; the
                        // rows are rebound either way.
                        AppUtil.makeGeneralToast(context, e.getErrorMessage());
                    }
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    /** Not downloaded, paused, stopped or failed cities can be (re)started. */
    static boolean isStartable(int state) {
        // Written as exclusions, so PAUSE, STOP, the error codes and any state not named here all
        // count as startable.
        return state != OfflineMapStatus.SUCCESS
                && state != OfflineMapStatus.LOADING
                && state != OfflineMapStatus.WAITING
                && state != OfflineMapStatus.UNZIP;
    }

    static String stateText(Context context, int state) {
        switch (state) {
            case OfflineMapStatus.SUCCESS:
                return context.getString(R.string.offline_state_done);
            case OfflineMapStatus.LOADING:
            case OfflineMapStatus.UNZIP:
                return context.getString(R.string.offline_state_loading);
            case OfflineMapStatus.WAITING:
                return context.getString(R.string.offline_state_waiting);
            case OfflineMapStatus.PAUSE:
            case OfflineMapStatus.STOP:
                return context.getString(R.string.offline_state_paused);
            case OfflineMapStatus.ERROR:
            case OfflineMapStatus.EXCEPTION_AMAP:
            case OfflineMapStatus.EXCEPTION_NETWORK_LOADING:
            case OfflineMapStatus.EXCEPTION_SDCARD:
                return context.getString(R.string.offline_state_failed);
            // Any state not matched above falls back to the download label.
            default:
                return context.getString(R.string.offline_state_download);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Rebinding the groups refreshes the expand or collapse label, which getGroupView reads
        // from expanded.
        expanded[groupPosition] = false;
        notifyDataSetChanged();
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        expanded[groupPosition] = true;
        notifyDataSetChanged();
    }
}
