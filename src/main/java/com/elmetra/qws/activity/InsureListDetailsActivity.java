/*
 * Shows one insurance order handed over in the launching Intent under the key "param" as a
 * PinganOrderModel. onCreate binds the header and finds the text views. It then reads the order,
 * fills in the product name, price and order id, and posts a ProductDescRunnable onto the product
 * description container. onClick reads the same order field to pick which web page OptionActivity
 * opens, so it relies on onCreate having stored the order first.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetra.qws.R;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.model.PinganOrderModel;
import com.elmetra.qws.model.ProductsModel.ProductModel;

public class InsureListDetailsActivity extends BaseFragmentActivity implements View.OnClickListener {
    private TextView startDateView, endDateView, priceView, termsView, insureNameView, insureIdView;
    private HeaderBar titleBar = new HeaderBar();
    private PinganOrderModel order;
    private ProductModel product;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvTerms) {
            // Opens page 6 whatever the order type, and each call passes a new empty Intent.
            OptionActivity.startWebWithIntentType(context, new Intent(), 6);

        } else if (id == R.id.rlLable) {
            // The page code depends on order.insurance_type: "2" gives 4 and "3" gives 7. A
            // comprehensive order gives 5, and any other order opens nothing.
            if ("2".equals(order.insurance_type)) {
                OptionActivity.startWebWithIntentType(context, new Intent(), 4);

            } else if ("3".equals(order.insurance_type)) {
                OptionActivity.startWebWithIntentType(context, new Intent(), 7);

            } else if (ProductModel.isComprehensive(order.insurance_type)) {
                OptionActivity.startWebWithIntentType(context, new Intent(), 5);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_list_details);

        // Bound after setContentView, once the layout holding the header exists.
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("保单详情");
        titleBar.setBackButton(this);

        // Of the views shown, only tvTerms gets this activity as its listener here, which is what
        // makes the first branch of onClick reachable.
        findViewById(R.id.tvTerms).setOnClickListener(this);
        startDateView = (TextView) findViewById(R.id.tvStartDate);
        endDateView = (TextView) findViewById(R.id.tvEndDate);
        priceView = (TextView) findViewById(R.id.tvPrice);
        termsView = (TextView) findViewById(R.id.tvTerms);
        insureNameView = (TextView) findViewById(R.id.tvInsureName);
        insureIdView = (TextView) findViewById(R.id.tvInsureId);

        // The cast and the field reads below need this extra to be a PinganOrderModel; a missing
        // extra leaves order null, and the insurance_type check then throws.
        order = (PinganOrderModel) getIntent().getSerializableExtra("param");

        if ("2".equals(order.insurance_type)) {

        } else if ("3".equals(order.insurance_type)) {


        } else if (ProductModel.isComprehensive(order.insurance_type)) {

        }

        ViewGroup layoutProductDesc = (ViewGroup) findViewById(R.id.layoutProductDesc);
        // post queues the runnable on the UI thread, so it runs after onCreate returns rather than
        // during it.
        layoutProductDesc.post(new ProductDescRunnable(this, layoutProductDesc));

        insureNameView.setText(order.product_name);
        priceView.setText(String.valueOf(order.price));
        insureIdView.setText(String.valueOf(order.order_id));
    }
}
