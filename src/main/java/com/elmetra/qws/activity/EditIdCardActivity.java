/*
 * Edits the user's ID card number and returns it to the caller. The input is pre-filled from the
 * "param" extra, and both the keyboard's done action and the header's right text call saveIdCard.
 * That method validates the number, copies the stored user info into update parameters and
 * replaces the card number. It then waits for params.getIconCallback to run its Runnable before
 * sending the profile update. On success the number goes back as the result under "param" and the
 * screen closes.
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
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.params.user.UserInfoParams;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 编辑身份证号码
 */
public class EditIdCardActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();
    private EditText cardNoInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_id_cardno);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);
        titleBar.setRightText("", this);

        cardNoInput = (EditText) findViewById(R.id.et);
        cardNoInput.setImeOptions(EditorInfo.IME_ACTION_DONE); // 设置完成按钮
        cardNoInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String cardNo = cardNoInput.getText().toString().trim();
                    saveIdCard(cardNo);
                }
                return false;
            }
        });

        // The extra must be present: a missing one makes the equals call below throw a
        // NullPointerException.
        String name = getIntent().getStringExtra("param");
        if (name.equals("")) {
            cardNoInput.setText("");
        } else {
            cardNoInput.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        String cardNo = cardNoInput.getText().toString().trim();
        saveIdCard(cardNo);
    }

    private void saveIdCard(final String cardNo) {
        String verify = InputValidator.validateIdCard(cardNo);
        // A non-empty message means the number is invalid; it is shown and no request is made.
        if (!TextUtils.isEmpty(verify)) {
            showToast(verify);
            return;
        }

        UserInfoModel user = UserInfoStorage.getInstance().getUserInfo();
        // Starting from the stored user info keeps the user's other profile fields in the update,
        // so only the card number changes.
        final UserInfoParams params = new UserInfoParams(user.getUser_info());
        params.setId_card_no(cardNo);

        // Shown here rather than in the request's onPrepare, so it also covers the wait for
        // getIconCallback.
        showLoading2();
        // The update request is issued only when getIconCallback runs this Runnable, so it follows
        // whatever preparation that call performs.
        params.getIconCallback(context, new Runnable() {
            @Override
            public void run() {
                HttpMethods.getInstance(context).updateUserProfile(params, new HttpListener() {
                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onResult(String result) {
                        hideLoading2();

                        ResultV2 r = new ResultV2(result);
                        // On failure the loading view is gone but the screen stays open with the
                        // entered number, so the user can retry.
                        if (r.checkSuccess(context)) {
                            Intent intent = new Intent();
                            intent.putExtra("param", cardNo);
                            setResult(RESULT_OK, intent);
                            AppUtil.makeGeneralToast(context, "");
                            finish();
                        }
                    }
                });
            }
        });
    }
}
