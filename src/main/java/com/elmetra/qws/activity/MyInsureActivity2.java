/*
 * Builds the insurance home screen: three entry rows that open InsureListActivity, badges with pay
 * and overdue counts, a banner, and a list of products. onCreate registers for "InsureStatusEvent"
 * broadcasts, sets up the views and then loads data. The badges are drawn first from locally
 * stored status and again whenever the broadcast arrives. Two requests then start: one fills
 * frame_indicator with a BannerFragment, and the other adds one InsureItemFragment per product to
 * ll_insure_list. Both responses stop before adding fragments when the activity is finishing, and
 * the listener is unregistered in onDestroy.
 */
package com.elmetra.qws.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.event.InsureStatusEvent;
import com.elmetra.qws.fragment.BannerFragment;
import com.elmetra.qws.fragment.InsureItemFragment;
import com.elmetra.qws.model.InsuranceActivityModel;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.model.viewmodel.InsureStatusMark;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.ViewUtils;
import com.elmetra.submarine.R;

/**
 * 我的保险
 */
public class MyInsureActivity2 extends BaseFragmentActivity implements View.OnClickListener{

    /**
     * progressLayout covers the product list and headerProgressLayout the banner; each is shown
     * when its request starts and hidden when it answers.
     */
    private View progressLayout;
    private View headerProgressLayout;
    private HeaderBar titleBar = new HeaderBar();
    private TextView payMarkText;
    private TextView overdueMarkText;
    /**
     * Ignores events once the activity is finishing; the param is cast to InsureStatusEvent, so
     * senders of this action must pass that type.
     */
    private LocalBroadcast.OnEvent insureStatusListener = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            if (isFinishing()) {
                return;
            }
            if ("InsureStatusEvent".equals(action)) {
                InsureStatusMark mark = ((InsureStatusEvent) param).getMark();
                updateStatusMarks(mark);
            }
        }

        @Override
        public String[] registerActions() {
            // Only this action is delivered to the listener, matching the check in onEvent.
            return new String[]{"InsureStatusEvent"};
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_insure2);

        LocalBroadcast.getInstance().register(insureStatusListener);

        // initViews must run first, because loadInsureData and its callbacks use the badge views
        // and progress layouts it assigns.
        initViews();
        loadInsureData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance().unregister(insureStatusListener);

    }

    /**
     * A null mark hides both badges; otherwise each badge shows only for a positive count, for
     * example pay 2 and overdue 0 shows "2" on the pay badge and hides the overdue one.
     */
    private void updateStatusMarks(InsureStatusMark mark) {
        if(mark == null) {
            payMarkText.setVisibility(View.GONE);
            overdueMarkText.setVisibility(View.GONE);
        } else {
            int payCount = mark.getPay();
            int overdueCount = mark.getOverdue();
            if(payCount>0) {
                payMarkText.setVisibility(View.VISIBLE);
                payMarkText.setText(String.valueOf(payCount));
            } else {
                payMarkText.setVisibility(View.GONE);
            }
            if(overdueCount > 0) {
                overdueMarkText.setVisibility(View.VISIBLE);
                overdueMarkText.setText(String.valueOf(overdueCount));
            } else {
                overdueMarkText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 获取保险相关数据
     */
    private void loadInsureData() {
        //首先从本地加载提醒数据
        updateStatusMarks(UserInfoStorage.getInstance().getInsureStatus());

        HttpMethods methods = HttpMethods.getInstance(MyInsureActivity2.this);
        // Banner request; the argument 1 is passed as given.
        methods.queryInsuranceActivity(1,new HttpListener(){
            @Override
            public void onPrepare() {
                headerProgressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String result) {
                headerProgressLayout.setVisibility(View.GONE);
                ResultV2 res = new ResultV2(result);

                // On failure, or when the screen is finishing, the banner frame is collapsed; the
                // header progress is hidden first in every case.
                if(!res.isSuccess(MyInsureActivity2.this) || isFinishing()) {
                    findViewById(R.id.frame_indicator).setVisibility(View.GONE);
                    return ;
                }

                InsuranceActivityModel activityModel = JsonUtils.parseJsonObject(res.getData(), InsuranceActivityModel.class);
                // A null or empty activity list also collapses the banner; otherwise the whole
                // model goes to the BannerFragment under "param".
                if(activityModel.getList() == null || activityModel.getList().size() == 0) {
                    findViewById(R.id.frame_indicator).setVisibility(View.GONE);
                    return;
                }
                BannerFragment fragment = new BannerFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("param",activityModel);
                fragment.setArguments(bundle);
                replaceFragment(R.id.frame_indicator,fragment);
            }
        });

        //获取产品列表
        methods.getProductList(2, new HttpListener() {
            @Override
            public void onPrepare() {
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(String result) {
                progressLayout.setVisibility(View.GONE);


                ResultV2 res = new ResultV2(result);
                // On failure nothing is added to the product list.
                if (res.checkSuccess(MyInsureActivity2.this)) {
                    if (isFinishing()) {
                        return;
                    }

                    ProductsModel products = JsonUtils.parseJsonObject(res.getData(), ProductsModel.class);
                    ProductsModel.ProductModel[] prodItems = products.prods;
                    LinearLayout prodsLayout = (LinearLayout) findViewById(R.id.ll_insure_list);

                    // The 0.5 dp divider height is converted to pixels once and reused for every
                    // divider.
                    int dividerHeight = DensityUtil.getInstance(context).dp2px(0.5f);

                    for (int i = 0; i < prodItems.length; i++) {
                        //动态创建frame
                        FrameLayout frame = new FrameLayout(context);
                        // Each frame gets a fresh id and is added to the layout before
                        // replaceFragment uses that id as the fragment container.
                        int frameId = ViewUtils.newViewId();
                        frame.setId(frameId);
                        prodsLayout.addView(frame);

                        //动态拼装产品项
                        InsureItemFragment fragment = new InsureItemFragment();

                        ProductsModel.ProductModel prodModel = prodItems[i];
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("param", prodModel);
                        fragment.setArguments(bundle);
                        replaceFragment(frameId, fragment);

                        //增加分割线
                        View splitView = new View(context);
                        splitView.setBackgroundResource(R.color.gray2);
                        prodsLayout.addView(splitView, ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
                    }
                }
            }
        });
    }

    private void initViews() {
        titleBar.bindActivityHeader(this);
        titleBar.setTitle(getResources().getString(R.string.my_insure));
        // The right header button opens a web page through OptionActivity, passing the relative
        // path in "param_url".
        titleBar.setRightText("",new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("param_url","insurance/claim");
                OptionActivity.startWebWithIntent(MyInsureActivity2.this,intent);
            }
        });
        titleBar.setBackButton(this);

        payMarkText = (TextView) findViewById(R.id.iv_pay_mark);
        overdueMarkText = (TextView) findViewById(R.id.iv_overdue_mark);

        findViewById(R.id.ll_wait_receive).setOnClickListener(this);
        findViewById(R.id.ll_insuring).setOnClickListener(this);
        findViewById(R.id.ll_history_insure).setOnClickListener(this);
        progressLayout = findViewById(R.id.layoutProgress);
        headerProgressLayout = findViewById(R.id.layoutHeaderProgress);
    }

    @Override
    public void onClick(View v) {
        // The waiting, insuring and history rows open the same list screen with "param" set to 1,
        // 2 and 3.
        Intent intent = new Intent(this,InsureListActivity.class);
        switch (v.getId()) {
            case R.id.ll_wait_receive://待领取
                intent.putExtra("param",1);
                break;
            case R.id.ll_insuring://保险中
                intent.putExtra("param",2);
                break;
            case R.id.ll_history_insure://历史保险
                intent.putExtra("param",3);
                break;
        }
        startActivity(intent);
    }
}
