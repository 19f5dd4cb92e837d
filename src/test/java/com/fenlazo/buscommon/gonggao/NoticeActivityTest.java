/*
 * Tests the notice list and notice detail screens against the data in server.seed. The list tests
 * cover the banner strip, the rows from the seed, filtering by the "localLineId" extra, the empty
 * message, loading the next page when scrolled to the end, and retrying a page that failed while
 * the network was down. The banner test checks that the pager turns while the screen lives and
 * stops once it is destroyed. The detail test covers both ways content is shown: as HTML data when
 * jumpUrl is empty, otherwise by loading the URL.
 */
package com.fenlazo.buscommon.gonggao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import config.ApiConfig;

public class NoticeActivityTest extends AppTestBase {
    /**
     * Reads the activity's listView field directly, so this test depends on that field being
     * visible from this package.
     */
    private static ListView list(NoticeActivity activity) {
        return activity.listView;
    }

    @Test
    public void listsNoticesWithBannersAndOpensOne() {
        NoticeActivity activity = start(NoticeActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_news_banner).getVisibility());
        assertEquals(3, list(activity).getAdapter().getCount());
        View first = list(activity).getAdapter().getView(0, null, list(activity));
        assertEquals("1路线路临时调整", text(first, R.id.tv_title));

        // Clicking the first row starts NoticeDetailActivity with the title and the notice's HTML
        // in its extras.
        list(activity).performItemClick(first, 0, 0);
        Intent next = started(activity, NoticeDetailActivity.class);
        assertEquals("公告详情", next.getStringExtra("layoutTitle"));
        assertEquals("<p>因道路施工，1路临时绕行。</p>", next.getStringExtra("content"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filtersByLineAndShowsTheEmptyMessage() {
        // Line "2" leaves one notice. Line "999" matches none, so the msg view shows and the list
        // is hidden.
        assertEquals(1, list(start(NoticeActivity.class, "localLineId", "2")).getAdapter().getCount());
        NoticeActivity none = start(NoticeActivity.class, "localLineId", "999");
        assertEquals(View.VISIBLE, none.findViewById(R.id.msg).getVisibility());
        assertEquals(View.GONE, list(none).getVisibility());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndAsksAgainForAFailedOne() throws Exception {
        // Adds 22 older notices (daysAgo 20 to 41) to the 3 in the seed, which makes 25 in all.
        // Only the first 20 load at start.
        for (int i = 0; i < 22; i++) {
            server.seed.getAsJsonArray("news").add(JsonParser.parseString(
                    "{id:'9" + i + "',msgType:'1',daysAgo:" + (20 + i) + ",title:'旧公告" + i + "'}"));
        }
        NoticeActivity activity = start(NoticeActivity.class);
        assertEquals(20, list(activity).getAdapter().getCount());
        // Scrolling to row 19 with the network down asks for the next page and fails. The failure
        // must show a toast and must not leave the loading dialog open.
        networkDown(true);
        list(activity).setSelection(19);
        settle();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        networkDown(false);
        // The same scroll after the network returns asks for that page again, adding the last 5
        // rows: 20 + 5 = 25.
        list(activity).setSelection(19);
        settle();
        assertEquals(25, list(activity).getAdapter().getCount());
    }

    @Test
    public void bannersStopTurningWhenTheScreenIsGone() {
        // One more banner gives the pager a page to move to.
        server.seed.getAsJsonArray("banners").add(JsonParser.parseString("{id:'4',model:'2',image:'banner1.png'}"));
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
        settle();
        ViewPager banners = controller.get().findViewById(R.id.viewpager);
        // After three seconds the pager has moved to item 1. After destroy, three more seconds
        // leave it on item 1, so the turning ended with the screen.
        passTime(Duration.ofSeconds(3));
        assertEquals(1, banners.getCurrentItem());
        controller.pause().stop().destroy();
        passTime(Duration.ofSeconds(3));
        assertEquals(1, banners.getCurrentItem());
    }

    @Test
    public void detailShowsContentOrLoadsTheJumpUrl() {
        // With an empty jumpUrl the content is loaded as data. The second build sets a jumpUrl,
        // and that URL is loaded instead.
        Intent intent = new Intent(app(), NoticeDetailActivity.class)
                .putExtra("layoutTitle", "公告详情").putExtra("content", "<p>内容</p>").putExtra("jumpUrl", "");
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        assertEquals("公告详情", text(detail, R.id.layout_title));
        assertEquals("<p>内容</p>", shadowOf((WebView) detail.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data);

        intent.putExtra("jumpUrl", ApiConfig.baseUrl + "app/privacy/user_guide.do");
        detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        assertEquals(ApiConfig.baseUrl + "app/privacy/user_guide.do",
                shadowOf((WebView) detail.findViewById(R.id.web)).getLastLoadedUrl());
        detail.findViewById(R.id.fanhui).performClick();
        assertTrue(detail.isFinishing());
    }
}
