/*
 * Lists a bike's usage summaries grouped by date in an expandable list with pull-to-refresh, and
 * shows an optional prompt text from the server above the list. The bike is found by the
 * "param_bike_id" argument in UserInfoStorage; if it is not found, a toast is shown and no view is
 * returned. loadLogs sends two requests: the usage summary request, which fills the adapter, and
 * the page prompt request, which fills promptView. The adapter's remind flag comes from
 * BaseInfoStorage.isMaxSpeedOpen; it is read at creation and read again on every resume.
 */
package com.elmetra.qws.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elmetra.qws.adapter.DeviceLogAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.JsonResultListener;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.model.PagePromptModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikeUsageSummarysModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import org.json.JSONObject;

public class DeviceLogFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private BikeInfoModel bike;

    private SwipeRefreshLayout refreshLayout;

    private ExpandableListView logList;

    private TextView promptView;

    private DeviceLogAdapter logAdapter;
    private HeaderBar titleBar = new HeaderBar();
    private Resources resources;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log, null);
        titleBar.bindFragmentHeader(this, view);
        titleBar.setTitleRes(R.string.title_device_log);
        titleBar.setBackButton(activity);

        promptView = (TextView) view.findViewById(R.id.tvPagePrompt);
        logList = (ExpandableListView) view.findViewById(android.R.id.list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);

        // Requires arguments to be set; Bundle.getInt returns 0 when the key is absent, and that
        // id is then looked up like any other.
        int bikeId = getArguments().getInt("param_bike_id");
        bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        if (bike == null) {
            AppUtil.makeGeneralToastFromResource(activity, R.string.error_bike_unbind);
            // Returning here leaves refreshLayout unconfigured and logAdapter null. onResume copes
            // with this by checking bike, which stays null in exactly this case.
            return null;
        }
        resources = getResources();

        refreshLayout.setColorSchemeColors(
                resources.getColor(R.color.refresh_color_1),
                resources.getColor(R.color.refresh_color_2),
                resources.getColor(R.color.refresh_color_3),
                resources.getColor(R.color.refresh_color_4));
        refreshLayout.setOnRefreshListener(this);

        logAdapter = new DeviceLogAdapter(activity, bike);
        logList.setAdapter(logAdapter);

        // logEnabled caches the flag so that onResume only pushes it to the adapter when the
        // stored setting has changed, for example after it was toggled on another screen.
        logEnabled = BaseInfoStorage.getInstance().isMaxSpeedOpen(bike.bike_id);
        logAdapter.setRemindEnabled(logEnabled);

        loadLogs();
        return view;
    }

    boolean logEnabled;

    @Override
    public void onResume() {
        super.onResume();
        if (bike != null) {
            boolean c1 = BaseInfoStorage.getInstance().isMaxSpeedOpen(bike.bike_id);
            if (logEnabled != c1) {
                logEnabled = c1;
                logAdapter.setRemindEnabled(logEnabled);
            }
        }
    }

    private void loadLogs() {
        // Only the usage request is kept in currentRequest; the prompt request below is not
        // stored.
        currentRequest = HttpMethods.getInstance(activity).getUsageSummary(bike.bike_id, new JsonResultListener() {
            @Override
            public void onPrepare() {
                refreshLayout.setRefreshing(true);
                titleBar.showLoading();
            }

            @Override
            public void handleJson(JSONObject object) {
                titleBar.hideLoading();
                refreshLayout.setRefreshing(false);
                ResultV2 result = new ResultV2(object);
                // An empty summary list leaves the existing groups in place rather than clearing
                // them. For a non-empty list, for example three summaries, the adapter is cleared,
                // given three date groups and the first group is expanded.
                if (result.checkSuccess(activity)) {
                    BikeUsageSummarysModel usageSummarysModel = JsonUtils.parseJsonObject(result.getData(), BikeUsageSummarysModel.class);
                    if(usageSummarysModel.size() > 0) {
                        logAdapter.clearData();
                        logAdapter.setDateGroups(buildLogItems(usageSummarysModel));
                        logList.expandGroup(0);
                    }
                }
            }
        });

        HttpMethods.getInstance(activity).getPagePrompt("bikeusagereport", new HttpListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(String json) {
                ResultV2 result = new ResultV2(json);
                // The result is parsed first and then checked against isAdded, so a response
                // arriving after the fragment is detached never touches promptView.
                if (!isAdded()) return;

                if (result.isSuccess(activity)) {
                    PagePromptModel prompt = JsonUtils.parseJsonObject(result.getData(), PagePromptModel.class);
                    // The prompt is only ever made visible here, so a later empty prompt leaves
                    // the earlier text on screen.
                    if (!TextUtils.isEmpty(prompt.prompt)) {
                        promptView.setVisibility(View.VISIBLE);
                        promptView.setText(prompt.prompt);
                    }
                }

            }
        });
    }

    @Override
    public String getTitle() {
        return "DeviceLogFragment";
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns both requests, including the page prompt.
        loadLogs();
    }

    /**
     * Wraps usage_summary entries 0 to size()-1 in DateSummary objects, in the same order. It
     * returns null for size 0, but its only caller checks size() > 0 first.
     */
    private DeviceLogAdapter.DateSummary[] buildLogItems(BikeUsageSummarysModel usageSummarysModel) {
        int size = usageSummarysModel.size();
        if(size > 0) {
            DeviceLogAdapter.DateSummary[] dateSummaries = new DeviceLogAdapter.DateSummary[size];
            for (int i = 0; i < size; i++) {
                dateSummaries[i] = new DeviceLogAdapter.DateSummary(usageSummarysModel.usage_summary[i]);
            }
            return dateSummaries;
        }
       return null;
    }
}
