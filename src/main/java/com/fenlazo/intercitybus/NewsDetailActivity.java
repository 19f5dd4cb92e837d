/*
 * Shows one news item fetched by id. onCreate reads the id from the Intent, initViews fills the
 * title and date from Intent extras and sets up the WebView, and loadDetail runs only for a
 * non-empty id. The server reply either gives an http or https address in remarks, which the
 * WebView loads, or HTML in content, which is wrapped in a centred div and loaded as data.
 * DetailWebViewClient keeps link clicks inside the WebView and, after each page finishes, calls
 * loadImageScaling to fit images to the page width.
 */
package com.fenlazo.intercitybus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;

import config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends Activity implements View.OnClickListener {
    Button hiddenButton;
    TextView msgTitle;
    WebView webView;
    TextView sendDate;
    ImageView backImage;
    SystemGlobalVar globalVar = null;
    String msgId;

    /**
     * 加载图片自适应
     */
    private void loadImageScaling() {
        // The script sets every img to full width with automatic height, so images keep their
        // aspect ratio; it runs through loadUrl with the javascript: scheme, which depends on
        // JavaScript being enabled in initViews.
        String javascript = "javascript:(function(){"+
                "var objs = document.getElementsByTagName('img'); "+
                "for(var i=0;i<objs.length;i++)  "+
                "{"+
                "var img = objs[i]; "+
                "      img.style.width = '100%';       img.style.height = 'auto';   "+
                "}"+
                "})()";
        webView.loadUrl(javascript);
    }

    private void initViews() {
        //配置活动标题
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText("详情");

        hiddenButton = (Button)findViewById(R.id.ok);
        hiddenButton.setVisibility(View.GONE);
        hiddenButton.setOnClickListener(this);

        //配置返回按钮
        backImage = (ImageView)findViewById(R.id.fanhui);
        backImage.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(this);

        msgTitle = (TextView)findViewById(R.id.msg_title);
        sendDate = (TextView)findViewById(R.id.send_date);

        // getStringExtra returns null when the extra is absent, and string concatenation then
        // shows the word null between the brackets.
        msgTitle.setText("【" + getIntent().getStringExtra("msg_title") + "】");
        sendDate.setText(getIntent().getStringExtra("send_date"));

        // webview
        webView = (WebView) findViewById(R.id.webview);
        // 设置设置的样式
        WebSettings webSetting = webView.getSettings();
        // Needed both for pages that use scripts and for the image-scaling script injected after
        // each load.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting
                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 设置可以支持缩放
        webSetting.setDisplayZoomControls(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        // Without this client, onPageFinished would not call loadImageScaling and link clicks
        // would not go through shouldOverrideUrlLoading.
        webView.setWebViewClient(new DetailWebViewClient());
    }

    /**
     * 加载详情
     */
    private void loadDetail() {
        // The dialog shown here is dismissed in both callbacks, so it never outlives the request.
        globalVar.showLoading(NewsDetailActivity.this);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("id", msgId);

        String url = ApiConfig.baseUrl + "a/news/news/appGetById;JSESSIONID="
                + globalVar.getUserCode();
        JsonPostRequest request = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Dismissing before parsing closes the dialog even when the JSON handling below
                // throws.
                globalVar.dismissProgress();
                try {
                    //若无外部链接，则直接加载富文本内容
                    if (jsonObject.getString("remarks") != null
                            && (jsonObject.getString("remarks").startsWith("http:")
                            || jsonObject.getString("remarks").startsWith("https:"))) {
                        String url = jsonObject.getString("remarks");

                        System.out.println(url);
                        webView.loadUrl(url);
                    } else {
                        // With a null base URL the HTML loads as standalone data; the 97% centred
                        // div leaves a small margin on each side, and the leading non-breaking
                        // space indents the first line.
                        webView.loadDataWithBaseURL(null, "<html><body>" +
                                "<div style=\"width:97%;   margin:0 auto;\">&nbsp;" +
                                jsonObject.getString("content") + "</div>" +
                                "</body></html>", "text/html", "utf-8", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(NewsDetailActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                globalVar.dismissProgress();
            }
        }, paramMap);

        SystemGlobalVar.requestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanhui) {
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalVar = (SystemGlobalVar)getApplicationContext();
        setContentView(R.layout.msg_detail);
        msgId = getIntent().getStringExtra("id");
        initViews();
        // With no id, only the title and date from the Intent are shown and no request is made.
        if (msgId != null && !"".equals(msgId)) {
            loadDetail();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 自定义WebViewClient
     */
    private class DetailWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 点击详情，本地加载
            view.loadUrl(url);
            // Loading the URL in the same view and returning true keeps navigation inside this
            // WebView.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page, both data loads and followed links, so their images
            // are rescaled too.
            super.onPageFinished(view, url);
            //加载自适应
            loadImageScaling();
        }
    }
}
