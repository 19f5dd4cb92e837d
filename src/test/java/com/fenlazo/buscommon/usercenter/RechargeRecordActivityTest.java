/*
 * Tests the recharge record list: paged loading of a user's orders, row contents, a retry after a
 * failed page, the empty message and an expired login. Orders are added straight to the stub
 * user's list before the screen starts.
 */
package com.fenlazo.buscommon.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.Accounts;

public class RechargeRecordActivityTest extends AppTestBase {
    @Test
    public void listsTheUsersOrdersPagedOnScrollAndAsksAgainForAFailedPage() throws Exception {
        Accounts.User user = logIn("13800000005");
        // 25 orders against a 20-row page; payTime drops by a day (86400000 ms) per index, so o0
        // is newest and listed first. Only o0 has thirdStatus 1, which shows as arrived.
        for (int i = 0; i < 25; i++) {
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("id", "o" + i);
            order.put("orderType", 1);
            order.put("cardNo", "3708010000000" + i);
            order.put("thirdStatus", i == 0 ? 1 : 0);
            order.put("sumPrice", "50.00");
            order.put("payTime", 1714521600000L - i * 86400000L);
            user.orders.add(order);
        }
        RechargeRecordActivity activity = start(RechargeRecordActivity.class);
        ListView list = activity.listView;
        assertEquals(20, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("卡号：37080100000000", text(first, R.id.card_no_view));
        assertEquals("¥50.00", text(first, R.id.price_view));
        assertEquals("已到账", text(first, R.id.status_view));
        assertEquals("未到账", text(list.getAdapter().getView(1, null, list), R.id.status_view));

        networkDown(true);
        // Scrolling to row 19 requests the second page; the failure must toast and hide the
        // loading dialog, and the same scroll with the network back brings the total to 25.
        list.setSelection(19);
        settle();
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        networkDown(false);
        list.setSelection(19);
        settle();
        assertEquals(25, list.getAdapter().getCount());
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noOrdersShowsTheMessageAndAnExpiredLoginSaysSo() {
        logIn("13800000005");
        assertEquals(View.VISIBLE, start(RechargeRecordActivity.class).findViewById(R.id.msg).getVisibility());
        // A code the server does not know makes the record request fail as an expired login.
        app().setUserCode("expired");
        start(RechargeRecordActivity.class);
        assertEquals("登录状态过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
