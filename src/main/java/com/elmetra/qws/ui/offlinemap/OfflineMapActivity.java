/*
 * Offline-map screen with two pages: a grouped province and city list for downloading, and a list
 * of downloaded maps. onCreate reads the intent flag, binds the header and tabs, and registers
 * this activity as download and loaded listener on the application's offline map tool. It then
 * shows a spinner. When the tool reports onVerifyComplete, the lists and pager are built, the
 * spinner is hidden and the first tab is chosen. Download, removal and update callbacks post
 * messages to messageHandler, which refreshes only the visible page. The listeners are removed in
 * onDestroy.
 */
package com.elmetra.qws.ui.offlinemap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, OfflineMapManager.OfflineLoadedListener, OfflineMapManager.OfflineMapDownloadListener {
    /**
     * Message codes that messageHandler switches on.
     */
    private static final int MSG_REFRESH = 0;
    private static final int MSG_SHOW_UPDATE = 1;
    private static final int MSG_DISMISS_DIALOG = 2;
    private static final int MSG_SHOW_DIALOG = 3;


    private ViewPager contentPager;
    private TextView downloadTab;
    private TextView downloadedTab;
    private ExpandableListView provinceList;
    private ListView downloadedList;
    private ProgressDialog loadingDialog;

    private OfflineMapManager mapManager = null;
    private List<OfflineMapProvince> provinces = new ArrayList<>();
    private ProvinceAdapter provinceAdapter;
    private DownloadedAdapter downloadedAdapter;
    private PagerAdapter pagerAdapter;

    private HeaderBar titleBar = new HeaderBar();

    /**
     * Set from the "DownloadCity" extra. When true, the downloaded tab is selected first instead
     * of the download tab.
     */
    private boolean startedWithDownload = false;

    public static void start(final Context context) {
        context.startActivity(new Intent(context, OfflineMapActivity.class));
    }

    /**
     * Only the flag goes into the intent. cityName goes straight to the tool's startDownload.
     * startActivity returns before the activity is created, so the download is requested before
     * onCreate runs.
     */
    public static void startWithCity(final Context context, final String cityName) {
        final Intent intent = new Intent(context, OfflineMapActivity.class);
        intent.putExtra("DownloadCity", true);
        context.startActivity(intent);
        BoltApplication app = (BoltApplication) context.getApplicationContext();
        app.getOfflineMapTool().startDownload(false, cityName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_map_layout);
        startedWithDownload = getIntent().getBooleanExtra("DownloadCity", false);
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The dialog is reused across calls and cannot be cancelled. The user waits until
     * hideLoadingDialog is called from onVerifyComplete.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage("正在获取离线城市列表");
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    /**
     * performClick goes through onClick, so the pager page, tab backgrounds and downloaded-list
     * refresh match a real tap. It needs contentPager and downloadedAdapter, so it must run after
     * the setup methods.
     */
    public void selectInitialTab() {
        if (!startedWithDownload) {
            downloadTab.performClick();
        } else {
            downloadedTab.performClick();
        }
    }


    private void initViews() {
        titleBar.bindActivityHeader(this);
        titleBar.setTitleRes(R.string.title_offlinemap);
        titleBar.setBackButton(this);
        downloadTab = (TextView) findViewById(R.id.download_list_text);
        downloadedTab = (TextView) findViewById(R.id.downloaded_list_text);
        downloadTab.setOnClickListener(this);
        downloadedTab.setOnClickListener(this);

        contentPager = (ViewPager) findViewById(R.id.content_viewpage);

        // Every list and adapter later reads from this manager. It is only assigned here, which is
        // why other methods null-check it.
        mapManager = app.getOfflineMapTool().getOfflineMapManager();
        app.getOfflineMapTool().addDownloadListener((OfflineMapManager.OfflineMapDownloadListener) this);
        app.getOfflineMapTool().addLoadedListener((OfflineMapManager.OfflineLoadedListener) this);

        // Stays visible until the tool calls onVerifyComplete.
        showLoadingDialog();
    }

    /**
     * The adapter takes the two list views, so setupProvinceList and setupDownloadedList must have
     * run first.
     */
    private void setupPager() {
        pagerAdapter = new OfflineMapPagerAdapter(contentPager, provinceList, downloadedList);
        contentPager.setAdapter(pagerAdapter);
        contentPager.setCurrentItem(0);
        contentPager.setOnPageChangeListener(OfflineMapActivity.this);
    }


    /**
     * Inflated without a parent; the pager adapter later holds the view.
     */
    public void setupProvinceList() {
        provinceList = (ExpandableListView) LayoutInflater.from(context).inflate(R.layout.offline_province_listview, null).findViewById(R.id.province_download_list);

        // provinces must be filled before the adapter is built over it.
        buildProvinceGroups();

        provinceAdapter = new ProvinceAdapter(provinces, mapManager, context);
        provinceList.setAdapter(provinceAdapter);
        provinceList.setOnGroupCollapseListener(provinceAdapter);
        provinceList.setOnGroupExpandListener(provinceAdapter);
        provinceList.setGroupIndicator(null);

    }

    // 将离线地图分为覆盖全国的 直辖市 港澳
    private void buildProvinceGroups() {
        List<OfflineMapProvince> items = mapManager.getOfflineMapProvinceList();

        // Three placeholders reserve indexes 0 to 2 so the synthetic groups come before any real
        // province. They are replaced by the set calls after the loop.
        provinces.add(null);
        provinces.add(null);
        provinces.add(null);

        ArrayList<OfflineMapCity> zhixia = new ArrayList<>();
        ArrayList<OfflineMapCity> hk = new ArrayList<>();
        ArrayList<OfflineMapCity> overall = new ArrayList<>();

        for (int i = 0; i < items.size(); ++i) {
            OfflineMapProvince item = items.get(i);

            // Any province whose city count is not exactly 1, including 0, stays a group of its
            // own.
            if (item.getCityList().size() != 1) {
                provinces.add(item);
            } else {
                String name = item.getProvinceName();
                // Hong Kong and Macau share one list.
                if (name.contains("香港")) {
                    hk.addAll(item.getCityList());
                } else if (name.contains("澳门")) {
                    hk.addAll(item.getCityList());
                } else if (name.contains("全国概要图")) {
                    overall.addAll(item.getCityList());
                } else {
                    // Any other single-city entry is filed under 直辖市.
                    zhixia.addAll(item.getCityList());
                }
            }
        }

        OfflineMapProvince p = new OfflineMapProvince();
        p.setProvinceName("概要图");
        p.setCityList(overall);
        provinces.set(0, p);

        OfflineMapProvince p2 = new OfflineMapProvince();
        p2.setProvinceName("直辖市");
        p2.setCityList(zhixia);
        provinces.set(1, p2);


        OfflineMapProvince p3 = new OfflineMapProvince();
        p3.setProvinceName("港澳");
        p3.setCityList(hk);
        provinces.set(2, p3);
    }

    /**
     * The list is inflated as a root view with no parent, so it is given AbsListView params here.
     * The adapter reads its rows from mapManager.
     */
    public void setupDownloadedList() {
        downloadedList = (ListView) LayoutInflater.from(context).inflate(R.layout.offline_downloaded_list, null);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        downloadedList.setLayoutParams(params);

        downloadedAdapter = new DownloadedAdapter(this, mapManager);
        downloadedList.setAdapter(downloadedAdapter);
    }


    private void stopMapManager() {
        if (mapManager != null) {
            mapManager.stop();
        }
    }

    /**
     * Restarts each downloading city that is in PAUSE state. An AMapException for one city is
     * printed and the loop goes on to the rest.
     */
    private void resumeDownloads() {
        if (mapManager == null) {
            return;
        }

        List<OfflineMapCity> cities = mapManager.getDownloadingCityList();
        for (OfflineMapCity city : cities) {
            if (city.getState() == OfflineMapStatus.PAUSE) {
                try {
                    mapManager.downloadByCityName(city.getCity());
                } catch (AMapException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For each downloading city in PAUSE state, calls remove on the manager with that city's name.
     */
    private void pauseDownloads() {
        if (mapManager == null) {
            return;
        }

        List<OfflineMapCity> cities = mapManager.getDownloadingCityList();
        for (OfflineMapCity city : cities) {
            if (city.getState() == OfflineMapStatus.PAUSE) {
                mapManager.remove(city.getCity());
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this activity so the tool no longer calls into it after destruction.
        app.getOfflineMapTool().removeListeners(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
        }
    }

    /**
     * Logs name and state of cities in progress first, then of completed ones.
     */
    private void logCities() {
        for (OfflineMapCity city : mapManager.getDownloadingCityList()) {
            Log.i("amap-city-loading: ", city.getCity() + "," + city.getState());
        }
        for (OfflineMapCity city : mapManager.getDownloadOfflineMapCityList()) {
            Log.i("amap-city-loaded: ", city.getCity() + "," + city.getState());
        }
    }


    /**
     * Each status sends exactly one MSG_REFRESH. The three exception cases send it and return
     * early, and all others fall through to the send at the end. The UI work is left to
     * messageHandler, which runs on the thread that created the activity.
     */
    @Override
    public void onDownload(int status, int completed, String downName) {

        switch (status) {
            case OfflineMapStatus.SUCCESS:
                break;

            case OfflineMapStatus.LOADING:
                Log.d("amap-download", "download: " + completed + "%," + downName);
                break;

            case OfflineMapStatus.UNZIP:
                Log.d("amap-unzip", "unzip: " + completed + "%," + downName);
                break;

            case OfflineMapStatus.WAITING:
                Log.d("amap-waiting", "WAITING: " + completed + "%," + downName);
                break;

            case OfflineMapStatus.PAUSE:
                Log.d("amap-pause", "pause: " + completed + "%," + downName);
                break;

            case OfflineMapStatus.STOP:
                break;

            case OfflineMapStatus.ERROR:
                Log.e("amap-download", "download:  ERROR " + downName);
                break;

            case OfflineMapStatus.EXCEPTION_AMAP:
                Log.e("amap-download", "download:  EXCEPTION_AMAP " + downName);
                messageHandler.sendEmptyMessage(MSG_REFRESH);
                return;

            case OfflineMapStatus.EXCEPTION_NETWORK_LOADING:
                Log.e("amap-download", "download:  EXCEPTION_NETWORK_LOADING " + downName);
                showToast("网络异常");
                // A network error pauses the manager's downloads and shows a toast before the
                // refresh.
                mapManager.pause();
                messageHandler.sendEmptyMessage(MSG_REFRESH);
                return;

            case OfflineMapStatus.EXCEPTION_SDCARD:
                Log.e("amap-download", "download:  EXCEPTION_SDCARD " + downName);
                messageHandler.sendEmptyMessage(MSG_REFRESH);
                return;

            default:
                break;
        }
        messageHandler.sendEmptyMessage(MSG_REFRESH);
    }

    @Override
    public void onCheckUpdate(boolean hasNew, String name) {
        Log.i("amap-demo", "onCheckUpdate " + name + " : " + hasNew);
        if (hasNew) {
            Message message = new Message();
            message.what = MSG_SHOW_UPDATE;
            message.obj = name + "有新离线地图";
            messageHandler.sendMessage(message);
        }

    }

    @Override
    public void onRemove(boolean success, String name, String describe) {
        Log.i("amap-demo", "onRemove " + name + " : " + success + " , " + describe);
        messageHandler.sendEmptyMessage(MSG_REFRESH);
    }


    /**
     * Each branch reads the padding first and sets it on both tabs after changing backgrounds,
     * because setting a background drawable can reset a view's padding. Both tabs refresh the
     * downloaded list.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(downloadTab)) {
            int pTop = downloadTab.getPaddingTop();
            int pleft = downloadTab.getPaddingLeft();
            contentPager.setCurrentItem(0);
            downloadTab.setBackgroundResource(R.drawable.offlinearrow_tab1_pressed);
            downloadedTab.setBackgroundResource(R.drawable.offlinearrow_tab2_normal);
            downloadedTab.setPadding(pleft, pTop, pleft, pTop);
            downloadTab.setPadding(pleft, pTop, pleft, pTop);
            downloadedAdapter.refresh();
        } else if (v.equals(downloadedTab)) {
            int pTop = downloadedTab.getPaddingTop();
            int pleft = downloadedTab.getPaddingLeft();
            contentPager.setCurrentItem(1);
            downloadTab.setBackgroundResource(R.drawable.offlinearrow_tab1_normal);
            downloadedTab.setBackgroundResource(R.drawable.offlinearrow_tab2_pressed);
            downloadedTab.setPadding(pleft, pTop, pleft, pTop);
            downloadTab.setPadding(pleft, pTop, pleft, pTop);
            downloadedAdapter.refresh();
        }
    }

    /**
     * No-argument Handler, bound to the looper of the thread that builds the activity. All list
     * refreshes and dialog changes therefore run there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_REFRESH:
                    // Before onVerifyComplete the adapters are null, so refresh requests are
                    // dropped.
                    if (provinceAdapter == null) {
                        break;
                    }
                    // Only the visible page is refreshed: page 0 is the province list, any other
                    // page is the downloaded list.
                    if (contentPager.getCurrentItem() == 0) {
                        provinceAdapter.notifyDataSetChanged();
                    } else {
                        downloadedAdapter.refresh();
                    }
                    break;
                case MSG_SHOW_DIALOG:
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                    break;
                case MSG_DISMISS_DIALOG:
                    loadingDialog.dismiss();
                    // Queues a refresh so the lists show the state reached while the dialog was
                    // up.
                    messageHandler.sendEmptyMessage(MSG_REFRESH);
                    break;
                case MSG_SHOW_UPDATE:
                    showToast((String) message.obj);
                    break;
            }
        }
    };

    /**
     * The order is needed: both list views must exist before setupPager hands them to the adapter.
     * selectInitialTab comes last because onClick uses the pager and downloadedAdapter.
     */
    @Override
    public void onVerifyComplete() {
        setupProvinceList();
        setupDownloadedList();
        setupPager();

        hideLoadingDialog();

        selectInitialTab();
    }


    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int index, float arg1, int arg2) {

    }

    /**
     * Handles swipes as well as tab clicks, keeping the tab backgrounds in step with the page.
     * Padding read from downloadedTab is set on both tabs after the background change, and a
     * refresh is queued for the new page.
     */
    @Override
    public void onPageSelected(int index) {
        int pTop = downloadedTab.getPaddingTop();
        int pleft = downloadedTab.getPaddingLeft();

        switch (index) {
            case 0:
                downloadTab.setBackgroundResource(R.drawable.offlinearrow_tab1_pressed);
                downloadedTab.setBackgroundResource(R.drawable.offlinearrow_tab2_normal);
                break;
            case 1:
                downloadTab.setBackgroundResource(R.drawable.offlinearrow_tab1_normal);
                downloadedTab.setBackgroundResource(R.drawable.offlinearrow_tab2_pressed);
                break;
        }

        messageHandler.sendEmptyMessage(MSG_REFRESH);
        downloadedTab.setPadding(pleft, pTop, pleft, pTop);
        downloadTab.setPadding(pleft, pTop, pleft, pTop);
    }
}
