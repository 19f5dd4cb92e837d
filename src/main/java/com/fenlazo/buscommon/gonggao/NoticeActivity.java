/*
 * Shows a screen of line notices: a banner carousel at the top and a paged notice list below, both
 * filled from JSON GET requests sent through the shared Volley queue. onCreate binds the views
 * first, then fires the banner request and the first-page notice request. Their callbacks append
 * rows to the banners and notices lists, which the two inner adapters read directly. Scrolling to
 * the list end raises page and requests the next page, adding its rows to the same list. A
 * Handler-posted task advances the banner pager every three seconds; touches, page selection and
 * onDestroy start or stop it. Tapping a row opens NoticeDetailActivity with that notice's fields.
 */
package com.fenlazo.buscommon.gonggao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import com.bumptech.glide.Glide;
import config.ApiConfig;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity
  extends Activity
{
  /**
   * Set to this in initViews so the anonymous listeners can pass the activity as a Context.
   */
  NoticeActivity activity;
  ImageView backButton;
  LinearLayout bannerLayout;
  ViewPager bannerPager;
  BannerPagerAdapter bannerAdapter;
  SystemGlobalVar globalVar;
  ListView listView;
  NoticeListAdapter noticeAdapter;
  /**
   * Row data shared with NoticeListAdapter; each map holds id, type, title, createDate, content,
   * imageUrl and jumpUrl. Rows are only appended, so loaded pages accumulate.
   */
  private List<Map<String, String>> notices = new ArrayList<Map<String, String>>();
  PullToRefreshListView pullListView;
  /**
   * Reused query map; loadNotices clears and refills it on every call.
   */
  private Map<String, String> requestParams = new HashMap<String, String>();
  
  /**
   * One-based page number sent as "page"; it is raised before each load-more request and lowered
   * again if that request fails.
   */
  private int page = 1;
  /**
   * Rows requested per page; a response with fewer rows than this marks the list as having no more
   * data.
   */
  private int pageSize = 20;
  /**
   * Once a scroll-to-end load sets this, the error listener rolls page back by one on a failed
   * request.
   */
  private boolean loadingMore = false;
  /**
   * Banner rows shared with BannerPagerAdapter; each holds photoUrl (absolute, or "" when absent)
   * and id.
   */
  private List<Map<String, String>> banners = new ArrayList<Map<String, String>>();
  /**
   * Bound to the looper of the thread that constructs the activity, so the auto-scroll task runs
   * there and may touch the pager.
   */
  Handler handler = new Handler();
  /**
   * While true, a running autoScrollTask does not post itself again.
   */
  private boolean paused = false;
  // Advances the banner every 3 seconds, wrapping to the first page, until paused
  private Runnable autoScrollTask = new Runnable()
  {
    public void run()
    {
      // With no banners the pager has no pages, so the task ends without reposting.
      if (NoticeActivity.this.banners.size() > 0)
      {
        NoticeActivity.currentBannerIndex = NoticeActivity.this.bannerPager.getCurrentItem();
        // Example with three banners: from item 0 or 1 the pager moves to the next item; from item
        // 2 it wraps to item 0.
        if (NoticeActivity.currentBannerIndex < NoticeActivity.this.banners.size() - 1) {
          NoticeActivity.this.bannerPager.setCurrentItem(NoticeActivity.this.bannerPager.getCurrentItem() + 1);
        } else {
          NoticeActivity.this.bannerPager.setCurrentItem(0);
        }
        NoticeActivity.currentBannerIndex = NoticeActivity.currentBannerIndex + 1;
        // stopAutoScroll also removes any pending post, so a pause ends the chain whether or not a
        // run is under way.
        if (!NoticeActivity.this.paused) {
          NoticeActivity.this.handler.postDelayed(NoticeActivity.this.autoScrollTask, 3000L);
        }
      }
    }
  };
  /**
   * Static, so one value is shared by all instances; it is written from the pager's current item
   * and read only inside autoScrollTask.
   */
  private static int currentBannerIndex = 0;
  TextView emptyView;
  TextView titleView;
  /**
   * Formats each notice's newstime as year-month-day for the list rows and the detail screen.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  
  private void loadNotices()
  {
    // Shows the shared loading indicator; both the success callback and the error callback dismiss
    // it.
    this.globalVar.showLoading(this.activity);
    this.requestParams.clear();
    this.requestParams.put("msgType", "1");
    this.requestParams.put("page", this.page + "");
    this.requestParams.put("rows", this.pageSize + "");
    this.requestParams.put("type", ApiConfig.appType);
    // An optional localLineId extra narrows the list; when the extra is null or empty, the query
    // has no localLineId.
    String localLineId = getIntent().getStringExtra("localLineId");
    if (!TextUtils.isEmpty(localLineId)) {
      this.requestParams.put("localLineId", localLineId);
    }
    JsonGetRequest jsonGetRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/news/news_list.do" + JsonGetRequest.buildQuery(this.requestParams), new Response.Listener<JSONObject>()
    {
      public void onResponse(JSONObject response)
      {
        Calendar c = Calendar.getInstance();
        try
        {
          // Rows sit in the "obj" array. A missing key throws JSONException, which is only logged,
          // and any rows already added from this response stay in notices.
          JSONArray data = response.getJSONArray("obj");
          // count is this page's row count and decides below whether more pages exist;
          // notices.size() can't be used, as it includes earlier pages.
          int count = data.length();
          for (int i = 0; i < data.length(); i++)
          {
            Map<String, String> notice = new HashMap<String, String>();
            notice.put("id", data.getJSONObject(i).getString("id"));
            notice.put("type", data.getJSONObject(i).getString("type"));
            // Html.fromHtml strips tags and decodes entities, so a title of "A &amp; B" is stored
            // as "A & B".
            notice.put("title", Html.fromHtml(data.getJSONObject(i).getString("title")).toString());
            // newstime is epoch milliseconds; the reused Calendar turns it into a Date for
            // formatting.
            c.setTimeInMillis(data.getJSONObject(i).getLong("newstime"));
            notice.put("createDate", NoticeActivity.this.dateFormat.format(c.getTime()));
            // A JSON null becomes "" instead of the text "null" that getString returns for it.
            notice.put("content", data.getJSONObject(i).isNull("content") ? "" : data.getJSONObject(i).getString("content"));
            // imageUrl may list several URLs separated by commas; only the first is kept, e.g.
            // "a.jpg,b.jpg" gives "a.jpg".
            notice.put("imageUrl", data.getJSONObject(i).getString("imageUrl").split(",")[0]);
            notice.put("jumpUrl", data.getJSONObject(i).getString("jumpUrl"));
            NoticeActivity.this.notices.add(notice);
          }
          // Checks the accumulated list, so a later page that comes back empty still keeps earlier
          // rows visible.
          if (NoticeActivity.this.notices.size() > 0)
          {
            NoticeActivity.this.listView.setVisibility(View.VISIBLE);
            // The adapter is created on the first non-empty response; later pages only notify it,
            // since it reads notices directly.
            if (NoticeActivity.this.noticeAdapter == null)
            {
              NoticeActivity.this.noticeAdapter = new NoticeListAdapter();
              NoticeActivity.this.listView.setAdapter(NoticeActivity.this.noticeAdapter);
            }
            else
            {
              NoticeActivity.this.noticeAdapter.notifyDataSetChanged();
            }
            NoticeActivity.this.pullListView.onPullUpRefreshComplete();
            // Example with pageSize 20: a page of 20 rows allows another scroll-to-end load, while
            // a page of 7 turns further loading off.
            if (count < NoticeActivity.this.pageSize) {
              NoticeActivity.this.pullListView.setHasMoreData(false);
            } else {
              NoticeActivity.this.pullListView.setHasMoreData(true);
            }
          }
          else
          {
            NoticeActivity.this.listView.setVisibility(View.GONE);
            NoticeActivity.this.emptyView.setVisibility(View.VISIBLE);
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
        // Placed after the try, so the indicator is dismissed even when parsing throws.
        NoticeActivity.this.globalVar.dismissProgress();
      }
    }, new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError error)
      {
        ToastUtil.show(NoticeActivity.this.activity, "网络异常", Toast.LENGTH_SHORT);
        // The failed page is asked for again on the next scroll to the end.
        if (NoticeActivity.this.loadingMore) {
          NoticeActivity.this.page = NoticeActivity.this.page - 1;
        }
        // Ends the footer's loading state so a later scroll to the end can trigger another load.
        NoticeActivity.this.pullListView.onPullUpRefreshComplete();
        NoticeActivity.this.globalVar.dismissProgress();
      }
    });
    SystemGlobalVar.requestQueue.add(jsonGetRequest);
  }
  
  private void loadBanners()
  {
    // Old rows are cleared before the request so the reply replaces the carousel contents instead
    // of extending them.
    this.banners.clear();
    Map<String, String> bannerRequestParams = new HashMap<String, String>();
    bannerRequestParams.put("model", "2");
    bannerRequestParams.put("type", ApiConfig.appType);
    JsonGetRequest bannerRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/banner/banner_list.do" + JsonGetRequest.buildQuery(bannerRequestParams), new Response.Listener<JSONObject>()
    {
      public void onResponse(JSONObject response)
      {
        try
        {
          JSONArray data = response.getJSONArray("obj");
          for (int i = 0; i < data.length(); i++)
          {
            Map<String, String> banner = new HashMap<String, String>();
            // photoUrl is prefixed with baseUrl; a missing one is stored as "", which makes
            // instantiateItem show the bundled banner image.
            banner.put("photoUrl", data.getJSONObject(i).has("photoUrl") ? ApiConfig.baseUrl + data.getJSONObject(i).getString("photoUrl") : "");
            banner.put("id", data.getJSONObject(i).has("id") ? data.getJSONObject(i).getString("id") : "");
            NoticeActivity.this.banners.add(banner);
          }
          NoticeActivity.this.globalVar.dismissProgress();
          if (NoticeActivity.this.banners.size() > 0)
          {
            NoticeActivity.this.bannerLayout.setVisibility(View.VISIBLE);
            // showBanners attaches or refreshes the adapter and restarts auto-scroll.
            NoticeActivity.this.showBanners();
          }
          else
          {
            NoticeActivity.this.bannerLayout.setVisibility(View.GONE);
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError error)
      {
        ToastUtil.show(NoticeActivity.this.activity, "网络异常", Toast.LENGTH_SHORT);
      }
    });
    SystemGlobalVar.requestQueue.add(bannerRequest);
  }
  
  private void initViews()
  {
    // activity and globalVar must be set before loadBanners and loadNotices run, because both use
    // them.
    this.activity = this;
    this.globalVar = (SystemGlobalVar)this.activity.getApplication();
    this.backButton = ((ImageView)findViewById(R.id.fanhui));
    this.titleView = ((TextView)findViewById(R.id.layout_title));
    this.backButton.setVisibility(View.VISIBLE);
    this.backButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        NoticeActivity.this.finish();
      }
    });
    this.titleView.setText("线路公告");
    this.emptyView = ((TextView)findViewById(R.id.msg));
    this.bannerLayout = ((LinearLayout)findViewById(R.id.ll_news_banner));
    this.bannerPager = ((ViewPager)findViewById(R.id.viewpager));
    // Selecting page 0 restarts the auto-scroll timer through this listener.
    this.bannerPager.setOnPageChangeListener(new BannerPageListener());
    this.pullListView = ((PullToRefreshListView)findViewById(R.id.lv_tongzhigonggao));
    // Pull-down refresh and pull-up gesture loading are both turned off. Only scroll loading stays
    // on, and it calls onPullUpToRefresh when the list end is reached.
    this.pullListView.setPullRefreshEnabled(false);
    this.listView = this.pullListView.getRefreshableView();
    this.listView.setItemsCanFocus(false);
    this.listView.setDividerHeight(0);
    // A transparent divider with zero height makes rows sit flush.
    this.listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
    this.pullListView.setPullLoadEnabled(false);
    this.pullListView.setScrollLoadEnabled(true);
    this.pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
    {
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {}
      
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
      {
        // Page is raised before the request; on failure the error listener lowers it so the same
        // page is asked for again.
        NoticeActivity.this.loadingMore = true;
        NoticeActivity.this.page = NoticeActivity.this.page + 1;
        NoticeActivity.this.loadNotices();
      }
    });
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        Intent intent = new Intent(NoticeActivity.this.activity, NoticeDetailActivity.class);
        intent.putExtra("layoutTitle", "公告详情");
        // position indexes notices directly, matching the adapter's getItem.
        intent.putExtra("id", NoticeActivity.this.notices.get(position).get("id"));
        intent.putExtra("title", NoticeActivity.this.notices.get(position).get("title"));
        intent.putExtra("createDate", NoticeActivity.this.notices.get(position).get("createDate"));
        intent.putExtra("jumpUrl", NoticeActivity.this.notices.get(position).get("jumpUrl"));
        // The detail screen renders content itself when jumpUrl is empty.
        intent.putExtra("content", NoticeActivity.this.notices.get(position).get("content") == null ? "" : NoticeActivity.this.notices.get(position).get("content"));
        NoticeActivity.this.startActivity(intent);
      }
    });
  }
  
  private void startAutoScroll()
  {
    // Clearing first removes any pending run, so a repeated call resets the 3-second delay instead
    // of adding another post.
    stopAutoScroll();
    this.paused = false;
    this.handler.postDelayed(this.autoScrollTask, 3000L);
  }
  
  private void stopAutoScroll()
  {
    // Setting paused also keeps a run that is already executing from posting itself again.
    this.paused = true;
    this.handler.removeCallbacks(this.autoScrollTask);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    // Lets the window draw its own status bar, here white with dark icons from LIGHT_STATUS_BAR.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getColor(R.color.white));
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    setContentView(R.layout.activity_notice);
    // Views must be bound before the loads, since their callbacks write to listView, pullListView,
    // emptyView and bannerLayout.
    initViews();
    loadBanners();
    loadNotices();
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  protected void onDestroy()
  {
    // Removes the pending auto-scroll post so the handler does not touch the pager after the
    // activity is gone.
    stopAutoScroll();
    super.onDestroy();
  }
  
  @SuppressLint("NewApi")
  protected void showBanners()
  {
    if (this.bannerAdapter == null)
    {
      this.bannerAdapter = new BannerPagerAdapter();
      this.bannerPager.setAdapter(this.bannerAdapter);
    }
    else
    {
      this.bannerAdapter.notifyDataSetChanged();
    }
    // Always starts from the first banner; when the pager was on another page this also fires
    // onPageSelected(0).
    this.bannerPager.setCurrentItem(0);
    startAutoScroll();
  }
  
  private final class BannerPageListener
    implements ViewPager.OnPageChangeListener
  {
    private BannerPageListener() {}
    
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    
    public void onPageSelected(int position)
    {
      // Landing on the first page, by a swipe or by the wrap-around, restarts the 3-second timer
      // from there.
      if (position == 0) {
        NoticeActivity.this.startAutoScroll();
      }
    }
    
    public void onPageScrollStateChanged(int state) {}
  }
  
  class BannerPagerAdapter
    extends PagerAdapter
  {
    BannerPagerAdapter() {}
    
    public int getCount()
    {
      // Reads banners directly, so each new reply must be followed by notifyDataSetChanged, which
      // showBanners does.
      return NoticeActivity.this.banners.size();
    }
    
    public boolean isViewFromObject(View view, Object object)
    {
      // instantiateItem returns the page view itself as the key object.
      return view == object;
    }
    
    public Object instantiateItem(ViewGroup container, int position)
    {
      View view = NoticeActivity.this.getLayoutInflater().inflate(R.layout.ll_news, null);
      ImageView imageView = (ImageView)view.findViewById(R.id.img_top);
      imageView.setAdjustViewBounds(true);
      imageView.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          // Pause auto-scroll while the banner is being touched
          if (event.getAction() == MotionEvent.ACTION_UP)
          {
            // Lifting the finger resumes auto-scroll; every other action, such as down or move,
            // pauses it.
            NoticeActivity.this.startAutoScroll();
          }
          else
          {
            NoticeActivity.this.stopAutoScroll();
          }
          // Returning false leaves the event unconsumed, so the pager still receives swipes.
          return false;
        }
      });
      // An empty photoUrl marks a banner without a photo.
      if (!"".equals(NoticeActivity.this.banners.get(position).get("photoUrl")))
      {
        // Glide shows the bundled banner image while loading and on failure, caches on disk, and
        // crops the image to fill the view.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(R.mipmap.banner).error(R.mipmap.banner).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop();
        
        Glide.with(NoticeActivity.this.activity).load(NoticeActivity.this.banners.get(position).get("photoUrl")).apply(options).into(imageView);
      }
      else
      {
        imageView.setBackgroundResource(R.mipmap.banner);
      }
      ((ViewPager)container).addView(view);
      return view;
    }
    
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      ((ViewPager)container).removeView((View)object);
    }
  }
  
  class NoticeListAdapter
    extends BaseAdapter
  {
    NoticeListAdapter() {}
    
    public int getCount()
    {
      return NoticeActivity.this.notices.size();
    }
    
    public Map<String, String> getItem(int position)
    {
      return NoticeActivity.this.notices.get(position);
    }
    
    public long getItemId(int position)
    {
      // The row position serves as its id.
      return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
      NoticeActivity.NoticeListAdapter.ViewHolder holder;
      View view;
      // A recycled row view already carries its holder in the tag, so the lookups below run only
      // for new views.
      if (convertView != null)
      {
        holder = (NoticeActivity.NoticeListAdapter.ViewHolder)convertView.getTag();
        view = convertView;
      }
      else
      {
        view = View.inflate(NoticeActivity.this.activity, R.layout.listitem_new_with_photo, null);
        holder = new NoticeActivity.NoticeListAdapter.ViewHolder();
        holder.photo = ((ImageView)view.findViewById(R.id.iv_photo));
        holder.title = (TextView)view.findViewById(R.id.tv_title);
        holder.date = (TextView)view.findViewById(R.id.tv_date);
        view.setTag(holder);
      }

      com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.image_default).error(R.drawable.image_error).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter();
      // Loading into the holder's ImageView on every bind replaces Glide's earlier request for
      // that view, so a recycled row shows the new image.
      Glide.with(NoticeActivity.this.activity).load(getItem(position).get("imageUrl")).apply(options).into(holder.photo);
      holder.title.setText(getItem(position).get("title"));
      holder.date.setText(getItem(position).get("createDate"));
      return view;
    }
    
    class ViewHolder
    {
      private TextView date;
      ImageView photo;
      private TextView title;
      
      ViewHolder() {}
    }
  }
}
