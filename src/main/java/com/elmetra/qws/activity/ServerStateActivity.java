/*
 * Shows the service state of one device on a bike: the service end date, the days remaining
 * coloured by state, the warranty, whether service can be bought, and customer-service contacts
 * from the brand channel's theme. onCreate reads the bike and device from UserInfoStorage using
 * intent extras, then fills the views through updateServiceState and showCustomerService.
 * onActivityResult reloads the device after REQUEST_DEVICE_UPDATE and refreshes the same views.
 * updateInsurance, fed by requestInsurance's parsed response, switches among three insurance
 * panels. Buttons are disabled whenever app returns a non-null disabled message for their
 * function.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.ChannelModel;
import com.elmetra.qws.model.InsuranceStatusModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.DeviceInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.ThemeStorage;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;

@Deprecated
public class ServerStateActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Request code whose OK result carries the updated bike's "param_id" and triggers a refresh.
     */
    public static final int REQUEST_DEVICE_UPDATE = 1;
    private HeaderBar titleBar = new HeaderBar();

    private TextView serviceDateText;
    private TextView remainingText;
    private TextView warrantyEndText;

    private View callCustomerView;
    private TextView customerPhoneText;
    private View websiteView; // 网站
    private TextView websiteText;

    private View phoneServiceView;
    private TextView phoneServiceText;
    private TextView buyServiceText;
    private View buyServerView;

    /**
     * Bike id from the intent, default 0. Its string form is compared with returned ids in
     * onActivityResult.
     */
    private int bikeId;
    /**
     * Index into bike.devices, or -1 (the default) to use the bike's main device.
     */
    private int devId;
    private DeviceInfoModel device;
    private BikeInfoModel bike;

    private View noInsuranceView;
    private View hasInsuranceView;
    private View insuranceDueToView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_state);
        titleBar.bindActivityHeader(this);
        titleBar.setTitleRes(R.string.title_server_state);
        titleBar.setBackButton(this);

        serviceDateText = (TextView) findViewById(R.id.tvServerDate);
        remainingText = (TextView) findViewById(R.id.tvServiceRemaining);
        warrantyEndText = (TextView) findViewById(R.id.tvDevWarrantyEndDate);

        noInsuranceView = findViewById(R.id.layoutNoInsurance);
        hasInsuranceView = findViewById(R.id.layoutHasInsurance);
        insuranceDueToView = findViewById(R.id.layoutInsuranceDueTo);

        phoneServiceText = (TextView) findViewById(R.id.tvPhoneService);
        websiteText = (TextView) findViewById(R.id.tvWebSite);

        buyServiceText = (TextView) findViewById(R.id.tvBuyService);

        phoneServiceView = findViewById(R.id.btnPhoneService);
        websiteView = findViewById(R.id.btnWebSite);

        customerPhoneText = (TextView) findViewById(R.id.tvCustomerPhoneService);
        callCustomerView = findViewById(R.id.btnCustomerPhoneService);

        buyServerView = findViewById(R.id.btnBuyServer);

        // A non-null disabled message means the function is turned off. The button is disabled but
        // still gets its click listener below.
        boolean disableFunction = app.getFuncDisabledMessage("servicestatus_buy") != null;
        if (disableFunction) {
            buyServerView.setEnabled(false);
        }

        disableFunction = app.getFuncDisabledMessage("servicestatus_call") != null;
        if (disableFunction) {
            phoneServiceView.setEnabled(false);
        }

        phoneServiceView.setOnClickListener(this);
        websiteView.setOnClickListener(this);
        callCustomerView.setOnClickListener(this);
        buyServerView.setOnClickListener(this);

        findViewById(R.id.btnInsuranceDetail).setOnClickListener(this);

        findViewById(R.id.layoutInsurance).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTitleInsurance).setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        bikeId = intent.getIntExtra("param_bike_id", 0);
        devId = intent.getIntExtra("param_dev_id", -1);
        bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);

        // A negative devId selects the main device; otherwise the extra is used directly as an
        // index into bike.devices.
        if (devId < 0) {
            device = bike.getMainDevice();
        } else {
            device = bike.devices[devId];
        }

        // Without a device, the service, warranty and customer views keep their layout defaults.
        if (device != null) {
            warrantyEndText.setText(device.warranty);

            updateServiceState(device);

            showCustomerService();
        }
        
        // The insurance section ends onCreate hidden, whatever was set above; only updateInsurance
        // can show it again.
        findViewById(R.id.layoutInsurance).setVisibility(View.GONE);
        findViewById(R.id.layoutTitleInsurance).setVisibility(View.GONE);

    }

    /**
     * Looks up the theme for the bike's brand channel; with no theme, the customer block is left
     * as laid out.
     */
    private void showCustomerService(){
        ChannelModel channel = ThemeStorage.getInstance(context).getTheme(bike.brand.channel);
        if (channel != null) {
            View view = findViewById(R.id.layoutCustomer);

            ChannelModel.ChannelInfoModel info = channel.channel_info;
            boolean hasPhone = !TextUtils.isEmpty(info.servicenum);
            boolean hasWebsite = !TextUtils.isEmpty(info.weburl);;

            // The block is hidden when the channel has neither a service number nor a website.
            // Otherwise the title becomes the channel name plus "服务".
            if (hasPhone || hasWebsite) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
                return;
            }

            TextView titleText = (TextView) findViewById(R.id.tvCustomer);
            titleText.setText(info.name + "服务");
            if (hasPhone) {
                callCustomerView.setVisibility(View.VISIBLE);
                customerPhoneText.setText(info.servicenum);
            }

            if (hasWebsite) {
                websiteView.setVisibility(View.VISIBLE);
                websiteText.setText(info.weburl);
            }

            // The divider is shown only when both the phone row and the website row are visible.
            if (hasPhone && hasWebsite) {
                View linearView = findViewById(R.id.viewLinear);
                linearView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the end date (empty for a null date) and the remaining-days text. It then picks the
     * colour and buy-button state by checking warn, due and not-in-use in that order, so the first
     * true check wins.
     */
    private void updateServiceState(DeviceInfoModel device) {
        serviceDateText.setText(DateUtils.nullDateToEmpty(device.service.end_date));
        remainingText.setText(device.showServiceEndDays());

        if (device.isServiceWarn()) {
            remainingText.setTextColor(getResources().getColor(R.color.orange));
            // The warning and due states re-enable the buy button even if servicestatus_buy
            // disabled it in onCreate, because this runs later.
            buyServerView.setOnClickListener(this);
            buyServerView.setEnabled(true);

        } else if (device.isServiceDueTo()) {
            // 0xFFFF0000 is opaque red in ARGB; 0xFF000000 below is opaque black.
            remainingText.setTextColor(0xFFFF0000);
            buyServerView.setOnClickListener(this);
            buyServerView.setEnabled(true);

        } else if (device.isServiceNotUse()) {
            remainingText.setTextColor(0xFFFF0000);
            // A device not in use cannot buy service here. The text asks the user to call, the
            // right drawable is set with 0, and the click listener is removed.
            buyServiceText.setText("请致电客户重新开通服务");

            ViewUtils.setRightDrawable(context, 0, buyServiceText);
            buyServerView.setOnClickListener(null);
            buyServerView.setEnabled(false);
        } else {
            remainingText.setTextColor(0xFF000000);
        }

        // For devices this check flags, the server-info block is hidden and its title is
        // relabelled "设备保修".
        if (device.isChinaMobileDev()) {
            findViewById(R.id.layoutServerInfo).setVisibility(View.GONE);
            TextView mTextViewServer = ((TextView) findViewById(R.id.tvServerInfo));
            mTextViewServer.setText("设备保修");
        } else {
            findViewById(R.id.layoutServerInfo).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null model, or one with none of the three insurance kinds, shows the no-insurance panel
     * and hides the whole insurance section.
     */
    private void updateInsurance(InsuranceStatusModel model) {

        boolean hasInsurace = (model == null ? false
                : (model.hasPainsurance() || model.hasTplinsurance() || model.hasComprehensive()));

        if (hasInsurace) {
            findViewById(R.id.layoutInsurance).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutTitleInsurance).setVisibility(View.VISIBLE);
            // When every policy has expired, only the due panel shows, and its existing text is
            // reparsed as HTML.
            if (model.isAllDueTo()) {
                noInsuranceView.setVisibility(View.GONE);
                hasInsuranceView.setVisibility(View.GONE);
                insuranceDueToView.setVisibility(View.VISIBLE);
                TextView tvAllDueTo = (TextView) insuranceDueToView.findViewById(R.id.tvAlldueTo);
                tvAllDueTo.setText(Html.fromHtml(tvAllDueTo.getText().toString()));
                if (app.getFuncDisabledMessage("insurance") == null) {
                    insuranceDueToView.findViewById(R.id.btnInsuranceDetail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            } else {
                noInsuranceView.setVisibility(View.GONE);
                hasInsuranceView.setVisibility(View.VISIBLE);
                insuranceDueToView.setVisibility(View.GONE);

                if (app.getFuncDisabledMessage("insurance") != null) {
                    hasInsuranceView.findViewById(R.id.btnInsuranceDetail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }

                // Rows are appended to layoutInsurances, one per policy whose insurance field is
                // "1". Each row shows the two strings getDueToDesc returns for today's date
                // formatted as yyyy-MM-dd.
                LinearLayout layoutInsurances = (LinearLayout) hasInsuranceView.findViewById(R.id.layoutInsurances);
                InsuranceStatusModel.InsuranceInfoModel[] insurances = model.user_insurance;
                if (insurances != null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    String now = DateUtils.formatNow("yyyy-MM-dd");
                    for (InsuranceStatusModel.InsuranceInfoModel insurance : insurances) {
                        if ("1".equals(insurance.insurance)) {
                            View view = inflater.inflate(R.layout.item_insure_info, null);
                            layoutInsurances.addView(view);
                            TextView tvInsure1 = (TextView) view.findViewById(R.id.tvInsure1);
                            TextView tvInsure2 = (TextView) view.findViewById(R.id.tvInsure2);
                            String[] descInsurance = insurance.getDueToDesc(now);
                            tvInsure1.setText(descInsurance[0]);
                            tvInsure2.setText(descInsurance[1]);
                        }
                    }
                }
            }

        } else {
            noInsuranceView.setVisibility(View.VISIBLE);
            hasInsuranceView.setVisibility(View.GONE);
            insuranceDueToView.setVisibility(View.GONE);
            findViewById(R.id.layoutInsurance).setVisibility(View.GONE);
            findViewById(R.id.layoutTitleInsurance).setVisibility(View.GONE);
        }
    }

    /**
     * Shows loading while fetching; only a successful result is parsed into InsuranceStatusModel
     * and passed to updateInsurance.
     */
    private void requestInsurance() {
        helper = HttpMethods.getInstance(context)
                .getInsuranceStatus(new HttpListener() {
                    @Override
                    public void onPrepare() {
                        showLoading2();
                    }

                    @Override
                    public void onResult(String result) {
                        hideLoading2();
                        ResultV2 entity = new ResultV2(result);
                        if (entity.checkSuccess(context)) {
                            InsuranceStatusModel model = JsonUtils
                                    .parseJsonObject(entity.getData(), InsuranceStatusModel.class);
                            updateInsurance(model);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBuyServer:
                // Opens the buy-service flow for this bike with the fixed arguments 0 and 1.
                CreateOrderActivity.launchBuyServiceActivity(this,bikeId, 0, 1);
                break;

            case R.id.btnPhoneService:
                UserInfoModel user = app.getUserInfo();
                // This call button checks the user's own function flag at click time, in addition
                // to the flag read in onCreate. If the flag is off, it shows the user's disabled
                // info instead of dialling.
                if (!user.funcEnable("servicestatus_call")) {
                    AppUtil.makeGeneralToast(this, user.getFuncDisabledInfo());
                    return;
                }
                AppUtil.dialPhone(context, phoneServiceText.getText().toString());
                break;
            case R.id.btnWebSite:
                OptionActivity.startWeb(context, websiteText.getText().toString());
                break;
            case R.id.btnCustomerPhoneService:
                AppUtil.dialPhone(context, customerPhoneText.getText().toString());
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_DEVICE_UPDATE is handled, and it is first passed on to
        // this screen's caller.
        if (resultCode == RESULT_OK && REQUEST_DEVICE_UPDATE == requestCode) {
            setResult(RESULT_OK, data);
            String bikeSrcId = String.valueOf(bikeId);
            String id = data.getStringExtra("param_id");
            // The device is reloaded only when the returned id matches; for example, bikeId 12
            // matches "12". It is re-resolved by the same devId rule as in onCreate.
            if (bikeSrcId.equals(id)) {
                if (devId < 0) {
                    device = UserInfoStorage.getInstance().getBikeInfo(bikeId).getMainDevice();
                } else {
                    device = UserInfoStorage.getInstance().getBikeInfo(bikeId).devices[devId];
                }

                if (device != null) {
                    updateServiceState(device);
                }
            }
        }
    }

}
