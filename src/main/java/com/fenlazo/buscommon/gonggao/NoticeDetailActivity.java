/*
 * Shows one notice in a WebView, using the content and jumpUrl extras that NoticeActivity puts in
 * the Intent. initViews binds the views and reads the extras; configureWebView then sets up the
 * WebView and picks a path. With no jumpUrl it renders content as inline HTML. Otherwise it loads
 * jumpUrl and keeps followed links inside the same WebView.
 */
package com.fenlazo.buscommon.gonggao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

public class NoticeDetailActivity
  extends Activity
{
  ImageView backButton;
  TextView titleView;
  WebView webView;
  String content = "";
  String jumpUrl = "";
  
  private void initViews()
  {
    this.backButton = ((ImageView)findViewById(R.id.fanhui));
    this.backButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        NoticeDetailActivity.this.finish();
      }
    });
    this.titleView = ((TextView)findViewById(R.id.layout_title));
    this.titleView.setText(getIntent().getStringExtra("layoutTitle"));
    
    this.webView = ((WebView)findViewById(R.id.web));
    // Either extra is null when absent; TextUtils.isEmpty below treats null and "" alike, and both
    // choose the inline content path.
    this.content = getIntent().getStringExtra("content");
    this.jumpUrl = getIntent().getStringExtra("jumpUrl");
  }
  
  @SuppressLint({"SetJavaScriptEnabled"})
  private void configureWebView()
  {
    WebSettings webViewSettings = this.webView.getSettings();
    webViewSettings.setDefaultTextEncodingName("utf-8");
    webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webViewSettings.setDisplayZoomControls(true);
    webViewSettings.setJavaScriptEnabled(true);
    webViewSettings.setUseWideViewPort(true);
    webViewSettings.setLoadWithOverviewMode(true);
    webViewSettings.setUserAgentString("User-Agent");
    webViewSettings.setLightTouchEnabled(true);
    webViewSettings.setBuiltInZoomControls(true);
    webViewSettings.setDomStorageEnabled(true);
    webViewSettings.setDatabaseEnabled(true);
    // LOAD_NO_CACHE makes every load go to the network instead of using the WebView cache.
    webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webViewSettings.setSupportZoom(true);
    this.webView.setHapticFeedbackEnabled(false);
    webViewSettings.setPluginState(WebSettings.PluginState.ON);
    webViewSettings.setAllowFileAccess(false);
    webViewSettings.setAllowContentAccess(false);
    webViewSettings.setAllowUniversalAccessFromFileURLs(true);
    webViewSettings.setAllowFileAccessFromFileURLs(true);
    // This later pair sets both file-URL access flags to false, and the last call is the one in
    // effect.
    webViewSettings.setAllowFileAccessFromFileURLs(false);
    webViewSettings.setAllowUniversalAccessFromFileURLs(false);
    webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    if (TextUtils.isEmpty(this.jumpUrl))
    {
      // With a null base URL the page loads as about:blank, so relative links in content have no
      // base to resolve against.
      this.webView.loadDataWithBaseURL(null, 
        this.content, "text/html", "utf-8", null);
      this.webView.setWebChromeClient(new WebChromeClient()
      {
        // When the inline page raises a JavaScript alert, the view is reloaded with content
        // reduced to plain text inside a left-aligned div. Default alert handling then continues
        // through super.
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
          view.loadDataWithBaseURL(null, "<html><body><div style=\"width:97%; text-align:left; margin:0 auto;\">&nbsp;" + Html.fromHtml(NoticeDetailActivity.this.content).toString() + "</div></body></html>", "text/html", "utf-8", null);
          return super.onJsAlert(view, url, message, result);
        }
      });
    }
    else
    {
      this.webView.setWebViewClient(new WebViewClient()
      {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          // Each followed link loads in this same WebView; super returns false, which lets the
          // WebView carry on with the load.
          view.loadUrl(url);
          return super.shouldOverrideUrlLoading(view, url);
        }
      });
      this.webView.loadUrl(this.jumpUrl);
    }
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getColor(R.color.white));
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    setContentView(R.layout.ll_tongzhi_webview);
    // initViews must run first, because configureWebView reads webView, content and jumpUrl.
    initViews();
    configureWebView();
  }
}
