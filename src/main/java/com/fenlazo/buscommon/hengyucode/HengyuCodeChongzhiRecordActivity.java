/*
 * Shows the recharge records of one card in a list that loads more rows on scroll. onCreate sets
 * the layout, runs initViews, reads cardNo from the intent and calls loadRecords. loadRecords
 * signs the issuer, timestamp and card number, then posts them to the recharge record endpoint.
 * Its success callback appends one map per entry to records, and ChongzhiRecordAdapter draws them.
 * The view lookups in initViews and the cardNo assignment must both happen before loadRecords
 * builds its request.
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
import com.fenlazo.buscommon.databinding.AgedmanRecordItemBinding;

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
 * Handles its own back-button clicks through onClick.
 */
public class HengyuCodeChongzhiRecordActivity extends Activity implements View.OnClickListener {
    private AgedmanRecordBinding binding;
    /**
     * Accumulates the rows of every response and is never cleared, so one list grows across
     * reloads; the adapter reads from it directly.
     */
    private List<Map<String, String>> records = new ArrayList<>();
    private Map<String, String> queryParams = new HashMap<>();
    private int page = 1;
    private int pageSize = 20;
    private boolean loading;

    SystemGlobalVar app;
    HengyuCodeChongzhiRecordActivity activity;
    RequestQueue requestQueue;

    ImageView backButton;
    TextView titleView, messageView;
    ListView listView;
    PullToRefreshListView refreshListView;
    ChongzhiRecordAdapter adapter;

    String cardNo;

    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");

    /**
     * Requires setContentView to have run; it fails with a ClassCastException unless the
     * application object is a SystemGlobalVar.
     */
    private void initViews() {
        activity = this;
        app = (SystemGlobalVar) getApplication();
        requestQueue = Volley.newRequestQueue(activity);

        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("充值记录");
        messageView = findViewById(R.id.msg);

        refreshListView = findViewById(R.id.lv_tongzhigonggao);
        // Disables pull-down refresh, while the later settings switch on loading when the list is
        // scrolled to its end.
        refreshListView.setPullRefreshEnabled(false);
        listView = refreshListView.getRefreshableView();
        listView.setItemsCanFocus(false);

        refreshListView.setPullLoadEnabled(false);
        refreshListView.setScrollLoadEnabled(true);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> lvPullRefreshListView) {
            }

            // Calls loadRecords once the list reaches its end; the new rows join those already in
            // records.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> lvPullRefreshListView) {
                loading = true;
                page++;
                loadRecords();
            }
        });
    }

    /**
     * Posts one signed request; only its callback changes records, the adapter and the footer
     * state.
     */
    private void loadRecords() {
        app.showLoading(activity);
        HashMap<String, String> params = new HashMap<>();
        try {
            // seconds since the epoch
            String timestamp = String.valueOf(new Date().getTime());
            // Cuts the 13-digit millisecond value to its first 10 digits, giving seconds;
            // 1700000000123 becomes "1700000000".
            timestamp = timestamp.substring(0, 10);
            String issuer = ApiConfig.issuer;
            params.put("issuer", issuer);
            params.put("timestamp", timestamp);
            params.put("cardno", cardNo);
            params.put("ctype", "2");
            // Signs only issuer, timestamp and cardno, joined in this order; ctype goes in the
            // body unsigned.
            String queryString = "issuer=" + issuer + "&timestamp=" + timestamp + "&cardno=" + cardNo;
            LogUtil.i(queryString);
            // Signs the hex encoding of the query text, which is encoded with the default charset,
            // using ApiConfig.signKey.
            String sign = SignUtil.sign(ApiConfig.signKey, Hex.toHexString(queryString.getBytes()));
            params.put("sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //构造请求URL。
        JSONObject jsonBody = new JSONObject(params);
        LogUtil.i(jsonBody.toString());

        String url = ApiConfig.baseUrl + "yktService/qrRechargeRecord/v1";
        ApiClient.getInstance().post(activity, url, jsonBody.toString(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                app.dismissProgress();
                try {
                    //成功之后回调
                    if (result.getString("code").equals("0000")) {
                        // Returns early without updating the list or the footer when the data
                        // field is null.
                        if (result.isNull("data"))
                            return;
                        JSONArray data = result.getJSONArray("data");
                        // Builds display text for each entry; a cardno of "123" becomes "卡号：123"
                        // and a payment of "50" becomes "50元".
                        for (int i = 0; i < data.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            // The "lineNum" key holds the card-number label here. The adapter
                            // reads that key into tvCardNum.
                            map.put("lineNum", "卡号：" + data.getJSONObject(i).getString("cardno"));
                            map.put("createTime", data.getJSONObject(i).getString("datetime"));
                            map.put("amount", data.getJSONObject(i).getString("payment") + "元");
                            records.add(map);
                        }
                        // Counts every row loaded so far, not only this page, so the empty message
                        // appears only when nothing has ever loaded.
                        if (records.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            // Creates the adapter on the first response with rows; later responses
                            // only notify it.
                            if (adapter == null) {
                                adapter = new ChongzhiRecordAdapter();
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            refreshListView.onPullUpRefreshComplete();
                            // Always true while pageSize is 20, so the footer is set to report
                            // that no more data is left.
                            if (1 < pageSize) {
                                refreshListView.setHasMoreData(false);
                            } else {
                                refreshListView.setHasMoreData(true);
                            }
                        } else {
                            // Swaps the hidden list for messageView when records is still empty.
                            listView.setVisibility(View.GONE);
                            messageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Shows the server's message field as a toast for any code other than
                        // "0000".
                        ToastUtil.show(activity, result.getString("message"));
                    }
                } catch (JSONException e) {
                    // Turns a parsing error in the callback into an unchecked exception, so no
                    // toast is shown for it.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Stops the loading indicator started in loadRecords, then toasts; a null
                // exception still logs safely.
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
        // Inflates the view binding and sets it as content so that initViews can find the views.
        binding = AgedmanRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();

        // Is set after initViews but before the first load; without the extra it stays null, which
        // the signed text writes as "null".
        cardNo = getIntent().getStringExtra("cardNo");
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Maps each entry in records to one row; getItemId returns the position itself.
     */
    class ChongzhiRecordAdapter extends BaseAdapter {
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
            AgedmanRecordItemBinding binding;
            View view;
            // Reuses the binding stored in the tag of a recycled row, and inflates a new item
            // layout only when no view is given.
            if (convertView != null) {
                view = convertView;
                binding = (AgedmanRecordItemBinding) view.getTag();
            } else {
                binding = AgedmanRecordItemBinding.inflate(LayoutInflater.from(activity));
                view = binding.getRoot();
                view.setTag(binding);
            }
            binding.tvCardNum.setText(getItem(position).get("lineNum"));
            binding.tvCreateTime.setText(getItem(position).get("createTime"));
            // The amount text in tvStatus gets the same opaque grey on every bind.
            binding.tvStatus.setTextColor(Color.parseColor("#ff999999"));
            binding.tvStatus.setText(getItem(position).get("amount"));
            return view;

        }
    }
}
