/*
 * Shows the signed-in user's recharge records as a list that loads one page at a time. onCreate
 * inflates the layout, initViews looks up the views and attaches a scroll-to-bottom listener, and
 * then requestRecords asks for page one. Each request sends the user code, the page number and the
 * page size as a GET query through Volley. The response handler appends the rows to the shared
 * records list, and RecordAdapter reads that list to draw each row. The scroll listener moves
 * pageIndex forward before each request, and the error listener moves it back.
 */
package com.fenlazo.allinonecard;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 充值记录
 */
public class AllInOneChongzhiRecordActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Filled in onCreate; its root view becomes the activity's content view.
	 */
	private AgedmanRecordBinding binding;
	ImageView backButton;
	TextView titleView, emptyView;
	SystemGlobalVar globalVar;

	RecordAdapter adapter;
	AllInOneChongzhiRecordActivity activityContext;
	RequestQueue requestQueue;

	ListView listView;
	PullToRefreshListView pullRefreshList;

	/**
	 * Rows from every page build up here and the list is never cleared. RecordAdapter reads it
	 * directly, so new pages appear after notifyDataSetChanged.
	 */
	private List<Map<String, String>> records = new ArrayList<Map<String, String>>();

	private Map<String, String> requestParams = new HashMap<String, String>();

	/**
	 * The page number is 1-based and is sent as "page". A network error steps it back so the next
	 * scroll asks for the same page again.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	private boolean loadingMore = false;
	/**
	 * Turns createTime into minute-precision text such as "2020-01-05 14:30".
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	String cardNo;

	/**
	 * Shows the loading dialog, which both response listeners dismiss. Results are appended to
	 * records rather than replacing them.
	 */
	private void requestRecords() {
		globalVar.showLoading(activityContext);
		// The parameter map is reused on every request, so entries from the last call are removed
		// first.
		requestParams.clear();
		requestParams.put("code", globalVar.getUserCode());
		requestParams.put("page", "" + pageIndex);
		requestParams.put("rows", "" + pageSize);//每页显示20条

		JsonGetRequest myJsonObjectRequest = new JsonGetRequest(
				ApiConfig.baseUrl+"app/yikatongOrder/rechargeRecord.do"
						+ JsonGetRequest
								.buildQuery(requestParams),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						globalVar.dismissProgress();
						try {
							// Error code "201" means the login has expired. The handler shows a
							// toast and returns before reading "obj", so records stays unchanged.
							if (response.getString("errorCode").equals("201")) {
								ToastUtil.show(activityContext,
										"登录状态过期，请重新登录");
								return;
							}
							JSONArray recordArr = response
									.getJSONArray("obj");
							// Counts only this page's rows; the check below uses it to decide
							// whether more pages exist.
							int size = recordArr.length();
							for (int i = 0; i < recordArr.length(); i++) {
								Map<String, String> m = new HashMap<String, String>();
								// Html.fromHtml turns any markup or entities in lineNum into plain
								// text.
								m.put("lineNum", Html.fromHtml(recordArr.getJSONObject(i).getString("lineNum")).toString());
								long createTime = recordArr.getJSONObject(i)
										.getLong("createTime");
								Calendar calendar = Calendar.getInstance();
								// createTime is read as epoch milliseconds and formatted in the
								// device's time zone.
								calendar.setTimeInMillis((createTime));
								m.put("createTime", simpleDateFormat.format(calendar.getTime()));
								m.put("amount",
										recordArr.getJSONObject(i).getString("amount"));
								records.add(m);
							}
							// Tests all records loaded so far, so an empty later page still leaves
							// earlier rows visible.
							if(records.size()>0)//list有元素，加载数据
							{
								listView.setVisibility(View.VISIBLE);
								// The adapter is made on the first non-empty result; later pages
								// only tell it the data changed.
								if (adapter == null) {
									adapter = new RecordAdapter();
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
								pullRefreshList
										.onPullUpRefreshComplete();
								// size is this page's row count. A full page of 20 keeps loading
								// enabled; a page of 7 is taken as the last one.
								if (size < pageSize)
									pullRefreshList.setHasMoreData(false);
								else
									pullRefreshList.setHasMoreData(true);
							}else{//list无数据，显示
								// Reached only when no page has returned any rows.
								listView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(activityContext, "网络异常",
								Toast.LENGTH_SHORT);
						globalVar.dismissProgress();
						pullRefreshList.onPullUpRefreshComplete();
						// Keeps pageIndex at 1 or higher; on a failed first page it stays 1.
						if (pageIndex > 1)
							pageIndex--;
					}
				});
		requestQueue.add(myJsonObjectRequest);
	}


	// 初始化界面
	private void initViews() {

		// 取得引用
		activityContext = this;
		// The application object supplies the user code and the loading dialog.
		globalVar = (SystemGlobalVar) getApplication();
		requestQueue = Volley.newRequestQueue(activityContext);
		backButton = (ImageView) findViewById(R.id.fanhui);
		titleView = (TextView) findViewById(R.id.layout_title);

		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(activityContext);
		titleView.setText("充值记录");//充值记录
		emptyView = (TextView) findViewById(R.id.msg);
		// 监听
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.lv_tongzhigonggao);
		// Pull-down refresh and pull-up loading are turned off; only loading on scroll to the
		// bottom is on.
		pullRefreshList.setPullRefreshEnabled(false);
		listView = pullRefreshList.getRefreshableView();
		listView.setItemsCanFocus(false);
		pullRefreshList.setPullLoadEnabled(false);
		pullRefreshList.setScrollLoadEnabled(true);
		pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Moves to the next page before requesting it; a failed request moves it back.
				loadingMore = true;
				pageIndex++;
				requestRecords();
			}
		});

	}

	@Override
	public void onClick(View v) {
		// The back button is the only view registered with this listener.
		if (v.getId() == R.id.fanhui) {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = AgedmanRecordBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initViews();
		// Read after initViews, and before the first request is sent.
		cardNo = getIntent().getStringExtra("cardNo");
		requestRecords();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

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
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			AgedmanRecordItemBinding recordItemBinding;
			// A recycled row keeps its binding in the view tag, so it is reused instead of
			// inflated again.
			if (contentView != null) {
				recordItemBinding = (AgedmanRecordItemBinding) contentView.getTag();
			} else {
				recordItemBinding = AgedmanRecordItemBinding.inflate(LayoutInflater.from(activityContext));
				contentView = recordItemBinding.getRoot();
				contentView.setTag(recordItemBinding);
			}
			recordItemBinding.tvCardNum.setText(getItem(position).get("lineNum"));
			recordItemBinding.tvCreateTime.setText(getItem(position).get("createTime"));
			// Every amount is shown in gray with a leading minus, so "50" shows as "-50".
			recordItemBinding.tvStatus.setTextColor(Color.parseColor("#ff999999"));
			String str = getItem(position).get("amount") + "";
			recordItemBinding.tvStatus.setText("-"+str);

			return contentView;
		}
	}
}
