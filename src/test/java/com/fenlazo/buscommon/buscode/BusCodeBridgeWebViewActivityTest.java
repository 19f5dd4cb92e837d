/*
 * Robolectric tests for the H5 bridge screen. It loads the url extra in a WebView and injects a
 * bridge script once a page has loaded. It answers handler calls made through the
 * WebViewJavascriptBridgeNative interface by evaluating JavaScript that carries a responseId and
 * responseData. call() imitates the page by invoking that interface's send method through
 * reflection, and answer() reads the reply back out of the last evaluated script. The handlers
 * tested cover the logged-in user, an Alipay-authorised refund account, Alipay and WeChat
 * payments, and unknown names, which get no reply.
 */
package com.fenlazo.buscommon.buscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import config.ApiConfig;
import stubserver.Accounts;

public class BusCodeBridgeWebViewActivityTest extends AppTestBase {
    private static final String PHONE = "13800000002";
    private BusCodeBridgeWebViewActivity activity;
    private WebView web;
    /**
     * Counter for callback ids, so each call in a test gets a distinct id and its answer can be
     * told apart.
     */
    private int calls;

    /**
     * Logs PHONE in before the start so the bridge's user handler has someone to report.
     */
    private Accounts.User open(String url) {
        Accounts.User user = logIn(PHONE);
        Intent intent = new Intent(app(), BusCodeBridgeWebViewActivity.class).putExtra("title", "卡包").putExtra("url", url);
        activity = Robolectric.buildActivity(BusCodeBridgeWebViewActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the fl_webview container.
        web = (WebView) ((FrameLayout) activity.findViewById(R.id.fl_webview)).getChildAt(0);
        return user;
    }

    /** Calls a native handler as the page's script does; returns the id the answer will carry. */
    private String call(String name, String data) throws Exception {
        // The interface is looked up by the name the screen registered it under; setAccessible
        // lets the reflective call through even when its class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative");
        Method send = bridge.getClass().getMethod("send", String.class, String.class, String.class);
        send.setAccessible(true);
        // Ids count up per test: the first call sends cb_1, the next cb_2.
        String id = "cb_" + (++calls);
        send.invoke(bridge, name, data, id);
        settle();
        return id;
    }

    private String nativeCall(String data) throws Exception {
        return call("dd.native.call", data);
    }

    /** What the page's callback got for that call (waits for it), or null. */
    private String answer(String id) throws Exception {
        String tag = "\"responseId\":\"" + id + "\"";
        // String.valueOf keeps the wait from failing while no script has been evaluated yet; if
        // the last script still lacks this id, null is returned.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(tag));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js == null || !js.contains(tag)) {
            return null;
        }
        // The reply is a single call whose argument is a JSON object: for
        // handle({"responseId":"cb_1","responseData":"..."}) the text between the first '(' and
        // the last ')' is that object, and its responseData is returned.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getString("responseData");
    }

