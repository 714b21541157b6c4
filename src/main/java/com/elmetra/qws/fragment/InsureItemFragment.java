/*
 * Renders one insurance product card from the ProductsModel.ProductModel passed in the "param"
 * argument and opens a web page when it is tapped. onCreate reads the product, onCreateView
 * inflates the layout and bindViews fills it, showing or hiding the sale tag, sold count and
 * struck-through original price according to the product's extra options. Depending on whether
 * action_button is set, the card shows either an action button or a price styled by formatPrice.
 * onClick picks action_url or detail_url by the tapped view's id and hands it to OptionActivity in
 * the "param_url" extra.
 */
package com.elmetra.qws.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;

/**
 * 保险产品条目
 */

public class InsureItemFragment extends BaseFragment implements View.OnClickListener {
    private ProductsModel.ProductModel product;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so product is set before onCreateView calls bindViews; a missing
        // arguments bundle throws here.
        product = (ProductsModel.ProductModel) getArguments().getSerializable("param");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_insure_item, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        ImageView ivCover = (ImageView) rootView.findViewById(R.id.iv_cover);
        TextView tvInsureName = (TextView) rootView.findViewById(R.id.tv_insure_name);
        TextView tvInsurer = (TextView) rootView.findViewById(R.id.tv_insurer);
        TextView tvDesc = (TextView) rootView.findViewById(R.id.tv_desc);
        TextView tvSaleTag = (TextView) rootView.findViewById(R.id.tv_sale_tag);
        TextView tvOriginPrice = (TextView) rootView.findViewById(R.id.tv_original_price);
        TextView tvSoldCount = (TextView) rootView.findViewById(R.id.tv_sold_count);
        RelativeLayout rlInsureItem = (RelativeLayout) rootView.findViewById(R.id.rl_insure_item);

        // product and product.insurance are dereferenced without checks, so both must be non-null.
        ImageLoader.getInstance().loadInto(getContext(), product.picture, ivCover);
        tvInsureName.setText(product.name);
        tvInsurer.setText(product.insurance.insurer);

        tvDesc.setText(product.desc);
        ProductsModel.ProductModel.ExtraoptionModel option = product.getExtraoptionModel();
        // The sale tag is shown only when extra options exist and sale_tag has text; otherwise it
        // is hidden with GONE and takes no space.
        if (option != null && !TextUtils.isEmpty(option.sale_tag)) {
            tvSaleTag.setVisibility(View.VISIBLE);
            tvSaleTag.setText(option.sale_tag);
        } else {
            tvSaleTag.setVisibility(View.GONE);
        }
        // The original price is nested under the sold-count check: it appears only when sold_count
        // > 0 and original_price is non-empty, so a product with no sales never shows an original
        // price.
        if (option != null && option.sold_count > 0) {
            tvSoldCount.setVisibility(View.VISIBLE);
            tvSoldCount.setText(option.sold_count + "件已售");
            if (!TextUtils.isEmpty(option.original_price)) {
                tvOriginPrice.setVisibility(View.VISIBLE);
                // The setFlags call below replaces the paint's whole flag set, leaving only
                // strike-through and anti-aliasing.
                tvOriginPrice.setText("原价" + option.original_price + "元");
                // 中划线
                tvOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |
                        Paint.ANTI_ALIAS_FLAG);
            } else {
                tvOriginPrice.setVisibility(View.GONE);
            }
        } else {
            tvSoldCount.setVisibility(View.GONE);
            tvOriginPrice.setVisibility(View.GONE);
        }
        // The action button and the price are alternatives: a non-empty action_button shows the
        // button and routes its taps to onClick, otherwise the formatted price is shown; the one
        // not chosen keeps its layout default.
        if (!TextUtils.isEmpty(product.action_button)) {
            TextView tvReceive = (TextView) rootView.findViewById(R.id.btn_receive);
            tvReceive.setVisibility(View.VISIBLE);
            tvReceive.setText(product.action_button);
            tvReceive.setOnClickListener(this);
        } else {
            TextView tvPrice = (TextView) rootView.findViewById(R.id.tv_price);
            tvPrice.setText(formatPrice(product.price));
            tvPrice.setVisibility(View.VISIBLE);
        }
        // The whole card is clickable too; onClick tells the two sources apart by view id.
        rlInsureItem.setOnClickListener(this);
    }

    /**
     * Price spannableString
     *
     * @param price 价格
     */
    private SpannableStringBuilder formatPrice(float price) {
        // Uses the activity cached by BaseFragment in onAttach, so the fragment must be attached.
        DensityUtil densityUtil = DensityUtil.getInstance(activity);
        int digit_2 = densityUtil.dp2px(40.0F);
        int symbol_1 = densityUtil.dp2px(20.0F);
        densityUtil.dp2px(12.0F);
        // String.valueOf(float) includes a decimal point for every finite value, for example 99.0f
        // gives "99.0", so the text becomes "99.0 元".
        String originPrice = String.valueOf(price);
        String price_yuan = originPrice + " 元";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(price_yuan);
        // Only NaN or infinite prices give text without a point; those are returned with no
        // styling.
        if (!price_yuan.contains(".")) {
            return spannableStringBuilder;
        }
        // Worked example for "99.0 元": pointIndex is 2 and lastIndex is 5, so "99" gets the 40 dp
        // size, ".0 " gets 20 dp, characters 0 to 4 get the score_bad color, and the final 元 at
        // index 5 gets 20 dp in grey.
        int pointIndex = price_yuan.indexOf(".");
        int lastIndex = price_yuan.length() - 1;
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(digit_2), 0, pointIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(symbol_1), pointIndex, lastIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(
                getResources().getColor(R.color.score_bad)),
                0, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(symbol_1), lastIndex, lastIndex + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#888888")),
                lastIndex, lastIndex + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The action button sends action_url and the card sends detail_url; these are the only two
        // views wired to this listener in bindViews.
        switch (v.getId()){
            case R.id.btn_receive:
                intent.putExtra("param_url", product.action_url);
                break;
            case R.id.rl_insure_item:
                intent.putExtra("param_url", product.detail_url);
                break;
        }
        OptionActivity.startWebWithIntent(getContext(), intent);
    }

    @Nullable
    @Override
    public String getTitle() {
        return null;
    }
}
