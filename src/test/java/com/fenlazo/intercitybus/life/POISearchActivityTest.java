/*
 * Checks the nearby-places screen against the AMap classes under stubs. A test sets the device
 * position on AMapLocationClient, starts POISearchActivity with a title and a place type, and
 * reads the places found from the map's markers. The first test widens the radius, drags the map
 * to search around its new centre, then taps a marker and its info window to plan routes in
 * TransferRouteActivity. The second counts new "Timer-" threads to check that the screen runs one
 * timer and ends it when destroyed.
 */
package com.fenlazo.intercitybus.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.fenlazo.AppTestBase;
import com.fenlazo.intercitybus.R;
import com.fenlazo.intercitybus.bus.TransferDetailWebViewActivity;
import com.fenlazo.intercitybus.bus.TransferFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class POISearchActivityTest extends AppTestBase {
    private ActivityController<POISearchActivity> controller;
    private POISearchActivity activity;

    @Before
    public void grantLocation() {
        // Without either permission AMapLocationClient reports error 12 instead of the position.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the spinner tells of a choice from its next layout, with the chosen row, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void noPosition() {
        // The device position is static in AMapLocationClient, so it is cleared to keep one test's
        // fix out of the next.
        AMapLocationClient.clearDevicePosition();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * radius is a spinner position, not a distance. Time passes and the main thread settles, so
     * the selection reaches the screen before the markers are read.
     */
    private void choose(int radius) {
        activity.sp_scope.setSelection(radius);
        passTime(Duration.ofMillis(100));
        settle();
    }

    /** Started with the extras the screen reads: the title and the AMap type of the places (hospitals). */
    private void start() {
        Intent intent = new Intent(app(), POISearchActivity.class).putExtra("title", "附近医院").putExtra("poiId", "090100");
        // visible() attaches the window and lays it out, so the map view gets a size; MapView
        // computes marker places and touch moves from its width and height.
        controller = Robolectric.buildActivity(POISearchActivity.class, intent).setup().visible();
        activity = controller.get();
        settle();
    }

    /**
     * Titles of all markers in the order they were added, since getMapScreenMarkers here returns
     * every marker, not only those in view.
     */
    private List<String> places() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : activity.aMap.getMapScreenMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Sends a down at (300, 300), then a move and an up at the offset. An offset past the touch
     * slop makes MapView treat this as a drag: it moves the centre against the drag and ends with
     * onCameraChangeFinish. For example, drag(270, 700) moves the centre west and north.
     */
    private void drag(float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float[][] points = {{300, 300}, {300 + dx, 300 + dy}, {300 + dx, 300 + dy}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            activity.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], points[i][0], points[i][1], 0));
        }
        settle();
    }

    @Test
    public void showsPlacesAroundTheUserThenAroundTheMapCentreAndPlansTheWayToOne() throws Exception {
        AMapLocationClient.setDevicePosition(35.401, 116.592, "济宁市任城区仙营路");
        start();
        assertEquals("附近医院", text(activity, R.id.tv_title));
        assertEquals("济宁市任城区仙营路", text(activity, R.id.address));
        assertEquals(List.of("任城区人民医院"), places());

        // Position 2 widens the search and adds the second hospital. Back at position 0, the drag
        // re-centres the map so that only that hospital is found.
        choose(2);
        assertEquals(List.of("任城区人民医院", "济宁市第一人民医院"), places());

        choose(0);
        drag(270, 700);
        assertEquals(List.of("济宁市第一人民医院"), places());

        // Each marker view is tagged with its marker and the info window with "infoWindow", so
        // both are found by tag. The window's click starts route planning from the device position
        // to the hospital.
        Marker hospital = activity.aMap.getMapScreenMarkers().get(0);
        activity.mMapView.findViewWithTag(hospital).performClick();
        View window = activity.mMapView.findViewWithTag("infoWindow");
        assertEquals("济宁市第一人民医院", ((TextView) ((android.view.ViewGroup) window).getChildAt(0)).getText().toString());
        window.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        LatLng from = next.getParcelableExtra("start");
        LatLng to = next.getParcelableExtra("end");
        assertEquals(35.401, from.latitude, 1e-9);
        assertEquals(116.5878, to.longitude, 1e-9);

        TransferRouteActivity routes = Robolectric.buildActivity(TransferRouteActivity.class, next).setup().get();
        waitFor(() -> routes.adapter != null);
        assertEquals("线路列表", text(routes, R.id.tv_title));
        ListView list = routes.solutionList;
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("古槐路口", text(row, R.id.tv_start));
        // A pull-down asks for the routes again, so the test waits for a second app/guihua call
        // and for refreshing to end before it compares the list with routes.
        TransferFragmentTest.pullDown(routes.refreshLayout);
        waitFor(() -> calls("app/guihua") == 2 && !routes.refreshLayout.isRefreshing());
        assertEquals(list.getAdapter().getCount(), routes.routes.size());
        list.performItemClick(row, 0, 0);
        started(routes, TransferDetailWebViewActivity.class);
        routes.findViewById(R.id.fanhui).performClick();
        assertTrue(routes.isFinishing());
    }

    /** The timer threads started since the given set of threads was taken. */
    private static List<Thread> timersSince(Set<Thread> earlier) {
        List<Thread> timers = new ArrayList<>();
        // java.util.Timer names its threads "Timer-" plus a number unless it is given a name;
        // threads that existed before the test are left out.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !earlier.contains(thread)) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void thePulseRunsOnOneTimerThatEndsWithTheScreen() {
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        AMapLocationClient.setDevicePosition(35.401, 116.592, "济宁市任城区仙营路");
        start();
        // Two drags each end with onCameraChangeFinish, yet only one new timer thread may remain.
        drag(100, 100);
        drag(-100, -100);
        waitFor(() -> timersSince(earlier).size() <= 1);
        assertEquals(1, timersSince(earlier).size());
        // Destroying the screen must end its timer thread; waitFor gives the thread time to exit.
        controller.pause().stop().destroy();
        waitFor(() -> timersSince(earlier).isEmpty());
        assertEquals(0, timersSince(earlier).size());
    }
}
