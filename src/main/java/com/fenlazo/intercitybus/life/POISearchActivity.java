/*
 * Shows a map on which nearby points of interest of one type, named by the starting Intent, are
 * searched around the map centre and drawn as bouncing markers. After onCreate binds the views, a
 * one-shot location fix comes in through onLocationChanged and messageHandler, which store it in
 * locationLatLng. Camera changes then place a pulsing circle at that fix. Each time the camera
 * settles or a spinner radius is picked, the old POI markers are cleared and searchPois starts an
 * asynchronous query whose results come back in onPoiSearched. POI markers are told apart from
 * other markers by the PoiTelInfo object they carry, and tapping a marker's info window opens a
 * route from the fix to that marker.
 */
package com.fenlazo.intercitybus.life;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.fenlazo.intercitybus.R;
import com.fenlazo.intercitybus.appwidget.MarkerInfoWindowAdapter;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class POISearchActivity extends Activity implements
        AMapLocationListener, AMap.OnCameraChangeListener, PoiSearch.OnPoiSearchListener
{

    @BindView(R.id.fanhui)
    ImageView fanhui;
    @BindView(R.id.tv_title)
    TextView title;
    @BindView(R.id.sp_scope)
    Spinner sp_scope;
    @BindView(R.id.mapView)
    MapView mMapView;
    @BindView(R.id.address)
    TextView tv_address;
    @BindView(R.id.btn_ok)
    Button btn_ok;
    @BindView(R.id.tv_currentTime)
    TextView tvCurrentTime;
    @BindView(R.id.iv_locater)
    ImageView iv_locater;
    /**
     * POI type code from the Intent, passed as the type argument of every query.
     */
    String poiId;
    /**
     * Drawable used for every POI marker icon; it falls back to R.drawable.locater when the Intent
     * has no "resId" extra.
     */
    int resId;
    AMap aMap;
    private PoiSearch poiSearch;
    private PoiSearch.Query poiQuery;
    /**
     * Backs the radius spinner; each map holds "distance" (metres as text, parsed on selection)
     * and "description" (the shown text).
     */
    private List<Map<String, String>> spinnerData = new ArrayList<Map<String, String>>();
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    Context context;
    SystemGlobalVar globalVar;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // ButterKnife.bind must run before mMapView.onCreate because the map view field is null
        // until it is bound, and the map view must get onCreate before initMap asks it for its
        // map.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_search);
        context=POISearchActivity.this;
        globalVar=(SystemGlobalVar)getApplication();
        ButterKnife.bind(POISearchActivity.this);
        mMapView.onCreate(savedInstanceState);
        initViews();
        initLocation();
        initMap();
    }
    /**
     * Handles location events as messages on the thread that built it, the main thread, so the
     * address view and locationLatLng are written only there; what 0 marks a start, 1 carries an
     * AMapLocation and 2 a stop.
     */
    Handler messageHandler = new Handler()
    {

        @Override
        public void dispatchMessage(Message msg)
        {
            AMapLocation aMapLocation;
            switch (msg.what)
            {
                case 0:
                    Log.d("KQDK","正在定位...");
                    break;
                case 1:
                    aMapLocation = (AMapLocation) msg.obj;
                    // Error code 0 is the success case; only then are the coordinates and
                    // locationLatLng replaced, so a failed fix leaves any earlier values in place.
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0)
                    {
                        address = aMapLocation.getAddress();
                        tv_address.setText(address);
                        latitude = aMapLocation.getLatitude();
                        longitude = aMapLocation.getLongitude();
                        LogUtil.i("location_lat:"+latitude+",location_lng:"+longitude);
                        // onCameraChange places the location marker at this point, and the info
                        // window click sends it as the route start.
                        locationLatLng = new LatLng(latitude, longitude);
                    } else
                    {
                        Log.e("AmapErr", "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
                    }
                    break;
                case 2:
                    Log.d("KQDK","定位停止");
                default:
                    break;
            }
        }
    };
    private void initViews()
    {
        title.setText(getIntent().getStringExtra("title"));
        poiId = getIntent().getStringExtra("poiId");
        resId=getIntent().getIntExtra("resId",R.drawable.locater);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                POISearchActivity.this.finish();
            }
        });
        initSpinnerData();
        // SimpleAdapter copies each map's "description" into the R.id.value view of
        // spinner_item_type.
        sp_scope.setAdapter(new SimpleAdapter(POISearchActivity.this, spinnerData, R.layout.spinner_item_type, new String[]{"description"}, new int[]{R.id.value}));
        sp_scope.setDropDownVerticalOffset(-45);
        sp_scope.setDropDownHorizontalOffset(0);
        sp_scope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Assumes the item layout's root is a LinearLayout whose second child is the text
                // view.
                TextView type_value = (TextView) (((LinearLayout) view).getChildAt(1));
                type_value.setTextColor(Color.WHITE);
                type_value.setGravity(Gravity.START);
                type_value.setGravity(Gravity.CENTER_VERTICAL);
                // For position 1 this parses "1000", so the next query covers 1000 m around the
                // centre.
                searchRadius = Integer.parseInt(spinnerData.get(position).get("distance"));
                iv_locater.startAnimation(dropAnimation);
                removePoiMarkers();
                // Searches around the current map centre, as onCameraChangeFinish does; mapCenter
                // is set only once onCameraChange has run.
                searchPois(poiId, new LatLonPoint(mapCenter.latitude, mapCenter.longitude));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });
        // Drops the pin image from 60 px above into place over one second with a bounce; both the
        // spinner and camera-finish handlers play it.
        dropAnimation=new TranslateAnimation(0,0,-60,0);
        dropAnimation.setDuration(1000);
        dropAnimation.setInterpolator(new BounceInterpolator());
    }
    private MyLocationStyle locationStyle;
    private void initMap()
    {
        if (aMap == null)
        {
            aMap = mMapView.getMap();
        }
        // Centres on a fixed point at zoom 15 before any location fix exists.
        moveToDefaultCenter();
        aMap.setOnCameraChangeListener(this);
        // The built-in location layer is set up here apart from the one-shot client created in
        // initLocation.
        locationStyle = new MyLocationStyle();
        locationStyle.myLocationType(1);
        locationStyle.interval(1000); //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.mylocation));
        locationStyle.strokeColor(Color.MAGENTA);
        locationStyle.strokeWidth(3);
        aMap.setMyLocationStyle(locationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setCompassEnabled(true);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        MarkerInfoWindowAdapter markerInfoWindowAdapter = new MarkerInfoWindowAdapter(POISearchActivity.this);
        aMap.setInfoWindowAdapter(markerInfoWindowAdapter);
        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                //算路
                Intent intent=new Intent(context, TransferRouteActivity.class);
                // Both ends are LatLng values put in as Parcelable extras; the start is the last
                // fix stored by messageHandler.
                intent.putExtra("start",locationLatLng);
                intent.putExtra("end",marker.getPosition());
                startActivity(intent);
            }
        });
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                // Returning true consumes the tap, so the window is shown here by hand and the
                // marker is kept for the map-click handler.
                selectedMarker = marker;
                marker.showInfoWindow();
                return true;
            }
        });
        aMap.setOnMapClickListener(new AMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // Only the last tapped marker's window is hidden.
                if (selectedMarker != null)
                    selectedMarker.hideInfoWindow();
            }
        });
    }
    Marker selectedMarker;
    private void initLocation()
    {
        // Requests a single high-accuracy fix with a resolved address, without preferring GPS; the
        // result arrives in onLocationChanged.
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setOnceLocation(true);
        locationOption.setNeedAddress(true);
        locationOption.setGpsFirst(false);
        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationClient.setLocationListener(POISearchActivity.this);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
        messageHandler.sendEmptyMessage(0);
    }
    double latitude, longitude;
    String address;
    LatLng locationLatLng;
    long pulseStartTime;
    @Override
    public void onLocationChanged(AMapLocation aMapLocation)
    {
        // Null results are dropped; others are wrapped as what 1 so messageHandler applies them.
        if (null != aMapLocation)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = aMapLocation;
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        mMapView.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        mMapView.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (null != locationClient)
        {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        // The pulse timer runs on its own thread and keeps resizing the circle, so it is cancelled
        // before the map view is destroyed.
        if (null != pulseTimer)
            pulseTimer.cancel();
        mMapView.onDestroy();
    }
    Circle radiusCircle;
    Marker locationMarker;
    /**
     * On first use it adopts an existing non-POI marker and creates a 60 m circle at
     * locationLatLng; otherwise it moves both to position and sets the radius to
     * position.longitude / position.latitude * 20. Either way the pulse restarts from the circle's
     * radius at that moment.
     */
    private void updateLocationMarker(LatLng position)
    {
        float radius=(float) (position.longitude/position.latitude*20);
        if (null == locationMarker)
        {
            locationMarker = findLocationMarker();
            if (null == radiusCircle)
            {
                radiusCircle = aMap.addCircle(new CircleOptions().center(locationLatLng)
                        .fillColor(Color.argb(128, 98, 189, 255)).strokeColor(Color.YELLOW).radius(60).strokeWidth(3));
            }
        } else
        {
            locationMarker.setPosition(position);
            radiusCircle.setCenter(position);
            radiusCircle.setRadius(radius);
        }
        startPulse(radiusCircle);
    }
    private void removePoiMarkers()
    {
        // Removes only markers tagged with PoiTelInfo, the ones onPoiSearched adds, among those
        // getMapScreenMarkers returns.
        List<Marker> markerList = aMap.getMapScreenMarkers();
        for (int i = 0; i < markerList.size(); i++)
        {
            Marker marker = markerList.get(i);
            Object obj = marker.getObject();
            if (obj instanceof PoiTelInfo)
            {
                marker.remove();
            }
        }
    }
    private Marker findLocationMarker()
    {
        // Returns the first listed marker without a PoiTelInfo tag, or null when none is listed;
        // in that case onCameraChange tries again on the next camera change.
        List<Marker> markerList = aMap.getMapScreenMarkers();
        for (int i = 0; i < markerList.size(); i++)
        {
            Marker marker = markerList.get(i);
            Object obj = marker.getObject();
            if (!(obj instanceof PoiTelInfo))
            {
                return marker;
            }
        }
        return null;
    }
    private void initSpinnerData()
    {
        // Three choices, in order: 500, 1000 and 1500 metres.
        Map<String, String> item = new HashMap<String, String>();
        item.put("distance", "500");
        item.put("description", "距离500米");
        spinnerData.add(item);

        item = new HashMap<String, String>();
        item.put("distance", "1000");
        item.put("description", "距离1000米");
        spinnerData.add(item);

        item = new HashMap<String, String>();
        item.put("distance", "1500");
        item.put("description", "距离1500米");
        spinnerData.add(item);
    }
    /**
     * Radius in metres of the search bound; only the spinner sets it.
     */
    int searchRadius;
    Animation dropAnimation;
    private void moveToDefaultCenter()
    {
        LatLng defaultLatLng = new LatLng(35.415393, 116.587245);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 15));
    }
    public void startPulse(Circle circle)
    {
        // pulseStartTime is shared with the running task, which resets it at the end of each
        // cycle.
        pulseStartTime = SystemClock.uptimeMillis();
        pulseTask = new PulseTask(circle, 1000);
        // Cancelling the earlier timer means only one task resizes the circle at a time; the new
        // one ticks every 30 ms on the Timer's thread.
        if (null != pulseTimer)
            pulseTimer.cancel();
        pulseTimer = new Timer();
        pulseTimer.schedule(pulseTask, 0, 30);// 30ms刷新一下
    }
    /**
     * Grows the circle linearly from its radius at creation: t counts elapsed periods and radius =
     * (1 + t) × base. With base 60 and period 1000, the radius is 90 at 500 ms and 180 at 2000 ms.
     * Once t passes 2, the start time resets and the circle drops back to 60, so each cycle lasts
     * a little over two periods.
     */
    private class PulseTask extends TimerTask
    {
        private Circle pulseCircle;
        private double baseRadius;
        private long periodMillis = 1000;
        public PulseTask(Circle circle, long period)
        {
            this.pulseCircle = circle;
            this.baseRadius = circle.getRadius();
            if (period > 0)
                this.periodMillis = period;
        }
        @Override
        public void run()
        {
            // Every throwable is caught because an exception escaping run would end the Timer's
            // thread and stop all later pulses.
            try
            {
                long currTime = SystemClock.uptimeMillis();
                float t = (currTime - pulseStartTime) / (float) periodMillis;// [0,inf]
                Interpolator interpolator = new LinearInterpolator();
                double scale = interpolator.getInterpolation(t) + 1.0f;// [1,inf]
                double newRadius = scale * baseRadius;
                pulseCircle.setRadius(newRadius);
                if (t > 2)
                    pulseStartTime = SystemClock.uptimeMillis();
            } catch (Throwable e)
            {
                e.printStackTrace();
            }

        }
    }
    Timer pulseTimer;
    PulseTask pulseTask;
    protected void searchPois(String poiItem, LatLonPoint latLonPoint)
    {
        // Each call builds a fresh query with an empty keyword, poiItem as the type and an empty
        // city, 10 results per page.
        poiQuery = new PoiSearch.Query("", poiItem, "");
        poiQuery.setPageSize(10);
        poiSearch = new PoiSearch(this, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
        // With a point, results are limited to a circle of searchRadius metres around it; they
        // arrive in onPoiSearched.
        if (latLonPoint != null)
        {
            poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, searchRadius, true));
        }
        poiSearch.searchPOIAsyn();
    }
    Marker poiMarker;
    LatLng mapCenter;
    @Override
    public void onPoiSearched(PoiResult result, int rcode)
    {
        // a failed search delivers no result
        if (result == null || result.getPois() == null)
        {
            return;
        }
        // Adds one marker per returned item (one page, at most 10), then plays its bounce-in
        // animation.
        ArrayList<PoiItem> poiItems = result.getPois();
        for (int i = 0; i < poiItems.size(); i++)
        {
            LatLng latLng = new LatLng(poiItems.get(i).getLatLonPoint().getLatitude(), poiItems.get(i).getLatLonPoint().getLongitude());
            poiMarker = aMap.addMarker(new MarkerOptions().position(latLng).icon(
                    BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), resId))));
            poiMarker.setTitle(poiItems.get(i).getTitle());
            poiMarker.setSnippet(poiItems.get(i).getSnippet());
            LatLonPoint point = poiItems.get(i).getLatLonPoint();
            poiMarker.setPosition(new LatLng(point.getLatitude(), point.getLongitude()));
            // This tag, holding the item's phone number, is what separates POI markers from the
            // location marker.
            PoiTelInfo poiTelInfo = new PoiTelInfo();
            poiTelInfo.tel = poiItems.get(i).getTel();
            poiMarker.setObject(poiTelInfo);
            this.aMap.invalidate();
            bounceMarkerIn(poiMarker, resId);
        }
    }
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rcode)
    {

    }
    /**
     * Tag object for POI markers; onPoiSearched fills tel directly and getTel reads it.
     */
    public class PoiTelInfo
    {
        private String tel;

        public String getTel()
        {
            return tel;
        }
    }
    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        // Runs on every camera step and keeps mapCenter current for the next search.
        mapCenter = cameraPosition.target;
        Log.i("POISearchActivity",mapCenter.latitude+"------------"+mapCenter.longitude);
        // no fix yet: the location marker and circle come with the first camera change after it
        if (locationLatLng == null)
            return;
        // Keeps trying to adopt the location marker until one is found; after that it only keeps
        // marker and circle at the fix.
        if (locationMarker == null)
            updateLocationMarker(locationLatLng);
        else
            locationMarker.setPosition(locationLatLng);
        if (radiusCircle != null)
            radiusCircle.setCenter(locationLatLng);
    }
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition)
    {
        // Each settled camera move clears the old POI markers and searches around the new centre
        // with the current radius.
        iv_locater.startAnimation(dropAnimation);
        removePoiMarkers();
        searchPois(poiId, new LatLonPoint(mapCenter.latitude, mapCenter.longitude));
    }
    private Bitmap iconBitmap;
    /**
     * Hides the marker, then every 16 ms on the main thread scales its icon by a
     * BounceInterpolator over 500 ms. For a 64 px wide icon, a value of 0.5 gives a 32 px icon.
     */
    private void bounceMarkerIn(final Marker marker, final int resId)
    {
        marker.setVisible(false);
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
        final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = elapsed / 500.0f;
                float v = interpolator.getInterpolation(t);
                // Clamped to 1 so the icon never exceeds full size and the loop can end.
                if (v > 1.0f)
                    v = 1.0f;
                int newWidth = (int) (width * v);
                int newHeight = (int) (height * v);
                // Frames where either side rounds to 0 are skipped, since createScaledBitmap
                // rejects a zero size; this also keeps the marker hidden on the first frame.
                if (newWidth > 0 && newHeight > 0)
                {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true)));
                    marker.setVisible(true);
                    // iconBitmap is one field shared by every running bounce, so each frame
                    // recycles whatever copy any of them last decoded before decoding another.
                    if (iconBitmap != null && !iconBitmap.isRecycled())
                    {
                        iconBitmap.recycle();
                    }
                    ArrayList<BitmapDescriptor> bitmapDescriptors = marker.getIcons();
                    if (bitmapDescriptors != null && bitmapDescriptors.size() > 0)
                    {
                        iconBitmap = BitmapFactory.decodeResource(getResources(), resId);
                    }
                }
                // Reschedules until the clamped value reaches 1; the last frame sets the unscaled
                // bitmap.
                if (v < 1.0)
                {
                    handler.postDelayed(this, 16);
                } else
                {
                    if (iconBitmap != null && !iconBitmap.isRecycled())
                    {
                        iconBitmap.recycle();
                    }
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                    marker.setVisible(true);
                }
            }

        });
    }
}
