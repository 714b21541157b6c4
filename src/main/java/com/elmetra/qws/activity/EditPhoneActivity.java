/*
 * Lets the user change a bike's service phone number. The bike id, a type flag and the current
 * number arrive as intent extras. Saving, from the header's save text or the keyboard's Done key,
 * trims and validates the number. The number then either goes straight back to the caller or is
 * sent with updateBikeProfile. After a successful update, the result holds the number plus the
 * bike's feature completeness and pictures, read from storage.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.model.UpdateBikeProfileModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 编辑车辆售后电话
 */
public class EditPhoneActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();
    private EditText phoneInput;
    private int bikeId;
    /**
     * 1: the bike is not created yet, the number only goes back to the caller
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone);

        // A missing bike id reads as 0, which sends saving down the return-only path in savePhone.
        bikeId = getIntent().getIntExtra("param_bike_id", 0);
        type = getIntent().getIntExtra("type", 0);
        // Null when the caller passes no number; the field then starts empty.
        CharSequence phone = getIntent().getCharSequenceExtra("param_phone");

        titleBar.bindActivityHeader(this);
        titleBar.setTitleRes(R.string.title_edit_phone);
        titleBar.setBackButton(this);
        titleBar.setRightText(getString(R.string.btn_save), this);

        phoneInput = (EditText) findViewById(R.id.et);
        if (phone != null) {
            phoneInput.setText(phone);
            // Puts the cursor after the prefilled number, so typing goes to its end.
            phoneInput.setSelection(phone.length());
        }
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    savePhone(phoneInput.getText().toString().trim());
                }
                // Returning false leaves the event unconsumed, so the editor's default Done
                // handling still runs after the save starts.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        savePhone(phoneInput.getText().toString().trim());
    }

    private void savePhone(final String phone) {
        // Yields an error message for an invalid number and an empty or null one otherwise;
        // TextUtils.isEmpty treats both empty and null as valid.
        String msg = InputValidator.validateTelephone(phone);
        if (!TextUtils.isEmpty(msg)) {
            showToast(msg);
            return;
        }

        // No request is made here, and the caller receives the trimmed number under param_phone.
        if (type == 1 || bikeId <= 0) {
            Intent intent = new Intent();
            intent.putExtra("param_phone", phone);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // The request starts from the stored bike's data, and only the service number is replaced
        // before sending.
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        UpdateBikeProfileParamsV2 params = new UpdateBikeProfileParamsV2(bike);
        params.updateServiceNum(phone);

        HttpMethods.getInstance(context).updateBikeProfile(params, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                // Loading is hidden whatever the outcome; when checkSuccess fails, the screen
                // stays open for another try.
                hideLoading2();
                ResultV2 r = new ResultV2(result);
                if (r.checkSuccess(context)) {
                    // The answer is the refreshed bike, already stored: completeness and
                    // pictures are read from there.
                    BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
                    UpdateBikeProfileModel data = new UpdateBikeProfileModel();
                    data.featureintegrity = bike.feature.integrity;
                    data.picture = bike.feature.pictures;

                    Intent intent = new Intent();
                    // The caller gets the refreshed feature data under param and the number under
                    // param_phone in the same intent.
                    intent.putExtra("param", data);
                    intent.putExtra("param_phone", phone);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }
}
