/*
 * Supplies shared plumbing for the app's fragments: cached references to the host activity,
 * application and child fragment manager, loading indicators, toasts, request cancellation,
 * child-fragment transactions and runtime permission handling. onAttach caches the activity and
 * application before onCreate fetches the child manager, so the helpers that use them work only
 * once the fragment is attached. Requests held in currentRequest or registered with trackRequest
 * are passed to HttpTask.cancel together when the view is destroyed. Permission checks report
 * already-granted permissions at once and route the rest through the system dialog, whose answer
 * reaches the stored callback in onRequestPermissionsResult.
 */
package com.elmetra.qws.fragment.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetra.qws.net.HttpTask;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.activity.base.BaseFragmentActivity.PermissionCallback;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment {
    protected FragmentManager childManager;
    protected BoltApplication app;
    protected FragmentActivity activity;
    private View loadingView;
    private PermissionCallback permissionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childManager = getChildFragmentManager();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity and its application a BoltApplication, or these
        // casts throw ClassCastException.
        this.activity = (FragmentActivity) activity;
        this.app = (BoltApplication) activity.getApplication();
    }

    protected boolean isActivityInvalid() {
        return getActivity() == null || getActivity().isFinishing();
    }

    protected void bindLoadingView(View rootView, int id) {
        // Any id of 0 or less falls back to the default loading layout id; the one-argument
        // overload passes 0 for that.
        this.loadingView = rootView.findViewById(id > 0 ? id : R.id.layoutLoadding);
    }

    protected void bindLoadingView(View rootView) {
        bindLoadingView(rootView, 0);
    }

    public void showProgress() {
        // Delegates to the host only when it is a BaseFragmentActivity and the fragment is still
        // added; otherwise nothing happens.
        if (activity instanceof BaseFragmentActivity && isAdded()) {
            ((BaseFragmentActivity) activity).showLoading2();
        }
    }

    public void hideProgress() {
        if (activity instanceof BaseFragmentActivity && isAdded()) {
            ((BaseFragmentActivity) activity).hideLoading2();
        }
    }

    public void showLoadingView() {
        // Does nothing until bindLoadingView has found a view.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by showToast and showToastResource: the previous toast is cancelled so repeated
     * messages replace each other instead of queueing.
     */
    Toast toast;

    protected void showToast(String content) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, content, Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showRedToast(String content) {
        // Each call builds a new custom-view toast that is not stored in toast, so showToast does
        // not cancel it; the layout is inflated with no parent.
        View v = LayoutInflater.from(activity).inflate(R.layout.toast_layout_red, null);
        Toast toastStart = new Toast(activity);
        toastStart.setView(v);
        ((TextView) v.findViewById(R.id.toast_notice)).setText(content);
        toastStart.show();
    }

    protected void showOrangeToast(String content) {
        View v = LayoutInflater.from(activity).inflate(R.layout.toast_layout_orange, null);
        Toast toastStart = new Toast(activity);
        toastStart.setView(v);
        ((TextView) v.findViewById(R.id.toast_notice)).setText(content);
        toastStart.show();
    }

    protected void showToastResource(int resid) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, resid, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Passed to HttpTask.cancel in onDestroyView along with every request given to trackRequest.
     */
    protected HttpTask currentRequest;

    protected void trackRequest(HttpTask currentRequest) {
        // The list is created on first use.
        if (requests == null) {
            requests = new ArrayList<>();
        }
        requests.add(currentRequest);
    }

    private List<HttpTask> requests;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HttpTask.cancel(currentRequest);
        if (requests != null) {
            for (HttpTask request : requests) {
                HttpTask.cancel(request);
            }
        }
    }

    protected void replaceFragments(@IdRes int[] frameIds, Fragment[] fragments) {
        // frameIds[i] is paired with fragments[i] in one transaction, so fragments must be at
        // least as long as frameIds. commitAllowingStateLoss lets the commit go through after
        // state is saved, at the cost of the change being lost if the state is later restored.
        FragmentTransaction transaction = childManager.beginTransaction();
        for (int i = 0; i < frameIds.length; i++) {
            transaction.replace(frameIds[i], fragments[i]);
        }
        transaction.commitAllowingStateLoss();
    }

    protected void addFragment(@IdRes int holder, Fragment fragment, boolean stack) {
        FragmentTransaction transaction = childManager.beginTransaction();
        transaction.add(holder, fragment);
        // With stack set, pressing back undoes this add.
        if (stack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    protected void replaceFragment(@IdRes int holder, Fragment fragment, boolean stack) {
        FragmentTransaction transaction = childManager.beginTransaction();
        transaction.replace(holder, fragment);
        if (stack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    protected void removeFragment(Fragment fragment) {
        FragmentTransaction transaction = childManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean isAttached() {
        return isAdded();
    }

    public abstract String getTitle();

    public boolean shouldBlockBack() {
        return false;
    }

    public void requestPermission(String permission, PermissionCallback callback) {
        // Wraps the single permission in an array, so the callback follows the same rules as
        // checkAndRequestPermissions.
        checkAndRequestPermissions(new String[]{permission}, callback);
    }

    public void checkAndRequestPermissions(String permissions[], PermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Uses the cached activity, so call only after onAttach.
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        // Already-granted permissions are reported at once; the same callback may be called again
        // later for the ones requested.
        if (!granted.isEmpty()) {
            callback.onPermissionsGranted(granted.toArray(new String[0]));
        }
        if (!denied.isEmpty()) {
            // Only the latest callback is kept, so an overlapping request replaces the earlier
            // caller's callback.
            permissionCallback = callback;
            super.requestPermissions(denied.toArray(new String[0]), 32766);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // No stored callback means no request has asked for a missing permission, so the results
        // are ignored.
        if (permissionCallback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        // grantResults is indexed in step with permissions; an empty result, such as a cancelled
        // dialog, reports nothing to either callback method.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                refused.add(permissions[i]);
            }
        }
        if (!granted.isEmpty()) {
            permissionCallback.onPermissionsGranted(granted.toArray(new String[0]));
        }
        if (!refused.isEmpty()) {
            permissionCallback.onPermissionsDenied(refused.toArray(new String[0]));
        }
    }
}
