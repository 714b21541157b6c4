/*
 * Base fragment for child pages that carry a location index in their arguments and can reach a
 * parent implementing MapCallback. onAttach caches the context and application, onCreate reads
 * "param_location" and marks the fragment active, and onDestroyView clears that flag. Both toast
 * helpers share one field so each new toast cancels the last.
 */
package com.elmetra.qws.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.elmetra.scoreboard.BoltApplication;

public class LocationFragment extends Fragment {
    protected BoltApplication app;
    protected Context context;
    private int location;
    private boolean active = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Casts the application context, so the app must be a BoltApplication.
        this.app = (BoltApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are required; a missing "param_location" key gives -1.
        location = bundle.getInt("param_location", -1);
        // active is set true only here and stays true until onDestroyView clears it.
        active = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        active = false;
    }

    public MapCallback getParentHost() {
        // Returns null when there is no parent fragment or the parent does not implement
        // MapCallback, so callers must check.
        if (getParentFragment() != null && getParentFragment() instanceof MapCallback) {
            return (MapCallback) getParentFragment();
        }
        return null;
    }

    Toast toast;

    /**
     * @param string content
     */
    protected void showToast(String string) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * @param resid resource id
     */
    protected void showToastResource(int resid) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, resid, Toast.LENGTH_SHORT);
        toast.show();
    }

    public int getLocation() {
        return location;
    }

    public boolean isActive() {
        return active;
    }

    public int getLayoutWeight() {
        // Subclasses override this to return another Codes value.
        return Codes.TYPE_SECOND;
    }

    public interface Codes {
        int TYPE_FIRST = 18;
        int TYPE_SECOND = 27;
        int TYPE_THIRD = 35;
    }

}
