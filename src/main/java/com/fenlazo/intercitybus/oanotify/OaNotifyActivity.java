/*
 * Shows a paged list of notifications for the logged-in user and opens OaNotifyDetailActivity for
 * a tapped entry. loadNotifies posts the user id with pageNo and pageSize and appends each
 * returned entry to notifyList. notifyList is kept for the life of the screen, so each page adds
 * to the rows already shown. The refresh list's pull-up callback advances pageNo and calls
 * loadNotifies again, and a failed paging request moves pageNo back so the next attempt asks for
 * the same page. initViews must run before loadNotifies, since it creates globalVar, the request
 * queue and the views the callbacks touch.
 */
package com.fenlazo.intercitybus.oanotify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenlazo.intercitybus.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonArrayPostRequest;
import com.fenlazo.utils.ToastUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import config.ApiConfig;

public class OaNotifyActivity extends Activity implements View.OnClickListener{

    TextView titleView;
    ImageView backButton;
    OaNotifyActivity activity;
    SystemGlobalVar globalVar;
    RequestQueue requestQueue;
    TextView msgView;

    ListView listView;
    PullToRefreshListView refreshList;
    NotifyAdapter adapter;
    /**
     * Accumulates entries across pages and is never cleared, so each page's entries are appended
     * after the earlier ones.
     */
    private List<Map<String, String>> notifyList = new ArrayList<Map<String, String>>();
    /**
     * Reused for every request and cleared first, so no key from an earlier call is carried into
     * the next one.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * pageNo counts from 1; pageSize is both the requested page length and the threshold that
     * decides whether more data exists.
     */
    private int pageNo = 1, pageSize = 20;
    private boolean loadingMore = false;

    private void loadNotifies() {
        globalVar.showLoading(activity);
        params.clear();
        params.put("currentUser.id", globalVar.getLoginInfo().getId());
        params.put("pageNo", "" + pageNo);
        params.put("pageSize", "" + pageSize);
        JsonArrayPostRequest arrayPostRequest = new JsonArrayPostRequest(ApiConfig.baseUrl + "a/oa/oaNotify/appGetList",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            // Entries parsed before a JSONException stay in notifyList, the rest
                            // of that page is dropped, and the code after the catch still runs.
                            for (int i=0; i<response.length(); i++){
                                Map<String, String> item = new HashMap<String, String>();
                                item.put("id", response.getJSONObject(i).getString("id"));
                                item.put("type", response.getJSONObject(i).getString("type"));
                                // The title is passed through Html.fromHtml and stored as plain
                                // text, so markup in it is not shown in the row.
                                item.put("title", Html.fromHtml(response.getJSONObject(i).getString("title")).toString());
                                item.put("createDate", response.getJSONObject(i).getString("createDate"));
                                item.put("content", response.getJSONObject(i).getString("content"));
                                notifyList.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Checks the whole accumulated list, not just this page: an empty later
                        // page keeps the rows already shown and only updates the has-more flag.
                        if(notifyList.size() > 0){
                            listView.setVisibility(View.VISIBLE);
                            if(adapter == null){
                                adapter = new NotifyAdapter();
                                listView.setAdapter(adapter);
                            }else{
                                adapter.notifyDataSetChanged();
                            }
                            refreshList.onPullUpRefreshComplete();
                            // A short page marks the end: with pageSize 20, a page of 7 entries
                            // sets has-more to false, while a full page of 20 leaves further
                            // loading enabled.
                            if (response.length() < pageSize) {
                                refreshList.setHasMoreData(false);// 得到的数据总数量小于每页显示数量时，无更多数据。
                            } else {
                                refreshList.setHasMoreData(true);
                            }
                        }else{
                            listView.setVisibility(View.GONE);
                            msgView.setVisibility(View.VISIBLE);
                        }
                        globalVar.dismissProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                // Only a paging request undoes its increment; for example, a failed request for
                // page 3 puts pageNo back to 2, and the next pull-up asks for page 3 again.
                if (loadingMore) {
                    pageNo--;
                }
                refreshList.onPullUpRefreshComplete();
                globalVar.dismissProgress();
            }
        }, params);
        requestQueue.add(arrayPostRequest);
    }

    private void initViews(){
        activity = this;
        globalVar = (SystemGlobalVar) getApplication();
        // The activity keeps its own Volley queue rather than the shared SystemGlobalVar one.
        requestQueue = Volley.newRequestQueue(activity);
        // title bar
        backButton = (ImageView) findViewById(R.id.fanhui);
        titleView = (TextView) findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("通知提醒");
        msgView = (TextView) findViewById(R.id.msg);

        refreshList = (PullToRefreshListView) findViewById(R.id.lv_tongzhigonggao);
        // Pull-down and pull-load are switched off and scroll loading is on, leaving the pull-up
        // callback below as the path by which further pages are requested.
        refreshList.setPullRefreshEnabled(false);
        listView =  refreshList.getRefreshableView();
        listView.setItemsCanFocus(false);
        refreshList.setPullLoadEnabled(false);
        refreshList.setScrollLoadEnabled(true);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉时的处理
                loadingMore = true;
                pageNo ++;
                loadNotifies();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String oaId = notifyList.get(position).get("id"); // oa通知id
                Intent intent = new Intent(activity, OaNotifyDetailActivity.class);
                intent.putExtra("tzid", notifyList.get(position).get("id"));
                intent.putExtra("title", notifyList.get(position).get("title"));
                intent.putExtra("createDate", notifyList.get(position).get("createDate"));
                // A missing content is passed as "" so the detail screen receives a non-null
                // value.
                intent.putExtra("content", notifyList.get(position).get("content") == null ? "" : notifyList.get(position).get("content"));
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
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        initViews();
        loadNotifies();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    class NotifyAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return notifyList.size();
        }

        @Override
        public Map<String, String> getItem(int i) {
            return notifyList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NotifyViewHolder holder;
            // Recycled rows reuse the cached holder; only new rows inflate the layout and look up
            // the title view.
            if(view != null){
                holder = (NotifyViewHolder) view.getTag();
            }else{
                view = View.inflate(activity, R.layout.ll_item_tonzhigonggao, null);
                holder = new NotifyViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.tv_tzgg_title);
                view.setTag(holder);
            }
            holder.titleView.setText(getItem(i).get("title"));

            return view;
        }

        class NotifyViewHolder{
            private TextView titleView;
        }

    }

}
