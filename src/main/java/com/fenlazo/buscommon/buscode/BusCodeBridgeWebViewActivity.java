/*
 * Hosts a full-screen bridge web view that loads the URL and title passed in the launching intent,
 * hands every dd.native.call request from the page to a JsManager, and turns payment and
 * authorization results sent to mHandler into toasts, page navigation or dialogs. onCreate fixes
 * the order of steps: layout, container lookup, URL read, web view creation and settings, then
 * client, handler registration and page load, and last WeChat API registration. onDestroy tears
 * the web view down and sets mWebView to null, so the result handler checks for null before
 * touching it.
 */
package com.fenlazo.buscommon.buscode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeHandler;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeWebChromeClient;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeWebView;
import com.fenlazo.buscommon.buscode.jsbridge.CallBackFunction;
import com.fenlazo.buscommon.buscode.jsbridge.DefaultHandler;
import com.fenlazo.buscommon.buscode.utils.FileDownloadListener;
import com.fenlazo.buscommon.buscode.utils.JsManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import alipay.AlipayResult;
import pay.PayResult;
import config.ApiConfig;

import java.lang.ref.WeakReference;
import java.util.Map;

import com.fenlazo.utils.ToastUtil;

@SuppressWarnings("deprecation")
public class BusCodeBridgeWebViewActivity extends AppCompatActivity {
    /**
     * Bridge handler name that page scripts call; the registration in initWebView forwards every
     * call under this name to JsManager.dispatchTask.
     */
    private static final String sFunction = "dd.native.call";
    /**
     * Message what values that mHandler switches on; SDK_PAY_FLAG is public, so it can be
     * referenced outside this class, while SDK_AUTH_FLAG cannot.
     */
    public static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private BridgeWebView mWebView;
    private String mUrl;
    private FrameLayout flWebview;
    /**
     * Same object as this, set in onCreate and used as the toast context in mHandler, so it is
     * null until onCreate has run.
     */
    BusCodeBridgeWebViewActivity context;
    TextView layout_title;
    /**
     * Created and registered with ApiConfig.wxAppId at the end of onCreate; getIwxapi returns null
     * before that point.
     */
    IWXAPI iwxapi;

    /**
     * Created in initWebView and bound to mWebView; it receives every task from the registered
     * bridge handler.
     */
    private JsManager mJsManager;



    public IWXAPI getIwxapi() {
        return iwxapi;
    }
    /**
     * Exposes the result handler; messages sent to it run handleMessage on the looper of the
     * thread that constructed the activity, which is normally the main thread.
     */
    public Handler getmHandler() {
        return mHandler;
    }

    public TextView getLayout_title() {
        return layout_title;
    }

    // 处理支付宝支付与授权的结果
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // In both cases msg.obj must be a Map of strings; the pay case also reads its
            // redirectUrl entry to decide where the page goes next.
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultInfo = payResult.getResultStatus();
                    String status = "";
                    // Status "9000" counts as success and maps to status=0; any other value,
                    // including null, shows the failure toast and maps to status=1.
                    if (TextUtils.equals(resultInfo, "9000")) {
                        ToastUtil.show(context,"支付成功");
                        status = "?status=0";
                    } else {
                        ToastUtil.show(context,"支付失败");
                        status = "?status=1";

                    }
                    String url = (String) ((Map) msg.obj).get("redirectUrl");
                    // Example: a redirectUrl containing busRecord reloads the current page and
                    // ignores the status, while any other redirectUrl R after a failed payment
                    // loads R + "?status=1".
                    if (url.contains("busRecord")) {
                        // mWebView is null after clearCache, so a result that arrives after
                        // onDestroy leaves the page untouched.
                        if (getWebView(BusCodeBridgeWebViewActivity.this) != null) {
                            getWebView(BusCodeBridgeWebViewActivity.this).reload();
                        }
                    } else {
                        if (getWebView(BusCodeBridgeWebViewActivity.this) != null) {
                            getWebView(BusCodeBridgeWebViewActivity.this).loadUrl(url + status);
                        }
                    }

