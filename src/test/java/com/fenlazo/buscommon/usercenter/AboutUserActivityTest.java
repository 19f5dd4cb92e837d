/*
 * Checks the about screen, which shows the app version and fetches a QR image from the server, and
 * the agreement page, whose WebView loads a URL built from ApiConfig.
 */
package com.fenlazo.buscommon.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import config.ApiConfig;

public class AboutUserActivityTest extends AppTestBase {
    @Test
    public void showsVersionAndQrAndOpensAgreement() {
        AboutUserActivity activity = Robolectric.buildActivity(AboutUserActivity.class).setup().get();
        assertEquals("版本：" + ApiConfig.appVersion, text(activity, R.id.tv_version));
        // The QR image arrives asynchronously, so the test waits for the server to log the request
        // before asserting it.
        waitFor(() -> server.calls.contains("app/qrcode.png"));
        assertTrue(server.calls.contains("app/qrcode.png"));

        activity.findViewById(R.id.privacy_item).performClick();
        started(activity, YinsixieyiActivity.class);
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreementPageLoadsFromTheServer() throws Exception {
        YinsixieyiActivity activity = Robolectric.buildActivity(YinsixieyiActivity.class).setup().get();
        String url = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        // The agreement page is not bundled; it must be requested from the server with the app
        // type as the type parameter.
        assertEquals(ApiConfig.baseUrl + "/app/privacy/privacy.do?type=" + ApiConfig.appType, url);
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }
}
