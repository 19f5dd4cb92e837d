/*
 * Shows the recharge records of one card in a scrolling list. onCreate sets the layout, wires the
 * views in initViews, takes the card number from the launching intent and calls loadRecords, which
 * signs the request and posts it through ApiClient. On success each returned entry becomes a
 * three-key map appended to records, and ChongzhiRecordAdapter reads that list by position.
 * Reaching the end of the list calls loadRecords again, so initViews must run before the first
 * load and cardNo must be set before any request is built.
 */
package com.fenlazo.buscommon.hengyucode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenlazo.buscommon.databinding.AgedmanRecordBinding;
import com.fenlazo.buscommon.databinding.RecordItemBinding;

import config.ApiConfig;

import com.fenlazo.encryptionutil.SignUtil;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * Serves as its own click listener, so the back button is handled in onClick.
 */
public class HengyuCodeChengcheRecordActivity extends Activity implements View.OnClickListener {
    private AgedmanRecordBinding binding;
    /**
     * Grows with every successful load and is never cleared here; the adapter reads it live, so
     * any change must be followed by notifyDataSetChanged.
     */
    private List<Map<String, String>> records = new ArrayList<>();
    private Map<String, String> queryParams = new HashMap<>();
    private int page = 1;
    private int pageSize = 20;
    private boolean loading;

    SystemGlobalVar app;
    HengyuCodeChengcheRecordActivity activity;
    RequestQueue requestQueue;

    ImageView backButton;
    TextView titleView, messageView;
    ListView listView;
    PullToRefreshListView refreshListView;
    ChengcheRecordAdapter adapter;

    String emptyText = "";
    String cardNo;

    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    /**
     * Caches the application, which must be a SystemGlobalVar or the cast throws, then binds the
     * title bar and the list. It must run after setContentView, because before that findViewById
     * finds nothing.
     */
    private void initViews() {
        activity = this;
        app = (SystemGlobalVar) getApplication();
        requestQueue = Volley.newRequestQueue(activity);

        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("乘车记录");
        messageView = findViewById(R.id.msg);

        refreshListView = findViewById(R.id.lv_tongzhigonggao);
        // Only loading at the bottom is used: pull-down refresh is off, and loading on scroll to
        // the end is on.
        refreshListView.setPullRefreshEnabled(false);
        listView = refreshListView.getRefreshableView();
        listView.setItemsCanFocus(false);

        refreshListView.setPullLoadEnabled(false);
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> lvPullRefreshListView) {
            }

            // Runs when the list is scrolled to its end; the reload appends to records rather than
            // replacing them.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> lvPullRefreshListView) {
                loading = true;
                page++;
                loadRecords();
            }
        });
    }

    /**
     * Builds the signed request and posts it; the callback is the only place where records, the
     * adapter and the list footer are updated.
     */
    private void loadRecords() {
        app.showLoading(activity);
        HashMap<String, String> params = new HashMap<>();
        try {
            // seconds since the epoch
            String timestamp = String.valueOf(new Date().getTime());
            // getTime gives milliseconds, usually 13 digits; keeping the first 10 drops the last
            // three, so 1700000000123 becomes 1700000000.
            timestamp = timestamp.substring(0, 10);
            String issuer = ApiConfig.issuer;
            params.put("issuer", issuer);
            params.put("timestamp", timestamp);
            params.put("cardno", cardNo);
            params.put("ctype", "2");
            // The signed text covers issuer, timestamp and cardno in this order, while ctype is
            // sent but not signed; changing the order or the fields changes the signature value.
            String queryString = "issuer=" + issuer + "&timestamp=" + timestamp + "&cardno=" + cardNo;
            LogUtil.i(queryString);
            // The query text is encoded with the platform default charset, hex-encoded and then
            // signed with the configured key.
            String sign = SignUtil.sign(ApiConfig.signKey, Hex.toHexString(queryString.getBytes()));
            params.put("sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //构造请求URL。
        JSONObject jsonBody = new JSONObject(params);
        LogUtil.i(jsonBody.toString());

        String url = ApiConfig.baseUrl + "yktService/qrPayRecord/v1";
        ApiClient.getInstance().post(activity, url, jsonBody.toString(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                app.dismissProgress();
                try {
                    //成功之后回调
                    if (result.getString("code").equals("0000")) {
                        // A null data field ends handling here, before the list or the loading
                        // footer is touched.
                        if (result.isNull("data"))
                            return;
                        JSONArray data = result.getJSONArray("data");
                        // Each entry turns lineid, datetime and payment into display text; a
                        // payment of "2" is stored as "2元".
                        for (int i = 0; i < data.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("lineNum", "线路：" + data.getJSONObject(i).getString("lineid"));
                            map.put("createTime", data.getJSONObject(i).getString("datetime"));
                            map.put("amount", data.getJSONObject(i).getString("payment") + "元");
                            records.add(map);
                        }
                        // records holds earlier pages too, so once anything has loaded, the list
                        // stays visible even when a later page is empty.
                        if (records.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            // The adapter is created on the first non-empty response and is reused
                            // after that.
                            if (adapter == null) {
                                adapter = new ChengcheRecordAdapter();
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            refreshListView.onPullUpRefreshComplete();
                            // pageSize is 20, so this test holds and the footer is told there is
                            // no more data.
                            if (1 < pageSize) {
                                refreshListView.setHasMoreData(false);
                            } else {
                                refreshListView.setHasMoreData(true);
                            }
                        } else {
                            // Reached only when no record has arrived so far; messageView takes
                            // the list's place.
                            listView.setVisibility(View.GONE);
                            messageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any code other than "0000" shows the server's message as a toast.
                        ToastUtil.show(activity, result.getString("message"));
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field in the response is rethrown unchecked from the
                    // callback instead of being shown.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Clears the indicator that loadRecords showed before reporting the failure; a
                // null exception is logged with an empty message.
                app.dismissProgress();
                ToastUtil.show(activity, "网络异常");
                Log.e("TAG", "onFailure: " + (e != null ? e.getMessage() : "") + System.lineSeparator() + "错误信息" + System.lineSeparator());
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.fanhui) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        binding = AgedmanRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();

        // Read after initViews but before the first load; a missing extra leaves it null, and the
        // signed text then shows it as "null".
        cardNo = getIntent().getStringExtra("cardNo");
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds each map in records to one row, using the position as a direct index into records.
     */
    class ChengcheRecordAdapter extends BaseAdapter {
        @Override
        public Map<String, String> getItem(int position) {
            return records.get(position);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordItemBinding binding;
            View view;
            // Recycled rows keep their binding in the tag, so only new rows are inflated.
            if (convertView != null) {
                view = convertView;
                binding = (RecordItemBinding) view.getTag();
            } else {
                binding = RecordItemBinding.inflate(LayoutInflater.from(activity));
                view = binding.getRoot();
                view.setTag(binding);
            }
            binding.tvLineNum.setText(getItem(position).get("lineNum"));
            binding.tvCreateTime.setText(getItem(position).get("createTime"));
            // The amount is always drawn in opaque grey, and each row sets this colour again.
            binding.tvAmount.setTextColor(Color.parseColor("#ff999999"));
            binding.tvAmount.setText(getItem(position).get("amount"));
            return view;

        }
    }
}
