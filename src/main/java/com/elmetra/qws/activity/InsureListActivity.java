/*
 * Shows the user's insurance orders in five swipeable tabs. Each tab is an OrderListFragment whose
 * arguments carry a list of order status codes. The activity makes a single request using the
 * first tab's status code 0 and pushes the parsed model to every fragment; each fragment then
 * picks its orders with getOrders and its own codes. A fragment also reloads only its own codes on
 * pull-to-refresh and after returning from the web page it opens.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elmetra.qws.adapter.OrderListAdapter;
import com.elmetra.qws.adapter.TabsPagerAdapter;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.model.InsureStatusListModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的保单
 */
public class InsureListActivity extends BaseFragmentActivity {

    public final static int TYPE_ALL = 0;//全部
    public final static int TYPE_GUARANTEE = 1;//（已投保）查看保单
    public final static int TYPE_TO_CHECK = 2;//待核保
    public final static int TYPE_OVERDUE = 3;//（已过期）续保

    /**
     * Shares the value 1 with TYPE_GUARANTEE. setupTabs tests only TYPE_TO_PAY, so an incoming 1
     * selects the second tab.
     */
    public final static int TYPE_TO_PAY = 1;//（待支付）支付保费

    /**
     * Read from the "param" extra, which defaults to TYPE_ALL.
     */
    private int tabIndex;

    private ViewPager pager;
    private TabHost tabHost;
    private TabsPagerAdapter pagerAdapter;

