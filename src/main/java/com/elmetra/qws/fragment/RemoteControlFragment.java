/*
 * Remote control card for one bike's alarm device. onCreateView finds the views, subscribes to
 * local broadcasts, picks the remote-control device id and calls loadAlertStatus, which draws the
 * function grid and can fetch the current security status. Taps on grid cells go through onClick,
 * which sets a command on the shared alertorParams and sends it; on success pollStatus queries the
 * bike's location record until the reported status matches the command, eight checks fail to
 * match, or a query fails. Each polled status is broadcast as ACTION_SHECHEFANG, and this card's
 * receiver feeds it back to showAlertStatus. One Handler drives both the polling and the clearing
 * of the prompt text.
 */
package com.elmetra.qws.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.event.AlertStatusEvent;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.model.AlertStatusModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.location.CarLocalV2Model;
import com.elmetra.qws.params.OperateAlertorParams;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.qws.view.ksw.SwitchButton;
import com.elmetra.submarine.R;

import java.util.List;

public class RemoteControlFragment extends LocationFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Argument key; when false, loadAlertStatus skips the initial status request.
     */
    public static final String PARAM_REQUEST_SHECHEFANG = "param_request_shechefang";
    private LinearLayout gpsTable;
    private TextView sheCheFangText;
    private SwitchButton gpsBleSwitch;

    private ImageView bleIcon;
    private ImageView networkIcon;
    private ViewSwitcher modeSwitcher;
    private TextView requestText;
    private TextView signalInfoText;
    private BikeInfoModel bikeInfo;
    /**
     * Shared command state: bikeid and deviceid are set in onCreateView, the command in onClick,
     * and commandCallback and pollStatus read it to judge progress.
     */
    private OperateAlertorParams alertorParams = new OperateAlertorParams();
    /**
     * Last toast made for a failed command, kept so it can be cancelled before the next one.
     */
    private Toast toast3;
    private static final int MODE_IDLE = 0;
    private static final int MODE_DEFAULT = 1;
    private static final int MODE_GPS = 1;
    private static final int MODE_BLE = 2;
    private static final int MODE_BOTH = 3;
    /**
     * Passed to applyMode on load and on every switch change.
     */
    private int currentMode = MODE_DEFAULT;
    private boolean requestShecheFang = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are optional here; without them requestShecheFang keeps its default of true.
        if (args != null) {
            bikeInfo = (BikeInfoModel) args.getSerializable("param");
            requestShecheFang = args.getBoolean(PARAM_REQUEST_SHECHEFANG, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_remote_control, null);
        sheCheFangText = (TextView) view.findViewById(R.id.tvSheCheFang);
        bleIcon = (ImageView) view.findViewById(R.id.ivBle);
        networkIcon = (ImageView) view.findViewById(R.id.ivNetwork);
        gpsBleSwitch = (SwitchButton) view.findViewById(R.id.switchGpsBle);
        // Switch changes arrive in onCheckedChanged, which swaps the GPS and BLE panels.
        gpsBleSwitch.setOnCheckedChangeListener(this);
        modeSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitche);
        // Fade animations for switching between the two panels of the ViewSwitcher.
        modeSwitcher.setInAnimation(context, R.anim.alpha_in);
        modeSwitcher.setOutAnimation(context, R.anim.alpha_out);
        requestText = (TextView) view.findViewById(R.id.tvRequest);
        signalInfoText = (TextView) view.findViewById(R.id.tvSignalInfo);
        //GPS表格
        gpsTable = (LinearLayout) view.findViewById(R.id.tableGps);
        //蓝牙按钮
        view.findViewById(R.id.btnBleFortified).setOnClickListener(this);
        view.findViewById(R.id.btnBleRemoval).setOnClickListener(this);
        view.findViewById(R.id.btnBleKeyStart).setOnClickListener(this);
        view.findViewById(R.id.btnBleFindCar).setOnClickListener(this);
        view.findViewById(R.id.btnBleOpenBarrel).setOnClickListener(this);
        view.findViewById(R.id.btnBleLowSpeed).setOnClickListener(this);
        view.findViewById(R.id.btnBleMiddleSpeed).setOnClickListener(this);
        view.findViewById(R.id.btnBleHighSpeed).setOnClickListener(this);
        LocalBroadcast.getInstance().register(eventReceiver);
        // Command ids are filled only when the bike has a main device; otherwise the params keep
        // their initial values, and onClick sends nothing while either id is 0.
        if (bikeInfo.getMainDevice() != null) {
            alertorParams.bikeid = bikeInfo.bike_id;
            alertorParams.deviceid = findRemoteControlDeviceId(bikeInfo);
        }
        loadAlertStatus();
        return view;
    }

    /**
     * Des:查找车辆远程控制设备ID
     */
    private int findRemoteControlDeviceId(BikeInfoModel bike) {
        // Returns the id of the first device, in array order, whose hasRemoteCtrl is true, or -1
        // when none is found.
        for (int i = 0, n = bike.devices.length; i < n; i++) {
            DeviceInfoModel tmpDeviceInfo = bike.devices[i];
            if (tmpDeviceInfo.hasRemoteCtrl()) {
                return tmpDeviceInfo.device_id;
            }
        }
        return -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcast.getInstance().unregister(eventReceiver);
        // Stops any scheduled status poll so it does not run after the view is destroyed.
        handler.removeCallbacks(pollRunnable);
    }

    private void loadAlertStatus() {
        // The grid is drawn after a post, so the switch and mode below are applied first.
        renderFunctionGrid();
        gpsBleSwitch.setChecked(true);
        applyMode(currentMode);

        // Only a master user of a bike that supports remote control, with the argument not turned
        // off, fetches the current status.
        if (!requestShecheFang || !bikeInfo.isSupportRemoteCtrl() || !bikeInfo.isMaster()) {
            return;
        }

        HttpListener httpListener = new HttpListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onResult(String responseInfo) {
                ResultV2 rs = new ResultV2(responseInfo);
                // isRemoving stops the update once the fragment is being taken off; a failed or
                // empty response leaves the status text as it was.
                if (!isRemoving() && rs.isSuccess(context)) {
                    CarLocalV2Model deviceLocals = JsonUtils.parseJsonObject(rs.getData(), CarLocalV2Model.class);
                    if (deviceLocals != null && deviceLocals.size() > 0) {
                        // Only the first runtime entry is used.
                        CarLocalV2Model.RuntimeBean theLocation = deviceLocals.getRuntime().get(0);
                        showAlertStatus(theLocation.getAlertor_status());
                    }
                }
            }
        };
        HttpMethods.getInstance(context).queryBikeLocationById(bikeInfo.bike_id, httpListener);
    }

    /**
     * Des:显示设防状态
     *
     */
    private void showAlertStatus(AlertStatusModel status) {
        // The text is hidden for a missing status, a status that asks to hide security, or when
        // remote control is unsupported or the user is not master; this repeats the
        // loadAlertStatus check so broadcast statuses follow the same rule.
        if (status == null || status.isHiddenSecurity()
                || !bikeInfo.isSupportRemoteCtrl() || !bikeInfo.isMaster()) {
            sheCheFangText.setVisibility(View.GONE);
        } else {
            sheCheFangText.setVisibility(View.VISIBLE);
            sheCheFangText.setText(status.getSecurityV2());
            ViewUtils.setLeftDrawable(context, status.getSecurityIconV2(), sheCheFangText);
        }
    }

    private void renderFunctionGrid() {
        // Deferred with post on the table view so it runs later from the UI message queue; isAdded
        // then guards against a fragment that has already been detached.
        gpsTable.post(new Runnable() {
            @Override
            public void run() {
                final int LINE_COLOR = Color.parseColor("#CECECE");
                final DeviceInfoModel alertor = bikeInfo.getRemoteControlDevice();
                if (alertor == null || !isAdded()) {
                    return;
                }
                // The three lists are read by the same index, so each must have at least as many
                // entries as the id list.
                List<Integer> funcIdList = alertor.func.alertor.getEnableFuncId();
                List<Integer> funcResList = alertor.func.alertor.getEnableFuncIcon();
                List<String> funcNameList = alertor.func.alertor.getEnableFuncText();
                final int[] colors = {
                        Color.parseColor("#00C2A3"),
                        Color.parseColor("#62DC00"),
                        Color.parseColor("#1FC6FF"),
                        Color.parseColor("#DA99ED")};
                // Layout rule: four cells per row, a horizontal line before every row except the
                // first, and a vertical line before every cell except the first in its row.
                int count = funcIdList.size();
                LinearLayout rowLayout = null;
                int id;
                int resId;
                int colorIndex;
                String label;
                for (int i = 0; i < count; i++) {
                    // colorIndex first holds the column, 0 to 3; it is overwritten with the color
                    // slot before the cell is built.
                    colorIndex = i % 4;
                    if (colorIndex == 0) {
                        //创建行
                        if (i / 4 > 0) {
                            //为当前行创建分割线
                            View underline = new View(context);
                            underline.setBackgroundColor(LINE_COLOR);
                            LinearLayout.LayoutParams lineLP = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    DensityUtil.getInstance(context).dp2px(0.5f));
                            gpsTable.addView(underline, lineLP);
                        }
                        rowLayout = new LinearLayout(context);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams rowLP = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        gpsTable.addView(rowLayout, rowLP);
                    }

                    if (colorIndex > 0) {
                        View spline = new View(context);
                        spline.setBackgroundColor(LINE_COLOR);
                        rowLayout.addView(spline, new LinearLayout.LayoutParams(
                                DensityUtil.getInstance(context).dp2px(0.5f),
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    id = funcIdList.get(i);
                    resId = funcResList.get(i);
                    // Colors change every two cells and cycle through four: cells 0 and 1 use
                    // colors[0], 2 and 3 use colors[1], up to cells 6 and 7 with colors[3], and
                    // cell 8 starts again at colors[0].
                    colorIndex = i / 2 % colors.length;
                    label = funcNameList.get(i);
                    LinearLayout.LayoutParams col = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    col.weight = 1;
                    rowLayout.addView(createFunctionView(id, resId, colors[colorIndex], label), col);
                }

                // Pads the last row to four columns. Example: 6 functions give 6 % 4 = 2, so 4 - 2
                // = 2 fillers, each a vertical line plus an empty weighted cell; 8 functions or 0
                // functions give 4, which fails the range check and adds nothing, so a null row is
                // never touched.
                colorIndex = 4 - count % 4;
                if (colorIndex > 0 && colorIndex < 4) {
                    for (int i = 0; i < colorIndex; ++i) {
                        View spline = new View(context);
                        spline.setBackgroundColor(LINE_COLOR);
                        rowLayout.addView(spline, new LinearLayout.LayoutParams(
                                DensityUtil.getInstance(context).dp2px(0.5f),
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        LinearLayout.LayoutParams col = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        col.weight = 1;
                        rowLayout.addView(createDividerView(), col);
                    }
                }
            }
        });
    }

    /**
     * Cell for one function: its view id is the function id, so onClick can tell the command from
     * v.getId().
     */
    private View createFunctionView(int id, int iconRes, int color, String text) {
        TextView textView = new TextView(context);
        textView.setOnClickListener(this);
        textView.setId(id);
        // The icon bitmap is recolored with a color matrix built from the cell's color.
        Bitmap bm = BitmapUtil.decodeResourceWithColorMatrix(getResources(), iconRes, BitmapUtil.colorMatrixFromColor(color));
        ViewUtils.setTopBitmap(context, bm, textView);
        textView.setCompoundDrawablePadding(DensityUtil.getInstance(context).dp2px(6.0f));
        textView.setText(text);
        textView.setTextColor(Color.parseColor("#909090"));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0,
                DensityUtil.getInstance(context).dp2px(14.0f),
                0,
                DensityUtil.getInstance(context).dp2px(10.0f));
        return textView;
    }

    /**
     * Blank filler cell for the padded part of the last row.
     */
    private View createDividerView() {
        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.parseColor("#F2F2F2"));
        return textView;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while either id is 0.
        if (alertorParams.bikeid == 0 || alertorParams.deviceid == 0) {
            return;
        }
        // Each case sets the command on alertorParams; any id not listed returns without changing
        // the prompt or sending.
        switch (v.getId()) {
            case R.id.btnFortified:
                alertorParams.fortified();
                break;
            case R.id.btnRemoval:
                alertorParams.removal();
                break;
            case R.id.btnOpenAcc:
                alertorParams.openSwitch();
                break;
            case R.id.btnCloseAcc:
                alertorParams.closeSwitch();
                break;
            case R.id.btnOpenBarrel:
                alertorParams.openBarrel();
                break;
            case R.id.btnMiddleLock:
                alertorParams.middleLock();
                break;
            case R.id.btnFindCar:
                alertorParams.findCar();
                break;
            case R.id.btnTapLock:
                alertorParams.tapLock();
                break;
            case R.id.btnOneKeyStart:
                alertorParams.oneKeyStart();
                break;
            case R.id.btnCarWarn:
                alertorParams.carAlarm();
                break;
            default:
                return;
        }

        // Shows the preparing text for the chosen command before the request goes out; later
        // results replace it.
        requestText.setText(alertorParams.getRemoteControlPrepare());
        sendCommand(alertorParams);
    }

    private void sendCommand(OperateAlertorParams params) {
        // Stops the poll of an earlier command so only the new command is tracked.
        stopPolling();
        HttpMethods.getInstance(context).operateAlertor(params, commandCallback);
    }

    /**
     * Scheduled by pollStatus and removed by stopPolling and onDestroyView.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollStatus();
        }
    };

    private void stopPolling() {
        // Resetting the counter gives each new command a full set of checks.
        pollCount = 0;
        handler.removeCallbacks(pollRunnable);
    }

    private HttpListener commandCallback = new HttpListener() {
        @Override
        public void onPrepare() {
            // Cancels a pending prompt clear so the new command's preparing text is not wiped
            // early.
            handler.removeCallbacks(clearPromptRunnable);
            stopPolling();
        }

        @Override
        public void onResult(String responseInfo) {
            if (isRemoving()) {
                return;
            }
            ResultV2 rs = new ResultV2(responseInfo);
            if (rs.isSuccess(context)) {
                // setCurrAcc receives 4 after a one-key start and -1 for every other command,
                // before the first poll compares statuses.
                if (alertorParams.isOneKeyStart()) {
                    alertorParams.setCurrAcc(4);
                } else {
                    alertorParams.setCurrAcc(-1);
                }
                // The first poll runs immediately; later ones are spaced by the Handler.
                pollStatus();
            } else {
                // A failed command replaces any earlier toast with the server message and shows
                // the failure progress text, which clears after one second.
                if (toast3 != null) {
                    toast3.cancel();
                }
                toast3 = AppUtil.makeGeneralToast(context, rs.getMessage());
                showPrompt(alertorParams.getRemoteControlProgress(false, null));
            }
        }
    };
    /**
     * Number of polls whose status did not yet match; reset by stopPolling.
     */
    private int pollCount = 0;

    private void pollStatus() {
        if (isRemoving()) {
            return;
        }
        HttpListener pollCallback = new HttpListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onResult(String responseInfo) {
                if (isRemoving()) {
                    return;
                }
                ResultV2 rs = new ResultV2(responseInfo);
                // A failed query clears the prompt and schedules no further poll, so tracking ends
                // there.
                if (rs.checkSuccess(context)) {
                    CarLocalV2Model deviceLocals = JsonUtils.parseJsonObject(rs.getData(),
                            CarLocalV2Model.class);
                    if (deviceLocals != null && deviceLocals.size() > 0) {
                        AlertStatusModel status = deviceLocals.getRuntime().get(0).getAlertor_status();
                        // Every polled status is broadcast, and this card's own receiver passes it
                        // to showAlertStatus, which is how the security text updates after a
                        // command.
                        LocalBroadcast.getInstance().sendWithParam("ACTION_SHECHEFANG", new AlertStatusEvent(bikeInfo.bike_id, status));
                        // A match shows the success progress text and ends polling.
                        if (alertorParams.isLastStatus(true, status)) {
                            showPrompt(alertorParams.getRemoteControlProgress(true, status));
                            stopPolling();
                        } else {
                            pollCount++;
                            // Trace: the first poll runs with pollCount 0; each mismatch
                            // increments it, counts 1 to 7 schedule another query 4.5 s later, and
                            // the eighth mismatch ends polling with the failure text after about
                            // 31.5 s of waiting.
                            if (pollCount > 7) {
                                showPrompt(alertorParams.getRemoteControlProgress(false, null));
                                stopPolling();
                            } else {
                                handler.postDelayed(pollRunnable, 4500);
                            }
                        }
                    }
                } else {
                    requestText.setText(null);
                }
            }
        };
        HttpMethods.getInstance(context).queryBikeLocation(new int[]{alertorParams.bikeid}, pollCallback);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the poll and the prompt
     * clear both run on it.
     */
    private Handler handler = new Handler();

    private void showPrompt(String text) {
        requestText.setText(text);
        // Restarting the one-second clear means only the latest prompt decides when the text
        // empties.
        handler.removeCallbacks(clearPromptRunnable);
        handler.postDelayed(clearPromptRunnable, 1000);
    }

    //清除提示文本
    Runnable clearPromptRunnable = new Runnable() {

        @Override
        public void run() {
            requestText.setText(null);
        }
    };


    @Override
    public int getLayoutWeight() {
        return Codes.TYPE_THIRD;
    }

    private LocalBroadcast.OnEvent eventReceiver = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam broadcastParam) {
            // Events are ignored while the fragment is being removed or before a bike is known.
            if (isRemoving()) {
                return;
            }
            if (bikeInfo == null) {
                return;
            }
            if ("RemoteControlAction".equals(action)) {

            } else if ("ACTION_SHECHEFANG".equals(action)) {
                AlertStatusEvent alertStatusEvent = (AlertStatusEvent) broadcastParam;
                // The event's type is compared with this bike's id, so statuses for other bikes
                // are dropped.
                if (alertStatusEvent.getType() == bikeInfo.bike_id) {
                    showAlertStatus(alertStatusEvent.getStatus());
                }
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{"RemoteControlAction", "ACTION_SHECHEFANG"};
        }
    };

    private int getNetIcon() {
        // One network icon is used for a checked switch and another for an unchecked one.
        if (gpsBleSwitch.isChecked()) {
            return R.drawable.ic_net_5;
        } else {
            return R.drawable.ic_net_0;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Child 0 of the switcher is shown when checked and child 1 otherwise, and the GPS and BLE
        // tables swap visibility to match.
        modeSwitcher.setDisplayedChild(isChecked ? 0 : 1);
        //GPS布局显示GPS功能,BLE布局显示BLE功能
        modeSwitcher.findViewById(R.id.tableGps).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        modeSwitcher.findViewById(R.id.tableBle).setVisibility(isChecked ? View.GONE : View.VISIBLE);
        // Re-applies the current mode so the icons and signal text follow the new switch state.
        applyMode(currentMode);
    }

    private void applyMode(int mode) {
        // The default mode hides the switch and both icons and forces the switch on; the BLE mode
        // hides the switch and network icon and forces it off; other modes leave these as they
        // are.
        if (mode == MODE_DEFAULT) {
            gpsBleSwitch.setVisibility(View.GONE);
            bleIcon.setVisibility(View.GONE);
            gpsBleSwitch.setChecked(true);
            networkIcon.setVisibility(View.GONE);
        } else if (mode == MODE_BLE) {
            gpsBleSwitch.setVisibility(View.GONE);
            networkIcon.setVisibility(View.GONE);
            gpsBleSwitch.setChecked(false);
        }
        // The signal text is hidden in every mode, though its color and text are still set below
        // from the switch state.
        signalInfoText.setVisibility(View.GONE);
        networkIcon.setImageResource(getNetIcon());
        if (gpsBleSwitch.isChecked()) {
            bleIcon.setImageResource(R.drawable.ic_ble_close);
            signalInfoText.setTextColor(getResources().getColor(R.color.color_gps));
            signalInfoText.setText("网络信号已连接");
        } else {
            bleIcon.setImageResource(R.drawable.ic_ble_open);
            signalInfoText.setTextColor(getResources().getColor(R.color.color_ble));
            signalInfoText.setText("蓝牙信号已连接");
        }
    }
}
