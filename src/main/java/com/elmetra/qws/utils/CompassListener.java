/*
 * Rotates an optional map marker to match the device heading from the orientation sensor.
 * onSensorChanged handles at most one event per 100 ms, adds the display rotation, folds the angle
 * into about -180..180, and skips changes smaller than 3 degrees. start() and stop() register and
 * unregister the sensor.
 */
package com.elmetra.qws.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;

public class CompassListener implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor compassSensor;
    /**
     * Updated only after an event passes every filter, so events skipped for a small change do not
     * restart the 100 ms wait.
     */
    private long lastUpdateTime = 0;
    private final int minInterval = 100;
    private float lastAzimuth;
    private Context context;
    private Marker marker;

    public CompassListener(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void start() {
        sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this, compassSensor);
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // 跟上次的时间相比没有超过最小间隔时间，不处理
        if (System.currentTimeMillis() - lastUpdateTime < minInterval) {
            return;
        }

        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
            return;
        }

        // Java's % keeps the sign of the left operand. For example, 300 + 90 gives 390 % 360 = 30,
        // and 30 - 90 gives -60, which stays as it is.
        float azimuth = (event.values[0] + getDisplayRotation(context)) % 360;

        // 模糊范围处理，图标转到当前角度
        if (azimuth > 180) {
            azimuth -= 360;
        } else if (azimuth < -180) {
            azimuth += 360;
        }

        // 跟上次角度跟新幅度小于阀值，不处理
        if (Math.abs(lastAzimuth - azimuth) < 3) {
            return;
        }

        // NaN fails the 3-degree check, because comparisons with NaN are false, so it gets here
        // and is stored as 0.
        lastAzimuth = Float.isNaN(azimuth) ? 0 : azimuth;

        if (marker != null) {
            marker.setRotateAngle(360 - lastAzimuth);
        }

        lastUpdateTime = System.currentTimeMillis();
    }

    public static int getDisplayRotation(Context context) {
        int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            // 正常方向
            case Surface.ROTATION_0:
                return 0;

            // 顺时针旋转90度
            case Surface.ROTATION_90:
                return 90;

            // 逆时针旋转180度
            case Surface.ROTATION_180:
                return 180;

            // 逆时针旋转90度
            case Surface.ROTATION_270:
                // Landscape with the device turned the other way adds -90 rather than 270. Any
                // rotation value not listed falls through to 0.
                return -90;
        }

        return 0;
    }
}
