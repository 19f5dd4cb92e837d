/*
 * Shows one notice whose title, date and content arrive as intent extras. An HTML page is built
 * from them, with each value HTML-escaped, and loaded into a WebView. Once a page has finished
 * loading, an injected script stretches every image to the page width. No page is loaded when
 * content is null or empty.
 */
package com.fenlazo.buscommon.oanotify;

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

import com.fenlazo.buscommon.R;

public class OaNotifyDetailActivity extends Activity implements View.OnClickListener{
	/** Layout */
	ImageView backButton;
	TextView titleView;
	WebView webView;
	/**
	 * These defaults are replaced in initViews by getStringExtra, which returns null for a missing
	 * extra.
	 */
	String title = "";
	String content = "";
	String createDate = "";
	/**
	 * 将网页中所有图片的宽度设为页面宽度，高度自适应
	 */
	private void scaleImages() {
		// Runs in the loaded page through a javascript: URL, which is why JavaScript is enabled in
		// setupWebView. It is called from onPageFinished.
		webView.loadUrl(
				"javascript:(function(){"
						+ "var objs = document.getElementsByTagName('img'); "
						+ "for(var i=0;i<objs.length;i++)  " + "{"
						+ "var img = objs[i];       " + "img.style.width = '100%';       "
						+ "img.style.height = 'auto';   " + "}" + "})()");
	}

	private String buildPage() {
		// String.valueOf turns a null title or date into the text "null". The content is first
		// reduced to plain text by Html.fromHtml and then escaped, so its markup is not rendered.
		return "<html><body><div style=\"width:97%; text-align:left; margin:0 auto;\">&nbsp;<h3>"
				+ TextUtils.htmlEncode(String.valueOf(title)) + "</h3>"
				+ TextUtils.htmlEncode(String.valueOf(createDate)) + "<hr>"
				+ TextUtils.htmlEncode(Html.fromHtml(content).toString())
				+ "</div></body></html>";
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.fanhui);
		backButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.layout_title);
		titleView.setText("通知详情");

		webView = (WebView) findViewById(R.id.web);
		/**
		 * Init member var here */
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		createDate = getIntent().getStringExtra("createDate");

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setDisplayZoomControls(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new NoticeWebViewClient());

		// buildPage is only loaded when there is content; otherwise the WebView stays blank.
		if (content != null && !"".equals(content)) {
			webView.loadDataWithBaseURL(null,
					buildPage(), "text/html",
					"utf-8", null);

		}
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
									 JsResult result) {

				// When a script raises an alert, the notice page is rebuilt and reloaded before
				// the default alert handling runs.
				view.loadDataWithBaseURL(null,
						buildPage(), "text/html",
						"utf-8", null);

				return super.onJsAlert(view, url, message, result);
			}
		});

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.fanhui){
			finish();
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ll_tongzhi_webview);

		initViews();
		setupWebView();
	}

	private class NoticeWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			scaleImages();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links are loaded in this same WebView instead of being handed to another app.
			view.loadUrl(url);
			return true;
		}
	}

}
