/*
 * Stand-in for AMap's location SDK (com.amap.api:location), a device service that cannot run here.
 * The device's position is what a run or test gives it with setDevicePosition; startLocation
 * reports it to the listener on the main thread (once per start: every caller asks for one fix),
 * or error 12 without the location permission, or error 13 when no position was given.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static AMapLocation devicePosition;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private final Runnable report = this::report;

    /** Where the device is from now on (address may be ""). */
    public static void setDevicePosition(double latitude, double longitude, String address) {
        AMapLocation position = new AMapLocation("gps");
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setAccuracy(10);
        position.address = address;
        devicePosition = position;
    }

    /** The device has no fix from now on. */
    public static void clearDevicePosition() {
        devicePosition = null;
    }

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void onDestroy() {
        handler.removeCallbacks(report);
        listener = null;
    }

    private void report() {
        AMapLocation location;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            location = failure(12, "缺少定位权限");
        } else if (devicePosition == null) {
            location = failure(13, "定位失败，没有可用的位置");
        } else {
            location = new AMapLocation(devicePosition);
            location.address = devicePosition.address;
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    private static AMapLocation failure(int code, String info) {
        AMapLocation location = new AMapLocation("lbs");
        location.errorCode = code;
        location.errorInfo = info;
        return location;
    }
}