    @Test
    public void showsThePageWithItsTitleAndGoesBack() {
        String url = ApiConfig.baseUrl + "pages/index/cardList?cardno=123";
        open(url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("卡包", text(activity, R.id.layout_title));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Firing the page-load callbacks and loading again makes the screen inject the bridge
        // script, which then shows up as the last evaluated JavaScript.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(url);
        settle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge="));

        // With history, the back button steps the WebView back and keeps the screen; without
        // history, the screen finishes.
        shadowOf(web).setCanGoBack(true);
        activity.findViewById(R.id.fanhui).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageGetsTheUser() throws Exception {
        Accounts.User user = open(ApiConfig.baseUrl + "pages/index/cardList");
        // responseData is itself JSON text, holding errorCode 0 and a result with the user's id
        // and phone.
        JSONObject reply = new JSONObject(answer(nativeCall("{\"handlerName\":\"biz.user.get\"}")));
        assertEquals(0, reply.getInt("errorCode"));
        assertEquals(user.id, reply.getJSONObject("result").getInt("userId"));
        assertEquals(PHONE, reply.getJSONObject("result").getString("mobile"));
    }

    @Test
    public void refundAccountComesFromAlipayAuthorisation() throws Exception {
        Accounts.User user = open(ApiConfig.baseUrl + "pages/index/cardList");
        // Queues the authorisation outcome; the handler first shows a list dialog, and picking its
        // first item starts the authorisation.
        AuthTask.nextAnswer("9000");
        String id = nativeCall("{\"handlerName\":\"biz.user.getRefundAccount\",\"params\":{}}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        JSONObject result = new JSONObject(answer(id)).getJSONObject("result");
        assertEquals(2, result.getInt("channelType"));
        assertEquals(1, result.getInt("payeeType"));
        // The payee account is 2088 followed by the user id padded to twelve digits, for example
        // id 7 gives 2088000000000007.
        assertEquals(String.format("2088%012d", user.id), result.getString("payeeAccount"));
    }

    @Test
    public void alipayPaymentSendsThePageToItsRedirect() throws Exception {
        open(ApiConfig.baseUrl + "pages/deposit/index");
        // Queues a successful payment; the handler answers errorCode 0, shows a success toast and
        // loads redirectUrl with status=0 appended.
        PayTask.nextAnswer("9000");
        String redirect = ApiConfig.baseUrl + "pages/deposit/result";
        String id = nativeCall("{\"handlerName\":\"biz.order.nativeAliPay\",\"params\":{\"orderInfo\":\"app_id=1&total_amount=10\","
                + "\"redirectUrl\":\"" + redirect + "\",\"isCancelDo\":false}}");
        assertEquals(0, new JSONObject(answer(id)).getInt("errorCode"));
        // The redirect loads asynchronously after the answer, so the test waits for it before
        // asserting.
        waitFor(() -> (redirect + "?status=0").equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(redirect + "?status=0", shadowOf(web).getLastLoadedUrl());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidAndUnauthorisedAnswers() throws Exception {
        open(ApiConfig.baseUrl + "pages/deposit/index");
        String redirect = ApiConfig.baseUrl + "pages/deposit/result";
        // No PayTask answer is queued for this call, and the page is sent to the redirect with
        // status=1 alongside a failure toast.
        nativeCall("{\"handlerName\":\"biz.order.nativeAliPay\",\"params\":{\"orderInfo\":\"o\",\"redirectUrl\":\""
                + redirect + "\",\"isCancelDo\":true}}");
        waitFor(() -> (redirect + "?status=1").equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // For this redirectUrl the page is reloaded rather than navigated, which shows up as
        // exactly one reload.
        nativeCall("{\"handlerName\":\"biz.order.nativeAliPay\",\"params\":{\"orderInfo\":\"o\",\"redirectUrl\":\""
                + ApiConfig.baseUrl + "pages/busRecord/index\",\"isCancelDo\":true}}");
        waitFor(() -> shadowOf(web).getReloadInvocations() == 1);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // With no AuthTask answer queued, the authorisation ends with a user-cancelled toast, no
        // user info is fetched and the page gets no reply for this id.
        String id = nativeCall("{\"handlerName\":\"biz.user.getRefundAccount\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "失败！   用户取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("失败！   用户取消", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("app/login/getAliUserInfo.do"));
        assertFalse(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(id));
    }

    @Test
    public void weChatPaymentGoesToWeChat() throws Exception {
        open(ApiConfig.baseUrl + "pages/deposit/index");
        // Parameters for a WeChat pay request, shared by both calls below.
        String params = "\"partnerid\":\"1900000109\",\"prepayid\":\"wx201410272009395522657a690389285100\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"5K8264ILTKCH16CQ\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2\"";
        String id = nativeCall("{\"handlerName\":\"biz.order.wxPay\",\"params\":{" + params + ",\"redirectUrl\":\"r\"}}");
        assertEquals(0, new JSONObject(answer(id)).getInt("errorCode"));
        // WeChat is not installed here: nothing is sent, the page stays open, unpaid
        assertFalse(activity.isFinishing());
        // The same request without redirectUrl is answered with errorCode 1.
        id = nativeCall("{\"handlerName\":\"biz.order.wxPay\",\"params\":{" + params + "}}");
        assertEquals(1, new JSONObject(answer(id)).getInt("errorCode"));
    }

    @Test
    public void unknownHandlersDoNotCrash() throws Exception {
        open(ApiConfig.baseUrl + "pages/index/cardList");
        // An unknown handler name gets no reply; after close is also sent, the bridge still
        // answers and the screen stays open.
        String id = nativeCall("{\"handlerName\":\"biz.card.open\"}");
        assertFalse(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(id));
        nativeCall("{\"handlerName\":\"close\"}");
        assertEquals(0, new JSONObject(answer(nativeCall("{\"handlerName\":\"biz.user.get\"}"))).getInt("errorCode"));
        assertFalse(activity.isFinishing());
    }
}
