/*
 * Shows one news article in a WebView or, when the article has no body text, a list of related
 * items instead. onCreate fixes the article id, reads the title and time from the Intent and calls
 * requestDetail. The JSONP response from requestDetail fills content and hands off to loadContent.
 * loadContent either renders an HTML page, with the progress dialog closed by ContentWebViewClient
 * once the page finishes, or hides the WebView and calls requestList, which fills newsList and
 * builds the adapter through setupList. The fields content, newsTitle, time and newsList are
 * shared across these callbacks, so the list path only begins after requestDetail's response has
 * arrived.
 */
package com.fenlazo.intercitybus.news;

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
import com.fenlazo.intercitybus.R;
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

public class NewsListActivity extends Activity implements View.OnClickListener {

    String newsId = "";
    String newsTitle, content="";
    /**
     * Placeholder until onCreate replaces it with the time Intent extra, which may be null.
     */
    String time = "xxxx-xx-xx";

    ImageView backButton;
    Context context;
    WebView webView;
    SystemGlobalVar globalVar;

    ListView listView;
    NewsAdapter adapter;
    /**
     * Replaced by a new list on every requestList response; the adapter reads this field on each
     * call, so it sees the newest list without being recreated.
     */
    private List<Map<String, String>> newsList;

    private void initViews(){
        ((TextView)findViewById(R.id.tv_title)).setText("时政新闻");
        backButton = (ImageView) findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview);
        listView = (ListView) findViewById(R.id.lv_list);
    }

    /**
     * Run after each page load: sets every img to the full width of the page with its height
     * following proportionally, so wide images fit the screen.
     */
    private void injectImageSizeScript() {
        String js = "javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++)  {var img = objs[i];       img.style.width = '100%';       img.style.height = 'auto';   }})()";
        webView.loadUrl(js);
    }

    /**
     * String.valueOf turns a null argument into the text "null", so a missing Intent extra shows
     * up as that word rather than throwing; the result is HTML-escaped so it can sit inside the
     * markup.
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    private void loadContent(){
        // "------" is what requestDetail stores when the response has no txt key; a literal "null"
        // text is handled the same way, and both switch the screen to the list path.
        if("------".equals(content) || "null".equals(content)){
            webView.setVisibility(View.GONE);
            requestList();
        }else {
            // WebView settings are applied only on this branch, since the list branch never shows
            // the WebView.
            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setDisplayZoomControls(true);
            settings.setSupportZoom(true); // 支持缩放
            settings.setBuiltInZoomControls(true); // 设置出现缩放工具
            webView.setWebViewClient(new ContentWebViewClient());

            // An empty content leaves the WebView blank and opens no progress dialog; otherwise
            // the dialog shown here is closed in ContentWebViewClient.onPageFinished. Title and
            // time are escaped, while content is passed through as markup.
            if (content != null && !"".equals(content)) {
                globalVar.showLoading(context);
                webView.loadDataWithBaseURL(null, "<html><body><div style=\"width:97%; text-align:left; margin:0 auto;\">&nbsp;<h3>"
                        + htmlText(newsTitle) + "</h3>" + htmlText(time) + "<hr>" + content
                        + "</div></body></html>", "text/html", "utf-8", null);
            }

            // When the page raises a JavaScript alert, the same article is rendered again in a 90%
            // wide column instead of 97%, then the default alert handling runs.
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                    view.loadDataWithBaseURL(null, "<html><body><div style=\"width:90%; text-align:left; margin:0 auto;\">&nbsp;<h3>"
                            + htmlText(newsTitle) + "</h3>" + htmlText(time) + "<hr>" + content
                            + "</div></body></html>", "text/html", "utf-8", null);

                    return super.onJsAlert(view, url, message, result);
                }
            });
        }
    }

    /**
     * Fetches the article body as JSONP from the content endpoint; newsId is part of the URL, so
     * it must be set before this runs.
     */
    private void requestDetail(){
        globalVar.showLoading(context);
        JsonpObjectRequest request = new JsonpObjectRequest(ApiConfig.newsUrl + "/app/content.jspx?contentId=" + newsId +"&isImg=1&callback=loadD",
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                globalVar.dismissProgress();
                try{
                    // A missing txt key becomes the "------" marker that sends loadContent to the
                    // list path; if getString throws, content keeps its previous value, "" on the
                    // first call, and loadContent then shows an empty page.
                    content = response.has("txt") ? response.getString("txt") : "------";
                }catch (JSONException e){
                    e.printStackTrace();
                }
                globalVar.dismissProgress();
                loadContent();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast is shown; loadContent is not called, so neither the
                // article nor the list appears.
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * Called only from loadContent's list branch. No loading dialog is opened for this request;
     * its callbacks only dismiss one.
     */
    private void requestList(){
        JsonpObjectRequest request = new JsonpObjectRequest(ApiConfig.newsUrl + "/h5/channelpage.jspx?contentId=" + newsId + "&callback=loadC",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        globalVar.dismissProgress();
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = response.getJSONArray("list_data");
                            newsList = new ArrayList<>();
                            Map<String, String> item;
                            // Every item gets all ten keys, with "" for any the server left out,
                            // so later get calls on these keys return a string.
                            for(int j=0; j<jsonArray.length(); j++){
                                item = new HashMap<>();
                                item.put("date_time", jsonArray.getJSONObject(j).has("date_time") ? jsonArray.getJSONObject(j).getString("date_time") : "");
                                item.put("img_url", jsonArray.getJSONObject(j).has("img_url") ? jsonArray.getJSONObject(j).getString("img_url") : "");
                                item.put("media_type", jsonArray.getJSONObject(j).has("media_type") ? jsonArray.getJSONObject(j).getString("media_type") : "");
                                item.put("share_url", jsonArray.getJSONObject(j).has("share_url") ? jsonArray.getJSONObject(j).getString("share_url") : "");
                                item.put("sitename", jsonArray.getJSONObject(j).has("sitename") ? jsonArray.getJSONObject(j).getString("sitename") : "");
                                item.put("id", jsonArray.getJSONObject(j).has("id") ? jsonArray.getJSONObject(j).getString("id") : "");
                                item.put("label", jsonArray.getJSONObject(j).has("label") ? jsonArray.getJSONObject(j).getString("label") : "");
                                item.put("title", jsonArray.getJSONObject(j).has("title") ? jsonArray.getJSONObject(j).getString("title") : "");//标题
                                item.put("channelname", jsonArray.getJSONObject(j).has("channelname") ? jsonArray.getJSONObject(j).getString("channelname") : "");
                                item.put("channelid", jsonArray.getJSONObject(j).has("channelid") ? jsonArray.getJSONObject(j).getString("channelid") : ""); // 渠道id
                                newsList.add(item);
                            }

                            // A nonempty list is made visible and bound through setupList; an
                            // empty one is hidden and tv_msg shown instead. If list_data is
                            // missing, the JSONException is caught before either branch, so the
                            // views keep their current visibility.
                            if(newsList.size() > 0){
                                listView.setVisibility(View.VISIBLE);
                                setupList();
                            }else{
                                listView.setVisibility(View.GONE);
                                findViewById(R.id.tv_msg).setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }
    /**
     * 列表构建
     */
    protected void setupList() {
        // The adapter is created once; later calls only notify it, relying on getCount and getView
        // reading the newsList field afresh.
        if (adapter == null) {
            adapter = new NewsAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The listener is set again on every call, replacing the previous one. Each click passes
        // the tapped item's id, title and date_time as the id, title and time extras to
        // NewsDetailsActivity, indexing newsList directly by position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, NewsDetailsActivity.class);
                intent.putExtra("id",newsList.get(position).get("id"));
                intent.putExtra("title",newsList.get(position).get("title"));
                intent.putExtra("time",newsList.get(position).get("date_time"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fanhui:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        // The fixed id below is the only article ever requested; no Intent extra selects it.
        context = this;
        newsId = "2427800";
        newsTitle = getIntent().getStringExtra("title");
        time = getIntent().getStringExtra("time");
        // globalVar and the views must exist before requestDetail, whose callbacks use both.
        globalVar = (SystemGlobalVar) getApplication();
        initViews();
        requestDetail();
    }

    /**
     * Closes the dialog opened in loadContent once the page is done, and keeps link clicks inside
     * this WebView by loading them itself and returning true.
     */
    private class ContentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            injectImageSizeScript(); // 内容加载完成后注入脚本
            globalVar.dismissProgress();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Backs listView with newsList; getItemId returns the position itself, matching how the click
     * listener indexes newsList.
     */
    class NewsAdapter extends BaseAdapter{

        @Override
        public Map<String, String> getItem(int i) {
            return newsList.get(i);
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NewsViewHolder holder;
            // Recycles row views: a row is inflated and its three child views cached in a
            // NewsViewHolder tag only when no recycled view is passed in.
            if(view == null){
                holder = new NewsViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_list_withleftimg_google, null);
                holder.image = (ImageView) view.findViewById(R.id.img);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.date = (TextView) view.findViewById(R.id.date);
                view.setTag(holder);
            }else{
                holder = (NewsViewHolder) view.getTag();
            }

            Map<String, String> item = newsList.get(i);
            AsyncImageLoader imageLoader =  new AsyncImageLoader(context, 200);
            // img_url is appended to ApiConfig.newsUrl, so the server sends a path relative to
            // that base; an item without img_url yields just the base URL.
            imageLoader.displayImage(ApiConfig.newsUrl + item.get("img_url"), holder.image);
            holder.title.setText(item.get("title"));
            holder.date.setText(item.get("date_time"));

            return view;
        }

        class NewsViewHolder {
            ImageView image;
            TextView title, date;
        }
    }

}
