/*
 * Tests of the transfer planning fragment, hosted here in a bare FragmentActivity. Typing in
 * either end box searches places into poiListView, and picking a row fills that box. Only once
 * both ends are chosen does a route request ("app/guihua") fill solutionListView. The switch
 * button swaps the ends and plans again, and so does a pull to refresh. The tests also check the
 * error toasts for an empty keyword, an unreadable place file, a network failure and a route with
 * no result.
 */
package com.fenlazo.intercitybus.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.services.poisearch.PoiSearch;
import com.fenlazo.AppTestBase;
import com.fenlazo.intercitybus.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class TransferFragmentTest extends AppTestBase {
    private FragmentActivity activity;
    private TransferFragment fragment;

    /** Nothing in the app hosts the fragment: a plain screen does. */
    private void host() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new TransferFragment();
        // commitNow makes the fragment's view exist before the helpers look up its boxes.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private String typeAndPick(int box, String keyword, String place) {
        // Cleared so the returned toast belongs to this pick, or is null if the pick showed none.
        ShadowToast.reset();
        ((TextView) fragment.getView().findViewById(box)).setText(keyword);
        settle();
        ListView places = fragment.poiListView;
        // The first suggestion must be the expected place before it is clicked.
        View row = places.getAdapter().getView(0, null, places);
        assertEquals(place, text(row, R.id.tv_detailAddress));
        row.findViewById(R.id.ll_item_layout).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** What a pull on the list does: the layout's refresh listener. */
    public static void pullDown(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // Reads SwipeRefreshLayout's private listener field and calls onRefresh directly, as a
        // real pull would. This breaks if the library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private String plan(int position) {
        ListView list = fragment.solutionListView;
        View row = list.getAdapter().getView(position, null, list);
        ViewGroup route = row.findViewById(R.id.ll_route);
        // Builds the start name, then appends each route child: the text of TextViews, and ">" for
        // any other view. So start, line, arrow, line reads "火车站 1路 > 2路".
        StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.tv_start)).getText());
        for (int i = 0; i < route.getChildCount(); i++) {
            text.append(route.getChildAt(i) instanceof TextView ? " " + ((TextView) route.getChildAt(i)).getText() : " >");
        }
        return text.toString();
    }

    @Test
    public void searchesPlacesForBothEndsAndOpensAPlan() throws Exception {
        host();
        typeAndPick(R.id.et_from, "火车站", "济宁火车站");
        assertEquals("济宁火车站", text(fragment.getView(), R.id.et_from));
        // With only the start chosen, no route is requested yet.
        assertEquals(0, calls("app/guihua"));
        typeAndPick(R.id.et_to, "汽车东站", "济宁汽车东站");
        waitFor(() -> fragment.solutionListView.getAdapter() != null);
        assertEquals(View.VISIBLE, fragment.solutionListView.getVisibility());
        assertEquals("火车站 1路 > 2路", plan(0));

        // The click handler uses the position only, so a null row view is enough.
        fragment.solutionListView.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("file:///android_asset/mobileapp/view/planning-detail.html", next.getStringExtra("url"));
        JSONObject chosen = new JSONObject(next.getStringExtra("linStr"));
        assertEquals("人民广场", chosen.getString("site2Name"));
        assertEquals("汽车东站", chosen.getString("site3Name"));

        TransferDetailWebViewActivity detail = Robolectric.buildActivity(TransferDetailWebViewActivity.class, next).setup().get();
        assertEquals(next.getStringExtra("url"), shadowOf(detail.webView).getLastLoadedUrl());
        // The web page gets the chosen plan through the "plan" JavaScript interface, which must
        // return the same string as the intent's linStr.
        TransferDetailWebViewActivity.Plan handedIn = (TransferDetailWebViewActivity.Plan) shadowOf(detail.webView).getJavascriptInterface("plan");
        assertEquals(next.getStringExtra("linStr"), handedIn.get());
        detail.findViewById(R.id.fanhui).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void swapsTheEndsAndRefreshes() throws Exception {
        host();
        typeAndPick(R.id.et_from, "火车站", "济宁火车站");
        typeAndPick(R.id.et_to, "汽车东站", "济宁汽车东站");
        // Waits for the first route reply and for the refresh spinner to stop, so the later counts
        // start from 1.
        waitFor(() -> calls("app/guihua") == 1 && !fragment.refreshLayout.isRefreshing());

        fragment.getView().findViewById(R.id.iv_switch).performClick();
        assertEquals("济宁汽车东站", text(fragment.getView(), R.id.et_from));
        waitFor(() -> calls("app/guihua") == 2 && !fragment.refreshLayout.isRefreshing());
        // With the ends swapped, the plan starts from the other end and uses the lines in reverse
        // order.
        assertEquals("汽车东站 2路 > 1路", plan(0));

        pullDown(fragment.refreshLayout);
        waitFor(() -> calls("app/guihua") == 3 && !fragment.refreshLayout.isRefreshing());
        assertEquals("汽车东站 2路 > 1路", plan(0));
    }

    @Test
    public void theSwitchSearchesNoPlacesAndAFailedRouteLeavesSuggestionsOn() {
        host();
        typeAndPick(R.id.et_from, "火车站", "济宁火车站");
        typeAndPick(R.id.et_to, "汽车东站", "济宁汽车东站");
        waitFor(() -> calls("app/guihua") == 1 && !fragment.refreshLayout.isRefreshing());
        // With the server stopped, the switch must only plan a route. It shows the network error,
        // keeps the plan list visible and does not bring up place suggestions.
        server.stop();
        ShadowToast.reset();
        fragment.getView().findViewById(R.id.iv_switch).performClick();
        waitFor(() -> !fragment.refreshLayout.isRefreshing());
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.solutionListView.getVisibility());
        assertEquals(View.GONE, fragment.poiListView.getVisibility());

        typeAndPick(R.id.et_to, "汽车东站", "济宁汽车东站");
        waitFor(() -> !fragment.refreshLayout.isRefreshing());
        ((TextView) fragment.getView().findViewById(R.id.et_from)).setText("火车站");
        settle();
        // Typing in a box again brings the suggestions back after the failed route.
        assertEquals(View.VISIBLE, fragment.poiListView.getVisibility());
    }

    @Test
    public void asksForAKeywordAndSaysWhenSearchesFail() {
        host();
        ShadowToast.reset();
        ((TextView) fragment.getView().findViewById(R.id.et_from)).setText("");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        // poiFile is static. The finally block restores it so that the later picks and other tests
        // read the real stub file.
        PoiSearch.poiFile = "stubs/no-such-file.tsv";
        try {
            ((TextView) fragment.getView().findViewById(R.id.et_from)).setText("火车站");
            settle();
            assertEquals("读取地点数据失败", ShadowToast.getTextOfLatestToast());
        } finally {
            PoiSearch.poiFile = "stubs/pois.tsv";
        }

        typeAndPick(R.id.et_from, "火车站", "济宁火车站");
        typeAndPick(R.id.et_to, "嘉祥", "嘉祥县政府");
        waitFor(() -> "没有合适的线路~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("没有合适的线路~", ShadowToast.getTextOfLatestToast());
        // When no route fits, a toast says so and the iv_msg view is shown.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.iv_msg).getVisibility());
    }
}
