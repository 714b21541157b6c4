package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elmetra.qws.activity.base.ActivityViewCallback;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.WarnTool.WarnInfo;
import com.elmetra.qws.event.ValueEvent;
import com.elmetra.qws.fragment.CarAddFragment;
import com.elmetra.qws.fragment.CarFragment;
import com.elmetra.qws.fragment.MenuFragment;
import com.elmetra.qws.fragment.ScanFragment;
import com.elmetra.qws.model.InsurancePrompt;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.pay.PayServerActivityV2;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one page per bike of the user (CarFragment, its cards), or the add-bike page
 * (CarAddFragment) when there is none or nobody is logged in, under a header with the current
 * bike's name, and the main menu (MenuFragment) in a drawer. It is the hub that push messages,
 * notifications, web pages and app links lead to.
 */
public class MainActivity extends BaseFragmentActivity implements ActivityViewCallback {
    private static final String TAG = "MainActivity";

    /** Page names of the app links, push messages and web pages (WarnInfo(int, String), WebFragment). */
    public static final String PAGE_HOME = "home";
    public static final String PAGE_BIKE_TRACE = "biketrace";
    public static final String PAGE_BIKE_USAGE_REPORT = "bikeusagereport";
    public static final String PAGE_SERVICE_STATUS = "servicestatus";
    public static final String PAGE_SECURITY_SETTING = "securitysetting";
    public static final String PAGE_MY = "my";
    public static final String PAGE_MY_BIKES_ADD = "mybikes_add";

    /**
     * Insurance prompt of the logged-in user (insurance/checkinsuranceprompt), fetched when the
     * main screen opens; the insurance cards show its text. Null while there is none.
     */
    public static InsurancePrompt insuranceInfo;

    private DrawerLayout drawerLayout;
    private ViewPager pager;
    private BikePagerAdapter adapter;
    private MenuFragment menuFragment;
    private final HeaderBar headerBar = new HeaderBar();
    private ScrollView scrollView;

    // ---------------------------------------------------------------- entry points

