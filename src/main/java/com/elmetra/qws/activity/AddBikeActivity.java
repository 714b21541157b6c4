/*
 * Collects a vehicle name as the first step of adding a bike, then passes it to
 * AddBikeFeatureActivity for the next step. The Next button and the keyboard Done action both go
 * through submitBikeId, which validates the text and starts the next screen for a result.
 * onActivityResult then either closes this screen with RESULT_OK or refills the input. finish is
 * overridden so that leaving with text still typed asks for confirmation first.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

public class AddBikeActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Request code for the feature step, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_ADD_FEATURE = 2;

    private EditText bikeIdInput;

    private HeaderBar titleBar = new HeaderBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bike);

        titleBar.bindActivityHeader(this);
        titleBar.setTitle(getString(R.string.title_add_bike));
        titleBar.setBackButton(this);
        bikeIdInput = (EditText) findViewById(R.id.et);

        findViewById(R.id.btnNext).setOnClickListener(this);

        // Done is set as the keyboard action so the editor listener below receives
        // IME_ACTION_DONE.
        bikeIdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        bikeIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitBikeId();
                }
                // Returning false leaves the default Done handling in place after submitting.
                return false;
            }
        });
    }

    @Override
    public void onClick(View arg0) {
        int viewId = arg0.getId();
        if (viewId == R.id.btnNext) {
            submitBikeId();
        }
    }

    private void submitBikeId() {
        String bikeId = bikeIdInput.getText().toString();
        // An empty result means the name passed; any non-empty text is the message to show, and
        // the next screen is not started.
        String errInfo = InputValidator.validateVehicleName(bikeId);
        if (!TextUtils.isEmpty(errInfo)) {
            showToast(errInfo);
            return ;
        }
        AddBikeFeatureActivity.launch(this, bikeId, REQUEST_CODE_ADD_FEATURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ADD_FEATURE) {
            // RESULT_OK with null result data is treated as completion. This screen returns RESULT_OK and calls
            // super.finish() to skip the discard prompt. Otherwise a returned id in "param"
            // refills the input, with the cursor placed at the end; a cancel without data leaves
            // the screen as it was.
            if (data == null && resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                super.finish();
            } else if (data != null) {
                String bikeId = data.getStringExtra("param");
                if (!TextUtils.isEmpty(bikeId)) {
                    bikeIdInput.setText(bikeId);
                    bikeIdInput.setSelection(bikeId.length());
                }
            }
        }
    }

    /**
     * Every finish call on this activity goes through the discard check; paths that must close
     * unconditionally call super.finish() directly.
     */
    @Override
    public void finish() {
        boolean showDialog = showDiscardDialog();
        if (!showDialog) {
            super.finish();
        }
    }

    private boolean showDiscardDialog() {
        // Only non-empty input triggers the prompt. An empty field returns false and finish closes
        // at once, while typed text shows the dialog and keeps the screen open.
        boolean showDialog = !TextUtils.isEmpty(bikeIdInput.getText().toString());
        if (showDialog) {
            new CustomDialog.Builder(context).setMessage(getString(R.string.msg_give_up_add_bike))
                    .setNegativeButton(R.string.btn_give_up, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Calls the superclass finish to bypass this class's override, which
                            // would otherwise show the prompt again.
                            AddBikeActivity.super.finish();
                        }
                    }).setPositiveButton(R.string.btn_not_give_up, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
        return showDialog;
    }
}
