// Stand-in for a marker on the AMap SDK map: keeps position, texts, icon, object, visibility and
// info-window state, draws nothing; starting a TranslateAnimation moves it to the target at once;
// not the real SDK.
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.TranslateAnimation;

public final class Marker {

    /** The map that holds the marker (the stand-in AMap). */
    public interface Owner {
        void onMarkerRemoved(Marker marker);

        void onInfoWindowShown(Marker marker);

        void onInfoWindowHidden(Marker marker);

        float nextZIndex();
    }

    private final Owner owner;
    private final String id;
    private MarkerOptions options;
    private Object object;
    private float rotateAngle;
    private boolean clickable = true;
    private boolean infoWindowShown;
    private float zIndex;
    private Animation animation;
    private boolean removed;

    public Marker(Owner owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        this.options = options.copy();
    }

    public String getId() {
        return id;
    }

    public synchronized LatLng getPosition() {
        return options.getPosition();
    }

    public synchronized void setPosition(LatLng position) {
        options.position(position);
    }

    public synchronized String getTitle() {
        return options.getTitle();
    }

    public synchronized void setTitle(String title) {
        options.title(title);
    }

    public synchronized String getSnippet() {
        return options.getSnippet();
    }

    public synchronized void setSnippet(String snippet) {
        options.snippet(snippet);
    }

    public synchronized Object getObject() {
        return object;
    }

    public synchronized void setObject(Object object) {
        this.object = object;
    }

    public synchronized boolean isVisible() {
        return options.isVisible();
    }

    public void setVisible(boolean visible) {
        synchronized (this) {
            options.visible(visible);
        }
        if (!visible) {
            hideInfoWindow();
        }
    }

    public synchronized BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public synchronized void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }

    public synchronized float getRotateAngle() {
        return rotateAngle;
    }

    public synchronized void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public synchronized boolean isClickable() {
        return clickable;
    }

    public synchronized void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public synchronized float getZIndex() {
        return zIndex;
    }

    public void setToTop() {
        float z = owner.nextZIndex();
        synchronized (this) {
            zIndex = z;
        }
    }

    /** The info window is built by the map's InfoWindowAdapter, on the main looper. */
    public void showInfoWindow() {
        synchronized (this) {
            if (removed) {
                return;
            }
            infoWindowShown = true;
        }
        owner.onInfoWindowShown(this);
    }

    public void hideInfoWindow() {
        synchronized (this) {
            if (!infoWindowShown) {
                return;
            }
            infoWindowShown = false;
        }
        owner.onInfoWindowHidden(this);
    }

    /** Called by the map when another marker's window replaces this one's. */
    public synchronized void markInfoWindowHidden() {
        infoWindowShown = false;
    }

    public synchronized boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public synchronized MarkerOptions getOptions() {
        return options.copy();
    }

    public synchronized void setMarkerOptions(MarkerOptions options) {
        if (options != null) {
            this.options = options.copy();
        }
    }

    public synchronized void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** A TranslateAnimation puts the marker on its target; false when there is nothing to start. */
    public synchronized boolean startAnimation() {
        // Any animation other than a TranslateAnimation, such as an AlphaAnimation or
        // ScaleAnimation, is ignored here and the method returns false. The SDK plays those
        // animations over time as well.
        if (animation instanceof TranslateAnimation) {
            options.position(((TranslateAnimation) animation).getTarget());
            return true;
        }
        return false;
    }

    public void remove() {
        synchronized (this) {
            if (removed) {
                return;
            }
            removed = true;
            infoWindowShown = false;
        }
        owner.onMarkerRemoved(this);
    }

    public void destroy() {
        remove();
    }

    public synchronized boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return id + "{" + getPosition() + ", title=" + getTitle() + "}";
    }
}
