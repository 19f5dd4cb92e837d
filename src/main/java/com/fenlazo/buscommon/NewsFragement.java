/*
 * Shows a paged news list under an auto-rotating banner carousel, both filled from JSON GET
 * requests queued on the shared Volley queue held by SystemGlobalVar. onCreateView wires up the
 * views, then starts the first news page and the banner request. Each response appends to newsList
 * or bannerList, then builds the matching adapter on first data or notifies it afterwards.
 * Scrolling to the list end bumps pageNumber and loads the next page, and a failed load steps it
 * back. The banner is advanced by bannerRunnable on the main Handler, which stopAutoScroll and
 * restartAutoScroll cancel and repost around touches and drags.
 */
package com.fenlazo.buscommon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.fenlazo.sys.SystemGlobalVar;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

public class NewsFragement extends Fragment {
	Context context;
	SystemGlobalVar appGlobals;
	View rootView;

	/**
	 * Rows of the news list, one map per item with keys id, type, title, createDate, content,
	 * imageUrl and jumpUrl. NewsListAdapter and the item click handler both read it, and list
	 * positions index it directly.
	 */
	private List<Map<String, String>> newsList = new ArrayList<Map<String, String>>();

	/**
	 * Reused for every news request; loadNews clears and refills it each time so no keys from an
	 * earlier call carry over.
	 */
	private Map<String, String> queryParams = new HashMap<String, String>();

	NewsListAdapter newsAdapter;

	/**
	 * 1-based page sent as the page parameter; incremented before each load-more request and
	 * decremented again if that request fails.
	 */
	private int pageNumber = 1;
	/**
	 * Rows asked per page; a response with fewer items than this tells the list there is no more
	 * data.
	 */
	private int pageSize = 20;

	PullToRefreshListView pullRefreshListView;
	ListView newsListView;
	/**
	 * 是否正在刷新
	 */
	private boolean refreshing = false;

	// 滚动图片自动播放
	ViewPager bannerPager;
	LinearLayout bannerContainer;
	BannerPagerAdapter bannerAdapter;
	private List<Map<String, String>> bannerList = new ArrayList<Map<String, String>>();

	Handler handler = new Handler();
	/**
	 * Set by stopAutoScroll and cleared by restartAutoScroll; bannerRunnable reposts itself only
	 * while this is false, so a stop also ends the self-rescheduling chain.
	 */
	private boolean paused = false;

	/**
	 * Advances the banner one page every 3000 ms, wrapping from the last banner back to the first:
	 * with 3 banners the pages go 0, 1, 2, 0. With an empty bannerList it does nothing and does
	 * not reschedule.
	 */
	private Runnable bannerRunnable = new Runnable() {
		@Override
		public void run() {
			if (bannerList.size() > 0) {
				currentBannerIndex = bannerPager.getCurrentItem();
				if (currentBannerIndex < bannerList.size() - 1) {
					bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
				} else {
					bannerPager.setCurrentItem(0);
				}
				currentBannerIndex++;
				// 未暂停时继续定时轮播
				if (!paused) {
					handler.postDelayed(bannerRunnable, 3000);
				}
			}
		}
	};

	TextView emptyView;
	private static int currentBannerIndex = 0;

	/**
	 * Turns each item's newstime, read as epoch milliseconds, into a year-month-day string for
	 * createDate.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Must run after rootView is inflated and context is set, since every lookup and the globals
	 * cast go through them. Pull-down refresh and pull-up loading are switched off, leaving only
	 * scroll-to-end loading, which calls onPullUpToRefresh.
	 */
	private void initViews() {
		appGlobals = ((SystemGlobalVar) context.getApplicationContext());
		bannerContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_news_banner);
		bannerPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		bannerPager.setOnPageChangeListener(new PageChangeListener());

