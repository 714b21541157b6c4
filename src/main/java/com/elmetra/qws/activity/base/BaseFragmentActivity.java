/*
 * Base activity for the app's fragment screens. onCreate caches the support FragmentManager, the
 * context and the BoltApplication, and the rest of the class builds on them. It provides helpers
 * for toasts, a reused progress dialog, loading and no-data views, fragment transactions and
 * runtime permission requests. Every fragment transaction commits allowing state loss, and
 * stateSaved records whether instance state has been saved since the last resume or restore. Back
 * presses reach BaseFragments before the default handling. Resume and pause report page statistics
 * to MobclickAgent and toggle app.pushReady, and finish cancels the helper task.
 */
package com.elmetra.qws.activity.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.submarine.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * page基类
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Never assigned in this class. finish passes whatever a subclass stored here to
     * HttpTask.cancel.
     */
    protected HttpTask helper;
    protected FragmentManager fragmentManager;

    private View loadingView;
    private View noDataView;
    /**
     * The most recent toast, cancelled before a new one is shown so messages replace each other
     * instead of queuing.
     */
    Toast toast;

    /**
     * Created on the first showLoading call and reused by later showLoading and hideLoading2
     * calls.
     */
    private ProgressDialog progressDialog;

    //是否已经保存过实例状态
    private boolean stateSaved = false;

    protected BoltApplication app;

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        context = this;
        app = (BoltApplication)getApplication();
    }

    /**
     * Returns a two-element array: the device id at index 0 and the MAC at index 1. With a null
     * context both stay null. If getMac throws after the id is read, index 0 is set and index 1
     * stays null.
     */
    public static String[] getDeviceInfo(Context context) {
        String[] info = new String[2];
        if (context != null) {
            try {
                info[0] = DeviceConfig.getDeviceIdForGeneral(context);
                info[1] = DeviceConfig.getMac(context);
            } catch (Exception ex) {
            }
        }
        return info;
    }

    protected void initLoadingView() {
        loadingView = findViewById(R.id.layoutLoadding);
    }

    /**
     * Must be called before showNoData2 or hideNoData2, since those dereference noDataView without
     * a null check.
     */
    protected void initNoDataView(){
        noDataView = findViewById(R.id.layoutNoData);
        noDataView.setVisibility(View.GONE);
    }

    protected void showNoData2(){
        noDataView.setVisibility(View.VISIBLE);
    }

    protected void hideNoData2(){
        noDataView.setVisibility(View.GONE);
    }

    /**
     * Looks the view up again, so this works even if initLoadingView was never called.
     */
    protected void setLoadingBackground(int color) {
        loadingView = findViewById(R.id.layoutLoadding);
        loadingView.setBackgroundColor(color);
    }

    protected void showToast(String msg) {
        if(toast!=null){
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showToast(int resId) {
        if(toast!=null){
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns a new, unshown dialog that is separate from the progressDialog field. The caller
     * shows and dismisses it.
     */
    public Dialog createLoadingDialog(){
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("请稍候...");
        return progressDialog;
    }

    public void showLoading2(){
        showLoading("请稍候...");
    }

    /**
     * Skipped while the activity is finishing, so no dialog window is attached to a closing
     * activity. On the first call, ProgressDialog.show already displays the default text before
     * msg replaces it.
     */
    public void showLoading(String msg){
        if(!isFinishing()){
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(context,null,"请稍候...");
            }
            progressDialog.setMessage(msg);
            progressDialog.show();
        }
    }

    public void hideLoading2(){
        // The message is reset to the default text, so the next reuse starts from it unless
        // showLoading supplies another.
        if (!isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage("请稍候...");
            progressDialog.dismiss();
        }
    }

    public void showLoadingView() {
        if (null != loadingView) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }
    public void hideLoadingView() {
        if (null != loadingView) {
            loadingView.setVisibility(View.GONE);
        }
    }

    protected void replaceFragment(int fragmentId, Fragment fragment) {
        replaceFragment(fragmentId, fragment, false);
    }

    /**
     * replace removes the container's current fragments before adding this one.
     * commitAllowingStateLoss lets this run even after onSaveInstanceState, at the cost that the
     * change can be lost if the activity is recreated.
     */
    protected void replaceFragment(int fragmentId, Fragment fragment, boolean addToBackStack) {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(fragmentId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public void removeFragment(Fragment fragment) {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    protected void addFragment(int fragmentId, Fragment fragment) {
        addFragment(fragmentId, fragment, false);
    }

    protected void addFragment(int fragmentId, Fragment fragment, boolean addToBackStack) {
        addFragment(fragmentId, fragment, addToBackStack, false);
    }

    protected void addFragment(int fragmentId, Fragment fragment, boolean addToBackStack, boolean animation) {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_close_exit);
        }
        transaction.add(fragmentId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Uses the manager cached in onCreate or by the last add, replace or remove call, without
     * fetching it again.
     */
    protected void showFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.commitAllowingStateLoss();
    }

    protected void hideFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (dispatchBackToFragments()) {
            return;
        }
        super.onBackPressed();
    }


    /**
     * Walks the fragments in the manager's list order and asks each BaseFragment in turn. The
     * first one whose shouldBlockBack returns true stops the walk, and the activity's own back
     * handling is skipped. Other fragment types are passed over.
     */
    protected boolean dispatchBackToFragments() {
        List<Fragment> allFragments = fragmentManager.getFragments();
        if (null != allFragments) {
            for (Fragment fragment : allFragments) {
                if (fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    if (baseFragment.shouldBlockBack()) return true;
                }
            }
        }
        return false;
    }


    @Override
    public void finish() {
        HttpTask.cancel(helper);
        super.finish();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);//页面统计
        MobclickAgent.onPageStart(getClass().getName());
        super.onResume();
        // A resumed activity can commit fragment changes again.
        stateSaved = false;
        // pushReady is true only between onResume and onPause of an activity built on this class.
        app.pushReady = true;
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
        super.onPause();
        app.pushReady = false;
    }


    /**
     * 返回fontScale值为1的Resource以避免手机设置中的“字体大小”对app中字体大小的影响
     */
    @Override
    public Resources getResources() {
        // Runs on every resource lookup. Each call applies a freshly defaulted Configuration,
        // whose fontScale is 1, to the shared Resources.
        Resources resources = super.getResources();
        android.content.res.Configuration newConfig = new android.content.res.Configuration();
        newConfig.setToDefaults();
        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume or onRestoreInstanceState, isStateSaved reports true.
        stateSaved = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Both save overloads set stateSaved.
        stateSaved = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stateSaved = false;
    }

    public boolean isStateSaved(){
        return stateSaved;
    }

    public interface PermissionCallback{
        void onPermissionsGranted(String[] permissions);
        void onPermissionsDenied(String[] deniedPermissions);
    }
    private PermissionCallback permissionCallback;
    /**
     * Short.MAX_VALUE is 32767, which fits within the lower 16 bits that FragmentActivity accepts
     * for request codes.
     */
    public static final int REQUEST_PERMISSIONS = Short.MAX_VALUE;

    public void requestPermission(String permission, PermissionCallback callback){
        requestPermissions(new String[]{permission}, callback);
    }
    /**
     * Permissions already held are reported to the callback at once. Only the rest go to the
     * system dialog. For example, with [CAMERA, STORAGE] and only CAMERA held,
     * onPermissionsGranted([CAMERA]) runs now and only STORAGE is requested. Only one callback is
     * kept, so a second request made before the result arrives replaces it.
     */
    public void requestPermissions(String[] permissions, PermissionCallback callback){
        List<String> havePermissions = new ArrayList<>();
        List<String> needRequestPermissions = new ArrayList<>();
        for(String permission : permissions){
            if(ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED){
                havePermissions.add(permission);
            }else{
                needRequestPermissions.add(permission);
            }
        }

        if(!havePermissions.isEmpty()){
            callback.onPermissionsGranted(havePermissions.toArray(new String[0]));
        }

        if(!needRequestPermissions.isEmpty()){
            permissionCallback = callback;
            ActivityCompat.requestPermissions(this, needRequestPermissions.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_PERMISSIONS){
            List<String> allowedPermissions = new ArrayList<>();
            List<String> deniedPermissions = new ArrayList<>();
            for(int i=0;i<permissions.length;i++){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    allowedPermissions.add(permissions[i]);
                }else{
                    deniedPermissions.add(permissions[i]);
                }
            }
            if(permissionCallback != null && !allowedPermissions.isEmpty()){
                permissionCallback.onPermissionsGranted(allowedPermissions.toArray(new String[0]));
            }
            if(permissionCallback != null && !deniedPermissions.isEmpty()){
                permissionCallback.onPermissionsDenied(deniedPermissions.toArray(new String[0]));
            }
        }
    }
}
