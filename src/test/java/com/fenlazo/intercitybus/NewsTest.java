/*
 * Tests of the news screens. TopNewsActivity shows one article for an article id and a list for
 * channel 2427800. The tests also cover the channel list, the article detail screen, and the paged
 * work-news list with its retry after a failed load. page() reads the HTML that a screen handed to
 * loadDataWithBaseURL, and dispatchers() counts Volley dispatcher threads so that tests can check
 * none are left behind. Extra articles are added through server.seed before the screens start.
 */
package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.fenlazo.AppTestBase;
import com.fenlazo.intercitybus.news.GongZuoDongTaiActivity;
import com.fenlazo.intercitybus.news.NewsDetailsActivity;
import com.fenlazo.intercitybus.news.NewsListActivity;
import com.google.gson.JsonParser;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;


public class NewsTest extends AppTestBase {
    static String page(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // Null until the web view has been given data, which makes it usable as a waitFor
        // condition.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The live dispatcher threads of Volley's request queues. */
    static long dispatchers() {
        // Counts every live thread that is a NetworkDispatcher. It is a process-wide count, so
        // only before/after differences are meaningful.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Gives the news site's channel 2427800 (the one NewsListActivity opens) an article text of its own. */
    private void channelText(String content) {
        // The content is spliced into a single-quoted JSON literal, so callers must escape double
        // quotes (as the hash and percent test does), and a single quote in the content would
        // break the parse.
        server.seed.getAsJsonArray("news").add(JsonParser.parseString(
                "{id:'2427800',msgType:'2',daysAgo:0,title:'时政新闻',content:'" + content + "'}"));
    }

    /** Taps the row and returns what the news detail screen shows for it. */
    private String openRow(Activity activity, ListView list, int position, String title) {
        // Checks that the title appears both in the row and in the started intent. It then opens
        // the detail screen, closes it, and returns its HTML.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(title, text(row, R.id.title));
        list.performItemClick(row, position, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(title, next.getStringExtra("title"));
        NewsDetailsActivity detail = Robolectric.buildActivity(NewsDetailsActivity.class, next).setup().get();
        waitFor(() -> page(detail) != null);
        detail.findViewById(R.id.new_fanhui).performClick();
        assertTrue(detail.isFinishing());
        return page(detail);
    }

    @Test
    public void topNewsShowsTheArticleOfTheSite() {
        Intent intent = new Intent(app(), TopNewsActivity.class).putExtra("id", "201").putExtra("title", "新能源公交车投入运营")
                .putExtra("time", "2024-05-01");
        TopNewsActivity activity = Robolectric.buildActivity(TopNewsActivity.class, intent).setup().get();
        waitFor(() -> page(activity) != null);
        // The page is built from the title in an h3 heading, then the time, a rule and the article
        // text.
        assertTrue(page(activity).contains("<h3>新能源公交车投入运营</h3>2024-05-01<hr><p>本月起50辆新能源公交车上线。</p>"));
        activity.findViewById(R.id.new_fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelsListTheirArticlesWhichOpenInDetail() {
        long threads = dispatchers();
        Intent intent = new Intent(app(), TopNewsActivity.class).putExtra("id", "2427800");
        TopNewsActivity top = Robolectric.buildActivity(TopNewsActivity.class, intent).setup().get();
        ListView topList = top.findViewById(R.id.lv_list);
        waitFor(() -> topList.getAdapter() != null);
        // For the channel id the screen switches to list mode, and its web view is hidden.
        assertEquals(View.GONE, top.findViewById(R.id.webview).getVisibility());
        assertEquals(2, topList.getAdapter().getCount());
        assertTrue(openRow(top, topList, 0, "新能源公交车投入运营").contains("本月起50辆新能源公交车上线。"));

        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("时政新闻", text(activity, R.id.tv_title));
        // Dates come from each seeded item's daysAgo, so row 1 shows the date six days before
        // today.
        assertEquals(LocalDate.now().minusDays(6).toString(), text(list.getAdapter().getView(1, null, list), R.id.date));
        assertTrue(openRow(activity, list, 1, "乘车码支持全城通行").contains("全市线路均可使用乘车码。"));
        assertEquals(threads, dispatchers());
    }

    @Test
    public void articlesKeepTheirHashAndPercentSigns() {
        String content = "<p style=\"color:#c00\">满载率100%</p>";
        channelText(content.replace("\"", "\\\""));
        Intent intent = new Intent().putExtra("id", "2427800");
        // Three screens get the channel id. NewsListActivity takes no extras and opens that
        // channel on its own.
        Activity[] screens = {Robolectric.buildActivity(TopNewsActivity.class, intent).setup().get(),
                Robolectric.buildActivity(NewsListActivity.class).setup().get(),
                Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get(),
                Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get()};
        settle();
        for (Activity screen : screens) {
            // The literal # and % must reach the page unchanged, just before the closing tags.
            assertTrue(page(screen).contains(content + "</div></body></html>"));
        }
    }

    @Test
    public void anEmptyArticleLeavesNoProgressShowing() {
        channelText("");
        Intent intent = new Intent().putExtra("id", "2427800");
        Robolectric.buildActivity(TopNewsActivity.class, intent).setup();
        settle();
        // Even with an empty article, each screen must dismiss its progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Robolectric.buildActivity(NewsListActivity.class).setup();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void workNewsListsTheNewsNewestFirst() {
        long threads = dispatchers();
        GongZuoDongTaiActivity activity = Robolectric.buildActivity(GongZuoDongTaiActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_list)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        assertEquals("工作动态", text(activity, R.id.tv_title));
        // Five work-news items, newest first, so the last row (position 4) is the oldest.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("1路线路临时调整", text(list.getAdapter().getView(0, null, list), R.id.title));
        assertTrue(openRow(activity, list, 4, "2路新增站点").contains("2路新增人民广场站。"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(threads, dispatchers());
    }

    @Test
    public void aFailedScrollLoadAsksForTheSamePageAgain() throws Exception {
        // Twenty older items (daysAgo 20 to 39) join the five seeded ones, for 25 in all, and the
        // first load shows 20.
        for (int i = 0; i < 20; i++) {
            server.seed.getAsJsonArray("news").add(JsonParser.parseString("{id:'8" + i + "',daysAgo:" + (20 + i) + ",title:'旧动态" + i + "'}"));
        }
        GongZuoDongTaiActivity activity = start(GongZuoDongTaiActivity.class);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_list)).getRefreshableView();
        assertEquals(20, list.getAdapter().getCount());
        // Scrolling to the end while the network is down makes the next-page load fail. After
        // recovery, the same scroll must fetch that same page, giving 20 + 5 = 25 rows; skipping
        // ahead a page would leave 20.
        networkDown(true);
        list.setSelection(19);
        settle();
        networkDown(false);
        list.setSelection(19);
        settle();
        assertEquals(25, list.getAdapter().getCount());
    }

    @Test
    public void unknownNewsShowsTheDashes() {
        Intent intent = new Intent(app(), NewsDetailsActivity.class).putExtra("id", "999").putExtra("title", "无");
        NewsDetailsActivity detail = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        waitFor(() -> page(detail) != null);
        // An unknown id still renders, with a row of dashes after the rule in place of the article
        // text.
        assertTrue(page(detail).endsWith("<hr>------</div></body></html>"));
    }
}
