/*
 * Tests the notification list, its detail page and the push detail screen against the stub
 * server's seeded notifications. The list test follows a row tap into OaNotifyDetailActivity,
 * built from the intent the list started, and reads the HTML its WebView was given. The push test
 * feeds a JSON extra, first with no one logged in and then logged in, when the notice must be
 * marked read on the server. The paging test grows the seed to 25 notices so that a second page
 * exists, and checks that a failed page load is asked for again.
 */
package com.fenlazo.buscommon.oanotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

public class OaNotifyActivityTest extends AppTestBase {
    @Test
    public void listsNotificationsAndOpensOne() {
        logIn("13800000006");
        OaNotifyActivity activity = start(OaNotifyActivity.class);
        assertEquals("通知提醒", text(activity, R.id.layout_title));
        ListView list = activity.listView;
        assertEquals(2, list.getAdapter().getCount());
        // Building the row straight from the adapter lets its text be read without laying out the
        // list.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("系统维护通知", text(first, R.id.tv_tzgg_title));

        list.performItemClick(first, 0, 0);
        Intent next = started(activity, OaNotifyDetailActivity.class);
        assertEquals("2024-05-01 09:00", next.getStringExtra("createDate"));
        OaNotifyDetailActivity detail = Robolectric.buildActivity(OaNotifyDetailActivity.class, next).setup().get();
        String page = shadowOf((WebView) detail.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("系统维护通知") && page.contains("本周六凌晨系统维护两小时。"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushDetailShowsThePushAndMarksItReadWhenLoggedIn() {
        Intent intent = new Intent(app(), PushDetailActivity.class)
                .putExtra("data", "{\"title\":\"实名认证提醒\",\"content\":\"请尽快完成实名认证。\",\"oaId\":\"302\"}");
        PushDetailActivity activity = Robolectric.buildActivity(PushDetailActivity.class, intent).setup().get();
        assertEquals("实名认证提醒", text(activity, R.id.title_text));
        assertEquals("没有登录!", ShadowToast.getTextOfLatestToast());

        Accounts.User user = logIn("13800000006");
        activity = Robolectric.buildActivity(PushDetailActivity.class, intent).setup().get();
        assertEquals("请尽快完成实名认证。", text(activity, R.id.content_text));
        // The read mark arrives through an asynchronous request; the assertion after the wait
        // fails the test if it never came.
        waitFor(() -> user.read.contains("302"));
        assertTrue(user.read.contains("302"));
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedNextPageHidesTheLoadingAndIsAskedForAgain() throws Exception {
        // The seed already holds two notifications; 23 more make 25, so the first page shows 20
        // and the next page adds the last 5.
        for (int i = 0; i < 23; i++) {
            server.seed.getAsJsonArray("oaNotifies").add(JsonParser.parseString(
                    "{id:'4" + i + "',type:'1',title:'通知" + i + "',createDate:'2024-03-01 08:00',content:''}"));
        }
        logIn("13800000006");
        OaNotifyActivity activity = start(OaNotifyActivity.class);
        assertEquals(20, activity.listView.getAdapter().getCount());
        networkDown(true);
        // Selecting row 19, the last of the first page, asks for the next page; with the network
        // down this fails with a toast, and the loading dialog must be closed.
        activity.listView.setSelection(19);
        settle();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        networkDown(false);
        activity.listView.setSelection(19);
        settle();
        assertEquals(25, activity.listView.getAdapter().getCount());
    }
}
