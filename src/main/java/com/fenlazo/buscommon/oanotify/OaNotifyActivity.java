/*
 * Shows a paged list of notices fetched from the server's appGetList endpoint for the logged-in
 * user. initViews wires a list that loads more only when scrolled to its end, and loadNotices
 * sends the current pageNo and pageSize and appends each returned page to notifyList.
 * NoticeAdapter draws rows straight from notifyList. Tapping a row opens OaNotifyDetailActivity
 * with that row's fields as extras. pageNo and loadingMore are shared between the scroll listener
 * and the error handler, which together decide which page is fetched next.
 */
package com.fenlazo.buscommon.oanotify;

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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.fenlazo.utils.JsonArrayPostRequest;
import com.fenlazo.utils.ToastUtil;

import config.ApiConfig;

public class OaNotifyActivity extends Activity implements View.OnClickListener {
	/** Layout */
	ImageView backButton;
	TextView titleView;
	TextView emptyMsgView;
	ListView listView;
	/** Data */
	NoticeAdapter adapter;
	/**
	 * Grows by one page per successful response and is never cleared here. The adapter and the
	 * item click handler both index it by list position.
	 */
	private List<Map<String, String>> notifyList = new ArrayList<Map<String, String>>();
	/** Req param */
	private Map<String, String> requestParams = new HashMap<String, String>();
	/**
	 * Pages are numbered from 1, and onPullUpToRefresh advances this before each further fetch.
	 */
	private int pageNo = 1;
	/**
	 * Sent as the page size, and also compared with each response's length to decide whether
	 * another page may exist.
	 */
	private int pageSize = 20;
	SystemGlobalVar globalVar;
	OaNotifyActivity activity;
	PullToRefreshListView refreshListView;
	/**
	 * Set on the first scroll-load and not reset here, so from then on every failed request rolls
	 * pageNo back.
	 */
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		initViews();
		// The first request goes out with pageNo 1.
		loadNotices();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fanhui) {
			finish();
		}
	}

	private void initViews() {
		activity = this;
		globalVar = ((SystemGlobalVar) activity.getApplication());
		backButton = (ImageView) findViewById(R.id.fanhui);
		titleView = (TextView) findViewById(R.id.layout_title);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		titleView.setText("通知提醒");

		emptyMsgView = (TextView) findViewById(R.id.msg);

		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_tongzhigonggao);
		// Pull-down and pull-up gestures are turned off, so only scrolling to the end of the list
		// triggers onPullUpToRefresh.
		refreshListView.setPullRefreshEnabled(false);

		listView = refreshListView.getRefreshableView();
		listView.setItemsCanFocus(false);
		refreshListView.setPullLoadEnabled(false);
		refreshListView.setScrollLoadEnabled(true);
		refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadingMore = true;
						// The page number is raised before the request is built, so the first
						// scroll-load asks for page 2.
						pageNo++;
						loadNotices();
					}

				});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// position is used directly as an index into notifyList, the same index the
				// adapter uses for that row.
				Intent intent = new Intent(activity, OaNotifyDetailActivity.class);
				intent.putExtra(
						"tzid",
						notifyList.get(position).get("id"));
				intent.putExtra("title",
						notifyList.get(position).get("title"));
				intent.putExtra("createDate",
						notifyList.get(position).get("createDate"));
				// A missing content value is passed on as an empty string.
				intent.putExtra(
						"content",
						notifyList.get(position)
								.get("content") == null ? "" : notifyList.get(position)
								.get("content"));
				startActivity(intent);
			}
		});
	}

	private void loadNotices() {
		// Each of the two listeners below dismisses this loading indicator.
		globalVar.showLoading(activity);
		// 清空参数
		requestParams.clear();
		// 传入参数
		// 用户ID
		requestParams.put("currentUser.id", globalVar.getLoginInfo().getId());
		// 当前页码
		requestParams.put("pageNo", pageNo + "");

		// 每页记录数
		requestParams.put("pageSize", pageSize + "");
		// requestParams is a reused field, which is why it is cleared and refilled on every call
		// before being handed to the request.
		JsonArrayPostRequest request = new JsonArrayPostRequest(ApiConfig.baseUrl +
				"a/oa/oaNotify/appGetList", new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				try {
					// Every object must carry all five keys. A missing key throws JSONException
					// and ends the loop, but rows added before it stay in the list.
					for (int i = 0; i < response.length(); i++) {
						Map<String, String> info = new HashMap<String, String>();
						info.put("id", response.getJSONObject(i)
								.getString("id"));
						info.put("type",
								response.getJSONObject(i).getString("type"));
						// The title goes through Html.fromHtml, so any markup is dropped and only
						// plain text is stored for the row.
						info.put("title", Html
								.fromHtml(
										response.getJSONObject(i).getString(
												"title")).toString());
						info.put("createDate", response.getJSONObject(i)
								.getString("createDate"));
						info.put("content", response.getJSONObject(i)
								.getString("content"));
						notifyList.add(info);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This checks the total list, not this page, so an empty later page keeps the
				// earlier rows visible.
				if (notifyList.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					if (adapter == null) {
						adapter = new NoticeAdapter();
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					refreshListView.onPullUpRefreshComplete();
					// A short page, for example 12 rows against a pageSize of 20, ends
					// scroll-loading. A full page of 20 keeps it on.
					if(response.length()<pageSize){
						refreshListView.setHasMoreData(false);
					}else refreshListView.setHasMoreData(true);
				} else {
					listView.setVisibility(View.GONE);
					emptyMsgView.setVisibility(View.VISIBLE);
				}
				globalVar.dismissProgress();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
				// The failed page is asked for again on the next scroll to the end.
				if (loadingMore) {
					// This steps back the page raised in onPullUpToRefresh, so the next scroll to
					// the end asks for the same page again.
					pageNo--;
				}
				refreshListView.onPullUpRefreshComplete();
				globalVar.dismissProgress();
			}
		}, requestParams);
		SystemGlobalVar.requestQueue.add(request);

	}

	/**
	 * Reads notifyList directly, so notifyDataSetChanged must be called after rows are appended.
	 */
	class NoticeAdapter extends BaseAdapter {

		@Override
		public Map<String, String> getItem(int position) {
			return notifyList.get(position);
		}

		@Override
		public int getCount() {
			return notifyList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in their tag, which skips the findViewById
			// lookup.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(
						activity, R.layout.ll_item_tonzhigonggao,
						null);
				viewHolder = new ViewHolder();

				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.tv_tzgg_title);
				// 将ViewHolder对象保存在convertView中
				convertView.setTag(viewHolder);
			}
			viewHolder.titleView.setText(
					getItem(position).get("title"));
			return convertView;
		}

		class ViewHolder {
			// 通知标题
			private TextView titleView;
		}
	}
}
