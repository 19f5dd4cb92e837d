/*
 * Shows a card deposit page in a bridge web view: the page address is built from the card number
 * saved in the config_user preferences, and every dd.native.call request from the page is handed
 * to a JsManager. onCreate runs initView, initData and initWebView in that order, so the web view
 * exists and is configured before the page loads. initView hides both buttons from the shared
 * layout, which leaves their listeners (reload through initWebView, open BusCodeActivity) out of
 * reach by touch.
 */
package com.fenlazo.buscommon.buscode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeHandler;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeWebChromeClient;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeWebView;
import com.fenlazo.buscommon.buscode.jsbridge.CallBackFunction;
import com.fenlazo.buscommon.buscode.jsbridge.DefaultHandler;
import com.fenlazo.buscommon.buscode.utils.FileDownloadListener;
import com.fenlazo.buscommon.buscode.utils.JsManager;

import java.lang.ref.WeakReference;

@Deprecated
public class CardRechargeActivity extends AppCompatActivity {
    private static final String sFunction = "dd.native.call";
    private BridgeWebView mWebView;
    private String mUrl;
    private FrameLayout flWebview;
    private Button btAdd;
    private Button btSdk;

    private JsManager mJsManager;
    private SharedPreferences sp;

    /**
     * Static accessor used by the bridge callback; it returns the JsManager created by the latest
     * initWebView.
     */
    static JsManager getJsManager(CardRechargeActivity activity) {
        return activity.mJsManager;
    }

    /**
     * Re-runs initWebView, which reads the card number again, rebuilds mJsManager and reloads the
     * page.
     */
    static void setupWebView(CardRechargeActivity activity) {
        activity.initWebView();
    }

    private void initData() {
        mWebView = new BridgeWebView((Context) new WeakReference(this).get());
        initWebViewSetting();
        flWebview.addView(mWebView);
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupWebView(CardRechargeActivity.this);
            }
        });
        btSdk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(CardRechargeActivity.this, BusCodeActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        flWebview = findViewById(R.id.fl_webview);
        btAdd = findViewById(R.id.bt_add);
        // Both buttons are set to GONE right after lookup, so this screen shows only the web view.
        btAdd.setVisibility(View.GONE);
        btSdk = findViewById(R.id.bt_sdk);
        btSdk.setVisibility(View.GONE);
    }

    private void initWebView() {
       // cardNo falls back to an empty string when nothing was saved, giving a deposit URL with an
       // empty cardno parameter; a saved value such as 123 gives cardno=123.
       sp = getSharedPreferences("config_user", MODE_PRIVATE);
        String cardNo = sp.getString("cardNo","");
        mUrl = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=" + cardNo;
        mWebView.setWebChromeClient(new BridgeWebChromeClient());
        // Created before the bridge handler below, which looks it up through getJsManager on every
        // call.
        mJsManager = new JsManager(this, mWebView);
        mWebView.setDefaultHandler(new DefaultHandler());
        mWebView.loadUrl(mUrl);
        mWebView.setDownloadListener(new FileDownloadListener());
        mWebView.registerHandler(sFunction, new BridgeHandler() {
            @Override
            public void handler(String task, CallBackFunction function) {
                getJsManager(CardRechargeActivity.this).dispatchTask(task, function);
            }


        });
    }

    /**
     * Same settings as the other bridge activities: scripts and DOM storage are on, there is no
     * cache and no mixed content, and scripts in file URLs are kept from other files and origins.
     */
    private void initWebViewSetting() {
        WebSettings webSetting = mWebView.getSettings();

        webSetting.setJavaScriptEnabled(true);//设置WebView属性，能够执行Javascript脚本
        webSetting.setUseWideViewPort(true);//支持 viewport
        webSetting.setAllowFileAccess(true); //设置可以访问文件
        webSetting.setLoadWithOverviewMode(true); //设置WebView是否使用预览模式加载界面。
        webSetting.setLoadsImagesAutomatically(true); //设置是否允许WebView自动加载图片，默认true
        webSetting.setGeolocationEnabled(true);//启用定位
        webSetting.setDatabaseEnabled(true);//开启 database storage API 功能
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置缓存模式
        webSetting.setDomStorageEnabled(true);//开启 DOM storage API 功能
        webSetting.setSaveFormData(true);//保存表单数据
        webSetting.setSavePassword(true);//保存密码
        webSetting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSetting.setSupportMultipleWindows(true);
        // 允许通过URI进行本地资源的访问
        webSetting.setAllowContentAccess(true);
        webSetting.setAllowFileAccess(true);
        // 禁止 file URL 中的 JavaScript 访问其他 file URL
        webSetting.setAllowFileAccessFromFileURLs(false);
        // 禁止 file URL 中的 JavaScript 访问任意来源
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 配置Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
    }

    /**
     * initData depends on the views found by initView, and initWebView depends on the web view
     * that initData creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_main);
        initView();
        initData();
        initWebView();
    }
}
