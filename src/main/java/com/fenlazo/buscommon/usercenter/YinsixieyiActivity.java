/*
 * Shows the user agreement and privacy policy in a WebView loaded from the server. initViews
 * reuses the msg_detail layout, hides its ok button, fills the title and date from intent extras,
 * sets zoom and viewport options, and then loads the privacy page for ApiConfig.appType. After
 * each page finishes, PrivacyWebViewClient runs a script that makes every image fill the page
 * width. It also keeps every followed link inside this same WebView.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;

import config.ApiConfig;

public class YinsixieyiActivity extends Activity implements View.OnClickListener {
    SystemGlobalVar app = null;
    WebView webView;
    ImageView backButton;
    TextView titleView;
    TextView dateView;
    Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (SystemGlobalVar)getApplicationContext();
        setContentView(R.layout.msg_detail);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        TextView textView = (TextView) this.findViewById(R.id.tv_title);
        textView.setText("用户协议与隐私政策");
        okButton = (Button) this.findViewById(R.id.ok);
        // The ok button stays hidden, and onClick acts only on the back button id.
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(this);
        backButton = (ImageView) this.findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        titleView = (TextView) this.findViewById(R.id.msg_title);
        dateView = (TextView) this.findViewById(R.id.send_date);
        // The title is wrapped in 【】 brackets. Both texts are read from the intent extras
        // msg_title and send_date.
        titleView.setText("【" + getIntent().getStringExtra("msg_title") + "】");
        dateView.setText(getIntent().getStringExtra("send_date"));

        webView = (WebView) this.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //下面2行是页面放大功能
        webSettings.setDisplayZoomControls(true);//显示webview缩放按钮
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true); //适应分辨率
        webSettings.setLoadWithOverviewMode(true); //适应分辨率
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDpi picks the default zoom. High, extra-high and TV densities get FAR, low gets
        // CLOSE, and medium or any other value, such as 480 dpi, falls through to MEDIUM.
        int mDensity = metrics.densityDpi;

        WebSettings.ZoomDensity zoomDensity;
        switch(mDensity){
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_TV:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            default:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        }
        webSettings.setDefaultZoom(zoomDensity);

        // The custom client must be set before loadUrl so the first page already goes through it.
        // It keeps navigation in this WebView and resizes images after each load.
        webView.setWebViewClient(new PrivacyWebViewClient());
        String webUrl = ApiConfig.baseUrl + "/app/privacy/privacy.do?type=" + ApiConfig.appType;
        webView.loadUrl(webUrl);
    }

    private class PrivacyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            runImageResize();

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps the link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    private void runImageResize() {
        injectImageResizeScript();
    }

    private void injectImageResizeScript() {
        // Loading a javascript: URL runs the script in the page already shown rather than
        // navigating away from it.
        webView.loadUrl(imageResizeScript());
    }

    private String imageResizeScript() {
        // The script is wrapped in a function that runs at once, so its variables stay out of the
        // page's global scope.
        return "javascript:(" + "function(){"
                + "var objs = document.getElementsByTagName('img'); "
                + "for(var i=0;i<objs.length;i++) " + " {"
                + "var img = objs[i];       "
                + "img.style.width = '100%';       "     //设置其宽度是填满页面宽度
                + "img.style.height = 'auto';   "    //保持其高度自适应
                + "}" + "})()";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fanhui) {
            finish();
        }
    }
}
