/*
 * Builds and hosts, for one bike, a vertical stack of child card fragments, a weather card, a
 * strip for service-expiry or firmware banners, and a strip for insurance banners. onCreate reads
 * the bike from the arguments, and buildCardList fills cardGroups. The first loadData then turns
 * each group into one child of cardsLayout through onItemsUpdated and onItemSelected, and wires up
 * pull-to-refresh and scroll callbacks. refreshTrafficCard and loadInsurance each fill their own
 * strip from stored device data or a network query. A LocalBroadcast listener, registered in
 * onCreateView and unregistered in onDestroyView, either sets the flags that onResume later acts
 * on or refreshes the traffic strip.
 */
package com.elmetra.qws.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.CreateOrderActivity;
import com.elmetra.qws.activity.DeviceUpgradeActivity;
import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.base.ActivityViewCallback;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.callback2.ResponseListener;
import com.elmetra.qws.event.OtaEvent;
import com.elmetra.qws.event.UnbindDeviceEvent;
import com.elmetra.qws.fragment.base.LazyFragment;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.fragment.base.MapCallback;
import com.elmetra.qws.model.InsuranceBanner;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.bike.upgrade.CheckDeviceFirmModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.MyScrollView;
import com.elmetra.qws.view.header.PullRefreshHeader;
import com.elmetra.submarine.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

/**
 * Car main Fragment.
 */
public class CarFragment extends LazyFragment implements MapCallback {

