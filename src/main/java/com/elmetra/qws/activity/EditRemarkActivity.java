/*
 * Edits the remark name shown for a bike's user. The original remark, bike id and user id come
 * from intent extras. Saving from the header or the keyboard's Done key trims the text. An
 * unchanged remark just closes the screen. Any other remark is sent with commentUser, and on
 * success it is returned under param with a saved toast.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 编辑车辆用户的备注名
 */
public class EditRemarkActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();
    private EditText remarkInput;
    private int bikeId;
    private int userId;
    /**
     * Kept to compare against on save; it is null when the caller passes no remark.
     */
    private String originalRemark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_remark);

        originalRemark = getIntent().getStringExtra("param");
        bikeId = getIntent().getIntExtra("param_bike_id", 0);
        userId = getIntent().getIntExtra("param_user_id", 0);

        titleBar.bindActivityHeader(this);
        titleBar.setTitleRes(R.string.title_edit_remark);
        titleBar.setBackButton(this);
        titleBar.setRightText(getString(R.string.btn_save), this);

        remarkInput = (EditText) findViewById(R.id.et);
        if (originalRemark != null) {
            remarkInput.setText(originalRemark);
            remarkInput.setSelection(originalRemark.length());
        }
        remarkInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        remarkInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveRemark(remarkInput.getText().toString().trim());
                }
                // Returning false lets the editor's default Done handling run as well.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        saveRemark(remarkInput.getText().toString().trim());
    }

    private void saveRemark(final String remark) {
        // For example, an original of "Tom" and a field of " Tom " trim to equal, so the screen
        // closes without a request or a set result. When originalRemark is null, any text,
        // including an empty one, goes on to be sent.
        if (remark.equals(originalRemark)) {
            finish();
            return;
        }

        // The remark is sent as typed after trimming, with no validation step.
        HttpMethods.getInstance(context).commentUser(userId, bikeId, remark, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                // Loading is hidden whatever the result; a failed save leaves the screen open.
                hideLoading2();
                ResultV2 r = new ResultV2(result);
                if (r.checkSuccess(context)) {
                    Intent intent = new Intent();
                    intent.putExtra("param", remark);
                    setResult(RESULT_OK, intent);
                    // The toast is shown with the application-level context, so it is not tied to
                    // this closing screen.
                    AppUtil.makeGeneralToast(context, getString(R.string.msg_saved));
                    finish();
                }
            }
        });
    }
}
