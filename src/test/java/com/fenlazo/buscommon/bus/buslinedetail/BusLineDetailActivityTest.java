/*
 * Robolectric tests for the bus line detail screen, which takes a BusLine from the busLine extra
 * and lists its stations. The same screen opens the timetable and notice screens, switches
 * direction and, through a WebSocket poll, marks where live buses are. Tests change server.seed
 * before start() so the screen reads the changed data. Each started screen is destroyed through
 * the kept controller before the next one starts. line1() and intent() are package-visible so
 * TimetableActivityTest can build the same launch intent.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.databinding.StationItemBinding;
import com.fenlazo.buscommon.gonggao.NoticeActivity;
import com.fenlazo.javabean.BusLine;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import config.ApiConfig;

public class BusLineDetailActivityTest extends AppTestBase {
    /** Line 1 of the seed as the line lists hand it on. */
    static BusLine line1() {
        // Gson fills the fields directly, so no BusLine constructor or setters are involved;
        // localLineId is what the notice button later passes on.
        return new Gson().fromJson("{\"id\":1,\"lineName\":\"1路 火车站—北湖\",\"tickPrice\":\"1\",\"stopStationName\":\"北湖\","
                + "\"operationTime\":\"06:00-21:00\",\"localLineId\":\"1\",\"localDirection\":\"1\"}", BusLine.class);
    }

    /**
     * The key busLine is the same one OnTimeActivityTest sees on the intent that opens
     * BusLineDetailActivity.
     */
    static Intent intent(Class<?> screen, BusLine busLine) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("busLine", busLine);
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(bundle);
    }

    /**
     * Replaced on each start() so a test can destroy the screen it started last.
     */
    private ActivityController<BusLineDetailActivity> controller;

    private BusLineDetailActivity start(BusLine busLine) {
        // setup() runs create, start and resume; settle() then lets the station request finish
        // before the adapter is read.
        controller = Robolectric.buildActivity(BusLineDetailActivity.class, intent(BusLineDetailActivity.class, busLine)).setup();
        settle();
        return controller.get();
    }

    private static StationItemBinding row(BusLineDetailActivity activity, int position) {
        // Inflates a fresh row and reads its StationItemBinding back from the view tag, so this
        // relies on the adapter keeping the binding there.
        View view = activity.stationAdapter.getView(position, null, null);
        return (StationItemBinding) view.getTag();
    }

    /** Waits for the socket, lets the poll ask once, and waits for the reply to reach the list. */
    private void pollOnce(BusLineDetailActivity activity) {
        // Fake time moves only through passTime, so the poll's timer fires only after the
        // one-second step; the last half second is for the rows to update once the text appears.
        waitFor(() -> activity.webSocketClient != null && activity.webSocketClient.isOpen());
        passTime(Duration.ofSeconds(1));
        waitFor(() -> text(activity, R.id.next_departure_text).length() > 0);
        passTime(Duration.ofMillis(500));
    }

    /**
     * JsonParser accepts this lenient JSON with unquoted keys and single quotes; metres is the
     * bus's distance along the line, which the screen maps onto stations.
     */
    private void bus(int lineId, String plate, double metres) {
        server.seed.getAsJsonArray("buses").add(JsonParser.parseString(
                "{lineId:" + lineId + ",busPlate:'" + plate + "',metres:" + metres + ",speed:0}"));
    }

    @Test
    public void showsTheLineWithItsStationsAndOpensTimetableAndNotices() {
        BusLineDetailActivity activity = start(line1());
        assertEquals("1路 火车站—北湖", text(activity, R.id.tv_title));
        assertEquals("方向：北湖", text(activity, R.id.direction_text));
        assertEquals("票价:1元", text(activity, R.id.ticket_price_text));
        assertEquals("06:00-21:00", text(activity, R.id.operation_time_text));
        assertEquals(5, activity.stationAdapter.getCount());
        assertEquals("火车站", row(activity, 0).stationNameText.getText().toString());
        // The first row hides its top connector and the last row its bottom one, so the drawn line
        // starts and ends at the end stations.
        assertEquals(View.INVISIBLE, row(activity, 0).topLine.getVisibility());
        assertEquals(View.INVISIBLE, row(activity, 4).bottomLine.getVisibility());

        activity.findViewById(R.id.timetable_button).performClick();
        Intent next = started(activity, TimetableActivity.class);
        assertEquals(1, ((BusLine) next.getSerializableExtra("busLine")).getId());
        assertEquals("1路公告", text(activity, R.id.notice_button));
        activity.findViewById(R.id.notice_button).performClick();
        assertEquals("1", started(activity, NoticeActivity.class).getStringExtra("localLineId"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void changingDirectionSwitchesTheLineBothWays() {
        BusLineDetailActivity activity = start(line1());
        // The reverse direction has its own stations and times: its first station is the old last
        // one, and its service hours in this seed are ten minutes later.
        activity.findViewById(R.id.change_direction_button).performClick();
        settle();
        assertEquals("方向：火车站", text(activity, R.id.direction_text));
        assertEquals("06:10-21:10", text(activity, R.id.operation_time_text));
        assertEquals("北湖", row(activity, 0).stationNameText.getText().toString());
        // Switching a second time must bring back the first direction rather than stay on the
        // reverse.
        activity.findViewById(R.id.change_direction_button).performClick();
        settle();
        assertEquals("方向：北湖", text(activity, R.id.direction_text));
        assertEquals("火车站", row(activity, 0).stationNameText.getText().toString());
        controller.destroy();
    }

    @Test
    public void liveBusesShowAtTheStationsTheyAreComingToAtOrLeaving() {
        // Replaces any seeded buses with an empty array, so only the four buses below exist.
        server.seed.add("buses", new JsonArray());
        // Rows are 0-based and sit 601.1 m apart: 450.8 m lies between rows 0 and 1 (coming to row
        // 1), 1202.2 m is exactly row 2, and 1983.6 m is 180.3 m past row 3 (leaving row 3).
        double stop = 601.1; // metres between two stations of line 1
        bus(1, "鲁H00001", stop * 0.75);        // coming to station 2
        bus(1, "鲁H00002", stop * 2);           // at station 3
        bus(1, "鲁H00003", stop * 3.3);         // leaving station 4
        bus(1, "鲁H00004", -100);               // not yet departed: not shown
        BusLineDetailActivity activity = start(line1());
        pollOnce(activity);
        assertTrue(text(activity, R.id.next_departure_text).startsWith("下班发车时间："));
        assertEquals("鲁H00001", row(activity, 1).comingPlateText.getText().toString());
        assertEquals(View.VISIBLE, row(activity, 2).arrivedPlateText.getVisibility());
        assertEquals("鲁H00002", row(activity, 2).arrivedPlateText.getText().toString());
        assertEquals("鲁H00003", row(activity, 3).leavingPlateText.getText().toString());
        // The end rows have no bus near them, so all three plate labels must be gone from the
        // layout, not just left empty.
        for (int i : new int[] {0, 4}) {
            assertEquals(View.GONE, row(activity, i).comingPlateText.getVisibility());
            assertEquals(View.GONE, row(activity, i).arrivedPlateText.getVisibility());
            assertEquals(View.GONE, row(activity, i).leavingPlateText.getVisibility());
        }
        controller.destroy();

        // Second run with an empty bus list: the departure line must say that no buses are running
        // soon.
        server.seed.add("buses", new JsonArray());
        activity = start(line1());
        pollOnce(activity);
        assertEquals("下班发车时间：短时间内暂无运营车辆", text(activity, R.id.next_departure_text));
        controller.destroy();
    }

    @Test
    public void busRepliesOnAOneStationLineOrBeforeTheStationsShowNoBus() throws Exception {
        server.seed.getAsJsonArray("lines").get(0).getAsJsonObject().add("stations", JsonParser.parseString("[1]"));
        BusLineDetailActivity activity = start(line1());
        pollOnce(activity);
        assertEquals(1, activity.stationAdapter.getCount());
        assertEquals(View.GONE, row(activity, 0).comingPlateText.getVisibility());
        assertEquals(View.GONE, row(activity, 0).arrivedPlateText.getVisibility());
        controller.destroy();

        // With the network down the station list never loads, so stationAdapter is still null when
        // the bus reply arrives; the reply must still set the departure text without touching a
        // list.
        networkDown(true);
        activity = start(line1());
        pollOnce(activity);
        assertTrue(text(activity, R.id.next_departure_text).startsWith("下班发车时间："));
        assertNull(activity.stationAdapter);
        controller.destroy();
    }

    @Test
    public void appType2HidesTheOperationTimeAndAppType5TheLiveBuses() {
        // appType is a static setting shared by all tests, so finally restores it to 1 even if an
        // assertion fails.
        try {
            ApiConfig.appType = "2";
            BusLineDetailActivity activity = start(line1());
            assertEquals(View.GONE, activity.findViewById(R.id.operation_time_text).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.realtime_view).getVisibility());
            controller.destroy();
            ApiConfig.appType = "5";
            activity = start(line1());
            assertEquals(View.GONE, activity.findViewById(R.id.realtime_view).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.next_departure_text).getVisibility());
            // With app type 5 no socket is opened at all.
            assertNull(activity.webSocketClient);
            controller.destroy();
        } finally {
            ApiConfig.appType = "1";
        }
    }
}
