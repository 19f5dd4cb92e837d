package com.fenlazo.intercitybus.bus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlazo.intercitybus.R;

/**
 * Shows one transfer plan: the page at extra "url" (the app's planning-detail page), which reads
 * the plan, extra "linStr" (one lineList object of app/guihua as JSON), from window.plan.get().
 */
public class TransferDetailWebViewActivity extends Activity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_detail);
        ((TextView) findViewById(R.id.layout_title)).setText("换乘方案");
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Plan(getIntent().getStringExtra("linStr")), "plan");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /** The plan as the page reads it. */
    public static class Plan {
        private final String json;

        Plan(String json) {
            this.json = json;
        }

        @JavascriptInterface
        public String get() {
            return json;
        }
    }
}
