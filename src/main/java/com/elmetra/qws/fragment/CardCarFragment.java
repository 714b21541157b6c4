/*
 * Shows one bike's status card: its cover picture, brand logo, battery and range or voltage,
 * ignition state, security status, and either the last device scan score or the latest lost-car
 * find record. The bike comes from the fragment arguments in onCreate. onCreateView binds the
 * views, registers a local broadcast listener and draws the first state from cached data in
 * loadBikeInfo. Broadcasts then update single parts, often after re-reading the bike from
 * UserInfoStorage. While the fragment is resumed, a polling BoltTask runs in BoltService for bikes
 * with devices, and clicks either refresh runtime data over HTTP or open other screens.
 */
package com.elmetra.qws.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.DeviceInfoActivity2;
import com.elmetra.qws.activity.FindCarRecordActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.base.ActivityViewCallback;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.dao.DeviceScanDao;
import com.elmetra.qws.dao.db.DeviceScanModel;
import com.elmetra.qws.event.AlertStatusEvent;
import com.elmetra.qws.event.BikeRuntimeEvent;
import com.elmetra.qws.event.BikeStatusEvent;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.event.CoverSetEvent;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.event.DeviceScanEvent;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.litepal.Model.BikeDetailModel;
import com.elmetra.qws.litepal.db.BikeDetailDao;
import com.elmetra.qws.model.AlertStatusModel;
import com.elmetra.qws.model.ChannelModel;
import com.elmetra.qws.model.FindLostRecordModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.location.CarLocalV2Model;
import com.elmetra.qws.net.ListPagingState;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.service.BoltService;
import com.elmetra.qws.service.timer.poll.BoltTask;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ThemeStorage;
import com.elmetra.qws.utils.UrlUtils;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.BatteryView;
import com.elmetra.qws.view.ScorllFloatView;
import com.elmetra.qws.view.ScorllNumView;
import com.elmetra.submarine.R;

import java.text.ParseException;

/**
 * Every lifecycle method after onCreate dereferences bike, so the fragment must be created with a
 * "param" argument holding a BikeInfoModel.
 */
public class CardCarFragment extends LocationFragment implements View.OnClickListener, BatteryView.ProgressListener, ScorllNumView.OnNumScoreChangeListener {

    /**
     * Request code passed to DeviceInfoActivity2. onActivityResult matches it to reload the bike
     * and its runtime.
     */
    public static final int REQUEST_DEVICE_INFO = 1;
    /**
     * Scores at or above this value use the normal colour and lower scores use the warning colour,
     * so 59 is a warning and 60 is normal.
     */
    public static final int SCORE_GOOD_THRESHOLD = 60;

    /**
     * Shown only for bikes that have devices and are neither motorbikes nor mobile-custom bikes,
     * as decided in loadBikeInfo.
     */
    private View rightLayout;

    /**
     * Shown instead of mileageView when there is nothing to animate: no battery detected in
     * voltage mode, or an expected distance of -1.
     */
    private View noMileageLayout;

    /**
     * Animated number that shows either the range estimate or the battery voltage, depending on
     * the compute flag given to showBattery.
     */
    private ScorllFloatView mileageView;

    private ImageView mileageIcon;

    private TextView voltageText;

    private TextView forecastText;

    private TextView leftBatteryText;

    private ImageView batteryImage;
    /**
     * Its tag carries the isBatteryNotCompute flag while an error is shown, and null otherwise.
     * onClick reads the tag to choose between a refresh and the battery help page.
     */
    private TextView batteryErrorText;

    private TextView securityText;

    /**
     * Receives the same tinted bitmap as noScoreImage2 when no scan record exists.
     */
    private ImageView noScoreImage1;

    private ImageView noScoreImage2;

    private TextView scoreText;

    private View noScoreLayout;

    private ScorllNumView scoreNumView;

    private TextView scoreDescText;

    private TextView scoreTimeText;

    private TextView accText;

    /**
     * Read from the "param" argument. Several broadcasts replace it with a fresh copy from
     * UserInfoStorage, and its bike_id filters out events meant for other bikes.
     */
    private BikeInfoModel bike;

    private ImageView carImage;

    private ImageView noImageView;

    private ImageView logoImage;

