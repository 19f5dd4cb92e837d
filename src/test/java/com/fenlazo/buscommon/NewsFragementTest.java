/*
 * Tests the news tab of MainActivity under Robolectric against the stub server, whose seeded
 * "news" and "banners" arrays decide what the page shows. Each test opens the page through the
 * bottom navigation and reads its pull-to-refresh list and banner pager. The tests check the list
 * rows and the detail intent a tap starts. They also check paging when the list scrolls to its
 * end, with a retry after a network failure, and what happens to the banners when the fragment's
 * view is detached and rebuilt.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonParser;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


public class NewsFragementTest extends AppTestBase {
    private MainActivity activity;

    /** Opens the news page as the bottom navigation does. */
    private View newsPage() {
        // The started activity is kept in the field so tests can later read the intents it started
        // and find its fragments.
        activity = start(MainActivity.class);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_news);
        return page(activity, NewsFragement.class).getView();
    }

    private static ListView list(View page) {
        // The pull-to-refresh wrapper holds the real ListView, and the adapter and selection are
        // read from it.
        return ((PullToRefreshListView) page.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
    }

    @Test
    public void listsNewsWithBannersAndOpensOne() {
        View page = newsPage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_news_banner).getVisibility());
        // With the seed left unchanged, the page has one banner page and two news rows.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        ListView list = list(page);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("新能源公交车投入运营", text(first, R.id.tv_title));

        // Tapping the first row opens the detail screen with a fixed title extra, the item's HTML
        // body and an empty jump URL.
        list.performItemClick(first, 0, 0);
        Intent detail = started(activity, NoticeDetailActivity.class);
        assertEquals("资讯详情", detail.getStringExtra("layoutTitle"));
        assertEquals("<p>本月起50辆新能源公交车上线。</p>", detail.getStringExtra("content"));
        assertEquals("", detail.getStringExtra("jumpUrl"));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndAsksAgainForAFailedOne() throws Exception {
        // Adds 22 older items, aged 20 to 41 days, to the two seeded ones: 24 exist in all, but
        // one page shows only 20.
        for (int i = 0; i < 22; i++) {
            server.seed.getAsJsonArray("news").add(JsonParser.parseString(
                    "{id:'8" + i + "',msgType:'2',daysAgo:" + (20 + i) + ",title:'旧资讯" + i + "'}"));
        }
        ListView list = list(newsPage());
        assertEquals(20, list.getAdapter().getCount());
        networkDown(true);
        // Selecting the last row of the first page, index 19, asks for the next page; with the
        // network down that request ends in the network-error toast.
        list.setSelection(19);
        settle();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        networkDown(false);
        // Reaching the end again after the failure asks for the same page anew; 20 rows plus the 4
        // remaining gives 24.
        list.setSelection(19);
        settle();
        assertEquals(24, list.getAdapter().getCount());
    }

    @Test
    public void aNewViewShowsTheNewsAndBannersAndTheOldBannersStop() {
        // A second banner gives the pager a page to move to, so any automatic advance would change
        // its current item.
        server.seed.getAsJsonArray("banners").add(JsonParser.parseString("{id:'4',model:'2',image:'banner1.png'}"));
        ViewPager oldBanners = newsPage().findViewById(R.id.viewpager);
        NewsFragement news = page(activity, NewsFragement.class);
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().detach(news).commitNow();
        // Three seconds pass while the fragment is detached; the old pager still on item 0 shows
        // that nothing advances it any more.
        passTime(Duration.ofSeconds(3));
        assertEquals(0, oldBanners.getCurrentItem());
        // Re-attaching builds a new view, which must load both the list and the two banners again.
        fragments.beginTransaction().attach(news).commitNow();
        settle();
        assertEquals(2, list(news.getView()).getAdapter().getCount());
        assertEquals(2, ((ViewPager) news.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
    }
}
