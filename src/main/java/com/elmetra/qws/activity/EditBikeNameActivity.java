/*
 * Edits a bike's nickname and returns the new name to the caller. Both static entry points first
 * ask the application whether the rename feature is disabled and show its message instead of
 * opening the screen. The keyboard's done action and the header's save text share one path: an
 * unchanged name closes the screen, anything else goes to saveBikeName. There the name is
 * validated; for a positive bike id the profile update is sent and, on success, a DevInfoEvent is
 * broadcast before the name is returned as the result, while for any other id the name is returned
 * without a request.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LengthInputFilter;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

/**
 * 车辆昵称编辑页面
 */
public class EditBikeNameActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();
    private EditText nameInput;
    private int bikeId;
    private String originalName;

    /**
     * Starts the screen without extras, so onCreate sees bikeId 0 and a null original name, and
     * saving then takes the branch with no server call.
     */
    public static void openRename(Context context) {
        BoltApplication app = (BoltApplication) context.getApplicationContext();
        String msg = app.getFuncDisabledMessage("mybikes_bikedetail_rename");
        if (msg != null) {
            AppUtil.makeGeneralToast(context, msg);
        } else {
            context.startActivity(new Intent(context, EditBikeNameActivity.class));
        }
    }

    /**
     * The name passed in becomes both the initial input text and the value that decides whether a
     * save is needed.
     */
    public static void startEditBikeName(Context context, int bikeId, String name) {
        BoltApplication app = (BoltApplication) context.getApplicationContext();
        String msg = app.getFuncDisabledMessage("mybikes_bikedetail_rename");
        if (msg != null) {
            AppUtil.makeGeneralToast(context, msg);
            return;
        }

        Intent intent = new Intent(context, EditBikeNameActivity.class);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param", name);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bike_name);

        // 0 when the extra is absent; saveBikeName treats any id that is not positive as a bike
        // not yet saved on the server.
        bikeId = getIntent().getIntExtra("param_bike_id", 0);
        originalName = getIntent().getStringExtra("param");

        titleBar.bindActivityHeader(this);
        titleBar.setTitle(getString(R.string.title_add_bike));
        titleBar.setBackButton(this);
        titleBar.setRightText(getString(R.string.btn_save), this);

        nameInput = (EditText) findViewById(R.id.et);
        nameInput.setText(originalName);

        // Limits the input to the length configured in the max_len_brand integer resource,
        // enforced by LengthInputFilter while typing.
        nameInput.setFilters(new InputFilter[]{new LengthInputFilter(context, getResources()
                .getInteger(R.integer.max_len_brand))});
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = nameInput.getText().toString().trim();
                    // When originalName is null, equals returns false, so any input, even an empty
                    // one, goes on to validation and saving.
                    if (name.equals(originalName)) {
                        finish();
                    } else {
                        saveBikeName(bikeId, name);
                    }
                }

                // Returning false leaves the keyboard's default handling of the action in place.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        String name = nameInput.getText().toString().trim();
        if (name.equals(originalName)) {
            finish();
        } else {
            saveBikeName(bikeId, name);
        }
    }

    public void saveBikeName(final int id, final String name) {
        // A non-null message means the name was rejected; it is shown and nothing is saved.
        String msg = InputValidator.validateVehicleName(name);
        if (msg != null) {
            AppUtil.makeGeneralToast(context, msg);
            return;
        }

        if (id > 0) {
            // Parameters start from the stored bike record, so the update keeps the bike's other
            // profile fields and only the name changes.
            BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(id);
            UpdateBikeProfileParamsV2 params = new UpdateBikeProfileParamsV2(bike);
            params.updateBikeName(name);

            HttpMethods.getInstance(context).updateBikeProfile(params, new HttpListener() {
                @Override
                public void onPrepare() {
                    showLoading2();
                }

                @Override
                public void onResult(String result) {
                    hideLoading2();
                    ResultV2 r = new ResultV2(result);
                    if (r.checkSuccess(context)) {
                        // The broadcast lets other screens that show this bike update its name
                        // without reloading.
                        DevInfoEvent event = new DevInfoEvent(id);
                        event.setName(name);
                        LocalBroadcast.getInstance().sendWithParam("action_dev_info", event);

                        Intent intent = new Intent();
                        intent.putExtra("param", name);
                        setResult(RESULT_OK, intent);
                        // The result intent is set before closing, so the caller receives the name
                        // under the "param" key.
                        onBackPressed();
                    }
                }
            });
        } else {
            // No bike id yet: the name is only handed back to the caller, which owns saving it.
            Intent intent = new Intent();
            intent.putExtra("param", name);
            setResult(RESULT_OK, intent);
            onBackPressed();
        }
    }
}
