/*
 * Edits the custom brand of a bike passed in as a serializable extra. On start it loads the brand
 * list for the bike's type into a ListView; tapping a row copies that brand name into the input
 * without saving. Saving, from the keyboard's done action or the header's right text, rejects
 * empty input and closes the screen when the brand is unchanged; otherwise saveBrand sends a
 * profile update, then re-fetches the bike, and returns the parsed profile and the new brand to
 * the caller. The loading view stays up across both requests.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.model.UpdateBikeProfileModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BrandInfoModel;
import com.elmetra.qws.model.bike.BrandsInfoModel;
import com.elmetra.qws.params.UpdateBikeProfileParamsV2;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

/**
 * 编辑车辆品牌
 */
public class EditDevBrandActivity extends BaseFragmentActivity implements View.OnClickListener {
    private HeaderBar titleBar = new HeaderBar();
    private EditText brandInput;
    private ListView brandList;
    private BrandListAdapter brandAdapter;

    private BikeInfoModel bike;
    private String currentBrand;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dev_brand);

        // The "param" extra and its brand object must be non-null, or the next line throws a
        // NullPointerException.
        bike = (BikeInfoModel) getIntent().getSerializableExtra("param");
        // Kept as the starting value so that saving an unchanged brand simply closes the screen.
        currentBrand = bike.brand.getBrand();

        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);
        titleBar.setRightText("", this);

        brandList = (ListView) findViewById(R.id.list);
        brandAdapter = new BrandListAdapter(context);
        brandList.setAdapter(brandAdapter);

        brandInput = (EditText) findViewById(R.id.et);
        brandInput.setText(currentBrand);
        brandInput.setImeOptions(EditorInfo.IME_ACTION_DONE); // 设置完成按钮
        brandInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String input = brandInput.getText().toString().trim();
                    if (TextUtils.isEmpty(input)) {
                        AppUtil.makeGeneralToast(context, "车辆品牌不能为空！");
                        // After the empty-input toast the method returns before saving, so the
                        // screen stays open for correction.
                        return false;
                    }

                    if (input.equals(currentBrand)) {
                        finish();
                    } else {
                        saveBrand(input);
                    }
                }
                return false;
            }
        });

        loadBrands();

        brandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only fills the text field; the user still has to confirm with done or the header
                // button to save.
                BrandInfoModel brand = brandAdapter.getItemAt(position);
                brandInput.setText(brand.name);
            }
        });
    }


    @Override
    public void onClick(View v) {
        String input = brandInput.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            AppUtil.makeGeneralToast(this, "车辆品牌不能为空！");
            return;
        }

        if (input.equals(currentBrand)) {
            finish();
        } else {
            saveBrand(input);
        }
    }

    private void saveBrand(final String brand) {
        // Only bike_id comes from the intent extra; the rest of the profile is taken from the
        // stored bike record, so the update carries current stored values with just the brand
        // replaced.
        BikeInfoModel info = UserInfoStorage.getInstance().getBikeInfo(bike.bike_id);
        UpdateBikeProfileParamsV2 params = new UpdateBikeProfileParamsV2(info);
        params.updateCustBrand(brand);

        HttpMethods.getInstance(context).updateBikeProfile(params, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                // Final because the nested callback below parses the returned profile from this
                // update response, not from the refresh response.
                final ResultV2 r = new ResultV2(result);
                if (r.checkSuccess(context)) {
                    // The loading view shown in onPrepare is not hidden here; the nested onResult
                    // hides it once the refresh completes.
                    HttpMethods.getInstance(context).getBikeListForId(bike.bike_id, new HttpListener() {
                        @Override
                        public void onPrepare() {

                        }

                        @Override
                        public void onResult(String bikeInfo) {
                            hideLoading2();
                            ResultV2 bikeResult = new ResultV2(bikeInfo);
                            // On a failed refresh no result is set, so the caller gets the default
                            // cancelled result, but the screen still closes.
                            if (bikeResult.isSuccess(context)) {
                                UpdateBikeProfileModel profile = JsonUtils.parseJsonObject(r
                                        .getData(), UpdateBikeProfileModel.class);
                                Intent intent = new Intent();
                                intent.putExtra("param", profile);
                                intent.putExtra("param_brand", brand);
                                setResult(RESULT_OK, intent);
                            } else {
                                AppUtil.makeGeneralToast(context, "");
                            }

                            finish();
                        }
                    });

                    // Shown right after the refresh request is issued, before its response
                    // arrives.
                    AppUtil.makeGeneralToast(context, "");

                } else {
                    // On a failed update only the loading view is closed, and the screen stays
                    // open with the input.
                    hideLoading2();
                }
            }
        });
    }

    /**
     * Requests brands for the bike's type; on success the adapter's items are replaced with the
     * parsed list.
     */
    private void loadBrands() {
        HttpMethods.getInstance(context).getBikeBrands(bike.bike_type
                , new HttpListener() {
                    @Override
                    public void onPrepare() {
                        showLoadingView();
                    }

                    @Override
                    public void onResult(String result) {
                        hideLoadingView();

                        ResultV2 r = new ResultV2(result);
                        if (r.checkSuccess(context)) {
                            BrandsInfoModel brands = JsonUtils.parseJsonObject(r.getData(), BrandsInfoModel.class);
                            brandAdapter.setItems(brands.brands);
                        }
                    }
                });
    }

    /**
     * Rows are reused through convertView, with the TextView cached in a ViewHolder stored as the
     * row's tag to avoid repeated findViewById calls.
     */
    private class BrandListAdapter extends BaseListAdapter<BrandInfoModel> {

        public BrandListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated without a parent, so root layout parameters from the row XML are not
                // applied.
                convertView = inflater.inflate(R.layout.item_brand, null);
                viewHolder = new ViewHolder();
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.tvBrandItem);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            BrandInfoModel brand = getItemAt(position);
            viewHolder.nameText.setText(brand.name);

            return convertView;
        }

        class ViewHolder {
            TextView nameText;
        }
    }
}
