/*
 * Robolectric test for the timetable screen, launched with the same busLine intent the detail
 * screen uses; it checks the header and departure list, then switches direction twice.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TimetableActivityTest extends AppTestBase {
    /**
     * Checks header and list together; getItem(0) is compared with a string, so the adapter holds
     * plain departure times.
     */
    private static void assertShows(TimetableActivity activity, String line, String direction, int times, String first) {
        ListView list = activity.findViewById(R.id.timetable_list_view);
        assertEquals(line, text(activity, R.id.line_name_text));
        assertEquals(direction, text(activity, R.id.direction_text));
        assertEquals(times, list.getAdapter().getCount());
        assertEquals(first, list.getAdapter().getItem(0));
    }

    @Test
    public void showsTheTimetableAndSwitchesDirectionBothWays() {
        TimetableActivity activity = Robolectric.buildActivity(TimetableActivity.class,
                BusLineDetailActivityTest.intent(TimetableActivity.class, BusLineDetailActivityTest.line1())).setup().get();
        settle();
        assertEquals("时刻表", text(activity, R.id.layout_title));
        assertShows(activity, "1路 火车站—北湖", "上行", 7, "06:00");
        assertEquals("06:00-21:00", text(activity, R.id.operation_time_text));

        activity.findViewById(R.id.switch_direction_button).performClick();
        settle();
        // A switch swaps the line name's two ends and moves to the 下行 times, which in this seed
        // start ten minutes later; the next switch must bring the first direction back.
        assertShows(activity, "1路 北湖—火车站", "下行", 7, "06:10");
        activity.findViewById(R.id.switch_direction_button).performClick();
        settle();
        assertShows(activity, "1路 火车站—北湖", "上行", 7, "06:00");
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }
}
