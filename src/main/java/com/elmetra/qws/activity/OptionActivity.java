/*
 * Hosts a single fragment, picked by the integer "param" extra, inside R.id.layout. onCreate reads
 * that value and copies only the extras that screen needs into a new Bundle. The web type is the
 * exception: it passes its URL through a setter instead. The static start methods build the
 * matching Intents, and each pairs a TYPE_ constant with the exact extra keys and value types its
 * switch case reads, so both sides must change together. Starters that take an Intent reuse the
 * caller's object, setting its class and "param" on top of extras it already holds. An unknown or
 * absent type leaves the container empty.
 */
package com.elmetra.qws.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.fragment.AccountSetFragment;
import com.elmetra.qws.fragment.DeviceLogFragment;
import com.elmetra.qws.fragment.FinishLossCarFragment;
import com.elmetra.qws.fragment.HistoryTrackFragment2;
import com.elmetra.qws.fragment.MapCarFragment;
import com.elmetra.qws.fragment.MapGetPositionFragment;
import com.elmetra.qws.fragment.MapNearbyFragment;
import com.elmetra.qws.fragment.MyAccountFragment;
import com.elmetra.qws.fragment.ScanFragment;
import com.elmetra.qws.fragment.SecurityFragment;
import com.elmetra.qws.fragment.SecurityFragment2;
import com.elmetra.qws.fragment.WebFragment;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.qws.model.PositionModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikeUsageDetailsModel;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.submarine.R;

import org.json.JSONObject;

/**
 * Each screen is reached only through the switch in onCreate, so adding one means adding a TYPE_
 * value, a case and a starter that writes the keys the case reads.
 */
public class OptionActivity extends BaseFragmentActivity {

    /**
     * These values are both the "param" extra written by the starters and the case labels in
     * onCreate, so they must stay distinct. TYPE_SECURITY is also reused as the int "type" extra
     * by the message-based web starters.
     */
    public static final int TYPE_BIKE_USAGE = 2;//车的使用历史记录
    public static final int TYPE_BIKE = 3;
    public static final int TYPE_DEVICE_POSITION = 5;
    public static final int TYPE_PLACEHOLDER = 6;
    public static final int TYPE_HELP = 8;
    public static final int TYPE_WEB = 10;//网页
    public static final int TYPE_SECURITY = 11;
    public static final int TYPE_POSITION = 12;

    public static final int TYPE_SCORE = 14;
    public static final int TYPE_LOCATION_INFO = 16;//获取定位信息
    public static final int TYPE_DEVICE_DETAIL = 17;
    public static final int TYPE_BIKE_DETAIL = 18;

    /**
     * Looks the container up on every call, so it works only after setContentView in onCreate;
     * before that findViewById returns null and the call throws. The argument is a color value,
     * not a resource id.
     */
    public void setLayoutBackground(int color) {
        View layout = findViewById(R.id.layout);
        layout.setBackgroundColor(color);
    }

