/*
 * Shows one news item's body in a WebView. onCreate reads the id, title, time and an optional path
 * segment (default news/news) from the intent, and then fetchDetail posts the id to that path's
 * appGetById endpoint. On success, initWebView wraps the returned content in a small HTML page
 * under the escaped title and time and loads it. DetailWebViewClient then stretches every image to
 * the page width and dismisses the loading dialog when the page finishes.
 */
package com.fenlazo.intercitybus.news;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.intercitybus.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

import config.ApiConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailsActivity extends Activity implements View.OnClickListener {
    WebView webView;
    ImageView backButton;
    Context context;
    SystemGlobalVar app;

    String newsTitle;
    String newsId = "";
    String content = "";
    String publishTime = "xxxx-xx-xx";
    String desUrl;

    private void initView() {
        backButton = (ImageView) findViewById(R.id.new_fanhui);
        backButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview);
    }

    /**
     * String.valueOf turns a null title or time into the text "null" before HTML-encoding, so a
     * missing extra still renders as text.
     */
    private static String escapeText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Injects a script that sets every img to full width with automatic height. It depends on
     * JavaScript being enabled, which initWebView does first.
     */
    private void scaleImages() {
        webView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "var img = objs[i];       " +
                "img.style.width = '100%';       " +
                "img.style.height = 'auto';   " +
                "}" +
                "})()");
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webView.setWebViewClient(new DetailWebViewClient());

        // When content is empty, because the server sent an empty value or parsing threw, nothing
        // is loaded and no second dialog is shown.
        if (content != null && !"".equals(content)) {
            app.showLoading(context);
            // The title and time are escaped as plain text, while content is inserted unchanged so
            // that its HTML markup renders.
            String detail = "<html><body><div style=\"width:97%; text-align:left; " +
                    "margin:0 auto;\">&nbsp;" + "<h3>" + escapeText(newsTitle) + "</h3>" + escapeText(publishTime) + "<hr>"
                    + content + "</div></body></html>";
            webView.loadDataWithBaseURL(null, detail, "text/html", "utf-8", null);

        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // On a page alert, the same page is rebuilt at 90% width instead of 97% and
                // reloaded, and then the default alert handling runs.
                String detail = "<html><body><div style=\"width:90%; text-align:left; margin:0 auto;\">&nbsp;<h3>"
                        + escapeText(newsTitle) + "</h3>" + escapeText(publishTime) + "<hr>"
                        + content + "</div></body></html>";
                view.loadDataWithBaseURL(null, detail, "text/html", "utf-8", null);
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    private void fetchDetail() {
        app.showLoading(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("id", newsId);

        JsonPostRequest jsonObjectRequest = new JsonPostRequest(ApiConfig.baseUrl + "a/" + desUrl + "/appGetById",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        app.dismissProgress();
                        try {
                            // A response without a content key gets a dashed placeholder text in
                            // its place.
                            content = response.has("content") ? response.getString("content") : "------";

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        app.dismissProgress();
                        // initWebView shows another progress dialog for the page it loads, which
                        // onPageFinished dismisses.
                        initWebView();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                        error.printStackTrace();
                        app.dismissProgress();
                    }
                }, params);

        SystemGlobalVar.requestQueue.add(jsonObjectRequest);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_fanhui:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topnewsdetails);

        this.context = this;

        newsId = getIntent().getStringExtra("id");
        newsTitle = getIntent().getStringExtra("title");
        publishTime = getIntent().getStringExtra("time");
        // Without the extra, the detail request goes to the news/news path.
        desUrl = getIntent().hasExtra("desUrl") ? getIntent().getStringExtra("desUrl") : "news/news";

        this.app = (SystemGlobalVar) getApplication();

        initView();
        fetchDetail();
    }

    private class DetailWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            scaleImages();
            app.dismissProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded inside this WebView, and returning true stops the system from
            // handling it elsewhere.
            view.loadUrl(url);
            return true;
        }
    }

}