    /**
     * TAG doubles as the title returned by getTitle.
     */
    private static final String TAG = "CarFragment";
    /**
     * Gets exactly one child view per entry of cardGroups, in the same order, so a group index is
     * also a child index here; onStateChanged relies on this.
     */
    private LinearLayout cardsLayout;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Re-read from UserInfoStorage by bike_id in buildCardList and refreshTrafficCard, so it can
     * become null if storage no longer holds that bike.
     */
    private BikeInfoModel bikeInfo;
    private MyScrollView scrollView;
    /**
     * Each entry is drawn as one card or one horizontal row; buildCardList only appends, so
     * callers must clear the list before rebuilding it.
     */
    private ArrayList<LocationFragment[]> cardGroups = new ArrayList<>();
    private LocalBroadcast.OnEvent eventListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            // Only flags the unbind when it is for this bike and the cards have already been
            // added; the rebuild itself waits for onResume.
            if ("action_un_bind_device".equals(action)) {
                UnbindDeviceEvent unbindDeviceEvent = (UnbindDeviceEvent) param;
                if (bikeInfo != null && bikeInfo.bike_id == unbindDeviceEvent.code && weatherAdded)
                    unbound = true;
            } else if ("action_pay_server".equals(action)) {
                refreshTrafficCard();
            } else if ("OTAEvent".equals(action)) {//ota升级
                // Only an OtaEvent whose message is exactly "112" triggers a refresh; other OTA
                // messages are ignored.
                if ("112".equals(((OtaEvent) param).getMessage()))
                    refreshTrafficCard();
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{"action_un_bind_device", "action_pay_server", "OTAEvent"};
        }
    };
    private boolean unbound = false;
    /**
     * Set by onPause while the fragment is visible, so the next visible onResume reloads the
     * insurance banners.
     */
    boolean pendingRefresh = false;
    /**
     * Set on the first loadData; together with a non-empty cardsLayout it stops later loadData
     * calls from adding the weather card and card views again.
     */
    private boolean weatherAdded = false;
    /**
     * The last insurance result drawn; a new result that equals it is not redrawn.
     */
    InsuranceBanner insuranceBanner;
    private LinearLayout trafficLayout;
    private LinearLayout insuranceLayout;
    public static final int REQUEST_UPGRADE = 1;
    public static final int REQUEST_OPTION = 2;

    public CarFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a BikeInfoModel under "param", because buildCardList reads its
        // bike_id before any null check.
        bikeInfo = (BikeInfoModel) getArguments().getSerializable("param");
        buildCardList();
    }

    /**
     * Fixed order: score card, then either a location card or an add-location card, an optional
     * remote-control card, the insurance card and the industry map card. One Bundle is shared by
     * most of these cards.
     */
    private void buildCardList() {
        Bundle arguments = new Bundle();
        // Swaps the passed model for the stored one with the same id; if storage has none, nothing
        // is added and cardGroups stays empty.
        this.bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
        if (bikeInfo == null) return;
        arguments.putSerializable("param", bikeInfo);

        CardCarFragment scoreCardFragment = new CardCarFragment();
        scoreCardFragment.setArguments(arguments);
        cardGroups.add(new LocationFragment[]{scoreCardFragment});

        // The stored model decides the second card: a location card when any device is bound,
        // otherwise a card for adding one.
        if (bikeInfo.getBindedDeviceSize() > 0) {
            CarLocatCardFragment carLocatCardFragment = new CarLocatCardFragment();
            carLocatCardFragment.setArguments(arguments);
            cardGroups.add(new LocationFragment[]{carLocatCardFragment});
        } else {
            AddLocatCardFragment addLocatCardFragment = new AddLocatCardFragment();
            // The add-location card gets an empty bundle rather than the bike.
            addLocatCardFragment.setArguments(new Bundle());
            cardGroups.add(new LocationFragment[]{addLocatCardFragment});
        }

        //RemoteControlFragment
        if (bikeInfo.isSupportRemoteCtrl() && bikeInfo.isMaster()) {
            RemoteControlFragment remoteControlFragment = new RemoteControlFragment();
            // Written into the shared bundle, so the insurance copy and the industry map card
            // created after this also carry the flag.
            arguments.putBoolean("param_request_shechefang", false);
            remoteControlFragment.setArguments(arguments);
            cardGroups.add(new LocationFragment[]{remoteControlFragment});
        }

        InsuranceFragment insuranceFragment = new InsuranceFragment();
        // Copied so that param_location stays out of the shared bundle.
        Bundle pageArguments = new Bundle(arguments);
        // The index the insurance group is about to take; for example 3 when score, location and
        // remote-control cards precede it, and 2 without remote control.
        pageArguments.putInt("param_location", cardGroups.size());
        insuranceFragment.setArguments(pageArguments);
        cardGroups.add(new LocationFragment[]{insuranceFragment});

        IndustryMapFragment industryMapFragment = new IndustryMapFragment();
        industryMapFragment.setArguments(arguments);
        cardGroups.add(new LocationFragment[]{industryMapFragment});
    }

    private void addCardViews() {
        for (LocationFragment[] fragments : cardGroups) {
            onItemsUpdated(fragments);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_car, null);
        refreshLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.layoutPtrClassicFrame);
        scrollView = (MyScrollView) rootView.findViewById(R.id.scrollView);
        cardsLayout = (LinearLayout) rootView.findViewById(R.id.layoutCards);
        trafficLayout = (LinearLayout) rootView.findViewById(R.id.layoutTraffic);
        insuranceLayout = (LinearLayout) rootView.findViewById(R.id.layoutInsurance);
        // onDestroyView clears cardGroups, so a recreated view rebuilds the list here.
        if (cardGroups.isEmpty() && bikeInfo != null) {
            buildCardList();
        }
        prepareLazyLoad();
        // Paired with the unregister in onDestroyView, so events arrive only while the view
        // exists.
        LocalBroadcast.getInstance().register(eventListener);
        return rootView;
    }

    @Override
    protected void onBecomeVisible() {
        super.onBecomeVisible();
        if (initialized) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both deferred actions run only while the fragment is visible; otherwise the flags stay
        // set until a later resume.
        if (isUserVisible()) {
            if (pendingRefresh) {
                pendingRefresh = false;
                loadInsurance();
            }
            if (unbound) {
                unbound = false;
                // Removes every card fragment and view and clears the list before rebuilding, so
                // the location or add-location choice is made again from the freshly stored bike.
                refresh();
                buildCardList();
                addCardViews();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isUserVisible()) {
            pendingRefresh = true;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcast.getInstance().unregister(eventListener);
        // Emptied so that the next onCreateView rebuilds the cards rather than reusing fragments
        // whose views are gone.
        cardGroups.clear();
        // The banner shown went with the view, so the next result is drawn again.
        insuranceBanner = null;
    }

    @Override
    protected void loadData() {
        loadInsurance();
        if (weatherAdded && cardsLayout != null && cardsLayout.getChildCount() > 0) {
            return;
        }
        weatherAdded = true;
        // The weather card goes into a fixed container in the layout, not into cardsLayout.
        replaceFragment(R.id.weatherFragment, new CardWeatherFragment(), false);

        addCardViews();
        refreshTrafficCard();

        // The pull header is 140 dp tall, converted to pixels for the current screen.
        PullRefreshHeader header = new PullRefreshHeader(activity, DensityUtil.getInstance(activity).dp2px(140.0F));
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setHeaderView(header);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, scrollView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh finishes at once; the pull only broadcasts action_lost_car and asks
                // the host to show its no-data view when the host implements ActivityViewCallback.
                refreshLayout.refreshComplete();
                LocalBroadcast.getInstance().send("action_lost_car");
                if (getContext() instanceof ActivityViewCallback) {
                    ((ActivityViewCallback) getContext()).showNoData();
                }
            }
        });
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        scrollView.setOnScrollChangeListener(new MyScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onScrollBottom() {
                // Unlike the pull handler, these casts assume that the host activity implements
                // ActivityViewCallback.
                if (activity != null && !activity.isFinishing()) {
                    ((ActivityViewCallback) activity).hideNoData();
                }
            }

            @Override
            public void onScrollTop() {
                if (activity != null && !activity.isFinishing()) {
                    ((ActivityViewCallback) activity).onRefresh();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from DeviceUpgradeActivity reruns the banner logic, so a finished upgrade
        // can drop its banner.
        if (requestCode == REQUEST_UPGRADE) {
            refreshTrafficCard();
        }
    }

    @Override
    public BikeInfoModel getBikeInfo() {
        return bikeInfo;
    }

    @Override
    public void onItemsUpdated(LocationFragment[] fragments) {
        // A one-fragment group becomes a single card with a top margin; a larger group becomes one
        // horizontal row whose slots split the width by getLayoutWeight, for example weights 1 and
        // 2 give one third and two thirds. Either way cardsLayout gains exactly one child.
        if (fragments == null) return;
        int count = fragments.length;
        if (count == 1) {
            onItemSelected(fragments[0]);
        } else {
            LinearLayout group = new LinearLayout(activity);
            group.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < count; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = fragments[i].getLayoutWeight();
                // Each slot needs its own id because replaceFragment places the fragment by
                // container id.
                int id = ViewUtils.newViewId();
                FrameLayout fragmentContainer = new FrameLayout(activity);
                fragmentContainer.setId(id);
                group.addView(fragmentContainer, params);
                replaceFragment(id, fragments[i], false);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardsLayout.addView(group, params);
        }
    }

    @Override
    public void onItemSelected(LocationFragment fragment) {
        int rawViewId = ViewUtils.newViewId();
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setId(rawViewId);
        // Only cards after the first get a 6 dp gap above them.
        if (cardsLayout.getChildCount() > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DensityUtil.getInstance(activity).dp2px(6.0F);
            cardsLayout.addView(frameLayout, lp);
        } else
            cardsLayout.addView(frameLayout);
        replaceFragment(rawViewId, fragment, false);
    }

    @Override
    public void refresh() {
        LocationFragment[] fragmentIds;
        for (LocationFragment[] ids1 : cardGroups) {
            fragmentIds = ids1;
            for (LocationFragment id : fragmentIds) {
                removeFragment((Fragment) id);
            }
        }
        cardGroups.clear();
        cardsLayout.removeAllViews();
    }

    @Override
    public void onStateChanged(int code) {
        // code is a group index; an out-of-range index is ignored. The group and the child at the
        // same index are removed together so that later indexes stay aligned.
        if (cardGroups == null || cardGroups.size() <= code || cardsLayout == null) return;
        LocationFragment[] removed = cardGroups.remove(code);
        for (LocationFragment id : removed) {
            removeFragment((Fragment) id);
        }
        View v = cardsLayout.getChildAt(code);
        if (v != null) {
            cardsLayout.removeView(v);
        }
    }

    /**
     * Full-width banner with white, fake-bold, centered text and 2 dp of vertical padding; the
     * caller picks the text, the background and the click action.
     */
    private TextView createBanner(String str, @ColorInt int color, View.OnClickListener onClickListener) {
        int padding = DensityUtil.getInstance(activity).dp2px(2.0F);
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, padding, 0, padding);
        text.getPaint().setFakeBoldText(true);
        text.setText(str);
        text.setBackgroundColor(color);
        text.setOnClickListener(onClickListener);
        return text;
    }

    /**
     * Walks the devices from index i on and shows an upgrade banner for the first one with new firmware.
     */
    private void checkDeviceUpgrade(final int i, final BikeInfoModel bikeInfo) {
        // Requests are chained, each made from the previous response, and stop at the first device
        // with new firmware. For three devices where device 0 has left_days 0, device 1 has no
        // update and device 2 has one, only devices 1 and 2 are queried and the banner links to
        // device 2. When no device has an update, the strip is cleared.
        if (bikeInfo.getDeviceSize() > i) {
            final DeviceInfoModel deviceInfo = bikeInfo.devices[i];
            if (deviceInfo.service.left_days > 0) {
                HttpMethods.getInstance(activity).checkDeviceFirmware(bikeInfo.bike_id, deviceInfo.device_id, new ResponseListener() {
                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void handleResponse(ResultV2 result) {
                        // The response can arrive after the fragment has left, so it is dropped
                        // then.
                        if (!isAttached()) return;
                        // A failed check moves on to the next device instead of stopping the walk.
                        if (result.checkSuccess(activity)) {
                            CheckDeviceFirmModel firmModel = JsonUtils.parseJsonObject(result.getData(), CheckDeviceFirmModel.class);
                            if (firmModel.hasNewVersion()) {
                                TextView banner = createBanner("设备有新版本，点击升级！", Color.parseColor("#ee0000"), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = DeviceUpgradeActivity.newIntent(activity, bikeInfo.bike_id, deviceInfo.device_id);
                                        startActivityForResult(intent, REQUEST_UPGRADE);
                                    }
                                });
                                // Replaces whatever banner the strip held before.
                                trafficLayout.removeAllViews();
                                trafficLayout.addView(banner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            } else {
                                checkDeviceUpgrade(i + 1, bikeInfo);
                            }
                        } else {
                            checkDeviceUpgrade(i + 1, bikeInfo);
                        }
                    }
                });
            } else {
                checkDeviceUpgrade(i + 1, bikeInfo);
            }
        } else {
            trafficLayout.removeAllViews();
        }
    }

    /**
     * Shows a service expiry banner for the device closest to expiry, otherwise checks for firmware upgrades.
     */
    public void refreshTrafficCard() {
        // Picks the device with the fewest left_days, skipping devices for which isChinaMobileDev
        // is true; on ties the earlier device is kept.
        DeviceInfoModel deviceInfo = null;
        if (bikeInfo != null) {
            bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
            if (bikeInfo != null && bikeInfo.getDeviceSize() > 0) {
                for (DeviceInfoModel info : bikeInfo.devices) {
                    if (!info.isChinaMobileDev() && (deviceInfo == null || deviceInfo.service.left_days > info.service.left_days)) {
                        deviceInfo = info;
                    }
                }
            }
        }
        // Thresholds on left_days: from 1 to 30 an orange countdown (12 gives "12天后…"), from -14
        // to 0 a red expired banner, at -15 or below a red banner that opens a call dialog; above
        // 30, or with no device, no expiry banner is shown.
        if (deviceInfo != null && deviceInfo.service.left_days <= 30) {
            TextView text;
            if (deviceInfo.service.left_days <= -15) {
                text = createBanner("请致电客服重新开通服务!",
                        Color.parseColor("#ee0000"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new CustomDialog.Builder(activity)
                                        .setTitle(R.string.phone_service)
                                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .setPositiveButton(R.string.btn_call, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                AppUtil.dialPhone(activity, getString(R.string.phone_aftermarket));
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .create().show();
                            }
                        });
            } else if (deviceInfo.service.left_days <= 0) {
                // Copied to a final local so that the click handler charges the device chosen now;
                // the bike id is read from the field when the click happens.
                final int deviceId = deviceInfo.device_id;
                text = createBanner("服务期已到期，设备无法使用，点击充值!",
                        Color.parseColor("#ee0000"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CreateOrderActivity.launchBuyServiceFragmentWithFlag(CarFragment.this, bikeInfo.bike_id, deviceId, true, 1);
                            }
                        });
            } else {
                final int deviceId = deviceInfo.device_id;
                text = createBanner(deviceInfo.service.left_days + "天后，服务期将到期，点击充值！",
                        Color.parseColor("#ff6c00"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CreateOrderActivity.launchBuyServiceFragmentWithFlag(CarFragment.this, bikeInfo.bike_id, deviceId, true, 1);
                            }
                        });
            }
            trafficLayout.removeAllViews();
            trafficLayout.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else if (bikeInfo != null && bikeInfo.isMaster()) {
            checkDeviceUpgrade(0, bikeInfo);
        } else {
            trafficLayout.removeAllViews();
        }
    }

    private void loadInsurance() {

        if (bikeInfo != null) {
            HttpMethods.getInstance(activity).queryFreeInsurance(bikeInfo.bike_id, new HttpListener() {
                @Override
                public void onPrepare() {
                }

                @Override
                public void onResult(String responseInfo) {
                    // Responses that arrive after the fragment is detached are dropped.
                    if (!isAdded()) return;
                    ResultV2 result = new ResultV2(responseInfo);
                    if (result.isSuccess(activity)) {
                        final InsuranceBanner temp = JsonUtils.parseJsonObject(result.getData(), InsuranceBanner.class);
                        // Redraws only when the parsed result differs from the one on screen.
                        if (!temp.equals(insuranceBanner)) {
                            insuranceBanner = temp;
                            insuranceLayout.removeAllViews();
                            if (temp.size() > 0) {
                                // The 0.3 dp black divider is added only if the traffic strip
                                // already shows a banner at this moment.
                                if (trafficLayout.getChildCount() > 0) {
                                    View view = new View(activity);
                                    view.setBackgroundColor(Color.BLACK);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.getInstance(activity).dp2px(0.3f));
                                    insuranceLayout.addView(view, params);
                                }
                                for (final InsuranceBanner.Banner item : temp.list) {
                                    // Only banners with banner_id 1 are drawn; other ids in the
                                    // list are skipped.
                                    if (item.banner_id == 1) {
                                        TextView textView = new TextView(activity);
                                        TextPaint paint = textView.getPaint();
                                        textView.setText(item.number + "天内，可以免费领取整车盗抢险，点击领取！");
                                        textView.setTextColor(Color.WHITE);
                                        textView.setBackgroundColor(Color.parseColor("#ee0000"));
                                        textView.setGravity(Gravity.CENTER);
                                        textView.setPadding(0, 5, 0, 5);
                                        paint.setFakeBoldText(true);
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        insuranceLayout.addView(textView, params);
                                        textView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // HTTP URLs open in the in-app web screen under
                                                // REQUEST_OPTION; any other URI is handed to
                                                // MainActivity.openUri.
                                                String url = item.button.getUrl(activity);
                                                if (AppUtil.isHttpUrl(url)) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("param_url", url);
                                                    OptionActivity.startWebActivityForResult(activity, intent, REQUEST_OPTION);
                                                } else {
                                                    MainActivity.openUri(activity, Uri.parse(item.button.getUrl(activity)));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else if ("80".equals(result.getCode()) && insuranceBanner != null && !insuranceBanner.equals(null)) {
                        // On result code "80", a banner that is on screen is removed and the
                        // stored result is reset.
                        insuranceLayout.removeAllViews();
                        insuranceBanner = null;
                    }
                }

            });
        }
    }

    @Override
    public String getTitle() {
        return TAG;
    }


}