    private static Intent newIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // An open main screen is brought to the front and gets the intent in onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void start(Context context) {
        context.startActivity(newIntent(context));
    }

    /**
     * After the splash screen; adUrl is the startup ad's link when the user tapped the ad, which
     * is opened over the main screen.
     */
    public static void start(Context context, String adUrl) {
        Intent intent = newIntent(context);
        intent.putExtra("param_url", adUrl);
        context.startActivity(intent);
    }

    /**
     * Opens the page (one of the PAGE_ names) for the bike; action 1 = go to a page, as in
     * WarnInfo.
     */
    public static void start(FragmentActivity activity, int action, String page, int bikeId) {
        Intent intent = newIntent(activity);
        intent.putExtra("type", action);
        intent.putExtra("param", page);
        intent.putExtra("param_bike_id", bikeId);
        activity.startActivity(intent);
    }

    /**
     * A new main screen in a new task, for a user whose login was cleared: the login screen is
     * opened over it, with msg shown when given.
     */
    public static void startMain(Context context, String msg) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("param_login", true);
        intent.putExtra("param_msg", msg);
        context.startActivity(intent);
    }

    /**
     * An app link (qwsapp://host?...) checked by InsuranceCallBack: hosts home, profile, bike,
     * action, service, mall and pay, with the query parameters bikeid (or devid), page, url,
     * orderid.
     */
    public static void startWithUri(Context context, Uri uri) {
        Intent intent = newIntent(context);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Opens a link: a web page in the app's web screen, anything else (qwsapp:// app links, tel:,
     * other apps' links) through the system.
     */
    public static void openUri(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            OptionActivity.startWeb(context, uri.toString());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtil.makeGeneralToast(context, "无法打开链接");
        }
    }

    /**
     * The user confirmed a warning: a warning that leads to a page (action 1) opens it, any other
     * brings the main screen up.
     */
    public static void handleWarn(Context context, WarnInfo info) {
        Intent intent = newIntent(context);
        if (info != null && info.getAction() == 1 && !TextUtils.isEmpty(info.getPage())) {
            intent.putExtra("type", info.getAction());
            intent.putExtra("param", info.getPage());
            intent.putExtra("param_bike_id", info.getBikeId());
        }
        context.startActivity(intent);
    }

    /** Shows the warning in a dialog; its OK goes on to handleWarn. */
    public static void showWarnInfo(Context context, WarnInfo info) {
        TransActivity.startWarn(context, info);
    }

    /**
     * A tapped notification of a warning: a warning whose page is a link opens the link, any
     * other is handled as confirmed.
     */
    public static void openWarnInfo(Context context, WarnInfo info) {
        if (info == null) {
            return;
        }
        if (!TextUtils.isEmpty(info.getPage()) && info.getPage().contains("://")) {
            openUri(context, Uri.parse(info.getPage()));
        } else {
            handleWarn(context, info);
        }
    }

    /**
     * A system message (errCode 14): its message-centre link is opened when it has one, else it is
     * shown as a warning.
     */
    public static void handleSystemInfo(Context context, WarnInfo info) {
        if (info != null && !TextUtils.isEmpty(info.mcUrl)) {
            openUri(context, Uri.parse(info.mcUrl));
        } else {
            showWarnInfo(context, info);
        }
    }

    // ---------------------------------------------------------------- screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.layoutDrawer);
        pager = (ViewPager) findViewById(R.id.pagerBikes);
        headerBar.bindActivityHeader(this);
        headerBar.setLeftText(getString(R.string.main_menu), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        adapter = new BikePagerAdapter(getSupportFragmentManager());
        adapter.setBikes(UserInfoStorage.getInstance().getBikeList());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
            }
        });
        showTitle();

        menuFragment = new MenuFragment();
        replaceFragment(R.id.layoutMenu, menuFragment);

        LocalBroadcast.getInstance().register(eventListener);
        loadInsurancePrompt();
        // The startup ad for the next start (stored for the splash screen); the app keeps no
        // location at this point.
        HttpMethods.getInstance(context).getStartupPage("");
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance().unregister(eventListener);
        if (app.currentFragment != null && app.currentFragment.getActivity() == this) {
            app.currentFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /** What the intent asks for besides the main screen: login, the ad, a page, an app link. */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("param_login", false)) {
            intent.removeExtra("param_login");
            String msg = intent.getStringExtra("param_msg");
            if (!TextUtils.isEmpty(msg)) {
                showToast(msg);
            }
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        String adUrl = intent.getStringExtra("param_url");
        if (!TextUtils.isEmpty(adUrl)) {
            intent.removeExtra("param_url");
            openUri(context, Uri.parse(adUrl));
        }
        String page = intent.getStringExtra("param");
        if (intent.getIntExtra("type", 0) == 1 && !TextUtils.isEmpty(page)) {
            intent.removeExtra("param");
            openPage(page, intent.getIntExtra("param_bike_id", 0));
        }
        Uri uri = intent.getData();
        if (uri != null) {
            intent.setData(null);
            openAppLink(uri);
        }
    }

    /** Routes an app link (see startWithUri). */
    private void openAppLink(Uri uri) {
        String host = uri.getHost();
        int bikeId = queryInt(uri, "bikeid");
        if (bikeId <= 0) {
            bikeId = queryInt(uri, "devid");
        }
        if ("home".equals(host)) {
            showBike(bikeId);
        } else if ("action".equals(host)) {
            openPage(uri.getQueryParameter("page"), bikeId);
        } else if ("profile".equals(host)) {
            UserInfoEditActivity2.start(context);
        } else if ("bike".equals(host)) {
            if (bikeId > 0) {
                DeviceInfoActivity2.startWithId(context, bikeId);
            } else {
                startActivity(new Intent(context, MyGarageActivity.class));
            }
        } else if ("service".equals(host)) {
            openPage(PAGE_SERVICE_STATUS, bikeId);
        } else if ("mall".equals(host)) {
            String url = uri.getQueryParameter("url");
            if (!TextUtils.isEmpty(url)) {
                startActivity(ALiActivity.createUrlIntent(context, uri.getQueryParameter("title"), url));
            } else {
                startActivity(ALiActivity.createShopIntent(context, ALiActivity.TYPE_LOCATOR));
            }
        } else if ("pay".equals(host)) {
            int orderId = queryInt(uri, "orderid");
            if (orderId > 0) {
                startActivity(PayServerActivityV2.createIntent(context, orderId));
            }
        }
    }

    private static int queryInt(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value != null && BikeInfoModel.isBikeid(value) ? Integer.parseInt(value) : 0;
    }

    /**
     * Opens a page for the bike: the bike's page here (home), the menu (my), or the screen that
     * shows the page.
     */
    private void openPage(String page, int bikeId) {
        if (PAGE_HOME.equals(page)) {
            showBike(bikeId);
        } else if (PAGE_MY.equals(page)) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else if (PAGE_MY_BIKES_ADD.equals(page)) {
            showBike(bikeId);
            startActivity(new Intent(context, AddBikeActivity.class));
        } else if (PAGE_BIKE_TRACE.equals(page)) {
            showBike(bikeId);
            OptionActivity.startBikeDetailById(context, bikeId);
        } else if (PAGE_BIKE_USAGE_REPORT.equals(page)) {
            showBike(bikeId);
            OptionActivity.startBikeFragment(context, bikeId);
        } else if (PAGE_SECURITY_SETTING.equals(page)) {
            showBike(bikeId);
            OptionActivity.startDevicePosition(context, bikeId);
        } else if (PAGE_SERVICE_STATUS.equals(page)) {
            showBike(bikeId);
            Intent intent = new Intent(context, ServerStateActivity.class);
            intent.putExtra("param_bike_id", bikeId);
            startActivity(intent);
        }
    }

    /** Turns to the page of the bike, if the user has it. */
    private void showBike(int bikeId) {
        int position = adapter.indexOf(bikeId);
        if (position >= 0) {
            pager.setCurrentItem(position, false);
            showTitle();
        }
    }

    private void showTitle() {
        BikeInfoModel bike = adapter.getBike(pager.getCurrentItem());
        if (bike == null) {
            headerBar.setTitle(getString(R.string.main_add_bike));
        } else {
            headerBar.setTitle(bike.name);
        }
    }

    /** Builds the pages again from the stored bikes, staying on the bike shown if it is still there. */
    private void refreshPages() {
        BikeInfoModel current = adapter.getBike(pager.getCurrentItem());
        adapter.setBikes(UserInfoStorage.getInstance().getBikeList());
        adapter.notifyDataSetChanged();
        if (current != null) {
            showBike(current.bike_id);
        }
        showTitle();
    }

    private void loadInsurancePrompt() {
        if (!HttpMethods.getInstance(context).isLoggedIn()) {
            return;
        }
        HttpMethods.getInstance(context).checkInsurancePrompt(new HttpListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(String result) {
                ResultV2 res = new ResultV2(result);
                if (res.isSuccess(context)) {
                    InsurancePrompt prompt = JsonUtils.parseJsonObject(res.getData(), InsurancePrompt.class);
                    insuranceInfo = prompt != null && prompt.prompt != null ? prompt : null;
                    app.insurancePrompt = insuranceInfo;
                    LocalBroadcast.getInstance().send("InsurancePromptEvent");
                }
            }
        });
    }

    /**
     * The dialog asked for by action_main_dialog: 1 = a device was bound to a bike that has no
     * other (ValueEvent second = bike id, third = device id, as CaptureActivity's ResultPoller
     * holds them), 2 = a bike's devices changed after an unbind notice (second = bike id).
     */
    private void showMainDialog(ValueEvent event) {
        if (isFinishing()) {
            return;
        }
        if (event.first == 1) {
            final BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(event.getSecond());
            if (bike == null) {
                return;
            }
            showBike(bike.bike_id);
            new CustomDialog.Builder(context)
                    .setTitle("绑定成功")
                    .setMessage("设备已绑定到" + bike.name + "，请设置防盗模式。")
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OptionActivity.startDevicePosition(context, bike.bike_id);
                        }
                    }).create().show();
        } else if (event.first == 2) {
            BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(event.getSecond());
            if (bike == null) {
                return;
            }
            showBike(bike.bike_id);
            new CustomDialog.Builder(context)
                    .setTitle("设备已变更")
                    .setMessage(bike.name + "的设备已解绑。")
                    .setPositiveButton("知道了", null).create().show();
        }
    }

    private final LocalBroadcast.OnEvent eventListener = new LocalBroadcast.OnEvent() {
        @Override
        public String[] registerActions() {
            return new String[]{"action_login", "action_logout", "action_main_dialog", "action_sort_bike",
                    "action_bike_un_bind", "action_dev_info"};
        }

        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            if ("action_login".equals(action)) {
                refreshPages();
                menuFragment.onLoginChanged();
                loadInsurancePrompt();
            } else if ("action_logout".equals(action)) {
                insuranceInfo = null;
                app.insurancePrompt = null;
                refreshPages();
                menuFragment.onLogoutChanged();
            } else if ("action_main_dialog".equals(action)) {
                refreshPages();
                if (param instanceof ValueEvent) {
                    showMainDialog((ValueEvent) param);
                }
            } else {
                // The bikes were sorted, added or removed, or a bike's details (its name) changed.
                refreshPages();
            }
        }
    };

    // ---------------------------------------------------------------- ActivityViewCallback

    @Override
    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /** An embedded security scan is done: it is taken off the screen. */
    @Override
    public void removeScanFragment(ScanFragment fragment) {
        removeFragment(fragment);
    }

    @Override
    public void showLoading() {
        headerBar.showLoading();
    }

    @Override
    public void hideLoading() {
        headerBar.hideLoading();
    }

    /** The main screen has no empty state: there is always a bike page or the add-bike page. */
    @Override
    public void showNoData() {
    }

    @Override
    public void hideNoData() {
    }

    /** A bike page was scrolled back to its top: the bikes are fetched again. */
    @Override
    public void onRefresh() {
        if (!HttpMethods.getInstance(context).isLoggedIn() || (helper != null && !helper.isFinished())) {
            return;
        }
        helper = HttpMethods.getInstance(context).getBikeList(new HttpListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onResult(String result) {
                if (!isFinishing() && new ResultV2(result).isSuccess(context)) {
                    refreshPages();
                }
            }
        });
    }

    /** The score on a bike card was tapped: the bike's security scan opens. */
    @Override
    public void setMargins(int bikeId, int score) {
        OptionActivity.startScore(context, bikeId);
    }

    // ---------------------------------------------------------------- pages

    /** A CarFragment per bike, in the stored order, or one CarAddFragment. */
    private class BikePagerAdapter extends FragmentStatePagerAdapter {
        private final List<BikeInfoModel> bikes = new ArrayList<>();

        BikePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void setBikes(List<BikeInfoModel> list) {
            bikes.clear();
            if (list != null) {
                bikes.addAll(list);
            }
        }

        BikeInfoModel getBike(int position) {
            return position >= 0 && position < bikes.size() ? bikes.get(position) : null;
        }

        int indexOf(int bikeId) {
            for (int i = 0; i < bikes.size(); i++) {
                if (bikes.get(i).bike_id == bikeId) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Fragment getItem(int position) {
            if (bikes.isEmpty()) {
                return new CarAddFragment();
            }
            CarFragment fragment = new CarFragment();
            Bundle args = new Bundle();
            args.putSerializable("param", bikes.get(position));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return bikes.isEmpty() ? 1 : bikes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            BikeInfoModel bike = getBike(position);
            return bike == null ? getString(R.string.main_add_bike) : bike.name;
        }

        /** Every page is made again when the bikes change. */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            app.currentFragment = (Fragment) object;
        }
    }
}