    /**
     * TargetApi only silences lint for this method; it adds no run-time check for older platforms.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any replaceFragment below, because R.id.layout comes from this layout.
        setContentView(R.layout.activity_option);

        Intent intent = getIntent();
        // The -1 default reaches the default branch, so an Intent without "param" opens an empty
        // screen.
        int optionType = intent.getIntExtra("param", -1);
        // Every case hands the fragment a fresh Bundle rather than the whole Intent, so the
        // fragment sees only the keys listed. Any extra the caller omitted arrives as null, or as
        // the int default written beside it.
        switch (optionType) {
            case TYPE_DEVICE_DETAIL: {
                Bundle bundle = new Bundle();
                // Filled by startDeviceDetail under the same key; the caller receives a result
                // because that starter uses startActivityForResult.
                bundle.putSerializable("param_dev_detail",getIntent().getSerializableExtra("param_dev_detail"));
                FinishLossCarFragment fragment = new FinishLossCarFragment();
                fragment.setArguments(bundle);
                replaceFragment(R.id.layout, fragment);
                break;
            }
            case TYPE_BIKE_DETAIL: {
                Bundle bundle = new Bundle();
                // Written by startBikeDetail, reached directly or via startBikeDetailById.
                bundle.putSerializable("param_bike_detail",getIntent().getSerializableExtra("param_bike_detail"));
                MapCarFragment fragment = new MapCarFragment();
                fragment.setArguments(bundle);
                replaceFragment(R.id.layout, fragment);
                break;
            }
            case TYPE_BIKE_USAGE: {
                Bundle bundle = new Bundle();
                // The usage record is stored by startBikeUsage under "param1", which this case
                // keeps as the key. A missing bike id becomes 0.
                bundle.putSerializable("param1", getIntent().getSerializableExtra("param1"));
                bundle.putInt("param_bike_id",getIntent().getIntExtra("param_bike_id",0));
                HistoryTrackFragment2 fragment = new HistoryTrackFragment2();
                fragment.setArguments(bundle);
                replaceFragment(R.id.layout, fragment);
                break;
            }
            case TYPE_BIKE: {
                Bundle bundle = new Bundle();
                // Both startBikeFragment variants write an int here; the String variant parses it
                // before the Intent is built.
                bundle.putInt("param_bike_id",getIntent().getIntExtra("param_bike_id",0));
                DeviceLogFragment fragment2 = new DeviceLogFragment();
                fragment2.setArguments(bundle);
                replaceFragment(R.id.layout, fragment2);
            }
            break;
            case TYPE_SCORE: {
                Bundle bundle = new Bundle();
                // startScore writes only "param_id", so a screen opened through it always gets the
                // default 100 under "param".
                bundle.putSerializable("param",getIntent().getIntExtra("param_score",100));
                bundle.putSerializable("param_id",getIntent().getIntExtra("param_id",0));
                ScanFragment fragment2 = new ScanFragment();
                fragment2.setArguments(bundle);
                replaceFragment(R.id.layout, fragment2);
            }
            break;
            case TYPE_DEVICE_POSITION: {
                Bundle bundle = new Bundle();
                bundle.putInt("param_bike_id",getIntent().getIntExtra("param_bike_id",0));
                // startDevicePositionByString writes 0 explicitly. The other device-position
                // starters omit the key, so the default 0 gives the fragment the same value.
                bundle.putInt("param_dev_position",getIntent().getIntExtra("param_dev_position",0));
                SecurityFragment2 fragmentLocation = new SecurityFragment2();
                fragmentLocation.setArguments(bundle);
                replaceFragment(R.id.layout, fragmentLocation);
            }
            break;
            case TYPE_LOCATION_INFO: {
                Bundle bundle = new Bundle();
                // Both extras come from startLocationInfo, which opens this screen for a result so
                // the chosen position can be returned to the caller.
                bundle.putSerializable("param_location",getIntent().getSerializableExtra("param_location"));
                bundle.putString("param1",getIntent().getStringExtra("param1"));
                MapGetPositionFragment fragmentLocation = new MapGetPositionFragment();
                fragmentLocation.setArguments(bundle);
                replaceFragment(R.id.layout, fragmentLocation);
                break;
            }
            case TYPE_POSITION:{
                Bundle bundle = new Bundle();
                // startPosition forwards the caller's Intent, so that caller must already have put
                // "param_location" into it.
                bundle.putSerializable("param_location",getIntent().getSerializableExtra("param_location"));
                MapNearbyFragment fragmentLocation = new MapNearbyFragment();
                fragmentLocation.setArguments(bundle);
                replaceFragment(R.id.layout, fragmentLocation);
            }
            break;

            case TYPE_PLACEHOLDER:
                // Both account screens take no arguments; everything they show comes from
                // elsewhere.
                replaceFragment(R.id.layout, new AccountSetFragment());
                break;
            case TYPE_HELP:
                replaceFragment(R.id.layout, new MyAccountFragment());
                break;

            case TYPE_WEB: {
                // Only "param_url" is used here; other extras the web starters add, such as
                // "param_title" or "type", stay on the activity's Intent.
                String url = getIntent().getStringExtra("param_url");
                WebFragment fragment2 = new WebFragment();
                fragment2.setUrl(url);
                replaceFragment(R.id.layout, fragment2);
            }
            break;
            case TYPE_SECURITY: {
                Bundle bundle = new Bundle();
                // A missing "param_security" arrives as -1, and a missing "type" as null.
                // startSecurity relies on its caller's Intent already carrying both.
                bundle.putInt("param_security",getIntent().getIntExtra("param_security",-1));
                bundle.putString("type",getIntent().getStringExtra("type"));
                SecurityFragment f3 = new SecurityFragment();
                f3.setArguments(bundle);
                replaceFragment(R.id.layout, f3);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs an Activity because startActivityForResult delivers the result to that caller under
     * requestCode.
     */
    public static void startDeviceDetail(Activity context, BikeInfoModel bike, int requestCode){
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_DEVICE_DETAIL);
        intent.putExtra("param_dev_detail", bike);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startBikeUsage(Context context, int bikeId,BikeUsageDetailsModel.BikeUsageDetailModel usage){
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_BIKE_USAGE);
        intent.putExtra("param_bike_id", bikeId);
        intent.putExtra("param1", usage);
        context.startActivity(intent);
    }

    /**
     * Integer.parseInt throws NumberFormatException on a null or non-numeric id before anything is
     * started; for example "42" is sent as 42.
     */
    public static void startBikeFragmentById(Context context, String id) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_BIKE);
        intent.putExtra("param_bike_id", Integer.parseInt(id));
        context.startActivity(intent);
    }

    public static void startBikeFragment(Context context, int id) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_BIKE);
        intent.putExtra("param_bike_id", id);
        context.startActivity(intent);
    }

    /**
     * Resolves the bike from the locally stored user info. When the id is not stored, nothing is
     * started and false is returned, so the caller can choose another path.
     */
    public static boolean startBikeDetailById(Context context, int bikeId){
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        if(null != bike){
            startBikeDetail(context,bike);
            return true;
        }
        return false;
    }

    public static void startBikeDetail(Context context, BikeInfoModel bike){
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_BIKE_DETAIL);
        intent.putExtra("param_bike_detail", bike);
        context.startActivity(intent);
    }



    /**
     * Same as startDevicePosition except that it parses the id, where a bad string throws, and
     * writes position 0 explicitly.
     */
    @Deprecated
    public static void startDevicePositionByString(Activity context,String dev) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_DEVICE_POSITION);
        intent.putExtra("param_bike_id", Integer.parseInt(dev));
        intent.putExtra("param_dev_position", 0);
        context.startActivity(intent);
    }

    /**
     * Launches through the fragment, so the fragment must be attached: getContext supplies the
     * package for the Intent's component.
     */
    public static void startDevicePositionFromFragment(Fragment fragment, int dev) {
        Intent intent = new Intent(fragment.getContext(), OptionActivity.class);
        intent.putExtra("param", TYPE_DEVICE_POSITION);
        intent.putExtra("param_bike_id", dev);
        fragment.startActivity(intent);
    }
    public static void startDevicePosition(Context context, int dev) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_DEVICE_POSITION);
        intent.putExtra("param_bike_id", dev);
        context.startActivity(intent);
    }

    /**
     * TYPE_PLACEHOLDER maps to AccountSetFragment in onCreate.
     */
    public static void startPlaceholder(Activity context) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_PLACEHOLDER);
        context.startActivity(intent);
    }

    /** Account settings (page 6). */
    public static void startAccountSetting(Activity context) {
        startPlaceholder(context);
    }

    /** Security settings of a bike (page 5). */
    public static void startSafeSetting(Fragment fragment, int bikeId) {
        // Through startDevicePositionFromFragment the screen gets only the bike id, so its
        // position extra is read as the default 0.
        startDevicePositionFromFragment(fragment, bikeId);
    }

    public static void start(Context context, String title, String url) {
        startWebWithTitle(context, title, url);
    }

    public static void startForResult(Activity context, String title, String url, int reqCode) {
        startWebForResult(context, title, url, reqCode);
    }

    /**
     * Unlike the String overload, this one keeps the caller's Intent and extras and stores type in
     * the int "type" extra.
     */
    public static void startForResult(Activity activity, Intent intent, int type, int reqCode) {
        startWebActivityWithType(activity, intent, type, reqCode);
    }

    public static void startHelp(Activity context) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_HELP);
        context.startActivity(intent);
    }

    /**
     * No URL is set, so the web case gets a null one. The message rides along under "param_warn",
     * with TYPE_SECURITY reused as the "type" value.
     */
    public static void startWebWithMessage(Context context, MessageModel message) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("type", TYPE_SECURITY);
        intent.putExtra("param_warn", message);
        context.startActivity(intent);
    }

    /**
     * Example: {"pay_url": "<page>", "order_id": 7} becomes "param_url" = "<page>", "param_id" = 7
     * and type 2. A malformed string or a missing key throws JSONException inside the try, so the
     * stack trace is printed and nothing starts. The Intent has no class yet; the called starter
     * sets it.
     */
    public static void startPayFromJson(Fragment fragment, String json,int reqCode){
        try {
            JSONObject obj = new JSONObject(json);
            Intent intent = new Intent();
            intent.putExtra("param_url", obj.getString("pay_url"));
            intent.putExtra("param_id", obj.getInt("order_id"));
            OptionActivity.startWebFragmentWithTypeForResult(fragment, intent, 2, reqCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startWebWithMessage, except the MessageModel is built here from the title and text.
     */
    public static void startWebWithMessageText(Context context, String title, String text) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("type", TYPE_SECURITY);
        intent.putExtra("param_warn", new MessageModel(title,text));
        context.startActivity(intent);
    }

    /**
     * Started through the fragment, so the result comes back to that fragment's onActivityResult
     * under reqCode.
     */
    public static void startWebForFragmentResult(Fragment fragment, String title, String url, int reqCode) {
        Intent intent = new Intent(fragment.getContext(), OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("param_title", title);
        intent.putExtra("param_url", url);
        fragment.startActivityForResult(intent, reqCode);
    }

    public static void startWebForResult(Activity context, String title, String url, int reqCode) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("param_title", title);
        intent.putExtra("param_url", url);
        context.startActivityForResult(intent, reqCode);
    }

    /**
     * Passes a null title, which is stored under "param_title" like any other value.
     */
    public static void startWeb(Context context, String url) {
        startWebWithTitle(context, null, url);
    }

    public static void startWebWithTitle(Context context, String title, String url) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("param_title", title);
        intent.putExtra("param_url", url);
        context.startActivity(intent);
    }

    /**
     * Mutates the caller's Intent: setClass replaces any component already set, and "param"
     * overwrites an earlier value.
     */
    public static void startWebWithIntent(Context context, Intent intent) {
        intent.setClass(context, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        context.startActivity(intent);
    }

    public static void startWebWithIntentType(Context context, Intent intent, int type) {
        intent.setClass(context, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Behaves exactly like startWebFragmentWithTypeForResult below; both set class, "param" and
     * "type" and start for a result from the fragment.
     */
    public static void startWebFragmentWithType(Fragment fragment, Intent intent, int type, int reqCode) {
        intent.setClass(fragment.getContext(), OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("type", type);
        fragment.startActivityForResult(intent, reqCode);
    }

    public static void startWebFragmentForResult(Fragment fragment, Intent intent, int reqCode) {
        intent.setClass(fragment.getContext(), OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        fragment.startActivityForResult(intent, reqCode);
    }

    public static void startWebActivityForResult(Activity activity, Intent intent, int reqCode) {
        intent.setClass(activity, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startWebActivityWithType(Activity activity, Intent intent, int type, int reqCode) {
        intent.setClass(activity, OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startWebFragmentWithTypeForResult(Fragment fragment, Intent intent, int type, int reqCode) {
        intent.setClass(fragment.getContext(), OptionActivity.class);
        intent.putExtra("param", TYPE_WEB);
        intent.putExtra("type", type);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * The caller's Intent must already hold the int "param_security" and String "type" extras that
     * the TYPE_SECURITY case copies.
     */
    public static void startSecurity(Context context, Intent intent) {
        intent.setClass(context, OptionActivity.class);
        intent.putExtra("param", TYPE_SECURITY);
        context.startActivity(intent);
    }

    public static void startPosition(Context context, Intent intent) {
        intent.setClass(context, OptionActivity.class);
        intent.putExtra("param", TYPE_POSITION);
        context.startActivity(intent);
    }


    /**
     * Only the id is written, so the score the fragment receives falls back to 100.
     */
    public static void startScore(Context context, int dev) {
        Intent intent = new Intent(context, OptionActivity.class);
        intent.putExtra("param", TYPE_SCORE);
        intent.putExtra("param_id", dev);
        context.startActivity(intent);
    }


    /**
     * The select string is stored under "param1", and req identifies the result that this screen
     * later returns to c.
     */
    public static void startLocationInfo(Activity c, PositionModel position,String select,int req) {
        Intent intent = new Intent(c, OptionActivity.class);
        intent.putExtra("param", TYPE_LOCATION_INFO);
        intent.putExtra("param_location", position);
        intent.putExtra("param1",select);
        c.startActivityForResult(intent,req);
    }

}
