/*
 * Shows one nearby place, passed in as a Serializable under "param_location", as a titled marker
 * on an AMap at zoom 18, with a button that starts a location fix. The location callback's body is
 * empty, so fixes change nothing here. The LocationHelper callback is attached in onResume,
 * removed in onPause, and the helper is destroyed in onDestroyView.
 */
package com.elmetra.qws.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.elmetra.qws.contacts.LocationHelper;
import com.elmetra.qws.fragment.base.BaseMapFragment;
import com.elmetra.qws.model.location.PlaceNearbyModel;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.submarine.R;

/**
 * 地图附近查看
 */
public class MapNearbyFragment extends BaseMapFragment implements View.OnClickListener {

    private HeaderBar titleBar = new HeaderBar();
    private LocationHelper locationHelper;
    private PlaceNearbyModel.Place place;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createMapView(R.layout.fragment_map_nearby, R.id.map, inflater, container, savedInstanceState);
        locationHelper = new LocationHelper(activity, mapView);

        titleBar.bindFragmentHeader(this, rootView);
        titleBar.setTitle("");
        titleBar.setBackButton(activity);

        rootView.findViewById(R.id.ibtnPhoneLocation).setOnClickListener(this);
        rootView.findViewById(R.id.ibtnMapType).setOnClickListener(this);

        loadPlace();

        return rootView;
    }

    private void loadPlace() {
        // Reads the Place from the arguments once, centres the camera on it and adds a marker
        // titled with its name and address.
        place = (PlaceNearbyModel.Place) getArguments().getSerializable("param_location");
        moveCamera(place.lati, place.longi, 18f, false);
        addTitledMarker(place.lati, place.longi, place.name, place.address);
    }

    private void locateMyPosition() {
        locationHelper.startLocation();
    }

    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {
        @Override
        public void onLocationChanged(AMapLocation location) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        locationHelper.setLocationCallback(locationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        locationHelper.clearLocationCallback(locationListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        locationHelper.destroy();
    }

    @Override
    public void onClick(View v) {
        // Only the phone-location button is handled; a map-type click falls through with no
        // action.
        if(v.getId() == R.id.ibtnPhoneLocation) {
            locateMyPosition();
        }
    }

    @Override
    public String getTitle() {
        // The title is a fixed class-name string.
        return "MapNearbyFragment";
    }

}
