package com.fenlazo.buscommon.gonggao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import config.ApiConfig;

public class NoticeActivityTest extends AppTestBase {
    private NoticeActivity start(String localLineId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class);
        if (localLineId != null) {
            intent.putExtra("localLineId", localLineId);
        }
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class, intent).setup().visible().get();
        settle();
        return activity;
    }

    private ListView list(NoticeActivity activity) {
        return activity.listView;
    }

    @Test
    public void listsNoticesWithBannersAndOpensOne() {
        NoticeActivity activity = start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_news_banner).getVisibility());
        assertEquals(3, list(activity).getAdapter().getCount());
        View first = list(activity).getAdapter().getView(0, null, list(activity));
        assertEquals("1路线路临时调整", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());

        list(activity).performItemClick(first, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("公告详情", next.getStringExtra("layoutTitle"));
        assertEquals("<p>因道路施工，1路临时绕行。</p>", next.getStringExtra("content"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filtersByLineAndShowsTheEmptyMessage() {
        assertEquals(1, list(start("2")).getAdapter().getCount());
        NoticeActivity none = start("999");
        assertEquals(View.VISIBLE, none.findViewById(R.id.msg).getVisibility());
        assertEquals(View.GONE, list(none).getVisibility());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        for (int i = 0; i < 22; i++) {
            JsonObject notice = new JsonObject();
            notice.addProperty("id", "9" + i);
            notice.addProperty("msgType", "1");
            notice.addProperty("daysAgo", 20 + i);
            notice.addProperty("title", "旧公告" + i);
            server.seed.getAsJsonArray("news").add(notice);
        }
        NoticeActivity activity = start(null);
        assertEquals(20, list(activity).getAdapter().getCount());
        list(activity).setSelection(19);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settle();
        assertEquals(25, list(activity).getAdapter().getCount());
    }

    @Test
    public void detailShowsContentOrLoadsTheJumpUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeDetailActivity.class)
                .putExtra("layoutTitle", "公告详情").putExtra("content", "<p>内容</p>").putExtra("jumpUrl", "");
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        assertEquals("公告详情", ((TextView) detail.findViewById(R.id.layout_title)).getText().toString());
        assertEquals("<p>内容</p>", shadowOf((WebView) detail.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data);

        intent.putExtra("jumpUrl", ApiConfig.baseUrl + "app/privacy/user_guide.do");
        detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        assertEquals(ApiConfig.baseUrl + "app/privacy/user_guide.do",
                shadowOf((WebView) detail.findViewById(R.id.web)).getLastLoadedUrl());
        detail.findViewById(R.id.fanhui).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void encryptedRequestsDecryptOnTheServer() throws Exception {
        server.on("echo", req -> req.data());
        String aesKey = "0123456789abcdef";
        Map<String, String> params = new HashMap<>();
        params.put("key", RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey))));
        params.put("data", AES.encrypt("{\"phone\":\"13800000000\",\"smsCode\":\"123456\"}", aesKey));
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        SystemGlobalVar.requestQueue.add(new JsonPostRequest(ApiConfig.baseUrl + "echo", reply::set, null, params));
        settle();
        assertEquals("13800000000", reply.get().getString("phone"));
        assertEquals("123456", reply.get().getString("smsCode"));
    }
}