		emptyView = (TextView) rootView.findViewById(R.id.msg);
		pullRefreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_tongzhigonggao);
		pullRefreshListView.setPullRefreshEnabled(false);
		newsListView = pullRefreshListView.getRefreshableView();
		newsListView.setItemsCanFocus(false);
		newsListView.setDividerHeight(0);
		newsListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		pullRefreshListView.setPullLoadEnabled(false);
		pullRefreshListView.setScrollLoadEnabled(true);
		pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Marks that a follow-up page is being loaded, so the error handler knows to roll
				// pageNumber back.
				refreshing = true;
				pageNumber++;
				loadNews();
			}
		});

		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Passes the clicked row's fields to the detail screen, indexing newsList by the
				// row position; a missing content becomes an empty string.
				Intent intent = new Intent(context, NoticeDetailActivity.class);
				intent.putExtra("layoutTitle", "资讯详情");

				intent.putExtra("id", newsList.get(position).get("id"));
				intent.putExtra("title", newsList.get(position).get("title"));
				intent.putExtra("createDate",
						newsList.get(position).get("createDate"));
				intent.putExtra("jumpUrl", newsList.get(position).get("jumpUrl"));
				intent.putExtra("content",
						newsList.get(position).get("content") == null ? ""
								: newsList.get(position).get("content"));
				startActivity(intent);
			}
		});
	}



	/**
	 * Restarts the carousel timer whenever the pager comes to rest, after either a swipe or a
	 * programmatic page change; dragging and settling leave the timer as it is.
	 */
	private final class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:// 静止
				restartAutoScroll();
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent, so layout parameters from the container are not applied to
		// the layout's root.
		rootView = inflater.inflate(R.layout.fragment_news, null);
		context = getActivity();
		// initViews needs rootView and context set first; the two loads then go onto the request
		// queue independently, and either may answer first.
		initViews();

		loadNews();
		loadBanners();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The banners and the list start again on the next view, with new adapters.
		stopAutoScroll();
		bannerAdapter = null;
		newsAdapter = null;
		// Clearing newsList keeps the next view's first page from being appended after stale rows.
		newsList.clear();
		pageNumber = 1;
		super.onDestroyView();
	}

	/**
	 * Removes any pending post before posting again, so repeated calls from touches, the idle
	 * scroll state and showBanners leave only one runnable queued.
	 */
	private void restartAutoScroll() {
		stopAutoScroll();
		paused = false;
		handler.postDelayed(bannerRunnable, 3000);
	}

	/**
	 * Both steps matter: removing the callback cancels the pending tick, and paused stops a tick
	 * that is already running from rescheduling itself.
	 */
	private void stopAutoScroll() {
		paused = true;
		handler.removeCallbacks(bannerRunnable);
	}

	/**
	 * Requests page pageNumber of type-2 messages and appends every returned item to newsList;
	 * earlier pages are kept, so the list grows by up to pageSize rows per call.
	 */
	private void loadNews() {
		queryParams.clear();
		queryParams.put("msgType", "2");
		queryParams.put("page", "" + pageNumber);
		queryParams.put("rows", "" + pageSize);
		queryParams.put("type", ApiConfig.appType);

		final Response.Listener<JSONObject> resonListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Calendar c = Calendar.getInstance();
				try {
					// A missing obj array or item field throws JSONException, which is only
					// logged. Items parsed before the failing one stay in newsList, but the
					// adapter is not refreshed.
					JSONArray newArray = response.getJSONArray("obj");
					int newCount = newArray.length();
					for (int i = 0; i < newArray.length(); i++) {
						Map<String, String> item = new HashMap<String, String>();
						item.put("id", newArray.getJSONObject(i).getString("id"));
						item.put("type", newArray.getJSONObject(i).getString("type"));
						// Titles may carry HTML markup; Html.fromHtml reduces them to plain text
						// and decodes entities.
						item.put("title",
								Html.fromHtml(
										newArray.getJSONObject(i)
												.getString("title")).toString());
						c.setTimeInMillis(newArray.getJSONObject(i)
								.getLong("newstime"));
						item.put("createDate", dateFormat.format(c.getTime()));
						item.put("content", newArray.getJSONObject(i).getString("content"));
						// Only the first entry of a comma-separated imageUrl is kept as the
						// thumbnail; a value with no comma is used whole.
						item.put("imageUrl", newArray.getJSONObject(i).getString("imageUrl")
								.split(",")[0]);
						item.put("jumpUrl", newArray.getJSONObject(i).getString("jumpUrl"));

						newsList.add(item);
					}

					// Tests the whole accumulated list, not just this page, so an empty later page
					// keeps the existing rows visible.
					if (newsList.size() > 0) {
						newsListView.setVisibility(View.VISIBLE);
						if (newsAdapter == null) {
							newsAdapter = new NewsListAdapter();
							newsListView.setAdapter(newsAdapter);
						} else {
							newsAdapter.notifyDataSetChanged();
						}
						pullRefreshListView.onPullUpRefreshComplete();

						// Example: with pageSize 20, a page of 20 items allows another load, while
						// a page of 7 marks the end.
						if (newCount < pageSize) {
							pullRefreshListView.setHasMoreData(false);
						} else {
							pullRefreshListView.setHasMoreData(true);
						}

					} else {
						newsListView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
				// The failed page is asked for again on the next scroll to the end.
				if (refreshing) {
					pageNumber--;
				}
				pullRefreshListView.onPullUpRefreshComplete();
			}
		};

		// URL is baseUrl, then the news path, then the query string that buildQuery makes from
		// queryParams.
		JsonGetRequest request = new JsonGetRequest(ApiConfig.baseUrl
				+ "app/news/news_list.do"
				+ JsonGetRequest.buildQuery(queryParams), resonListener,
				errorListener);
		SystemGlobalVar.requestQueue.add(request);
	}

	/**
	 * 加载轮播图
	 */
	private void loadBanners() {
		// Clearing first makes a reload replace the banners rather than append to them.
		bannerList.clear();
		// A local map shadows the queryParams field, so this request leaves the news parameters
		// untouched.
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("model", "2");
		queryParams.put("type", ApiConfig.appType);

		final Response.Listener<JSONObject> resonListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray objArray = response.getJSONArray("obj");
					for (int i = 0; i < objArray.length(); i++) {
						Map<String, String> banner = new HashMap<String, String>();
						// A relative photoUrl is prefixed with baseUrl; a missing one becomes an
						// empty string, which instantiateItem treats as a request for the bundled
						// default image.
						if (objArray.getJSONObject(i).has("photoUrl")) {
							banner.put("photoUrl",
									ApiConfig.baseUrl
											+ objArray.getJSONObject(i).getString(
													"photoUrl"));
						} else {
							banner.put("photoUrl", "");
						}
						banner.put("id",
								(objArray.getJSONObject(i).has("id")) ? objArray
										.getJSONObject(i).getString("id") : "");
						bannerList.add(banner);
					}
					// The global progress dialog is dismissed only after a parsed reply; the error
					// listener does not touch it.
					appGlobals.dismissProgress();
					// With no banners the whole carousel area is hidden, and the timer is never
					// started.
					if (bannerList.size() > 0) {
						bannerContainer.setVisibility(View.VISIBLE);
						showBanners();
					} else {
						bannerContainer.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
			}
		};

		JsonGetRequest request = new JsonGetRequest(ApiConfig.baseUrl
				+ "app/banner/banner_list.do"
				+ JsonGetRequest.buildQuery(queryParams), resonListener,
				errorListener);
		SystemGlobalVar.requestQueue.add(request);
	}

	@SuppressLint("NewApi")
	protected void showBanners() {
		if (bannerAdapter == null) {
			bannerAdapter = new BannerPagerAdapter();
			bannerPager.setAdapter(bannerAdapter);
		} else {
			bannerAdapter.notifyDataSetChanged();
		}
		bannerPager.setCurrentItem(0);
		restartAutoScroll();
	}

	/**
	 * One page per banner with no extra wrap-around pages; looping comes from bannerRunnable
	 * jumping back to page 0.
	 */
	class BannerPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return bannerList.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the page view itself as the key object, so an identity check
			// is enough.
			return v == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View v = getLayoutInflater().inflate(R.layout.ll_news, null);
			final ImageView iv = (ImageView) v.findViewById(R.id.img_top);
			iv.setAdjustViewBounds(true);
			// Any touch stops the carousel and lifting the finger restarts it; returning false
			// leaves the event to the pager so swipes still work.
			iv.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						restartAutoScroll();
					} else {
						stopAutoScroll();
					}
					return false;
				}
			});

			// An empty photoUrl skips Glide and shows the default banner as the background.
			if (!"".equals(bannerList.get(position).get("photoUrl"))) {
				RequestOptions options = new RequestOptions()
						.placeholder(R.mipmap.banner)
						.error(R.mipmap.banner)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.centerCrop();

				Glide.with(context)
						.load(bannerList.get(position).get("photoUrl"))
						.apply(options)
						.into(iv);
			} else {
				iv.setBackgroundResource(R.mipmap.banner);
			}

			((ViewPager) container).addView(v);

			return v;
		}

	}

	/**
	 * Reads newsList directly, so the list only shows appended rows after notifyDataSetChanged.
	 */
	class NewsListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return newsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(context,
						R.layout.listitem_new_with_photo, null);
				viewHolder = new ViewHolder();
				viewHolder.photoView = (ImageView) convertView
						.findViewById(R.id.iv_photo);
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.tv_title);
				viewHolder.dateView = (TextView) convertView
						.findViewById(R.id.tv_date);
				convertView.setTag(viewHolder);
			}
			// Glide is called on every bind, recycled rows included, so a reused ImageView drops
			// any earlier pending load for another row.
			RequestOptions options = new RequestOptions()
					.placeholder(R.drawable.image_default)
					.error(R.drawable.image_error)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.centerCrop();
			Glide.with(context)
					.load(getItem(position).get("imageUrl"))
					.apply(options)
					.into(viewHolder.photoView);

			viewHolder.titleView.setText(getItem(position).get("title"));
			viewHolder.dateView
					.setText(
							getItem(position).get("createDate"));
			return convertView;
		}

		class ViewHolder {
			ImageView photoView;
			private TextView titleView;
			private TextView dateView;
		}

	}

}
