/*
 * Loads one article by id from the news server and renders it in a WebView, falling back to a list
 * of channel items when the server returns no text. onCreate reads id, title and time from the
 * launching Intent and calls requestNewsDetail. Its response stores the text in newsContent and
 * calls showNewsContent. That method either wraps the text in an HTML page, or, for the two
 * placeholder values, hides the WebView and calls requestChannelList. That second request fills
 * newsList, which NewsListAdapter reads by position, and tapping a row opens NewsDetailsActivity
 * with that row's id, title and date. The loading dialog held by the application object is opened
 * before loading and closed in the response, error and page-finished callbacks.
 */
package com.fenlazo.intercitybus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.intercitybus.news.NewsDetailsActivity;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.AsyncImageLoader;
import com.fenlazo.utils.JsonpObjectRequest;
import com.fenlazo.utils.ToastUtil;

import config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a news article in a WebView, or the channel's news list when the article has no text.
 */

public class TopNewsActivity extends Activity implements
        View.OnClickListener {
    /**
     * Holds the article page; set to GONE when the channel list is shown instead.
     */
    WebView webView;
    /**
     * Rows of the channel list, one map per JSON item with string values keyed by the server's
     * field names; replaced by a new list on each channel response and read by position by the
     * adapter and the item click handler.
     */
    private List<Map<String, String>> newsList;
    Context context;
    /**
     * Content id taken from the Intent in onCreate and sent as contentId in both request URLs.
     */
    String newsId = "";
    String newsTitle;
    ListView listView;
    ImageView backButton;

    /**
     * Article HTML from the "txt" field; the values "------" and "null" make showNewsContent
     * switch to the channel list.
     */
    String newsContent = "";
    /**
     * Date text shown under the title in the page header; replaced by the Intent's "time" extra in
     * onCreate.
     */
    String newsTime = "xxxx-xx-xx";
    /**
     * Application object that provides the shared request queue and the loading dialog.
     */
    SystemGlobalVar globalVar;
    /**
     * Created on the first showNewsList call and reused on later calls.
     */
    NewsListAdapter adapter;

    /**
     * Looks views up in the layout set in onCreate, so it must run after setContentView; the back
     * image routes its clicks to onClick, which finishes the activity.
     */
    private void initViews() {
        backButton = (ImageView) this.findViewById(R.id.new_fanhui);
        backButton.setOnClickListener(this);
        webView = (WebView) this.findViewById(R.id.webview);
        listView = (ListView) this.findViewById(R.id.lv_list);
    }

    /**
     * String.valueOf turns a null argument into the text "null" before encoding, so a missing
     * title or time shows as that word instead of throwing; characters such as <, >, & and quotes
     * become entities.
     */
    private static String escapeHtml(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    // Scales all images of the loaded page to the page width
    private void injectImageStyle() {
        // A javascript: URL runs the function inside the page already loaded instead of navigating
        // away; height 'auto' keeps each image's aspect ratio while its width follows the page.
        String code = "javascript:" + "(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++) " + " {" +
                "var img = objs[i]; " + "      " +
                " img.style.width = '100%';  " + "     " +
                " img.style.height = 'auto'; " + "  " + "}" + "})()";
        webView.loadUrl(code);
    }

    /**
     * Keeps link navigation inside this WebView and post-processes each page once it has finished
     * loading.
     */
    private class NewsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps the navigation in this view instead of
            // passing it on to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            //调用注入JS
            injectImageStyle();
            // Closes the dialog that showNewsContent opened, once the page has rendered.
            globalVar.dismissProgress();
        }
    }

    /**
     * Called from the detail response after newsContent is set; in the placeholder branch it
     * returns before any WebView settings or clients are applied.
     */
    private void showNewsContent() {
        if ("------".equals(newsContent) || "null".equals(newsContent)) { //新闻内容为空就去选择频道请求数据
            webView.setVisibility(View.GONE);
            requestChannelList();
            return;
        }
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the javascript: URL in injectImageStyle to run after each
        // page loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // NARROW_COLUMNS makes text wrap to the screen width where possible.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDisplayZoomControls(true);
        webSettings.setSupportZoom(true); //支持缩放
        webSettings.setBuiltInZoomControls(true);

        // The client is attached before loadDataWithBaseURL so that onPageFinished fires for this
        // page and closes the loading dialog.
        NewsWebViewClient client = new NewsWebViewClient();
        webView.setWebViewClient(client);
        // Empty or null text loads nothing, so no loading dialog is opened in that case.
        if (newsContent != null && !"".equals(newsContent)) {
            globalVar.showLoading(context);
            // The title and time are escaped. newsContent is inserted as-is because it is the
            // article's HTML. Example: title "A&B" becomes "A&amp;B".
            String html = "<html><body>"
                    + "<div style=\"width:97%; text-align:left; margin:0 auto;\">" +
                    "&nbsp;<h3>" + escapeHtml(newsTitle) + "</h3>" + escapeHtml(newsTime) + "<hr>"
                    + newsContent
                    + "</div></body></html>";
            // The encoding makes non-ASCII text decode as UTF-8; '#' and '%' stay as they are.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        // When the page raises a JavaScript alert, the same header and text are rebuilt at 90%
        // width and reloaded, then the default alert handling runs.
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                String html = "<html><body>"
                        + "<div style=\"width:90%; text-align:left; margin:0 auto;\">" +
                        "&nbsp;<h3>" + escapeHtml(newsTitle) + "</h3>" + escapeHtml(newsTime) + "<hr>"
                        + newsContent
                        + "</div></body></html>";
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                return super.onJsAlert(view, url, message, result);
            }
        };
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Requests the article by contentId, passing isImg=1 and the callback name loadD. On success
     * the text goes into newsContent and showNewsContent decides what to display; on failure a
     * toast is shown, the dialog is closed, and nothing else loads.
     */
    private void requestNewsDetail() {
        globalVar.showLoading(context);
        JsonpObjectRequest jsonRequest = new JsonpObjectRequest(
                ApiConfig.newsUrl + "/app/content.jspx?contentId=" + newsId + "&isImg=1&callback=loadD",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        globalVar.dismissProgress();
                        try {
                            // A missing "txt" key yields the "------" placeholder; a JSON null
                            // value comes back from getString as the text "null", the other
                            // placeholder.
                            newsContent = response.has("txt") ? response.getString("txt") : "------";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                        // If getString threw, newsContent keeps its earlier value and is shown as
                        // it is.
                        showNewsContent();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                        globalVar.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }

    /**
     * Requests the items of the article's channel with the callback name loadC and rebuilds
     * newsList from the "list_data" array. A non-empty list makes the ListView visible; an empty
     * one hides it and shows the tv_msg view. A JSON error stops processing and leaves the views
     * as they were.
     */
    private void requestChannelList() {
        JsonpObjectRequest jsonRequest = new JsonpObjectRequest(
                ApiConfig.newsUrl + "/h5/channelpage.jspx?contentId=" + newsId + "&callback=loadC",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        globalVar.dismissProgress();
                        try {
                            JSONArray jsonArray = response.getJSONArray("list_data");
                            // A fresh list is built on each response rather than appended to.
                            newsList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, String> newsMap = new HashMap<>();
                                // Each field is copied as a string, with "" for a missing key; for
                                // an item {"title":"A"} the map gets title "A" and "" for each of
                                // the nine other keys.
                                newsMap.put("date_time", jsonArray.getJSONObject(i).has("date_time") ? jsonArray.getJSONObject(i).getString("date_time") : "");
                                newsMap.put("img_url", jsonArray.getJSONObject(i).has("img_url") ? jsonArray.getJSONObject(i).getString("img_url") : "");
                                newsMap.put("media_type", jsonArray.getJSONObject(i).has("media_type") ? jsonArray.getJSONObject(i).getString("media_type") : "");
                                newsMap.put("share_url", jsonArray.getJSONObject(i).has("share_url") ? jsonArray.getJSONObject(i).getString("share_url") : "");
                                newsMap.put("sitename", jsonArray.getJSONObject(i).has("sitename") ? jsonArray.getJSONObject(i).getString("sitename") : "");
                                newsMap.put("id", jsonArray.getJSONObject(i).has("id") ? jsonArray.getJSONObject(i).getString("id") : "");
                                newsMap.put("label", jsonArray.getJSONObject(i).has("label") ? jsonArray.getJSONObject(i).getString("label") : "");
                                newsMap.put("title", jsonArray.getJSONObject(i).has("title") ? jsonArray.getJSONObject(i).getString("title") : "");
                                newsMap.put("channelname", jsonArray.getJSONObject(i).has("channelname") ? jsonArray.getJSONObject(i).getString("channelname") : "");
                                newsMap.put("channelid", jsonArray.getJSONObject(i).has("channelid") ? jsonArray.getJSONObject(i).getString("channelid") : "");
                                newsList.add(newsMap);
                            }
                            if (newsList.size() > 0) {
                                listView.setVisibility(View.VISIBLE);
                                showNewsList();
                            } else {
                                listView.setVisibility(View.GONE);
                                findViewById(R.id.tv_msg).setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        globalVar.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }

    /**
     * Reads the activity's newsList field directly, so it always sees the latest list after
     * notifyDataSetChanged.
     */
    class NewsListAdapter extends BaseAdapter {

        @Override
        public Map<String, String> getItem(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row is inflated only when no recycled view is offered; the holder kept in the tag
            // spares the findViewById lookups when a row is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_list_withleftimg_google, null);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> item = newsList.get(position);
            AsyncImageLoader loader = new AsyncImageLoader(context, 200);
            // The image URL is the server base followed by the item's relative img_url; img_url
            // "/a.jpg" loads ApiConfig.newsUrl + "/a.jpg".
            loader.displayImage(ApiConfig.newsUrl + item.get("img_url"), viewHolder.image);
            viewHolder.titleView.setText(item.get("title"));
            viewHolder.dateView.setText(item.get("date_time"));

            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView titleView;
            TextView dateView;
        }
    }

    /**
     * Attaches the adapter on the first call and only refreshes it afterwards; the click listener
     * is set again on each call, replacing the earlier one.
     */
    protected void showNewsList() {
        if (adapter == null) {
            adapter = new NewsListAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, NewsDetailsActivity.class);
                // The extras use the keys id, title and time, the same keys that onCreate here
                // reads from its own Intent.
                intent.putExtra("id", newsList.get(position).get("id"));
                intent.putExtra("title", newsList.get(position).get("title"));
                intent.putExtra("time", newsList.get(position).get("date_time"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_fanhui) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topnewsdetails);
        context = this;
        // These extras fill the fields used by the request URL and by the page header.
        newsId = getIntent().getStringExtra("id");
        newsTitle = getIntent().getStringExtra("title");
        newsTime = getIntent().getStringExtra("time");
        globalVar = (SystemGlobalVar) getApplication();
        initViews();
        // Runs after initViews because its callbacks use the WebView and the list.
        requestNewsDetail();
    }

}
