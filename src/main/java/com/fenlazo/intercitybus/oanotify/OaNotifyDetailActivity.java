/*
 * Displays one notification, passed in through the title, content and createDate Intent extras, as
 * a local HTML page in a WebView. initViews reads the extras before setupWebView builds the page,
 * since the page is assembled from those fields. DetailWebViewClient then scales images once
 * loading finishes and keeps followed links inside the same view.
 */
package com.fenlazo.intercitybus.oanotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlazo.intercitybus.R;

public class OaNotifyDetailActivity extends Activity implements View.OnClickListener{

    TextView titleView;
    WebView webView;
    ImageView backButton;
    String titleText = "", content = "", createDate = "";

    /**
     * Run from onPageFinished: sets every img to full page width with proportional height so
     * images fit the screen.
     */
    private void injectImageSizeScript() {
        String js = "javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++)  {var img = objs[i];       img.style.width = '100%';       img.style.height = 'auto';   }})()";
        webView.loadUrl(js);
    }

    /**
     * Escapes text for HTML; a null argument becomes the word "null" through String.valueOf.
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    private void initViews(){
        backButton = (ImageView) findViewById(R.id.fanhui);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.layout_title);
        titleView.setText("通知详情");
        webView = (WebView) findViewById(R.id.web);
        titleText = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        createDate = getIntent().getStringExtra("createDate");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(){
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDisplayZoomControls(true);
        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true); // 设置出现缩放工具
        webView.setWebViewClient(new DetailWebViewClient());

        // content is first reduced to plain text by Html.fromHtml and then escaped, so tags in the
        // notification are dropped and only its text appears. A null or empty content leaves the
        // page blank.
        if (content != null && !"".equals(content)) {
            webView.loadDataWithBaseURL(null, "<html><body><div style=\"width:97%; text-align:left; margin:0 auto;\">&nbsp;<h3>"
                    + htmlText(titleText) + "</h3>" + htmlText(createDate) + "<hr>" + htmlText(Html.fromHtml(content).toString())
                    + "</div></body></html>", "text/html", "utf-8", null);
        }

        // If the page raises a JavaScript alert, the same page is built and loaded again before
        // the default alert handling runs.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                view.loadDataWithBaseURL(null, "<html><body><div style=\"width:97%; text-align:left; margin:0 auto;\">&nbsp;<h3>"
                        + htmlText(titleText) + "</h3>" + htmlText(createDate) + "<hr>" + htmlText(Html.fromHtml(content).toString())
                        + "</div></body></html>", "text/html", "utf-8", null);

                return super.onJsAlert(view, url, message, result);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fanhui:
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ll_tongzhi_webview);
        initViews();
        setupWebView();
    }

    private class DetailWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectImageSizeScript(); // 内容加载完成后注入脚本
        }

        /**
         * Loads every requested URL in this WebView itself and returns true, so navigation never
         * leaves the screen.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
