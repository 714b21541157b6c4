/*
 * Collects and submits a lost-bike report for one bike, either as a fresh report or as a
 * resubmission of an existing lost record. onCreate reads the bike id, an optional position and
 * description, and an optional record id from the intent. It then fills the form from the user
 * profile or from the newest server record, and starts loading the bike's feature data. The
 * location and feature picker screens return through onActivityResult and update the shared
 * fields. Submission validates the loaded features, sends the report and refreshes the bike list,
 * then opens the revelation screen, whose OK result finishes this activity.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.event.SecurityEvent;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.BikeLostRecordModel;
import com.elmetra.qws.model.DevFeatureModel;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.model.ReportBikeLostModel;
import com.elmetra.qws.model.UpdateBikeProfileModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.params.ReportBikeLostParams;
import com.elmetra.qws.ui.DateTimePickerDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 上报丢车信息界面
 */
public class LossCarInfoActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each one
     * maps to one child screen.
     */
    public static final int REQUEST_LOCATION = 1;
    public static final int REQUEST_DEV_FEATURE = 2;
    public static final int REQUEST_REVELATION = 3;

    private EditText phoneView;
    private EditText contactView;
    private TextView devFeatureView;
    private TextView lossTimeView;
    private EditText lossLocationView;

    private HeaderBar titleBar = new HeaderBar();

    private UserInfoModel userInfo;
    /**
     * Read from the intent, and -1 when absent; used to look up bikeInfo in UserInfoStorage and to
     * tag the security broadcast.
     */
    private int bikeId;
    private BikeInfoModel bikeInfo;
    /**
     * Null until loadDevFeature gets a successful response; submitReport refuses to send while it
     * is null.
     */
    private DevFeatureModel devFeature;
    /**
     * Positive only when resubmitting an existing record. After a successful submit it holds the
     * id the server returned, so later submits carry it and the time check in onClick applies.
     */
    private int lostId;
    /**
     * Coordinates of the loss, set by the fragment caller, by the newest server record or by the
     * location picker; they are copied into the report only when non-null.
     */
    private PositionModel lossPosition;
    private String lossLocationDesc;

    /**
     * 以已有的丢车记录id启动
     */
    public static void start(Activity activity, int bikeId, int lostId, int requestCode) {
        // Opens the form for an existing record. The caller's requestCode receives RESULT_OK once
        // a report has been submitted and the bike list refreshed.
        Intent intent = new Intent(activity, LossCarInfoActivity.class);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param_id", lostId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * fragment调用
     */
    public static void start(Fragment fragment, int bikeId, PositionModel position, String desc, int requstCode) {
        // Opens a fresh form prefilled with a position and its text description; no record id is
        // put, so lostId falls back to -1 and hasLostRecord() is false.
        Intent intent = new Intent(fragment.getContext(), LossCarInfoActivity.class);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param_location", position);
        intent.putExtra("param1", desc);
        fragment.startActivityForResult(intent, requstCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loss_car_info);

        // Both start variants are read with the same keys; missing extras leave bikeId and lostId
        // at -1 and lossPosition and lossLocationDesc null.
        bikeId = getIntent().getIntExtra("param_bike_id", -1);
        bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        lossPosition = (PositionModel) getIntent().getSerializableExtra("param_location");
        lossLocationDesc = getIntent().getStringExtra("param1");
        lostId = getIntent().getIntExtra("param_id", -1);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("丢车信息");
        titleBar.setBackButton(this);

        phoneView = (EditText) findViewById(R.id.etPhone);
        contactView = (EditText) findViewById(R.id.etContact);
        devFeatureView = (TextView) findViewById(R.id.tvDevFeature);
        lossTimeView = (TextView) findViewById(R.id.tvLossTime);
        lossLocationView = (EditText) findViewById(R.id.etLossDevLocation);

        findViewById(R.id.btnLossDevLocation).setOnClickListener(this);
        findViewById(R.id.layoutDevFeature).setOnClickListener(this);
        findViewById(R.id.layoutLossTime).setOnClickListener(this);
        findViewById(R.id.btnReleaseRevelation).setOnClickListener(this);

        userInfo= app.getUserInfo();
        // Shows the cached integrity right away, for example integrity 80 gives "完整度80%"; the
        // value returned by the feature editor replaces it later.
        devFeatureView.setText(String.format("完整度%s", bikeInfo.feature.integrity + "%"));
        // An existing record is filled in asynchronously from the server. Otherwise the form
        // defaults to the account phone, the passed description and the current time, plus the
        // real name when one is set.
        if(hasLostRecord()){
            loadLostRecord();
        } else {
            phoneView.setText(userInfo.getUser_info().getPhone_num());
            lossLocationView.setText(lossLocationDesc);
            lossTimeView.setText(DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm"));

            if(!TextUtils.isEmpty(userInfo.getUser_info().getReal_name())){
                contactView.setText(userInfo.getUser_info().getReal_name());
            }
        }

        // Runs in both branches because submitReport needs devFeature however the form was filled.
        loadDevFeature();
    }

    /**
     * 是否已有丢车记录（lostId > 0）
     */
    private boolean hasLostRecord() {
        return lostId > 0;
    }

    /**
     * 加载完成度
     */
    private void loadDevFeature() {
        // On success the parsed model replaces devFeature; on failure the old value stays (null on
        // the first load), which blocks submission.
        HttpMethods.getInstance(context).getBikeFeature(bikeInfo.bike_id, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                hideLoading2();
                ResultV2 ret = new ResultV2(result);
                if (ret.isSuccess(context)) {
                    devFeature = JsonUtils.parseJsonObject(ret.getData(), DevFeatureModel.class);
                }
            }
        });
    }

    /**
     * 加载历史上报记录
     */
    private void loadLostRecord() {
        HttpMethods.getInstance(context).getLostRecords(bikeInfo.bike_id, lostId, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String data) {
                hideLoading2();
                ResultV2 ret = new ResultV2(data);
                if (ret.isSuccess(context)) {
                    BikeLostRecordModel record = JsonUtils.parseJsonObject(ret.getData(), BikeLostRecordModel.class);
                    // Only the newest entry of the returned record is used to fill the form.
                    BikeLostRecordModel.BikeLostRecord lastRecord = record.getNewestBikeLostRecord();
                    if(lastRecord!=null){
                        // Keeps the first 16 characters, the length of "yyyy-MM-dd HH:mm", so the
                        // time picker can parse the text back with that pattern.
                        lossTimeView.setText(lastRecord.reporttime.substring(0,16));
                        // The tag keeps the reported time as the upper bound that is checked when
                        // the user picks a new time for a resubmission.
                        lossTimeView.setTag(lossTimeView.getText());
                        contactView.setText(lastRecord.contact);
                        phoneView.setText(lastRecord.phonenum);

                        // A new PositionModel is built, so the report coordinates come from the
                        // record rather than from any position passed in the intent.
                        lossPosition = new PositionModel();
                        lossPosition.lati = lastRecord.lostlati;
                        lossPosition.longi = lastRecord.lostlongi;
                        lossLocationView.setText(lastRecord.lostlocdesc);
                        lossLocationDesc = lastRecord.lostlocdesc;
                    }
                } else {
                    // On failure the field falls back to the current time instead of being left
                    // blank.
                    lossTimeView.setText(DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm"));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layoutDevFeature) {
            Intent feature = new Intent(context, DevFeatureActivity.class);
            feature.putExtra("type", 2);
            feature.putExtra("param", bikeInfo);
            startActivityForResult(feature, REQUEST_DEV_FEATURE);
        } else if (id == R.id.btnLossDevLocation) {
            OptionActivity.startLocationInfo(this, lossPosition, lossLocationDesc, REQUEST_LOCATION);
        } else if (id == R.id.layoutLossTime) {
            // Seeds the picker with the time shown; an empty or unparsable text falls back to now.
            String current = lossTimeView.getText().toString();
            Date date;
            if (TextUtils.isEmpty(current)) {
                date = new Date();
            } else {
                try {
                    date = DateUtils.parseDate(current, "yyyy-MM-dd HH:mm");
                } catch (ParseException e) {
                    date = new Date();
                }
            }

            new DateTimePickerDialog(context, date, new DateTimePickerDialog.OnDateTimeSetListener() {
                @Override
                public void onDateSelected(Date date) {
                    // A picked time in the future is clamped to now before it is formatted.
                    Calendar now = Calendar.getInstance();
                    if(date.getTime()> now.getTime().getTime()){
                        date = now.getTime();
                    }
                    String time = DateUtils.formatDate(date,"yyyy-MM-dd HH:mm");
                    // For a resubmission the new time may not be later than the tag time. Both
                    // strings share the fixed-width "yyyy-MM-dd HH:mm" pattern, so compareTo
                    // orders them by time; a later pick is rejected with a toast and the tag time
                    // is restored. With no tag, any clamped time is accepted.
                    if(hasLostRecord()&&lossTimeView.getTag()!=null && lossTimeView.getTag().toString().compareTo(time)<0){
                        AppUtil.showToast(context,"重发启事时间不能大于第一次丢车上报时间！");
                        lossTimeView.setText(lossTimeView.getTag().toString());
                    } else {
                        lossTimeView.setText(time);
                    }
                }
            }).show();

        } else if (id == R.id.btnReleaseRevelation) {//发布启示
            submitReport();
        }
    }

    /**
     * 提交上报
     */
    private void submitReport() {
        // Checks run in order: features loaded, features complete (a non-null check() result is
        // the message shown), then a brand on the bike. Any failure stops before a request is
        // sent.
        if(devFeature==null){
            AppUtil.showToast(context, "数据获取中，请返回后重试！");
            return;
        }
        String checkResult = devFeature.check();//检查标记信息
        if (checkResult != null) {
            AppUtil.showToast(LossCarInfoActivity.this, checkResult);
            return;
        }

        if (!bikeInfo.hasBrand()) {
            AppUtil.showToast(LossCarInfoActivity.this, "请完善车辆特征信息！");
            return;
        }

        // Two chained requests: report the loss, then, on success, reload the bike list so the
        // cached bikeInfo reflects the new state. The header spinner started here stays up until
        // the second response arrives or the first one fails.
        helper = HttpMethods.getInstance(context).reportBikeLost(bikeInfo.bike_id, buildReportParams(), new HttpListener() {
            private ReportBikeLostModel report;

            @Override
            public void onPrepare() {
                titleBar.showLoading();
            }

            @Override
            public void onResult(String data) {
                ResultV2 ret = new ResultV2(data);
                if (ret.checkSuccess(context)) {
                    report = JsonUtils.parseJsonObject(ret.getData(), ReportBikeLostModel.class);
                    // Storing the returned id makes any later submit from this screen a
                    // resubmission.
                    lostId = report.lostid;

                    //发送安全状态本地广播
                    LocalBroadcast.getInstance().sendWithParam("action_security",
                            new SecurityEvent(bikeId, true, 0));

                    // The inner onPrepare does nothing because the spinner from the outer request
                    // is still showing.
                    helper = HttpMethods.getInstance(context).getBikeListForId(bikeInfo.bike_id, new HttpListener() {
                        @Override
                        public void onPrepare() {
                        }

                        @Override
                        public void onResult(String data) {
                            titleBar.hideLoading();
                            ResultV2 ret = new ResultV2(data);
                            if (ret.checkSuccess(context)) {
                                // Re-reads the bike from storage after the list reload so the next
                                // screen gets the updated record.
                                bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);

                                Intent intent = new Intent(context, FindCarRevelationActivity.class);
                                intent.putExtra("param1", report);
                                intent.putExtra("param2", devFeature);
                                intent.putExtra("param", bikeInfo);
                                startActivityForResult(intent, REQUEST_REVELATION);
                                // Setting the result here means the caller receives RESULT_OK
                                // whenever this screen finishes afterwards, including through the
                                // REQUEST_REVELATION branch.
                                setResult(RESULT_OK);
                                LocalBroadcast.getInstance().send("action_lost_car");
                            }
                        }
                    });
                } else {
                    titleBar.hideLoading();
                }
            }
        });
    }

    /**
     * 构造上报参数
     */
    private ReportBikeLostParams buildReportParams() {
        ReportBikeLostParams params = new ReportBikeLostParams();
        // lostid keeps its default unless a record id is known, which tells a new report apart
        // from a resubmission.
        if(lostId>0){
            params.lostid = lostId;
        }
        // Location fields are sent only together with coordinates. The description comes from the
        // editable field rather than lossLocationDesc, so the user's edits are included.
        if (lossPosition != null) {
            params.lostlongi = lossPosition.longi;
            params.lostlati = lossPosition.lati;
            params.lostlocdesc = lossLocationView.getText().toString();
        }
        // Time and contact fields are sent as shown, with no empty check here.
        params.losttime = lossTimeView.getText().toString();
        params.contact = contactView.getText().toString();
        params.phonenum = phoneView.getText().toString();
        return params;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, which leaves the form unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_LOCATION) {
                // The picker returns the coordinates under "param_location" and the description
                // under "param".
                lossPosition = (PositionModel) data.getSerializableExtra("param_location");
                lossLocationView.setText(data.getStringExtra("param"));
            } else if (requestCode == REQUEST_DEV_FEATURE) {
                UpdateBikeProfileModel feature = (UpdateBikeProfileModel) data.getSerializableExtra("param");
                devFeatureView.setText(String.format("完整度%s", feature.featureintegrity + "%"));

                // After the feature editor returns, the cached bike is re-read and devFeature
                // reloaded so the next submit validates the edited features.
                bikeInfo = UserInfoStorage.getInstance().getBikeInfo(bikeInfo.bike_id);
                loadDevFeature();
            } else if (requestCode == REQUEST_REVELATION)  {
                // The revelation screen returned OK, so the report flow is complete.
                finish();
            }
        }
    }
}
