/*
 * Lets the logged-in user change their real name. The field is prefilled from the caller's text
 * only when a real name is already stored. Saving trims the text, validates it and copies the
 * stored user info into UserInfoParams with the new name. The profile update is sent only from
 * inside the Runnable given to params.getIconCallback. On success, the name goes back to the
 * caller under param.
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
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 编辑真实姓名
 */
public class EditRealNameActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_real_name);

        titleBar.bindActivityHeader(this);
        titleBar.setTitleRes(R.string.title_real_name);
        titleBar.setBackButton(this);
        titleBar.setRightText(getString(R.string.btn_save), this);

        nameInput = (EditText) findViewById(R.id.et);
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE); // 设置完成按钮
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveRealName(nameInput.getText().toString().trim());
                }
                // Returning false keeps the editor's default Done handling after the save starts.
                return false;
            }
        });

        // The caller passes the row's text, which is a placeholder while no name is stored.
        String name = getIntent().getStringExtra("param");
        UserInfoModel user = UserInfoStorage.getInstance().getUserInfo();
        // With no stored real name, the field is cleared even though the caller passed text. For
        // example, a row showing a placeholder gives an empty field rather than the placeholder.
        if (name == null || user == null || TextUtils.isEmpty(user.getUser_info().getReal_name())) {
            nameInput.setText("");
        } else {
            nameInput.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        saveRealName(nameInput.getText().toString().trim());
    }

    /**
     * Called with the trimmed field text by both the header's save text and the keyboard's Done
     * key.
     */
    private void saveRealName(final String name) {
        // A non-empty message means the name failed validation; it is shown and nothing is sent.
        String verify = InputValidator.validateName(name);
        if (!TextUtils.isEmpty(verify)) {
            showToast(verify);
            return;
        }

        UserInfoModel user = UserInfoStorage.getInstance().getUserInfo();
        final UserInfoParams params = new UserInfoParams(user.getUser_info());
        params.setReal_name(name);

        // Loading is shown here rather than in onPrepare, so it also covers the wait before
        // getIconCallback runs the Runnable.
        showLoading2();
        // The update request is built and sent only when this Runnable runs.
        params.getIconCallback(context, new Runnable() {
            @Override
            public void run() {
                HttpMethods.getInstance(context).updateUserProfile(params, new HttpListener() {
                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onResult(String result) {
                        // Loading is hidden on every result; on failure the screen stays open with
                        // the typed name.
                        hideLoading2();

                        ResultV2 r = new ResultV2(result);
                        if (r.checkSuccess(context)) {
                            Intent intent = new Intent();
                            intent.putExtra("param", name);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }
        });
    }
}
