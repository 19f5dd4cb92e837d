/*
 * Shows the signed-in user's new IC card applications as a paged list, and opens a detail screen
 * for a tapped row. onCreate inflates the layout, initViews wires up the views, the shared
 * application object and a Volley queue, and loadRecords then fetches page 1. Each response is
 * parsed into string maps that are appended to records, which the inner adapter reads directly.
 * Scrolling to the end raises page and fetches the next page into the same list. A tapped row's
 * map is copied into Intent extras for the detail activity.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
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
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenlazo.buscommon.databinding.AgedmanRecordBinding;
import com.fenlazo.buscommon.databinding.AgedmanRecordItemBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

public class ICCardApplyRecordActivity extends Activity implements View.OnClickListener {

    ImageView backButton;
    TextView titleView;
    ListView listView;
    ICCardApplyRecordActivity activity;
    TextView msgView;
    PullToRefreshListView pullListView;
    SystemGlobalVar globalVar;
    RecordAdapter adapter;
    RequestQueue requestQueue;
    /**
     * Rows of every page loaded so far, in server order; rows are only ever appended here, so an
     * index in this list is the same as a list position.
     */
    private List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    //定义请求参数
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * Sent as the page query value; it starts at 1, is raised before each scroll-triggered fetch
     * and is lowered again if that fetch fails.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Set by the first scroll-triggered fetch and never cleared afterwards, so from then on every
     * failed request rolls page back by one; a failure of the very first load leaves page at 1.
     */
    private boolean loadingMore = false;
    /**
     * Turns createTime into display text, using the device's default time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private AgedmanRecordBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AgedmanRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // initViews must run first because it sets globalVar, requestQueue, pullListView and
        // listView, which loadRecords and its callbacks use.
        initViews();
        loadRecords();
    }

    private void loadRecords() {
        globalVar.showLoading(activity);
        // params is shared between calls, so clearing it drops the previous page's values before
        // the query string is rebuilt.
        params.clear();
        params.put("code", globalVar.getUserCode());
        params.put("page", page + "");
        params.put("rows", pageSize + "");
        // The query is turned into a String here, so later changes to params do not affect this
        // request.
        JsonGetRequest jsonObjectRequest = new JsonGetRequest(ApiConfig.baseUrl+"app/newCard/queryProgress.do" + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        globalVar.dismissProgress();
                        try {
                            // An errorCode of 201 gets only the expired-login toast; no rows are
                            // read and the list is left as it was.
                            if (response.getString("errorCode").equals("201")) {
                                ToastUtil.show(activity, "登录状态过期，请重新登录");
                            } else {
                                JSONArray jsonArray = response.getJSONArray("obj");
                                // size is this page's row count, kept apart from the running total
                                // so that the has-more check below looks only at the newest page.
                                int size = jsonArray.length();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Map<String,String> map = new HashMap<String,String>();
                                    map.put("id", jsonArray.getJSONObject(i).getString("id"));
                                    // Html.fromHtml turns any markup or entities in the name into
                                    // plain text.
                                    map.put("name", Html.fromHtml( jsonArray.getJSONObject(i).getString("name")).toString());
                                    // createTime arrives as epoch milliseconds and is stored
                                    // already formatted, so the detail screen receives display
                                    // text.
                                    long timestamp = jsonArray.getJSONObject(i).getLong("createTime");
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(timestamp);
                                    map.put("createTime", dateFormat.format(calendar.getTime()));
                                    map.put("payFlag", jsonArray.getJSONObject(i).getString("payFlag"));
                                    map.put("status", jsonArray.getJSONObject(i).getString("status"));
                                    map.put("address", jsonArray.getJSONObject(i).getString("address"));
                                    map.put("statusTime", jsonArray.getJSONObject(i).getString("statusTime"));
                                    // A missing or JSON-null remark becomes "", so the detail
                                    // screen never gets null.
                                    map.put("remark", jsonArray.getJSONObject(i).isNull("remark") ? "" : jsonArray.getJSONObject(i).getString("remark"));
                                    getRecords().add(map);
                                }
                                // This tests the running total, not this page: an empty later page
                                // still takes this branch and keeps earlier rows shown, while an
                                // empty first page hides the list and shows msgView.
                                if(getRecords().size() > 0){
                                    listView.setVisibility(View.VISIBLE);
                                    // The adapter is created on the first non-empty response;
                                    // later pages only need a refresh because the adapter reads
                                    // records live.
                                    if (adapter == null) {
                                        adapter = new RecordAdapter();
                                        listView.setAdapter(adapter);
                                    }else{
                                        adapter.notifyDataSetChanged();
                                    }
                                    pullListView.onPullUpRefreshComplete();
                                    // A short page ends scroll loading: with pageSize 20, a page
                                    // of 20 rows keeps it on, while a page of 7 or 0 rows turns it
                                    // off.
                                    if (size < getPageSize()){
                                        pullListView.setHasMoreData(false);
                                    }else{
                                        pullListView.setHasMoreData(true);
                                    }
                                }else{
                                    listView.setVisibility(View.GONE);
                                    msgView.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
                pullListView.onPullUpRefreshComplete();
                // The failed page is asked for again by the next scroll to the end.
                if (loadingMore) {
                    page--;
                }
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    private void initViews() {
        activity = this;
        globalVar = (SystemGlobalVar)getApplication();
        // Each screen creates its own Volley queue, which is used for every page request.
        requestQueue = Volley.newRequestQueue(activity);
        backButton = (ImageView)findViewById(R.id.fanhui);
        titleView = (TextView)findViewById(R.id.layout_title);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("新卡办理进度");

        msgView = (TextView) findViewById(R.id.msg);
        pullListView = (PullToRefreshListView) findViewById(R.id.lv_tongzhigonggao);
        // Pull-down refresh and the pull-up gesture are both disabled, so only scrolling to the
        // end of the list triggers onPullUpToRefresh.
        pullListView.setPullRefreshEnabled(false);
        listView = pullListView.getRefreshableView();
        listView.setItemsCanFocus(false);

        pullListView.setPullLoadEnabled(false);
        pullListView.setScrollLoadEnabled(true);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadingMore = true;
                // page is raised before the request so that loadRecords sends the next page
                // number; the error listener undoes this if the request fails.
                page++;
                reloadRecords();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(activity, ICCardApplyRecordDetailActivity.class);
                // position indexes records directly, so the list and the adapter must keep the same
                // order. The extra names must match those read by ICCardApplyRecordDetailActivity.
                i.putExtra("id", getRecords().get(position).get("id"));
                i.putExtra("name", getRecords().get(position).get("name"));
                i.putExtra("createTime", getRecords().get(position).get("createTime"));
                i.putExtra("status", getRecords().get(position).get("status"));
                i.putExtra("address", getRecords().get(position).get("address"));
                i.putExtra("payFlag", getRecords().get(position).get("payFlag"));
                i.putExtra("statusTime", getRecords().get(position).get("statusTime"));
                i.putExtra("remark", getRecords().get(position).get("remark"));
                startActivity(i);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanhui) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private List<Map<String, String>> getRecords(){
        return records;
    }

    private int getPageSize(){
        return pageSize;
    }

    private void reloadRecords(){
        loadRecords();
    }

    /**
     * Reads records on every call instead of holding a copy, so notifyDataSetChanged is enough
     * after rows are appended.
     */
    class RecordAdapter extends BaseAdapter {
        @Override
        public Map<String, String> getItem(int position) {
            return getRecords().get(position);
        }
        @Override
        public int getCount() {
            return getRecords().size();
        }
        @Override
        public long getItemId(int position) {
            // The row position is used as its id.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AgedmanRecordItemBinding binding = null;

            // A reused row carries its item binding as its tag, so inflation happens only when
            // there is no row to recycle.
            if (convertView != null) {
                binding = (AgedmanRecordItemBinding) convertView.getTag();
            } else {
                binding = AgedmanRecordItemBinding.inflate(LayoutInflater.from(activity));
                convertView = binding.getRoot();
                convertView.setTag(binding);
            }

            binding.tvName.setText("姓名 "+getItem(position).get("name"));
            binding.tvCreateTime.setText("提交时间 "+getItem(position).get("createTime"));

            // Status codes 0, 1 and 2 each get a label and a colour; any other value gets empty
            // text.
            String status = getItem(position).get("status");
            String msg = "";
            if(status.equals("0")){
                binding.tvStatus.setTextColor(Color.parseColor("#F1B000"));
                msg = "已提交 ";
            }else if(status.equals("1")){
                binding.tvStatus.setTextColor(Color.parseColor("#4F85F1"));
                msg = "待领卡";
            }else if(status.equals("2")){
                binding.tvStatus.setTextColor(Color.parseColor("#4F85F1"));
                msg = "已完成";
            }
            binding.tvStatus.setText(msg);

            return convertView;
        }
    }

}
