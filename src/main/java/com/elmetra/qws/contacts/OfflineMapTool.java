/*
 * Holds one OfflineMapManager for the app and acts as its download listener, logging every status
 * and passing it on to each registered download listener. Verification completion is handled
 * separately: listeners added before it are queued, each called once and then removed, while
 * listeners added afterwards run on the application's callback executor. restart resumes paused or
 * network-interrupted cities and also downloads one pending city name stored in BaseInfoStorage,
 * which is cleared before the download starts.
 */
package com.elmetra.qws.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.api.account.BaseInfoStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfflineMapTool implements OfflineMapManager.OfflineMapDownloadListener {
    private static final String TAG = "DownMapTool";

    private OfflineMapManager offlineMapManager;

    /**
     * Created on the first getInstance call; the context from that call is kept for the
     * singleton's lifetime and later contexts are ignored.
     */
    private static OfflineMapTool instance;

    private List<OfflineMapManager.OfflineMapDownloadListener> downloadListeners = new ArrayList<>();

    private List<OfflineMapManager.OfflineLoadedListener> loadedListeners = new ArrayList<>();

    private Context context;

    /**
     * Set when verification completes and never reset; it decides whether addLoadedListener queues
     * a listener or runs it.
     */
    private boolean verified = false;

    /**
     * Last success toast, kept so the next success can cancel it.
     */
    Toast toast;

    private OfflineMapTool(Context context) {
        this.context = context;
        offlineMapManager = new OfflineMapManager(context, this);

        offlineMapManager.setOnOfflineLoadedListener(new OfflineMapManager.OfflineLoadedListener() {
            @Override
            public void onVerifyComplete() {
                verified = true;
                if (!loadedListeners.isEmpty()) {
                    // Each queued listener is called once and removed, so the queue ends empty.
                    Iterator<OfflineMapManager.OfflineLoadedListener> iterator = loadedListeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onVerifyComplete();
                        iterator.remove();
                    }
                }
            }
        });
    }

    public static OfflineMapTool getInstance(Context context) {
        if (null == instance) {
            instance = new OfflineMapTool(context);
        }
        return instance;
    }

    public void pause() {
        BoltLogger.debug(TAG, "pause");
        offlineMapManager.pause();
    }

    /**
     * Cities paused earlier or stopped by a network error are resumed first, then the stored
     * pending city is started.
     */
    public void restart() {
        BoltLogger.debug(TAG, "restart");
        resumeDownloadingCities();

        downloadPendingCity();
    }

    private void downloadPendingCity() {
        String cityName =
                BaseInfoStorage.getInstance().getWifiOfflineMap();
        if (!TextUtils.isEmpty(cityName)) {
            // Cleared before downloadByCityName, so a failing name is tried only once rather than
            // on every restart.
            BaseInfoStorage.getInstance().saveWifiOfflineMap(null);
            try {
                offlineMapManager.downloadByCityName(cityName);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 恢复正在下载的城市
     */
    private void resumeDownloadingCities() {
        List<OfflineMapCity> cityList = offlineMapManager.getDownloadingCityList();
        for (OfflineMapCity offlineMapCity : cityList) {
            // 3: paused, 101: interrupted by a network error
            if (offlineMapCity.getState() == 3 || offlineMapCity.getState() == 101) {
                try {
                    offlineMapManager.downloadByCityName(offlineMapCity.getCity());
                } catch (AMapException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The name goes to the province or the city download call depending on isProvince; an
     * AMapException is shown as a toast with its message and returns false.
     */
    public boolean startDownload(boolean isProvince, String cityName) {
        BoltLogger.debug(TAG, "startDownload " + cityName);
        try {
            if (isProvince) {
                offlineMapManager.downloadByProvinceName(cityName);
            } else {
                offlineMapManager.downloadByCityName(cityName);
            }
            return true;
        } catch (AMapException e) {
            e.printStackTrace();
            AppUtil.makeGeneralToast(context, e.getErrorMessage());
            return false;
        }
    }


    public OfflineMapManager getOfflineMapManager() {
        return offlineMapManager;
    }

    public void addDownloadListener(OfflineMapManager.OfflineMapDownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void removeDownloadListener(OfflineMapManager.OfflineMapDownloadListener listener) {
        downloadListeners.remove(listener);
    }

    /** Drops the object from both the download and the loaded listeners (a screen going away). */
    public void removeListeners(Object listener) {
        downloadListeners.remove(listener);
        loadedListeners.remove(listener);
    }

    public void addLoadedListener(final OfflineMapManager.OfflineLoadedListener listener) {
        // Once verified, the listener runs on the application's callback executor instead of
        // waiting in loadedListeners.
        if (verified) {
            ((BoltApplication) context.getApplicationContext()).getExecutors().callbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    listener.onVerifyComplete();
                }
            });
        } else {
            loadedListeners.add(listener);
        }
    }

    @Override
    public void onDownload(int i, int i1, String s) {
        // status codes reported by OfflineMapManager
        switch (i) {
            case 1:
                Log.d("amap-unzip", "unzip: " + i1 + "%," + s);
                break;
            case -1:
                Log.e("amap-download", "download:  ERROR " + s);
                break;
            case 0:
                Log.d("amap-download", "download: " + i1 + "%," + s);
                break;
            case 4:
                Log.d("amap-download", "download SUCCESS");
                // Any earlier success toast is cancelled so only the latest stays on screen.
                if (toast != null) {
                    toast.cancel();
                }
                toast = AppUtil.makeGeneralToastFromResource(this.context, R.string.msg_officemap);
                break;
            case 3:
                Log.d("amap-pause", "pause: " + i1 + "%," + s);
                break;
            case 2:
                Log.d("amap-waiting", "WAITING: " + i1 + "%," + s);
                break;
            case 102:
                Log.e("amap-download", "download:  EXCEPTION_AMAP " + s);
                break;
            case 103:
                Log.e("amap-download", "download:  EXCEPTION_SDCARD " + s);
                break;
            case 101:
                Log.e("amap-download", "download:  EXCEPTION_NETWORK_LOADING " + s);
                // A network error pauses the manager; restart later resumes cities whose state is
                // 101.
                offlineMapManager.pause();
                break;
            default:
                break;
        }
        // Every status, including codes the switch ignores, is forwarded after logging.
        for (OfflineMapManager.OfflineMapDownloadListener listener : downloadListeners) {
            listener.onDownload(i, i1, s);
        }
    }

    @Override
    public void onCheckUpdate(boolean b, String s) {
        // Update-check and removal results are passed straight through without logging.
        for (OfflineMapManager.OfflineMapDownloadListener l : downloadListeners) {
            l.onCheckUpdate(b, s);
        }
    }

    @Override
    public void onRemove(boolean b, String s, String s1) {
        for (OfflineMapManager.OfflineMapDownloadListener l : downloadListeners) {
            l.onRemove(b, s, s1);
        }
    }
}
