// Stand-in for the AMap SDK's offline map manager (the real one downloads map packages): a small
// built-in catalogue of provinces and cities whose download states live in memory; a download
// reports LOADING and then SUCCESS on the main looper, nothing touches the network or the disk;
// not the real SDK.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;

/**
 * Every city's state is held in memory and guarded by the manager's lock. Downloads, pauses and
 * removals only change those states and post listener calls to the main looper, so callbacks
 * arrive in the order they were posted.
 */
public final class OfflineMapManager {

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }

    public interface OfflineLoadedListener {
        void onVerifyComplete();
    }

    /** Provinces with several cities come first, then the single-city entries. */
    private static final String[][] CATALOGUE = {
            {"广东省", "广州市", "深圳市", "东莞市", "佛山市"},
            {"江苏省", "南京市", "苏州市", "无锡市"},
            {"浙江省", "杭州市", "宁波市", "温州市"},
            {"四川省", "成都市", "绵阳市"},
            {"全国概要图", "全国概要图"},
            {"北京市", "北京市"},
            {"上海市", "上海市"},
            {"天津市", "天津市"},
            {"重庆市", "重庆市"},
            {"香港特别行政区", "香港特别行政区"},
            {"澳门特别行政区", "澳门特别行政区"},
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OfflineMapDownloadListener downloadListener;
    private final ArrayList<OfflineMapProvince> provinces = new ArrayList<>();

    /**
     * The context is ignored, and every city in the catalogue starts as not downloaded.
     */
    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.downloadListener = listener;
        for (String[] row : CATALOGUE) {
            OfflineMapProvince province = new OfflineMapProvince();
            province.setProvinceName(row[0]);
            ArrayList<OfflineMapCity> cities = new ArrayList<>();
            for (int i = 1; i < row.length; i++) {
                OfflineMapCity city = new OfflineMapCity();
                city.setCity(row[i]);
                cities.add(city);
            }
            province.setCityList(cities);
            provinces.add(province);
        }
    }

    /** The catalogue is built in; verification is reported once on the main looper. */
    public void setOnOfflineLoadedListener(final OfflineLoadedListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVerifyComplete();
            }
        });
    }

    public synchronized ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        return new ArrayList<>(provinces);
    }

    /** Cities that were started and are not finished (loading, waiting, paused, stopped, failed). */
    public synchronized ArrayList<OfflineMapCity> getDownloadingCityList() {
        ArrayList<OfflineMapCity> result = new ArrayList<>();
        for (OfflineMapCity city : allCities()) {
            int state = city.getState();
            if (state != OfflineMapStatus.SUCCESS && state != OfflineMapCity.NOT_DOWNLOADED) {
                result.add(city);
            }
        }
        return result;
    }

    public synchronized ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        ArrayList<OfflineMapCity> result = new ArrayList<>();
        for (OfflineMapCity city : allCities()) {
            if (city.getState() == OfflineMapStatus.SUCCESS) {
                result.add(city);
            }
        }
        return result;
    }

    public synchronized void downloadByCityName(String name) throws AMapException {
        OfflineMapCity city = findCity(name);
        if (city == null) {
            throw new AMapException("无效的参数 - 没有此城市：" + name);
        }
        startDownload(city);
    }

    public synchronized void downloadByProvinceName(String name) throws AMapException {
        OfflineMapProvince province = null;
        for (OfflineMapProvince p : provinces) {
            if (p.getProvinceName().equals(name)) {
                province = p;
            }
        }
        if (province == null) {
            throw new AMapException("无效的参数 - 没有此省份：" + name);
        }
        for (OfflineMapCity city : province.getCityList()) {
            startDownload(city);
        }
    }

    /** Puts every loading or waiting city in PAUSE. */
    public synchronized void pause() {
        haltDownloads(OfflineMapStatus.PAUSE);
    }

    /** Puts every loading or waiting city in STOP. */
    public synchronized void stop() {
        haltDownloads(OfflineMapStatus.STOP);
    }

    /**
     * Removal only resets the state. An unknown or never-downloaded name still gets an onRemove
     * call with false on the main looper.
     */
    public synchronized void remove(String name) {
        OfflineMapCity city = findCity(name);
        final boolean removed = city != null && city.getState() != OfflineMapCity.NOT_DOWNLOADED;
        if (removed) {
            city.setState(OfflineMapCity.NOT_DOWNLOADED);
        }
        final String cityName = name;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onRemove(removed, cityName, removed ? "" : "没有下载此城市");
                }
            }
        });
    }

    /**
     * A city already marked SUCCESS is reported at 100 at once and is not fetched again. Any other
     * city goes from LOADING straight to SUCCESS on the next main-looper turn, with no progress
     * values in between, unless pause or stop changed its state first.
     */
    private void startDownload(final OfflineMapCity city) {
        if (city.getState() == OfflineMapStatus.SUCCESS) {
            report(OfflineMapStatus.SUCCESS, 100, city.getCity());
            return;
        }
        city.setState(OfflineMapStatus.LOADING);
        report(OfflineMapStatus.LOADING, 0, city.getCity());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean finished;
                synchronized (OfflineMapManager.this) {
                    finished = city.getState() == OfflineMapStatus.LOADING;
                    if (finished) {
                        city.setState(OfflineMapStatus.SUCCESS);
                    }
                }
                if (finished && downloadListener != null) {
                    downloadListener.onDownload(OfflineMapStatus.SUCCESS, 100, city.getCity());
                }
            }
        });
    }

    private void haltDownloads(int state) {
        for (OfflineMapCity city : allCities()) {
            if (city.getState() == OfflineMapStatus.LOADING || city.getState() == OfflineMapStatus.WAITING) {
                city.setState(state);
                report(state, 0, city.getCity());
            }
        }
    }

    private void report(final int status, final int completeCode, final String name) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadListener != null) {
                    downloadListener.onDownload(status, completeCode, name);
                }
            }
        });
    }

    private OfflineMapCity findCity(String name) {
        for (OfflineMapCity city : allCities()) {
            if (city.getCity().equals(name)) {
                return city;
            }
        }
        return null;
    }

    private ArrayList<OfflineMapCity> allCities() {
        ArrayList<OfflineMapCity> all = new ArrayList<>();
        for (OfflineMapProvince province : provinces) {
            for (OfflineMapCity city : province.getCityList()) {
                if (!all.contains(city)) {
                    all.add(city);
                }
            }
        }
        return all;
    }
}
