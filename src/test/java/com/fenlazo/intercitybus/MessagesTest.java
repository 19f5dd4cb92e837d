/*
 * Tests of the message list screen and the two detail screens it leads to. Reading a message must
 * flip its status to read both in the open list and after reloading from the server. Link-type
 * news loads the linked page instead of HTML. The no-extras message detail shows its built-in
 * article. The dispatcher thread count is compared before and after, so the screens must not leave
 * Volley request threads running.
 */
package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class MessagesTest extends AppTestBase {
    private MyMsg2Activity messages() {
        // The adapter is filled asynchronously, so the helper waits until it exists before handing
        // the screen back.
        MyMsg2Activity activity = Robolectric.buildActivity(MyMsg2Activity.class).setup().get();
        waitFor(() -> activity.listView.getAdapter() != null);
        return activity;
    }

    @Test
    public void listsMessagesAndReadingOneMarksItRead() {
        logIn("13800000012");
        // Baseline count of live Volley dispatcher threads, compared at the end of the test.
        long threads = NewsTest.dispatchers();
        MyMsg2Activity activity = messages();
        assertEquals("系统消息", text(activity, R.id.tv_title));
        ListView list = activity.listView;
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("端午节城际班次调整", text(row, R.id.msg_title));
        assertEquals("未读", text(row, R.id.status));
        // Status colour as ARGB: 0xFFFF3333 for unread, 0xFF333333 once read.
        assertEquals(0xFFFF3333, ((TextView) row.findViewById(R.id.status)).getCurrentTextColor());

        // The click updates the row at once and starts the detail screen. The server update is
        // then awaited separately.
        list.performItemClick(row, 0, 0);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("已读", text(row, R.id.status));
        assertEquals(0xFF333333, ((TextView) row.findViewById(R.id.status)).getCurrentTextColor());
        Intent next = started(activity, NewsDetailActivity.class);
        waitFor(() -> server.calls.contains("a/hekasend/hekaSend/update"));

        // Opens the detail screen with the exact intent the list produced.
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, next).setup().get();
        assertEquals("【端午节城际班次调整】", text(detail, R.id.msg_title));
        assertEquals("2024-06-01 09:30:00", text(detail, R.id.send_date));
        waitFor(() -> NewsTest.page(detail) != null);
        assertTrue(NewsTest.page(detail).contains("端午节期间城际班次加密。"));

        // A freshly loaded list still shows the row as read, so the state was stored on the server
        // and not only in the old adapter.
        row = messages().listView.getAdapter().getView(0, null, list);
        assertEquals("已读", text(row, R.id.status));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
        // An equal count means closing the screens left no extra dispatcher threads.
        assertEquals(threads, NewsTest.dispatchers());
    }

    @Test
    public void newsWithALinkOpensThePage() {
        Intent intent = new Intent(app(), NewsDetailActivity.class).putExtra("id", "102");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        // Message 102 has a link, so the web view loads that url rather than HTML data. The test
        // waits because the load happens after a server reply.
        waitFor(() -> shadowOf(detail.webView).getLastLoadedUrl() != null);
        assertEquals(server.baseUrl() + "app/privacy/user_guide.do", shadowOf(detail.webView).getLastLoadedUrl());
        detail.findViewById(R.id.fanhui).performClick();
        assertTrue(detail.isFinishing());

        // An https variant of the link. The overridden reply below also carries content, and the
        // url must still win.
        String secure = server.baseUrl().replace("http:", "https:") + "app/privacy/user_guide.do";
        server.on("a/news/news/appGetById", req -> Map.of("remarks", secure, "content", "<p>见链接</p>"));
        NewsDetailActivity linked = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        settle();
        assertEquals(secure, shadowOf(linked.webView).getLastLoadedUrl());
    }

    @Test
    public void msgDetailShowsItsArticle() {
        // Started with no extras, the screen still shows a fixed article.
        MsgDetailActivity activity = Robolectric.buildActivity(MsgDetailActivity.class).setup().get();
        assertEquals("新闻动态明细", text(activity, R.id.tv_title));
        assertEquals("【嘉祥县2016年重点项目集中开工】", text(activity, R.id.msg_title));
        assertTrue(text(activity, R.id.content).contains("新希望六和集团"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }
}
