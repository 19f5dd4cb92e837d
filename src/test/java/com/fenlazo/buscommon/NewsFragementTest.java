package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;

public class NewsFragementTest extends AppTestBase {
    private MainActivity activity;

    /** Opens the news page as the bottom navigation does. */
    private View newsPage() {
        activity = start(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_news);
        return page(activity, NewsFragement.class).getView();
    }

    private static ListView list(View page) {
        return ((PullToRefreshListView) page.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
    }

    @Test
    public void listsNewsWithBannersAndOpensOne() {
        View page = newsPage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_news_banner).getVisibility());
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        ListView list = list(page);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("新能源公交车投入运营", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());

        list.performItemClick(first, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("资讯详情", detail.getStringExtra("layoutTitle"));
        assertEquals("<p>本月起50辆新能源公交车上线。</p>", detail.getStringExtra("content"));
        assertEquals("", detail.getStringExtra("jumpUrl"));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        for (int i = 0; i < 22; i++) {
            JsonObject news = new JsonObject();
            news.addProperty("id", "8" + i);
            news.addProperty("msgType", "2");
            news.addProperty("daysAgo", 20 + i);
            news.addProperty("title", "旧资讯" + i);
            server.seed.getAsJsonArray("news").add(news);
        }
        ListView list = list(newsPage());
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(24, list.getAdapter().getCount());
    }
}