                    break;
                }
                case SDK_AUTH_FLAG: {
                    AlipayResult authResult = new AlipayResult((Map<String, String>) msg.obj, true);
                    // Both outcomes show a dialog whose text is the localized success or failure
                    // string followed by the string form of authResult.
                    String resultStatus = authResult.getResultStatus();
                    // resultStatus 为“9000”且 result_code 为“200”表示授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        showAlertMessage(BusCodeBridgeWebViewActivity.this, BusCodeBridgeWebViewActivity.this.getString(R.string.auth_success) + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        showAlertMessage(BusCodeBridgeWebViewActivity.this, BusCodeBridgeWebViewActivity.this.getString(R.string.auth_failed) + authResult);

                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Static accessors used by the anonymous listeners; they return the live field, so a caller
     * sees null before initData or initWebView runs, or after clearCache.
     */
    static BridgeWebView getWebView(BusCodeBridgeWebViewActivity activity){
       return  activity.mWebView;
    }

    static void showAlertMessage(Context context,String message) {
       showAlert( context,message);
    }
    static JsManager getJsManager(BusCodeBridgeWebViewActivity activity){
        return activity.mJsManager;
    }

    /**
     * Tears the web view down in a fixed order: detach it from its parent so destroy runs on a
     * view outside the hierarchy, stop loading, drop the cache, turn off JavaScript, then destroy.
     * Any exception from destroy is swallowed, and mWebView is set to null either way.
     */
    private void clearCache(){
        ViewParent view = mWebView.getParent();
        if (view != null) {
            ((ViewGroup)view).removeView(mWebView);
        }
        mWebView.stopLoading();
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.clearView();
        mWebView.removeAllViews();
        try {
            mWebView.destroy();
        } catch (Exception ex) {

        }
        mWebView = null;

    }

    /**
     * Needs flWebview from initView. It puts the title extra into the header and wires the back
     * arrow, then builds the web view, applies its settings and only then adds it to the
     * container, all before initWebView loads anything.
     */
    private void initData() {
        ImageView ivBack = findViewById(R.id.fanhui);
        layout_title = findViewById(R.id.layout_title);
        layout_title.setText(getIntent().getStringExtra("title"));
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Back walks the web view's history first and closes the activity only when there
                // is no earlier page.
                if (getWebView(BusCodeBridgeWebViewActivity.this).canGoBack()) {
                    getWebView(BusCodeBridgeWebViewActivity.this).goBack();
                } else {
                    finish();
                }
            }
        });
        // The WeakReference is dereferenced at once, so the web view receives this activity as an
        // ordinary strong context.
        mWebView = new BridgeWebView((Context) new WeakReference(this).get());
        initWebViewSetting();
        flWebview.addView(mWebView);
    }
    private void initView() {
        flWebview = findViewById(R.id.fl_webview);
    }

    /**
     * mJsManager is created before the bridge handler that reads it is registered; each bridge
     * call passes its task string and reply callback to JsManager.dispatchTask.
     */
    private void initWebView() {
        mWebView.setWebChromeClient(new BridgeWebChromeClient());
        mJsManager = new JsManager(this, mWebView);
        mWebView.setDefaultHandler(new DefaultHandler());
        mWebView.loadUrl(mUrl);
        mWebView.setDownloadListener(new FileDownloadListener());
        mWebView.registerHandler(sFunction, new BridgeHandler() {
            @Override
            public void handler(String task, CallBackFunction function) {
                getJsManager(BusCodeBridgeWebViewActivity.this).dispatchTask(task, function);
            }
        });
    }

    /**
     * JavaScript, DOM storage and database storage are on, every load bypasses the cache, HTTP
     * content on HTTPS pages is blocked, and scripts in file URLs cannot reach other files or
     * origins.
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
        // Third-party cookies are accepted for this web view instance only, while the
        // CookieManager itself is shared by the whole process.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.white));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_buscode_bridgewebview);
        context = this;
        initView();
        // Read before initWebView, which loads this URL into the web view.
        mUrl = getIntent().getStringExtra("url");
        initData();
        initWebView();
        // Created last, so getIwxapi returns null to any code that runs earlier in onCreate.
        iwxapi = WXAPIFactory.createWXAPI(context, null);
        iwxapi.registerApp(ApiConfig.wxAppId);


    }

    private static void showAlert(Context context, String msg) {
        showAlert(context,msg, null);
    }

    /**
     * The confirm button has no listener, so pressing it only dismisses the dialog; onDismiss runs
     * on any dismissal and is null in the two-argument form.
     */
    private static void showAlert(Context context, String msg, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the web view is torn down while the activity is still
        // intact; after this, mHandler's null checks skip navigation.
        clearCache();
        super.onDestroy();

    }
}