    private View carCheckLayout;

    /**
     * 找车汇报
     */
    private View findCarReportLayout;
    /**
     * 日期
     */
    private TextView dateText;
    /**
     * 小红点
     */
    private View redPoint;
    /**
     * 找车信息
     */
    private TextView findCarMsgText;

    /**
     * Created in loadBikeInfo before its first showScan call, because showScan reads from it.
     */
    private DeviceScanDao scanDao;

    /**
     * Theme of the bike's brand channel. It is null when the bike has no brand or no theme is
     * stored, and then the default logo is used.
     */
    private ChannelModel channel;

    /**
     * Created in onCreateView with app.refreshInterval converted from seconds to milliseconds, for
     * example 30 becomes 30000.
     */
    private BoltTask boltTask;

    /**
     * True only between an onResume that queued the task and the next onPause, so each removal
     * matches an earlier add.
     */
    private boolean boltTaskAdded;

    int normalScoreColor;
    int warnScoreColor;
    /**
     * Starts at 0, so the first onScoreChanged call sets a colour unless the chosen colour is
     * itself 0.
     */
    int currentScoreColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // If the arguments are missing, bike stays null.
            bike = (BikeInfoModel) args.getSerializable("param");
        }
    }

    /**
     * Fetches the bike's location record by id and draws its first runtime entry into the battery
     * and ignition views. showToast is true only on the user's refresh click; onActivityResult
     * passes false to refresh silently.
     */
    private void loadRuntime(final boolean showToast) {
        HttpMethods.getInstance(context).queryBikeLocationById(bike.bike_id,
                new HttpListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onResult(String result) {
                        ResultV2 result2 = new ResultV2(result);
                        // A failed result, or a fragment that is being removed, stops the handler
                        // before any view is touched.
                        if (isRemoving() || !result2.isSuccess(context))
                            return;
                        CarLocalV2Model model = JsonUtils.parseJsonObject(result2.getData(), CarLocalV2Model.class);
                        // Only the first runtime entry is used, and nothing changes when the list
                        // is empty.
                        if (model != null && model.size() > 0) {
                            CarLocalV2Model.RuntimeBean runtime = model.getRuntime().get(0);
                            showBattery(runtime.getBatt_soc(),
                                    runtime.getExpected_distance(),
                                    runtime.getCompute(),
                                    runtime.getBatt_vol());
                            showAcc(runtime.isAccOpened());
                            if (showToast) {
                                AppUtil.makeGeneralToast(context, "已更新！");
                            }
                        }
                    }

                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent. Every view field must be bound before loadBikeInfo runs at
        // the end of this method.
        View view = inflater.inflate(R.layout.card_dev, null);
        rightLayout = view.findViewById(R.id.layoutRight);
        noMileageLayout = view.findViewById(R.id.layoutNoMileage);
        mileageView = (ScorllFloatView) view.findViewById(R.id.mileageNumView);
        mileageIcon = (ImageView) view.findViewById(R.id.mileage_iv);
        voltageText = (TextView) view.findViewById(R.id.voltage_tv);
        forecastText = (TextView) view.findViewById(R.id.forecast_tv);
        leftBatteryText = (TextView) view.findViewById(R.id.left_battery_tv);
        batteryImage = (ImageView) view.findViewById(R.id.ivBattery);
        batteryErrorText = (TextView) view.findViewById(R.id.tvErrorBattery);
        securityText = (TextView) view.findViewById(R.id.tvSheCheFang);
        accText = (TextView) view.findViewById(R.id.tvAcc);

        carImage = (ImageView) view.findViewById(R.id.ivCar);
        noImageView = (ImageView) view.findViewById(R.id.ivNotImage);
        logoImage = (ImageView) view.findViewById(R.id.ivLogo);
        carCheckLayout = view.findViewById(R.id.ll_car_check);

        noScoreImage1 = (ImageView) view.findViewById(R.id.ivNoScore1);
        noScoreImage2 = (ImageView) view.findViewById(R.id.ivNoScore2);
        noScoreLayout = view.findViewById(R.id.layoutNoScore);
        scoreNumView = (ScorllNumView) view.findViewById(R.id.scoreNumView);
        scoreText = (TextView) view.findViewById(R.id.tvFen);
        scoreDescText = (TextView) view.findViewById(R.id.tvScoreDesc);
        scoreTimeText = (TextView) view.findViewById(R.id.tvScoreTime);

        findCarReportLayout = view.findViewById(R.id.ll_find_car_report);
        findCarReportLayout.setOnClickListener(this);

        dateText = (TextView) view.findViewById(R.id.tv_date);
        redPoint = view.findViewById(R.id.red_point);
        findCarMsgText = (TextView) view.findViewById(R.id.tv_find_car_msg);

        view.findViewById(R.id.cardCar).setOnClickListener(this);
        view.findViewById(R.id.layoutBattery).setOnClickListener(this);
        view.findViewById(R.id.layoutMileage).setOnClickListener(this);
        view.findViewById(R.id.layoutScore).setOnClickListener(this);
        // The root view is routed to onClick as well, where only the ids in the switch act.
        view.setOnClickListener(this);
        scoreNumView.setOnScoreChangeListener(this);

        // When the app reports a disabled-function message for the bike detail feature, the card
        // is disabled and its clicks no longer open device info.
        if (app.getFuncDisabledMessage("mybikes_bikedetail") != null) {
            view.findViewById(R.id.cardCar).setEnabled(false);
        }

        // Needs bike to be set, because the task is bound to this bike's id.
        boltTask = new BoltTask(app.refreshInterval * 1000, bike.bike_id);

        // Registered here and unregistered in onDestroyView, so the listener lives exactly as long
        // as the view hierarchy it updates.
        LocalBroadcast.getInstance().register(eventListener);
        normalScoreColor = getResources().getColor(R.color.score_normal);
        warnScoreColor = getResources().getColor(R.color.score_warn);
        // Runs last because it writes into the views bound above and relies on the score colours
        // already being loaded.
        loadBikeInfo();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The interval is read again on each resume, so a changed refresh setting takes effect on
        // return.
        boltTask.setIntervalMillis(app.refreshInterval * 1000);
        // The task is added only for bikes with devices. onPause removes it when it was added here,
        // so that adding and removing stay paired.
        if (bike.hasDevices()) {
            boltTaskAdded = true;
            // The add is deferred until the service is bound, so it may run after onResume
            // returns.
            BoltService.runWhenBound(context, new Runnable() {
                @Override
                public void run() {
                    BoltService.getInstance().addTask(boltTask);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (boltTaskAdded) {
            // The flag is cleared before the removal is posted, so a second pause without a resume
            // posts nothing.
            boltTaskAdded = false;
            BoltService.runWhenBound(context, new Runnable() {
                @Override
                public void run() {
                    BoltService.getInstance().removeTask(boltTask);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcast.getInstance().unregister(eventListener);
    }

    /**
     * Routes local broadcasts to view updates. Each branch casts the param to the event class that
     * goes with its action, and most branches ignore events for other bike ids.
     */
    private LocalBroadcast.OnEvent eventListener = new LocalBroadcast.OnEvent() {
        @Override
        public String[] registerActions() {
            return new String[]{
                    "action_acc",
                    "action_scan",
                    "ACTION_SHECHEFANG",
                    "action_bike_un_bind",
                    "action_logout",
                    "delete_user",
                    "cover_set",
                    "action_dev_info",
                    "BikeRuntimeEvent",
                    "action_lost_car",
            };
        }

        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            // Events that arrive while the fragment is being removed are dropped.
            if (isRemoving()) {
                return;
            }
            if ("action_acc".equals(action)) {
                BikeStatusEvent event = (BikeStatusEvent) param;
                // In this event the type field carries the bike id.
                if (bike.bike_id == event.getType()) {
                    showAcc(event.isEnabled());
                }
            } else if ("action_scan".equals(action)) {
                DeviceScanEvent event = (DeviceScanEvent) param;
                // The scan event carries the device id as a string. It is parsed and compared with
                // the bike id, so this card redraws its score only for its own bike.
                if (bike != null && bike.bike_id == Integer.parseInt(event.devId)) {
                    showScan();
                }
            } else if ("ACTION_SHECHEFANG".equals(action)) {
                AlertStatusEvent event = (AlertStatusEvent) param;
                if (event.getType() == bike.bike_id) {
                    showSecurity(event.getStatus());
                }
            } else if ("action_bike_un_bind".equals(action)) {
                BikeUnbindEvent event = (BikeUnbindEvent) param;
                // Only unbind types 3 and 1 refresh the stored bike. No view is redrawn here.
                if (bike.bike_id == event.bikeId && (event.type == 3 || event.type == 1)) {
                    bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                }
            } else if ("cover_set".equals(action)) {
                CoverSetEvent event = (CoverSetEvent) param;
                // The mode field of the cover event carries the bike id.
                if (event.getMode() == bike.bike_id) {
                    bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                    String cover = event.getCover();
                    // An empty cover in the event falls back to the cover picture of the freshly
                    // loaded bike.
                    if (TextUtils.isEmpty(cover)) {
                        cover = bike.feature.cover_picture;
                    }
                    showCover(cover);
                }
            } else if ("action_dev_info".equals(action)) {
                DevInfoEvent event = (DevInfoEvent) param;
                if (bike.bike_id == event.getBikeId()) {
                    bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                }
            } else if ("BikeRuntimeEvent".equals(action)) {
                BikeRuntimeEvent event = (BikeRuntimeEvent) param;
                if (event.getBikeId() == bike.bike_id) {
                    CarLocalV2Model.RuntimeBean runtime = event.getFirstRuntime();
                    showBattery(runtime.getBatt_soc(),
                            runtime.getExpected_distance(),
                            runtime.getCompute(),
                            runtime.getBatt_vol());
                    showAcc(runtime.isAccOpened());
                }
            } else if ("action_lost_car".equals(action)) {
                // This branch has no bike-id filter: each card re-reads its bike and switches
                // between the lost-car report and the scan score.
                bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                if (bike.isLostCar()) {
                    showLostCar();
                } else {
                    showScan();
                }
            }
        }
    };

    /**
     * A non-empty cover is loaded into carImage, using a placeholder and error drawable chosen by
     * bike type; noImageView becomes INVISIBLE and keeps its space. An empty cover hides carImage
     * completely and shows the static placeholder instead.
     */
    private void showCover(String cover) {
        if (!TextUtils.isEmpty(cover)) {
            noImageView.setVisibility(View.INVISIBLE);
            carImage.setVisibility(View.VISIBLE);
            if (bike.isMotoBike()) {
                ImageLoader.getInstance().loadWithErrorAndPlaceholder(context,
                        cover,
                        R.drawable.ic_not_image3,
                        R.drawable.ic_not_image3,
                        carImage);
            } else {
                ImageLoader.getInstance().loadWithErrorAndPlaceholder(context,
                        cover,
                        R.drawable.ic_not_image2,
                        R.drawable.ic_not_image2,
                        carImage);
            }
        } else {
            noImageView.setVisibility(View.VISIBLE);
            carImage.setVisibility(View.GONE);
            if (bike.isMotoBike()) {
                noImageView.setImageResource(R.drawable.ic_not_image3);
            } else {
                noImageView.setImageResource(R.drawable.ic_not_image2);
            }
        }

    }

    /**
     * Sets both the label and the left icon from the same flag, so they always agree.
     */
    private void showAcc(boolean acc) {
        accText.setText(acc ? "电门已打开" : "电门已关闭");
        ViewUtils.setLeftDrawable(context, acc ? R.drawable.icon_acc_on : R.drawable.icon_acc_off, accText);
    }

    /**
     * Swaps the scan panel for the find-car report and requests the bike's find-lost records for
     * its lost_id. Only the first returned record is shown, as a date label plus its time and
     * description.
     */
    private void showLostCar() {
        carCheckLayout.setVisibility(View.GONE);
        findCarReportLayout.setVisibility(View.VISIBLE);
        ListPagingState pagingState = new ListPagingState();
        // A new paging state is reset so the request asks for the first page.
        pagingState.reset();
        HttpMethods.getInstance(getContext()).getFindLostRecords(bike.bike_id, bike.lost_id, pagingState, new HttpListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onResult(String result) {
                BoltLogger.debug("CardCarFragment", result);
                ResultV2 result2 = new ResultV2(result);
                if (!result2.checkSuccess(context)) return;
                FindLostRecordModel recordModel = JsonUtils.parseJsonObject(result2.getData(), FindLostRecordModel.class);
                // An empty record list keeps the report views as they were.
                if (recordModel.size() == 0) return;
                FindLostRecordModel.FindLostModel findLostModel = recordModel.findlost[0];
                String time = findLostModel.time;
                // A record time different from the stored one counts as new. It is saved and the
                // red point flag is set, so the point stays visible across loads until onClick
                // clears it.
                if (!AppStorage.getInstance(getContext()).getLastedMsgTime().equals(time)) {
                    AppStorage.getInstance(getContext()).setLastedMsgTime(time);
                    AppStorage.getInstance(getContext()).setRedPointShow(true);
                }
                if (!AppStorage.getInstance(getContext()).isRedPointShow()) {
                    redPoint.setVisibility(View.GONE);
                } else {
                    redPoint.setVisibility(View.VISIBLE);
                }
                // The time is expected as a date and a clock time separated by one space.
                String[] split = time.split(" ");
                String date = split[0];
                String minSec = split[1];
                if (date != null && minSec != null) {
                    String now = DateUtils.formatNow("yyyy-MM-dd");
                    try {
                        // A difference of one day shows the "yesterday" label, the same date as
                        // today shows the "today" label, and any other date is shown as stored.
                        int days = DateUtils.daysBetween(date, now, "yyyy-MM-dd");
                        if (days == 1) {
                            dateText.setText("昨天");
                        } else if (date.equals(now)) {
                            dateText.setText("今天");
                        } else {
                            dateText.setText(date);
                        }
                    } catch (ParseException e) {
                        // A parse failure leaves the date label unchanged, but the message below
                        // is still set.
                        e.printStackTrace();
                    }
                    // Keeps hours and minutes of the clock part, so "HH:mm:ss" becomes "HH:mm".
                    minSec = minSec.substring(0, 5);
                    findCarMsgText.setText(minSec + " " + findLostModel.desc);
                }
            }
        });
    }

    /**
     * Swaps the report panel for the scan panel and draws the stored scan of this bike, looked up
     * by its id as a string. setNum drives onScoreChanged, which colours the score. Without a
     * record, the tinted negative image and the normal colour are shown instead.
     */
    private void showScan() {
        carCheckLayout.setVisibility(View.VISIBLE);
        findCarReportLayout.setVisibility(View.GONE);

        try {
            DeviceScanModel scanModel = scanDao.find(String.valueOf(bike.bike_id));
            if (scanModel != null) {
                noScoreLayout.setVisibility(View.GONE);
                scoreNumView.setVisibility(View.VISIBLE);
                scoreTimeText.setVisibility(View.VISIBLE);
                scoreNumView.setNum(scanModel.score);
                scoreDescText.setText(scanModel.scanResult);
                scoreDescText.setTextColor(scanModel.getScanResultColor(context));
                scoreTimeText.setText(scanModel.getScanTime());
            } else {
                scoreNumView.setVisibility(View.GONE);
                noScoreLayout.setVisibility(View.VISIBLE);
                scoreTimeText.setVisibility(View.GONE);
                int normalColor = getResources().getColor(R.color.score_normal);
                // The drawable is recoloured with a matrix built from the normal score colour, and
                // one bitmap is shared by both images.
                float[] negativeColorMatrix = BitmapUtil.colorMatrixFromColor(normalColor);
                Bitmap negativeBitmap = BitmapUtil.decodeResourceWithColorMatrix(getResources(), R.drawable.ic_negative, negativeColorMatrix);
                noScoreImage1.setImageBitmap(negativeBitmap);
                noScoreImage2.setImageBitmap(negativeBitmap);
                scoreText.setTextColor(normalColor);
            }
        } catch (com.b.a.d.b e) {
            // If the lookup throws, the panel swap above has already happened and the score views
            // keep their earlier contents.
            e.printStackTrace();
        }
    }

    private void showSecurity(AlertStatusModel alertStatusModel) {
        // The status is hidden when there is no model, when security is -1, or when the bike does
        // not support remote control.
        if (alertStatusModel == null || alertStatusModel.security == -1 || !bike.isSupportRemoteCtrl()) {
            securityText.setVisibility(View.GONE);
        } else {
            securityText.setVisibility(View.VISIBLE);
            securityText.setText(alertStatusModel.getSecurityV2());
            ViewUtils.setLeftDrawable(context, alertStatusModel.getSecurityIconV2(), securityText);
        }
    }

    /**
     * compute equal to 1 selects voltage mode; any other value shows the state-of-charge icon and
     * the range estimate. loadBikeInfo passes 0 for outVoltage, so cached data in voltage mode
     * animates to 0 until a runtime update supplies the voltage.
     */
    private void showBattery(float socPercent, float expectedDistance, int compute, double outVoltage) {
        // Built only to reuse its derived icon, error text and distance for the given charge and
        // distance.
        CarLocalV2Model.RuntimeBean runtimeBean = new CarLocalV2Model.RuntimeBean(socPercent, expectedDistance, compute);
        // compute 1: the mileage view shows the battery voltage instead of the range
        if (compute == 1) {
            // A charge of -1 in voltage mode means no battery was detected, so the error text and
            // the empty mileage layout are shown instead of a number.
            if (socPercent == -1) {
                batteryErrorText.setVisibility(View.VISIBLE);
                batteryErrorText.setText("未检测到电池");
                leftBatteryText.setVisibility(View.VISIBLE);
                batteryImage.setVisibility(View.INVISIBLE);
                mileageIcon.setVisibility(View.GONE);
                voltageText.setVisibility(View.VISIBLE);
                noMileageLayout.setVisibility(View.VISIBLE);
                mileageView.setVisibility(View.GONE);
                forecastText.setVisibility(View.VISIBLE);
                forecastText.setText("电压");
            } else {
                forecastText.setText("电压");
                noMileageLayout.setVisibility(View.GONE);
                mileageView.setVisibility(View.VISIBLE);
                mileageView.animateTo(false, 0, (float) outVoltage);
                batteryErrorText.setVisibility(View.INVISIBLE);
                leftBatteryText.setVisibility(View.INVISIBLE);
                batteryImage.setVisibility(View.INVISIBLE);
                mileageIcon.setVisibility(View.GONE);
                voltageText.setVisibility(View.VISIBLE);
            }
        } else {
            leftBatteryText.setVisibility(View.VISIBLE);
            // Without error info, the charge icon is shown and the tag is cleared, so a battery
            // click refreshes the data.
            if (runtimeBean.getSocErrorInfo() == null) {
                batteryErrorText.setVisibility(View.GONE);
                batteryImage.setVisibility(View.VISIBLE);
                batteryImage.setImageResource(runtimeBean.getSocIcon());
                batteryErrorText.setTag(null);
            } else {
                batteryErrorText.setVisibility(View.VISIBLE);
                batteryImage.setVisibility(View.GONE);
                batteryErrorText.setText(runtimeBean.getSocErrorInfo());
                // The tag is stored as a Boolean, and onClick compares its text form with "true".
                batteryErrorText.setTag(runtimeBean.isBatteryNotCompute());
                if (runtimeBean.isBatteryNotCompute()) {
                    ViewUtils.setRightDrawable(context, R.drawable.icon_batteru_help, batteryErrorText);
                } else {
                    ViewUtils.setRightDrawable(context, 0, batteryErrorText);
                }
            }
            float expectedD = runtimeBean.getExpectedDistance();
            mileageIcon.setVisibility(View.VISIBLE);
            voltageText.setVisibility(View.GONE);
            forecastText.setText("续航预估");
            // -1 means no range estimate, and the empty mileage layout replaces the number.
            if (expectedD == -1) {
                noMileageLayout.setVisibility(View.VISIBLE);
                mileageView.setVisibility(View.GONE);
            } else {
                noMileageLayout.setVisibility(View.GONE);
                mileageView.setVisibility(View.VISIBLE);
                mileageView.animateTo(false, 0, expectedD);
            }
        }
    }

    /**
     * Draws the initial card from cached data only: the scan or lost-car panel, the cover, and the
     * device-dependent parts. Bikes without devices hide the right panel, the security status and
     * the ignition text. Motorbikes also hide the right panel and security, and mobile-custom
     * bikes hide only the right panel.
     */
    private void loadBikeInfo() {
        scanDao = new DeviceScanDao(context);
        if (bike.isLostCar()) {
            showLostCar();
        } else {
            showScan();
        }
        showCover(bike.feature.cover_picture);
        if (!bike.hasDevices()) {
            rightLayout.setVisibility(View.GONE);
            showSecurity(null);
            accText.setVisibility(View.GONE);
        } else {
            ThemeStorage themeStorage = ThemeStorage.getInstance(getActivity());
            channel = bike.brand == null ? null : themeStorage.getTheme(bike.brand.channel);
            if (channel != null) {
                ImageLoader.getInstance().loadWithErrorAndPlaceholder(context,
                        UrlUtils.addHttpPrefix(channel.channel_info.logo_mid),
                        R.drawable.ic_logo,
                        R.drawable.ic_logo,
                        logoImage);
            } else {
                logoImage.setImageResource(R.drawable.ic_logo);
            }
            if (bike.isMotoBike()) {
                rightLayout.setVisibility(View.GONE);
                showSecurity(null);
            } else if (bike.isMobileCustom()) {
                rightLayout.setVisibility(View.GONE);
            } else {
                rightLayout.setVisibility(View.VISIBLE);
                // Battery values come from the local bike detail cache, and nothing is drawn until
                // a runtime update arrives if no cached row exists.
                BikeDetailModel bikeDetailModel = BikeDetailDao.findBikeDetail(bike.bike_id);
                if (bikeDetailModel != null) {
                    showBattery(bikeDetailModel.getBatt_soc(),
                            bikeDetailModel.getExpected_distance(),
                            bikeDetailModel.getCompute(),
                            0);
                }
            }
            accText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id. The report and card cases open other screens, the battery
        // and mileage cases refresh or open help, and the score case calls back into the hosting
        // activity.
        switch (v.getId()) {
            case R.id.ll_find_car_report: {
                // The stored flag is cleared along with the view, so the red point stays hidden
                // until a record with a new time arrives.
                AppStorage.getInstance(getContext()).setRedPointShow(false);
                redPoint.setVisibility(View.GONE);
                Intent intent = new Intent(getContext(), FindCarRecordActivity.class);
                intent.putExtra("param", bike);
                startActivity(intent);
            }
            break;
            case R.id.cardCar:
                // Started through the fragment so the result comes back to this fragment's
                // onActivityResult with REQUEST_DEVICE_INFO.
                DeviceInfoActivity2.startFromFragment(this, bike.bike_id, REQUEST_DEVICE_INFO);
                break;
            case R.id.layoutBattery:
            case R.id.layoutMileage:
                // A "true" tag means the battery is not computed, so the help web page opens. A
                // null or Boolean.FALSE tag refreshes runtime data with a toast.
                if (batteryErrorText.getTag() == null || !"true".equals(batteryErrorText.getTag().toString())) {
                    loadRuntime(true);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("param_bike_id", bike.bike_id);
                    DeviceInfoModel model = bike.getMainDevice();
                    // The device id is added only when the bike has a main device; the bike id is
                    // always sent.
                    if (model != null) {
                        intent.putExtra("param_dev_id", model.device_id);
                    }
                    OptionActivity.startWebWithIntentType(context, intent, 9);
                }
                break;
            case R.id.layoutScore:
                // Only hosting activities that implement ActivityViewCallback react to a score
                // click.
                if (getActivity() instanceof ActivityViewCallback) {
                    ((ActivityViewCallback) getActivity()).setMargins(bike.bike_id, 100);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, or an unknown request code, changes nothing. The reload refreshes
        // the bike and runtime but does not redraw the cover or the logo.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_DEVICE_INFO:
                    bike = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
                    loadRuntime(false);
                    break;
            }
        }
    }

    @Override
    public int getLayoutWeight() {
        return Codes.TYPE_THIRD;
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onScoreChanged(int score) {
        // The colour is applied only when the score crosses the threshold, so an animation from 40
        // to 80 recolours once, when it reaches 60.
        int newColor = score >= SCORE_GOOD_THRESHOLD ? normalScoreColor : warnScoreColor;
        if (newColor != currentScoreColor) {
            currentScoreColor = newColor;
            scoreText.setTextColor(currentScoreColor);
            scoreNumView.setNumColor(currentScoreColor);
        }
    }
}
