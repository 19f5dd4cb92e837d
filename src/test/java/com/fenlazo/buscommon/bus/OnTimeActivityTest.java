/*
 * Robolectric tests for the real-time bus screen, which locates the device through
 * AMapLocationClient and lists nearby stations in an expandable list, where each group is a
 * station and each child a line through it. Every test has both location permissions granted
 * before it starts the screen. The faked fix is cleared afterwards, so a position set in one test
 * cannot leak into the next. Each group tap is followed by settle(), so the line query can answer
 * before the children are counted.
 */
package com.fenlazo.buscommon.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.amap.api.location.AMapLocationClient;
import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.javabean.BusLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnTimeActivityTest extends AppTestBase {
    @Before
    public void grantLocation() {
        // Runs before each test, so every started screen finds both permissions already granted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void noPosition() {
        AMapLocationClient.clearDevicePosition();
    }

    private static View group(OnTimeActivity activity, int position) {
        // Builds a fresh group row from the adapter instead of finding it on screen, so even a
        // group that may lie off-screen, such as position 8, can be read.
        return activity.stationListView.getExpandableListAdapter().getGroupView(position, false, null, activity.stationListView);
    }

    @Test
    public void listsNearbyStationsLoadsALinesStationOnceAndOpensALine() {
        AMapLocationClient.setDevicePosition(35.4078, 116.5870, "人民广场");
        OnTimeActivity activity = start(OnTimeActivity.class);
        ExpandableListView list = activity.stationListView;
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("实时公交", text(activity, R.id.layout_title));
        assertEquals(9, adapter.getGroupCount());
        assertEquals("人民广场", text(group(activity, 0), R.id.tv_station_name));
        assertEquals("0米", text(group(activity, 0), R.id.tv_distance));
        assertEquals("1.2公里", text(group(activity, 8), R.id.tv_distance));

        // Tapping group 0 expands it and sends the lines-by-station query; settle() lets the reply
        // fill in the four children.
        list.performItemClick(group(activity, 0), 0, 0);
        settle();
        assertEquals(4, adapter.getChildrenCount(0));
        View line = adapter.getChildView(0, 2, false, null, list);
        assertEquals("2路 西郊—汽车东站", text(line, R.id.tv_line_name));
        assertEquals("方向：汽车东站", text(line, R.id.tv_direction));
        // Collapsing and tapping again re-expands the same station; the single recorded call below
        // shows the lines were not queried a second time.
        list.collapseGroup(0);
        list.performItemClick(group(activity, 0), 0, 0);
        settle();
        assertEquals(1, calls("app/busLine/query_busLinesByStation.do"));

        // Flat position 3 is group 0 at 0 followed by its children 0, 1 and 2, so this taps the
        // row built above, whose line has id 3.
        list.performItemClick(line, 3, 0);
        Intent next = started(activity, BusLineDetailActivity.class);
        assertEquals(3, ((BusLine) next.getSerializableExtra("busLine")).getId());
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saysSoWhenNoStationIsNearOrThereIsNoFix() {
        // The fix is far from every station and has an empty place name, so the screen shows its
        // no-nearby-station message.
        AMapLocationClient.setDevicePosition(36.2, 117.1, "");
        OnTimeActivity far = start(OnTimeActivity.class);
        assertEquals("附近暂无站点", text(far.getWindow().getDecorView(), R.id.msg));
        assertEquals(View.VISIBLE, far.msgView.getVisibility());

        // Calling the @After method by hand clears the fix mid-test, so the second screen starts
        // with no position and reports a location failure; across both starts only one request is
        // recorded.
        noPosition();
        OnTimeActivity none = start(OnTimeActivity.class);
        assertTrue(text(none.getWindow().getDecorView(), R.id.msg).startsWith("定位失败"));
        assertEquals(1, server.calls.size());
    }
}
