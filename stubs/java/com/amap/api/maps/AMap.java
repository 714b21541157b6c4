// Stand-in for the AMap SDK map controller (the real one renders tiles with a native engine): keeps
// the markers, lines, camera, map type and listeners the app sets and draws nothing; camera moves
// are computed for real (Web Mercator on the map view's size) and reported to the camera listener
// on the main looper; the map-loaded listener is called once on the main looper after the map view
// is created; taps and drags on the map view reach the touch, click, marker-click and camera
// listeners; info windows come from the app's InfoWindowAdapter. Not the real SDK.
package com.amap.api.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NAVI = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;
    private static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final String STATE_KEY = "com.amap.api.maps.camera";

    private final FrameLayout host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final MarkerOwner markerOwner = new MarkerOwner();

    private volatile CameraPosition camera = new CameraPosition(new LatLng(39.909187, 116.397451), 10f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MyLocationStyle myLocationStyle;
    private int markerCount;
    private float topZIndex;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean loadScheduled;
    private boolean destroyed;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean infoWindowRefreshPosted;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    AMap(FrameLayout host) {
        this.host = host;
    }

    // ---- content ----

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, "Marker" + (++markerCount), options);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and line. */
    public final void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        polylines.clear();
    }

    /** Test hook: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Test hook: the lines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // ---- camera ----

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    /**
     * Jumps to the new camera at once, as moveCamera does, while the SDK moves there in an
     * animation with onCameraChange calls along the way.
     */
    public final void animateCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    /** The move is applied at once; the duration only delays nothing here. */
    public final void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    private void applyCamera(CameraUpdate update, final CancelableCallback callback) {
        final CameraPosition next = normalize(update.apply(this, camera));
        camera = next;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                OnCameraChangeListener listener = cameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(next);
                    listener.onCameraChangeFinish(next);
                }
                // onCancel is never called here, while the SDK calls it when a later camera move
                // or a gesture cuts the animation short.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private CameraPosition normalize(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        float tilt = Math.max(0f, Math.min(60f, position.tilt));
        float bearing = ((position.bearing % 360f) + 360f) % 360f;
        LatLng target = position.target != null ? position.target : camera.target;
        return new CameraPosition(target, zoom, tilt, bearing);
    }

    public final float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        this.mapType = type;
    }

    public final Projection getProjection() {
        return projection;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMyLocationStyle(MyLocationStyle style) {
        this.myLocationStyle = style;
    }

    /** Asks for a redraw; there is nothing to draw here. */
    public final void runOnDrawFrame() {
        host.postInvalidate();
    }

    // ---- listeners ----

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    /** The map loads once, on the main looper after the view is created; a later listener is not called. */
    public final void setOnMapLoadedListener(OnMapLoadedListener listener) {
        this.mapLoadedListener = listener;
        if (listener != null) {
            scheduleLoad();
        }
    }

    public final void setOnMapTouchListener(OnMapTouchListener listener) {
        this.mapTouchListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /** Test hook: a tap on the map at this point. */
    public void performMapClick(LatLng latLng) {
        OnMapClickListener listener = mapClickListener;
        if (listener != null) {
            listener.onMapClick(latLng);
        }
    }

    /**
     * Test hook: a tap on the marker. Without a listener, or when it returns false, the marker's
     * info window opens (if it has a title or snippet), as the SDK does.
     */
    public boolean performMarkerClick(Marker marker) {
        OnMarkerClickListener listener = markerClickListener;
        boolean consumed = listener != null && listener.onMarkerClick(marker);
        if (!consumed && (marker.getTitle() != null || marker.getSnippet() != null)) {
            marker.showInfoWindow();
        }
        return consumed;
    }

    /** Test hook: the view of the open info window, null when none is shown. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- map view lifecycle ----

    void onCreate(Bundle savedState) {
        if (savedState != null) {
            double[] saved = savedState.getDoubleArray(STATE_KEY);
            if (saved != null && saved.length == 5) {
                camera = new CameraPosition(new LatLng(saved[0], saved[1]), (float) saved[2],
                        (float) saved[3], (float) saved[4]);
            }
        }
        scheduleLoad();
    }

    void onResume() {
        scheduleLoad();
    }

    void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            CameraPosition c = camera;
            outState.putDoubleArray(STATE_KEY, new double[]{c.target.latitude, c.target.longitude,
                    c.zoom, c.tilt, c.bearing});
        }
    }

    void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private void scheduleLoad() {
        if (loadScheduled || destroyed) {
            return;
        }
        loadScheduled = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedListener listener = mapLoadedListener;
                if (!destroyed && listener != null) {
                    listener.onMapLoaded();
                }
            }
        });
    }

    // ---- touches on the map view ----

    void onTouchEvent(MotionEvent event) {
        OnMapTouchListener touchListener = mapTouchListener;
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        int slop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
        // Only one-finger drags move the camera; pinches, two-finger rotation and tilt gestures
        // change nothing here, while the SDK's map view zooms, rotates and tilts on them.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!uiSettings.scrollGesturesEnabled()) {
                    break;
                }
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                }
                if (dragging) {
                    panBy(lastX - event.getX(), lastY - event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                    if (cameraChangeListener != null) {
                        cameraChangeListener.onCameraChange(camera);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (cameraChangeListener != null) {
                        cameraChangeListener.onCameraChangeFinish(camera);
                    }
                } else {
                    onTap(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (cameraChangeListener != null) {
                        cameraChangeListener.onCameraChangeFinish(camera);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onTap(float x, float y) {
        // A marker is hit when its position lies within 24 dp of the tap, and the highest z-index
        // among those wins, while the SDK tests the tap against the marker's icon and anchor.
        float radius = 24 * host.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (Marker marker : markers) {
            if (!marker.isVisible() || !marker.isClickable() || marker.getPosition() == null) {
                continue;
            }
            double[] p = toScreen(marker.getPosition());
            if (Math.hypot(p[0] - x, p[1] - y) <= radius
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                hit = marker;
            }
        }
        if (hit != null) {
            performMarkerClick(hit);
        } else {
            performMapClick(fromScreen(x, y));
        }
    }

    private void panBy(float dx, float dy) {
        CameraPosition c = camera;
        double world = worldSize(c.zoom);
        double px = lngToX(c.target.longitude, world) + dx;
        double py = latToY(c.target.latitude, world) + dy;
        camera = new CameraPosition(new LatLng(yToLat(py, world), xToLng(px, world)), c.zoom, c.tilt, c.bearing);
    }

    // ---- info windows ----

    private final class MarkerOwner implements Marker.Owner {
        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
            if (marker == infoWindowMarker) {
                infoWindowMarker = null;
                postInfoWindowRefresh();
            }
        }

        @Override
        public void onInfoWindowShown(Marker marker) {
            Marker previous = infoWindowMarker;
            if (previous != null && previous != marker) {
                previous.markInfoWindowHidden();
            }
            infoWindowMarker = marker;
            postInfoWindowRefresh();
        }

        @Override
        public void onInfoWindowHidden(Marker marker) {
            if (marker == infoWindowMarker) {
                infoWindowMarker = null;
                postInfoWindowRefresh();
            }
        }

        @Override
        public synchronized float nextZIndex() {
            topZIndex += 1f;
            return topZIndex;
        }
    }

    private void postInfoWindowRefresh() {
        if (infoWindowRefreshPosted || destroyed) {
            return;
        }
        infoWindowRefreshPosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                infoWindowRefreshPosted = false;
                refreshInfoWindow();
            }
        });
    }

    private void refreshInfoWindow() {
        if (infoWindowView != null) {
            host.removeView(infoWindowView);
            infoWindowView = null;
        }
        Marker marker = infoWindowMarker;
        InfoWindowAdapter adapter = infoWindowAdapter;
        // Without an adapter no window appears here, while the SDK draws its default window with
        // the marker's title and snippet.
        if (destroyed || marker == null || !marker.isInfoWindowShown() || adapter == null) {
            return;
        }
        View view = adapter.getInfoWindow(marker);
        if (view == null) {
            view = adapter.getInfoContents(marker);
        }
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams given = view.getLayoutParams();
        // The window is centred across the view and only raised to the marker's height, while the
        // SDK draws it above the marker's icon at the marker's own x.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                given != null ? given.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                given != null ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (marker.getPosition() != null && host.getHeight() > 0) {
            double[] p = toScreen(marker.getPosition());
            params.bottomMargin = (int) Math.max(0, Math.min(host.getHeight(), host.getHeight() - p[1]));
        }
        infoWindowView = view;
        host.addView(view, params);
    }

    // ---- Web Mercator ----

    private int viewWidth() {
        int w = host.getWidth();
        if (w > 0) {
            return w;
        }
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        return metrics.widthPixels > 0 ? metrics.widthPixels : 1080;
    }

    private int viewHeight() {
        int h = host.getHeight();
        if (h > 0) {
            return h;
        }
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        return metrics.heightPixels > 0 ? metrics.heightPixels : 1920;
    }

    private static double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double lngToX(double lng, double world) {
        return (lng + 180.0) / 360.0 * world;
    }

    private static double latToY(double lat, double world) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
        double sin = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private static double xToLng(double x, double world) {
        return x / world * 360.0 - 180.0;
    }

    private static double yToLat(double y, double world) {
        double n = Math.PI - 2.0 * Math.PI * y / world;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Screen points here leave out tilt and bearing, so once either is set they differ from the
     * SDK's projection, which follows the rotated and tilted map; visibleBounds and fitBounds
     * share this.
     */
    private double[] toScreen(LatLng point) {
        CameraPosition c = camera;
        double world = worldSize(c.zoom);
        double x = lngToX(point.longitude, world) - lngToX(c.target.longitude, world) + viewWidth() / 2.0;
        double y = latToY(point.latitude, world) - latToY(c.target.latitude, world) + viewHeight() / 2.0;
        return new double[]{x, y};
    }

    private LatLng fromScreen(float x, float y) {
        CameraPosition c = camera;
        double world = worldSize(c.zoom);
        double px = lngToX(c.target.longitude, world) + x - viewWidth() / 2.0;
        double py = latToY(c.target.latitude, world) + y - viewHeight() / 2.0;
        return new LatLng(yToLat(py, world), xToLng(px, world));
    }

    LatLngBounds visibleBounds() {
        CameraPosition c = camera;
        double world = worldSize(c.zoom);
        double cx = lngToX(c.target.longitude, world);
        double cy = latToY(c.target.latitude, world);
        double halfW = viewWidth() / 2.0;
        double halfH = viewHeight() / 2.0;
        LatLng southwest = new LatLng(yToLat(cy + halfH, world), xToLng(cx - halfW, world));
        LatLng northeast = new LatLng(yToLat(cy - halfH, world), xToLng(cx + halfW, world));
        return new LatLngBounds(southwest, northeast);
    }

    /** The camera that shows the bounds inside the view less the padding, centred in that space. */
    CameraPosition fitBounds(LatLngBounds bounds, int left, int right, int top, int bottom) {
        int availW = Math.max(1, viewWidth() - left - right);
        int availH = Math.max(1, viewHeight() - top - bottom);
        double spanX = lngToX(bounds.northeast.longitude, 1) - lngToX(bounds.southwest.longitude, 1);
        double spanY = latToY(bounds.southwest.latitude, 1) - latToY(bounds.northeast.latitude, 1);
        double zoom = MAX_ZOOM;
        if (spanX > 0 || spanY > 0) {
            double scale = Math.min(spanX > 0 ? availW / spanX : Double.MAX_VALUE,
                    spanY > 0 ? availH / spanY : Double.MAX_VALUE);
            zoom = Math.log(scale / TILE_SIZE) / Math.log(2);
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        double world = worldSize(zoom);
        double centerX = (lngToX(bounds.southwest.longitude, world) + lngToX(bounds.northeast.longitude, world)) / 2;
        double centerY = (latToY(bounds.southwest.latitude, world) + latToY(bounds.northeast.latitude, world)) / 2;
        // Shift so the bounds' centre lands in the middle of the padded area, not of the view.
        centerX -= (left - right) / 2.0;
        centerY -= (top - bottom) / 2.0;
        LatLng target = new LatLng(yToLat(centerY, world), xToLng(centerX, world));
        return new CameraPosition(target, (float) zoom, 0f, 0f);
    }
}
