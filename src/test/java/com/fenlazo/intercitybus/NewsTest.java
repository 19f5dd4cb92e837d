package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.fenlazo.AppTestBase;
import com.fenlazo.intercitybus.news.GongZuoDongTaiActivity;
import com.fenlazo.intercitybus.news.NewsDetailsActivity;
import com.fenlazo.intercitybus.news.NewsListActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

public class NewsTest extends AppTestBase {
    private static String page(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadData() == null ? null : shadowOf(webView).getLastLoadData().data;
    }

    /** Taps the row and returns what the news detail screen shows for it. */
    private String openRow(Activity activity, ListView list, int position, String title) {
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
        assertTrue(page(activity).contains("<h3>新能源公交车投入运营</h3>2024-05-01<hr><p>本月起50辆新能源公交车上线。</p>"));
        activity.findViewById(R.id.new_fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelsListTheirArticlesWhichOpenInDetail() {
        Intent intent = new Intent(app(), TopNewsActivity.class).putExtra("id", "2427800");
        TopNewsActivity top = Robolectric.buildActivity(TopNewsActivity.class, intent).setup().get();
        ListView topList = top.findViewById(R.id.lv_list);
        waitFor(() -> topList.getAdapter() != null);
        assertEquals(View.GONE, top.findViewById(R.id.webview).getVisibility());
        assertEquals(2, topList.getAdapter().getCount());
        assertTrue(openRow(top, topList, 0, "新能源公交车投入运营").contains("本月起50辆新能源公交车上线。"));

        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("时政新闻", text(activity, R.id.tv_title));
        assertEquals(LocalDate.now().minusDays(6).toString(), text(list.getAdapter().getView(1, null, list), R.id.date));
        assertTrue(openRow(activity, list, 1, "乘车码支持全城通行").contains("全市线路均可使用乘车码。"));
    }

    @Test
    public void workNewsListsTheNewsNewestFirst() {
        GongZuoDongTaiActivity activity = Robolectric.buildActivity(GongZuoDongTaiActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_list)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        assertEquals("工作动态", text(activity, R.id.tv_title));
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("1路线路临时调整", text(list.getAdapter().getView(0, null, list), R.id.title));
        assertTrue(openRow(activity, list, 4, "2路新增站点").contains("2路新增人民广场站。"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownNewsShowsTheDashes() {
        Intent intent = new Intent(app(), NewsDetailsActivity.class).putExtra("id", "999").putExtra("title", "无");
        NewsDetailsActivity detail = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        waitFor(() -> page(detail) != null);
        assertTrue(page(detail).endsWith("<hr>------</div></body></html>"));
    }
}
