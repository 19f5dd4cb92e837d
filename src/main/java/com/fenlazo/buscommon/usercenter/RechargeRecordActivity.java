/*
 * Lists the user's IC card recharge orders one page at a time. onCreate wires the views, then
 * requestOrders asks the order endpoint for page 1 with pageSize rows. Each JSON order becomes a
 * string map added to orderList, which RechargeRecordAdapter draws. Scrolling to the end raises
 * page and calls requestOrders again, so results pile up in the one shared list. The row count of
 * each reply decides whether more pages are offered, and the error path takes back the page
 * increase for scroll loads.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import com.fenlazo.buscommon.databinding.RechargeItemBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

public class RechargeRecordActivity extends Activity implements View.OnClickListener {
    private AgedmanRecordBinding binding;
    RechargeRecordActivity activity;
    SystemGlobalVar app;
    ListView listView;
    PullToRefreshListView refreshList;
    RechargeRecordAdapter adapter;

    ImageView backButton;
    TextView titleView;
    TextView emptyView;
    /**
     * Holds every order fetched so far, across all pages. The adapter reads it directly through
     * getOrderList, so rows appear in server order, page after page.
     */
    private List<Map<String, String>> orderList = new ArrayList<Map<String, String>>();
    /**
     * Reused for every request and cleared first, so no key from an earlier call is left over.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * The page number sent to the server starts at 1. It is incremented before each further
     * fetch, and taken back when that fetch fails.
     */
    private int page = 1;
    /**
     * A reply with fewer rows than this marks the last page.
     */
    private int pageSize = 20;
    /**
     * Set on the first scroll load and read by the error listener to decide whether page must be
     * stepped back.
     */
    private boolean loadingMore = false;
    /**
     * Formats payTime milliseconds in the device's default time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = AgedmanRecordBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // initViews must run first, because it sets app and activity, which requestOrders uses at
        // once for the loading indicator and as the toast context.
        initViews();

        requestOrders();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void requestOrders() {
        app.showLoading(activity);
        params.clear();
        params.put("code", app.getUserCode());
        params.put("page", page + "");
        params.put("rows", pageSize + "");

        // The query built from params is appended to the URL, so the GET carries the user code,
        // the page and the row count, for instance page 2 and rows 20 on the first scroll load.
        JsonGetRequest jsonRequest = new JsonGetRequest(
                ApiConfig.baseUrl + "app/order/getOrderList.do" + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        app.dismissProgress();
                        try {
                            // An errorCode of "201" is handled as an expired login: a toast asks
                            // the user to sign in again, and nothing from the reply is shown.
                            String errorCode = response.getString("errorCode");
                            if (errorCode.equals("201")) {
                                ToastUtil.show(activity, "登录状态过期，请重新登录");
                                return;
                            }

                            JSONArray orderJSONArray = response.getJSONArray("obj");
                            int rows = orderJSONArray.length();
                            // A missing or mistyped field throws JSONException and ends the loop.
                            // Orders already added stay in orderList, but the view update below is
                            // skipped for this reply.
                            for (int i = 0; i < orderJSONArray.length(); i++) {
                                Map<String, String> order = new HashMap<String, String>();
                                order.put("id", orderJSONArray.getJSONObject(i).getString("id"));
                                order.put("orderType", "" + orderJSONArray.getJSONObject(i).getInt("orderType"));
                                order.put("cardNo", "" + orderJSONArray.getJSONObject(i).getString("cardNo"));
                                order.put("thirdStatus", "" + orderJSONArray.getJSONObject(i).getInt("thirdStatus"));
                                order.put("sumPrice", orderJSONArray.getJSONObject(i).getString("sumPrice"));

                                // payTime is epoch milliseconds. It is stored already formatted,
                                // so the adapter only has to show text.
                                long timestamp = orderJSONArray.getJSONObject(i).getLong("payTime");

                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(timestamp);
                                String dateTime = dateFormat.format(cal.getTime());

                                order.put("payTime", dateTime);

                                getOrderList().add(order);
                            }

                            // Checks the whole accumulated list, not just this reply, so a later
                            // page with zero rows still keeps the list visible.
                            if (getOrderList().size() > 0) {
                                listView.setVisibility(View.VISIBLE);
                                // The adapter is created on the first non-empty reply and only
                                // notified after that.
                                if (adapter == null) {
                                    adapter = new RechargeRecordAdapter();
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }

                                refreshList.onPullUpRefreshComplete();

                                // With pageSize 20, a reply of 20 rows leaves scroll loading on,
                                // while a reply of 7 or 0 rows tells refreshList there is no more
                                // data.
                                if (rows < getPageSize()) {
                                    refreshList.setHasMoreData(false);
                                } else {
                                    refreshList.setHasMoreData(true);
                                }
                            } else {
                                // Reached only when no order has been loaded at all, for example a
                                // first page whose obj array is empty.
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                        // The failed page is asked for again on the next scroll to the end.
                        if (loadingMore) {
                            page--;
                        }
                        // Ends the footer's loading state even on failure, so a later scroll can
                        // start a new load.
                        refreshList.onPullUpRefreshComplete();
                        app.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }

    private void initViews() {
        activity = this;
        app = (SystemGlobalVar) getApplication();
        backButton = (ImageView) this.findViewById(R.id.fanhui);
        titleView = (TextView) this.findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("IC卡充值记录");

        emptyView = (TextView) this.findViewById(R.id.msg);
        // Pull-down refresh and pull-up loading are switched off and only scroll loading stays on,
        // so reaching the end of the list is what calls onPullUpToRefresh.
        refreshList = (PullToRefreshListView) this.findViewById(R.id.lv_tongzhigonggao);
        refreshList.setPullRefreshEnabled(false);
        listView = refreshList.getRefreshableView();
        listView.setItemsCanFocus(false);
        refreshList.setPullLoadEnabled(false);
        refreshList.setScrollLoadEnabled(true);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // loadingMore stays true from here on, so every later network error steps page
                // back.
                loadingMore = true;
                page++;
                requestOrders();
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

    /**
     * Draws orderList rows. Each recycled row view keeps its RechargeItemBinding as its tag, so
     * inflation happens only for new views.
     */
    class RechargeRecordAdapter extends BaseAdapter {

        @Override
        public Map<String, String> getItem(int position) {
            return getOrderList().get(position);
        }

        @Override
        public int getCount() {
            return getOrderList().size();
        }

        @Override
        public long getItemId(int pos) {
            // The row position doubles as the item id.
            return pos;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            RechargeItemBinding viewHolder;
            if (view != null) {
                viewHolder = (RechargeItemBinding) view.getTag();
            } else {
                viewHolder = RechargeItemBinding.inflate(LayoutInflater.from(activity));
                view = viewHolder.getRoot();
                view.setTag(viewHolder);
            }

            viewHolder.cardNoView.setText("卡号：" + getItem(position).get("cardNo"));

            viewHolder.payTimeView.setText("充值时间:" + getItem(position).get("payTime"));
            viewHolder.priceView.setText("¥" + getItem(position).get("sumPrice"));
            // A thirdStatus of "1" shows as credited (已到账); any other value, such as "0", shows as
            // not credited.
            if (getItem(position).get("thirdStatus").equals("1")) {
                viewHolder.statusView.setText("已到账");
            } else {
                viewHolder.statusView.setText("未到账");
            }
            return view;
        }
    }

    List<Map<String, String>> getOrderList() {
        return orderList;
    }

    int getPageSize() {
        return pageSize;
    }
}