    private HeaderBar titleBar = new HeaderBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_list);
        tabIndex = getIntent().getIntExtra("param", TYPE_ALL);
        setupTabs();
    }

    private void setupTabs() {
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);

        pager = (ViewPager) findViewById(R.id.pager);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id, rather than one hosted by TabActivity, must have setup() called
        // before tabs can be added.
        tabHost.setup();
        pagerAdapter = new TabsPagerAdapter(this, tabHost, pager);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The order of these addTab calls fixes the tab indexes 0 to 4 that the setCurrentTab
        // branches below rely on.
        pagerAdapter.addTab(tabHost.newTabSpec("all").setIndicator(createTabIndicator(inflater, "")), OrderListFragment.class,
                createTabArgs(0));

        // This tab collects two status codes, so createTabArgs stores the list [9, 10].
        pagerAdapter.addTab(tabHost.newTabSpec("toPay").setIndicator(createTabIndicator(inflater, "")), OrderListFragment.class,
                createTabArgs(9, 10));
        pagerAdapter.addTab(tabHost.newTabSpec("toCheck").setIndicator(createTabIndicator(inflater, "")), OrderListFragment.class,
                createTabArgs(2));
        pagerAdapter.addTab(tabHost.newTabSpec("guarantee").setIndicator(createTabIndicator(inflater, "")), OrderListFragment.class,
                createTabArgs(1));
        pagerAdapter.addTab(tabHost.newTabSpec("overdue").setIndicator(createTabIndicator(inflater, "")), OrderListFragment.class,
                createTabArgs(8));
        // Keeping every page offscreen keeps all five fragments alive. That lets dispatchModel
        // find each OrderListFragment instead of only the visible ones and their neighbours.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        // Values not matched below leave the TabHost on the first tab it already shows.
        if (tabIndex == TYPE_ALL) {
            tabHost.setCurrentTab(0);
        } else if (tabIndex == TYPE_TO_PAY) {
            tabHost.setCurrentTab(1);
        } else if (tabIndex == TYPE_TO_CHECK) {
            tabHost.setCurrentTab(3);
        } else if (tabIndex == TYPE_OVERDUE) {
            tabHost.setCurrentTab(4);
        }

        // Requests only status 0, the "all" tab's code. The fragments then split this one response
        // among themselves.
        List<Integer> param = new ArrayList<>();
        param.add(0);
        loadOrderStatus(param);
    }

    /**
     * Packs the varargs into an ArrayList under "param". For example, createTabArgs(9, 10) stores
     * [9, 10], which OrderListFragment reads back in onCreate.
     */
    private Bundle createTabArgs(int... statusOrders) {
        ArrayList<Integer> tabOrders = new ArrayList<>();
        for (int s : statusOrders) tabOrders.add(s);
        Bundle e = new Bundle();
        e.putIntegerArrayList("param", tabOrders);
        return e;
    }

    private View createTabIndicator(LayoutInflater inflater, String text) {
        View v = inflater.inflate(R.layout.tab_insure, null);
        TextView tv = (TextView) v.findViewById(R.id.text_tab);
        tv.setText(text);
        return v;
    }

    private void loadOrderStatus(List<Integer> param) {
        HttpMethods.getInstance(context).getInsuranceOrderByStatus(param, new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String s) {
                hideLoading2();
                ResultV2 result = new ResultV2(s);
                // The body is parsed and dispatched only when checkSuccess reports success.
                if (result.checkSuccess(context)) {
                    InsureStatusListModel model = JsonUtils.parseJsonObject(result.getData(),
                            InsureStatusListModel.class);
                    dispatchModel(model);
                }
            }
        });
    }

    /**
     * The null and empty checks cover a response that arrives before any fragment is attached to
     * the manager.
     */
    public void dispatchModel(InsureStatusListModel model) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) return;

        for (Fragment fragment : fragments) {
            if (fragment instanceof OrderListFragment) {
                ((OrderListFragment) fragment).showOrders(model);
            }
        }
    }

    /**
     * Declared public static so the FragmentManager can recreate it by class name through the
     * no-argument constructor and restore its arguments bundle.
     */
    public static class OrderListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
        SwipeRefreshLayout refreshLayout;
        OrderListAdapter adapter;
        List<Integer> orderTypes;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Receives the status codes that setupTabs passed through createTabArgs.
            orderTypes = getArguments().getIntegerArrayList("param");
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            adapter = new OrderListAdapter(getContext());
            adapter.setOnActionClickListener(this);
            setListAdapter(adapter);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view returned is the refresh layout found inside the inflated view, not the
            // inflated root itself.
            View view = inflater.inflate(R.layout.list_refresh, null);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
            refreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(getContext(), R.color.refresh_color_1),
                    ContextCompat.getColor(getContext(), R.color.refresh_color_2),
                    ContextCompat.getColor(getContext(), R.color.refresh_color_3),
                    ContextCompat.getColor(getContext(), R.color.refresh_color_4));
            refreshLayout.setOnRefreshListener(this);
            return refreshLayout;
        }

        @Override
        public void onRefresh() {
            // A pull refreshes only this tab's status codes, not the whole list.
            loadOrders(orderTypes);
        }

        private void loadOrders(List<Integer> param) {
            HttpMethods.getInstance(getContext()).getInsuranceOrderByStatus(param, new HttpListener() {
                @Override
                public void onPrepare() {
                    refreshLayout.setRefreshing(true);
                }

                @Override
                public void onResult(String s) {
                    // The spinner stops before the checks. isAdded comes first and short-circuits,
                    // so checkSuccess never runs with a detached fragment's null context.
                    refreshLayout.setRefreshing(false);
                    ResultV2 result = new ResultV2(s);
                    if (isAdded() && result.checkSuccess(getContext())) {
                        InsureStatusListModel model = JsonUtils.parseJsonObject(result.getData(),
                                InsureStatusListModel.class);
                        showOrders(model);
                    }
                }
            });
        }

        public void showOrders(InsureStatusListModel model) {
            // Each tab narrows the shared model to its own codes. The "all" tab passes [0], and
            // the "toPay" tab passes [9, 10].
            List<InsureStatusListModel.ListBean.OrderlistBean> list = model.getOrders(orderTypes);
            adapter.setOrders(list);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            InsureStatusListModel.ListBean.OrderlistBean model = adapter.getOrder(position);
            String url = model.getDetail_url();
            // Orders without a detail URL ignore the click.
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent();
                intent.putExtra("param_url", url);
                OptionActivity.startWebFragmentForResult(this, intent, 1);
            }
        }

        @Override
        public void onClick(View v) {
            // Expects the clicked action view's tag to hold the order bean.
            InsureStatusListModel.ListBean.OrderlistBean model = (InsureStatusListModel.ListBean.OrderlistBean) v.getTag();
            Intent intent = new Intent();
            intent.putExtra("param_url", model.getAction_url());
            OptionActivity.startWebFragmentForResult(this, intent, 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Reloads on request code 1 whatever the result code, so even a cancelled web page
            // refreshes this tab.
            if (requestCode == 1) {
                loadOrders(orderTypes);
            }
        }
    }
}
