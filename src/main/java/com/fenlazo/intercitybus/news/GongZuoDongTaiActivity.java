/*
 * Shows a paged list of news items with thumbnails and opens one in NewsDetailsActivity when it is
 * tapped. onCreate sets up the list and calls loadNews for page 1. Each scroll load sets
 * loadingMore, bumps pageNo and calls loadNews again. loadNews posts pageNo and pageSize, turns
 * each entry of body.list1 into a string map in newsList, and hands the list to NewsAdapter, which
 * binds the title, time and a Glide-loaded photo. The view and the click handler both index
 * newsList, so a row position is also the key for the detail extras.
 */
package com.fenlazo.intercitybus.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenlazo.intercitybus.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GongZuoDongTaiActivity extends Activity implements View.OnClickListener {

    ImageView backButton;
    Context context;
    String title;
    SystemGlobalVar app;
    ListView listView;
    NewsAdapter adapter;
    TextView emptyView;
    String defaultTitle = "";
    String time = "xxxx-xx-xx";
    /**
     * 1-based page number sent to the server. It goes up by one per scroll load, and back by one
     * when that load fails.
     */
    private int pageNo = 1;
    /**
     * Also the end-of-data threshold: a page shorter than this turns scroll loading off.
     */
    private int pageSize = 20;
    private int startPage = 1;
    /**
     * Set by a scroll load. While it is true, responses append to newsList instead of replacing
     * it, and a failed request rolls pageNo back.
     */
    private boolean loadingMore = false;
    List<Map<String, String>> newsList = new ArrayList<>();
    PullToRefreshListView refreshListView;

    private void initView() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("工作动态");
        backButton = (ImageView) findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        refreshListView = findViewById(R.id.lv_list);
        // Pull-down and pull-up are disabled and scroll load is enabled. onPullUpToRefresh is the
        // only listener method with a body, so it is the only path to further pages.
        refreshListView.setPullRefreshEnabled(false);
        listView = refreshListView.getRefreshableView();
        listView.setItemsCanFocus(false);

        refreshListView.setPullLoadEnabled(false);
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadingMore = true;
                pageNo++;
                loadNews();
            }
        });

        emptyView = (TextView) findViewById(R.id.tv_msg);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                Intent i = new Intent(context, NewsDetailsActivity.class);
                // The tap index is used directly as a newsList index. The id, title and time go to
                // the detail screen, and the fixed news/news path tells it which endpoint to fetch
                // the content from.
                i.putExtra("id", newsList.get(index).get("id"));
                i.putExtra("title", newsList.get(index).get("title"));
                i.putExtra("time", newsList.get(index).get("time"));
                i.putExtra("desUrl", "news/news");
                startActivity(i);
            }
        });
    }

    /**
     * Shows the shared loading dialog, which both callbacks dismiss, then posts the current page
     * number and size.
     */
    private void loadNews() {
        app.showLoading(context);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pageNo", pageNo + "");
        params.put("pageSize", pageSize + "");

        JsonPostRequest jsonObjectRequest = new JsonPostRequest(ApiConfig.baseUrl + "a/news/news/appGetList",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        app.dismissProgress();
                        try {
                            JSONObject body = response.getJSONObject("body");
                            // A first load replaces the list, while a scroll load keeps the
                            // existing rows and appends to them.
                            if (!loadingMore) {
                                newsList.clear();
                            }

                            JSONArray list1 = body.getJSONArray("list1");
                            // If an entry lacks title, summary, content, updateDate or id,
                            // getString throws and ends the loop. The rows already added stay in
                            // newsList, but the adapter is not notified.
                            for (int i = 0; list1 != null && i < list1.length(); i++) {
                                Map<String, String> temp = new HashMap<String, String>();
                                // "photo" is "|"-separated; the second part is the image path
                                if (!list1.getJSONObject(i).isNull("photo") && !TextUtils.isEmpty(list1.getJSONObject(i).getString("photo"))) {
                                    String[] photoParts = list1.getJSONObject(i).getString("photo").split("\\|");
                                    // When the photo is null, empty or has no second part, the
                                    // entry gets the bare base URL, so the adapter always has a
                                    // string to load. For example, "a|/upload/x.jpg" becomes
                                    // baseUrl plus "/upload/x.jpg".
                                    if (photoParts != null && photoParts.length >= 2) {
                                        temp.put("photo", ApiConfig.baseUrl + photoParts[1]);
                                    } else {
                                        temp.put("photo", ApiConfig.baseUrl);
                                    }

                                } else {
                                    temp.put("photo", ApiConfig.baseUrl);
                                }
                                temp.put("title", list1.getJSONObject(i).getString("title"));
                                temp.put("msg_sub", list1.getJSONObject(i).getString("summary"));
                                temp.put("msg_content", list1.getJSONObject(i).getString("content"));
                                temp.put("time", list1.getJSONObject(i).getString("updateDate"));
                                temp.put("id", list1.getJSONObject(i).getString("id"));

                                newsList.add(temp);
                            }
                            if (newsList.size() > 0) {
                                listView.setVisibility(View.VISIBLE);
                                if (adapter == null) {
                                    adapter = new NewsAdapter();
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                refreshListView.onPullUpRefreshComplete();
                                // With pageSize 20, a page of 20 items keeps scroll loading on and
                                // a page of 13 marks the end of the data.
                                if (list1.length() < pageSize) {
                                    refreshListView.setHasMoreData(false);
                                } else {
                                    refreshListView.setHasMoreData(true);
                                }
                            } else {
                                // Reached only when newsList is still empty after this response.
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app.dismissProgress();
                        // Undoes the increment made in onPullUpToRefresh, so the next scroll load
                        // requests the same page again.
                        if (loadingMore) {
                            pageNo--;
                        }
                        refreshListView.onPullUpRefreshComplete();
                        Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                    }
                },

                params
        );

        SystemGlobalVar.requestQueue.add(jsonObjectRequest);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
        setContentView(R.layout.activity_news_list_with_title);

        this.context = this;
        this.title = getIntent().getStringExtra("title");
        this.time = getIntent().getStringExtra("time");
        this.app = (SystemGlobalVar) getApplication();

        initView();

        loadNews();
    }

    /**
     * Reads newsList directly, so every change to the list must be followed by a notify. Item ids
     * are just positions.
     */
    class NewsAdapter extends BaseAdapter {
        @Override
        public Map<String, String> getItem(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NewsViewHolder holder = null;
            if (convertView == null) {
                holder = new NewsViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_list_withleftimg_google, null);

                holder.thumbnail = (ImageView) convertView.findViewById(R.id.img);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (NewsViewHolder) convertView.getTag();
            }

            Map<String, String> currentItem = newsList.get(position);
            // Shows a placeholder while loading and an error image on failure, caches both the
            // source data and the transformed image on disk, and crops the image to fill the
            // thumbnail.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop();
            Glide.with(context).load(currentItem.get("photo")).apply(options).into(holder.thumbnail);

            holder.titleView.setText(currentItem.get("title"));
            holder.dateView.setText(currentItem.get("time"));

            return convertView;
        }

        class NewsViewHolder {
            ImageView thumbnail;
            TextView titleView;
            TextView dateView;
        }
    }
}
