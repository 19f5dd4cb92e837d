/*
 * Shows the signed-in user's review records as a list that grows page by page from the server.
 * onCreate runs initViews, which sets self and appGlobal and wires the list, before loadRecords,
 * which reads both, so that order must hold. Each successful fetch appends parsed rows to the
 * shared records list, which RecordAdapter renders and the item-click listener indexes by
 * position. Scrolling to the end advances page and calls loadRecords again; a failed load rolls
 * page back, and tapping a row hands its fields to AgedmanRecordDetailActivity as Intent extras.
 */
package com.fenlazo.buscommon.agedman;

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

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

public class AgedmanRecordActivity extends Activity implements View.OnClickListener {

    private AgedmanRecordBinding binding;
    AgedmanRecordActivity self;
    SystemGlobalVar appGlobal;
    ImageView backButton;
    TextView titleView, msgView;
    ListView listView;
    RecordAdapter adapter;
    PullToRefreshListView refreshListView;
    /**
     * Holds every row loaded so far, in server order, across all pages; nothing here clears it, so
     * each page is appended after the previous ones and list positions map straight onto this
     * list.
     */
    private List<Map<String, String>> records = new ArrayList<>();
    /**
     * Reused for every request and cleared first, so only code, page and rows are sent.
     */
    private Map<String, String> queryParams = new HashMap<>();
    /**
     * page is 1-based and goes up by one per scroll load; pageSize is sent as the rows parameter
     * and also decides when the last page has been reached.
     */
    private int page = 1, pageSize = 20;
    /**
     * Becomes true on the first scroll load and stays true, so any failure after that rolls page
     * back.
     */
    private boolean loadingMore = false;
    /**
     * Formats createTime in the device's default time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AgedmanRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
        // initViews has to come first: loadRecords uses self and appGlobal, which are null until
        // initViews assigns them.
        loadRecords();
    }
    /**
     * Fetches page number page for the current user and appends it to records; the loading
     * indicator shown here is dismissed in both callbacks.
     */
    private void loadRecords() {
        appGlobal.showLoading(self);
        queryParams.clear();
        queryParams.put("code", appGlobal.getUserCode());
        queryParams.put("page", page + "");
        queryParams.put("rows", pageSize + "");
        // The query string built from queryParams is appended to the endpoint path on
        // ApiConfig.baseUrl.
        String url = ApiConfig.baseUrl + "app/agedManCard/queryProgress.do"
                + JsonGetRequest.buildQuery(queryParams);
        ApiClient.getInstance().get(self, url, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                appGlobal.dismissProgress();
                try {
                    // errorCode 201 means the session expired: a toast asks the user to log in
                    // again and nothing from this response is added.
                    if (response.getString("errorCode").equals("201")) {
                        ToastUtil.show(self, "登录状态过期，请重新登录");
                        return;
                    }
                    JSONArray array = response.getJSONArray("obj");
                    // count is the size of this page only, unlike records.size(), which totals
                    // every page; the has-more check below uses count.
                    int count = array.length();
                    for (int i = 0; i < array.length(); i++) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", array.getJSONObject(i).getString("id"));
                        // Html.fromHtml turns entities and tags in the name and card number into
                        // plain text, for example &amp; becomes &.
                        map.put("name", Html.fromHtml(array.getJSONObject(i).getString("name")).toString());
                        map.put("cardNum", Html.fromHtml(array.getJSONObject(i).getString("cardNum")).toString());
                        // createTime arrives as epoch milliseconds and is stored already
                        // formatted; for example 0 in a UTC time zone becomes 1970-01-01 00:00.
                        long timestamp = array.getJSONObject(i).getLong("createTime");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timestamp);
                        String dateStr = dateFormat.format(calendar.getTime());
                        map.put("createTime", dateStr);
                        map.put("status", array.getJSONObject(i).getString("status"));
                        map.put("cardType", array.getJSONObject(i).getString("cardType"));
                        map.put("statusTime", array.getJSONObject(i).getString("statusTime"));
                        // A JSON null remark is stored as an empty string rather than the text
                        // "null" that getString would return.
                        map.put("remark", array.getJSONObject(i).isNull("remark") ? "" : array.getJSONObject(i).getString("remark"));
                        records.add(map);
                    }
                    if(records.size()>0) {
                        listView.setVisibility(View.VISIBLE);
                        // The adapter is created on the first non-empty page and only notified
                        // afterwards, since it reads records directly.
                        if (adapter == null) {
                            adapter = new RecordAdapter();
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        refreshListView.onPullUpRefreshComplete();
                        // a page shorter than pageSize is the last one
                        if (count < pageSize) {
                            // With pageSize 20, a page of 7 rows turns further scroll loading off,
                            // while a full page of 20 leaves it on even if the next page turns out
                            // empty.
                            refreshListView.setHasMoreData(false);
                        } else {
                            refreshListView.setHasMoreData(true);
                        }
                    }else{
                        // Reached only when no row has been loaded at all, such as an empty first
                        // page; a later empty page keeps the existing list and just ends paging.
                        listView.setVisibility(View.GONE);
                        msgView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception error) {
                LogUtil.i("TAG",
                        "onFailure: "
                                + (error != null ? error.getMessage() : "")
                                + System.lineSeparator()
                                + "错误信息" + System.lineSeparator());
                appGlobal.dismissProgress();
                refreshListView.onPullUpRefreshComplete();
                // The failed page is asked for again by the next scroll to the end.
                if (loadingMore) {
                    // For example, if loading page 3 fails, page drops back to 2 and the next
                    // scroll to the end asks for 3 again.
                    page--;
                }
            }
        });

    }
    private void initViews() {
        self = this;
        appGlobal = (SystemGlobalVar) getApplication();
        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("年审记录");
        msgView=findViewById(R.id.msg);
        refreshListView = findViewById(R.id.lv_tongzhigonggao);
        // Pull-down refresh and the pull-up gesture are switched off and scroll loading on, so
        // reaching the end of the list is what fires onPullUpToRefresh.
        refreshListView.setPullRefreshEnabled(false);
        listView = refreshListView.getRefreshableView();
        listView.setItemsCanFocus(false);
        refreshListView.setPullLoadEnabled(false);
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is advanced before the request so that loadRecords sends the next page
                // number.
                loadingMore = true;
                page++;
                loadRecords();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(self, AgedmanRecordDetailActivity.class);
                // position indexes records directly, matching the adapter's order, and each field
                // is passed under the same key it has in records.
                intent.putExtra("id",records.get(position).get("id"));
                intent.putExtra("name",records.get(position).get("name"));
                intent.putExtra("createTime",records.get(position).get("createTime"));
                intent.putExtra("status",records.get(position).get("status"));
                intent.putExtra("cardType",records.get(position).get("cardType"));
                intent.putExtra("statusTime",records.get(position).get("statusTime"));
                intent.putExtra("remark",records.get(position).get("remark"));
                startActivity(intent);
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
    /**
     * Renders records directly rather than a copy, so it must be notified whenever records grows.
     */
    class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }
        @Override
        public Map<String, String> getItem(int position) {
            return records.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The row id is simply the position, the same index the click listener uses.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AgedmanRecordItemBinding binding;
            // Recycled rows carry their binding in the view tag, so only new rows are inflated.
            if(convertView!=null){
                binding=(AgedmanRecordItemBinding) convertView.getTag();
            }else{
                binding = AgedmanRecordItemBinding.inflate(LayoutInflater.from(self));
                convertView=binding.getRoot();
                convertView.setTag(binding);
            }
            binding.tvCardNum.setText("卡号 "+getItem(position).get("cardNum"));
            binding.tvCreateTime.setText("提交时间 "+getItem(position).get("createTime"));
            String status = getItem(position).get("status");
            String statusStr = "";
            // Maps status codes 0 to 3 to submitted, approved, sent to manual review and rejected;
            // codes 1 to 3 also set a colour, and any other code leaves the label empty.
            if (status.equals("0")){
                statusStr = "已提交";
            }
            if (status.equals("1")){
                binding.tvStatus.setTextColor(Color.parseColor("#4F85F1"));
                statusStr = "审核成功";
            }
            if (status.equals("2")){
                binding.tvStatus.setTextColor(Color.parseColor("#F1B000"));
                statusStr = "转人工";
            }
            if (status.equals("3")){
                binding.tvStatus.setTextColor(Color.parseColor("#F10A0A"));
                statusStr = "审核失败";
            }
            binding.tvStatus.setText(statusStr);

            return convertView;
        }
    }
}
