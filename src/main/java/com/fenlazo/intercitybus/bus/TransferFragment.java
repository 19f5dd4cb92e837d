/*
 * Lets a rider choose a start and an end place and lists the bus transfer plans a server returns
 * for them. Typing in either box starts an AMap keyword search limited to one city; onPoiSearched
 * fills poiList, which PoiAdapter shows. Tapping a result writes its address into the box being
 * edited and stores its coordinates, and once both boxes hold text requestSolutions posts the four
 * coordinates and RouteAdapter lists the returned lines. The text watchers, the POI click, the
 * swap button and the request callbacks share the autoSearchEnabled flag, so that text written by
 * code does not start a new search while a pick or swap is handled. onCreateView must run before
 * showCurrentLocation or fillAddress, since both write into views it looks up.
 */
package com.fenlazo.intercitybus.bus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.intercitybus.R;
import com.fenlazo.javabean.PoiAddressBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.ErrorCodeUtil;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;
import com.fenlazo.view.EditTextDrawableClick;
import com.fenlazo.view.MyLinearLayout;

import config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 换乘方案查询  高德地图关键字搜索
 */
public class TransferFragment extends Fragment implements PoiSearch.OnPoiSearchListener {
    /**
     * Holds the latest query only; onPoiSearched drops any result whose query does not equal it,
     * so answers to earlier keystrokes that arrive late are ignored.
     */
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;// POI搜索
    SystemGlobalVar appGlobals;
    Context context;
    PoiAdapter poiAdapter;
    RouteAdapter routeAdapter;
    EditTextDrawableClick fromEditText, toEditText;
    ImageView switchView, messageView;
    String searchText = "";
    ListView poiListView, solutionListView;
    private PoiResult poiResult; // poi返回的结果
    double fromLatitude, fromLongitude;
    double toLatitude, toLongitude;
    double myLatitude, myLongitude;
    /**
     * Coordinates of the POI row tapped last; they are handed to setLocationAndRequest, which
     * copies them to the from or to side.
     */
    double selectedLatitude, selectedLongitude;
    /**
     * Set to "from" or "to" by whichever box's text changed last; fillAddress and
     * setLocationAndRequest act on that side. While it is still empty, neither of them stores
     * anything.
     */
    private String searchTarget = "";
    private String searchKeyword = "";// 要输入的poi搜索关键字
    private int pageNum = 0;//查询页码
    ArrayList<PoiAddressBean> poiList = new ArrayList<>();
    SwipeRefreshLayout refreshLayout;
    /**
     * Text watchers search only while this is true. A POI click clears it so that writing the
     * chosen address does not search again; it is set back once the plan request answers or fails,
     * or at once in setLocationAndRequest when no request is sent.
     */
    boolean autoSearchEnabled = true;
    /**
     * Built in the same order as lineList, one map per line, so a row position in the plan list is
     * also an index into lineList.
     */
    ArrayList<Map<String, String>> solutionList = new ArrayList<>();
    JSONArray lineList;

    /**
     * Swaps only the coordinates. The switch button swaps the box texts itself, and both swaps are
     * needed to keep each text paired with its coordinates.
     */
    private void swapLocations() {
        double temp = fromLatitude;
        fromLatitude = toLatitude;
        toLatitude = temp;
        temp = fromLongitude;
        fromLongitude = toLongitude;
        toLongitude = temp;
    }

    /**
     * The request sends the four coordinates as string form parameters. It runs on the app's Volley
     * queue, with the spinner shown until a response or error comes back.
     */
    private void requestSolutions(final double startLat, final double startLon, final double endLat, final double endLon) {
        // Shows the spinner here so that a request started by a tap or a swap looks the same as
        // one started by pulling down.
        refreshLayout.setRefreshing(true);
        final Map<String, String> params = new HashMap<>();
        params.put("startLat", String.valueOf(startLat));
        params.put("startLon", String.valueOf(startLon));
        params.put("endLat", String.valueOf(endLat));
        params.put("endLon", String.valueOf(endLon));

        JsonPostRequest request = new JsonPostRequest(ApiConfig.baseUrl + "app/guihua", new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject body = response.getJSONObject("body");
                    JSONArray lineList = body.getJSONArray("lineList");
                    // Kept on the fragment so that a tap on a plan row can pass the full JSON of
                    // that line to the detail page.
                    TransferFragment.this.lineList = lineList;
                    solutionList.clear();
                    // Example: an element {"site1Name":"A","route1Name":"3"} gives site1Name A,
                    // site2Name and site3Name empty, route1Name 3, route2Name empty, siteCount 3
                    // and routeCount 2, and its row shows "A" and then "3路".
                    for (int i = 0; i < lineList.length(); i++) {
                        HashMap<String, String> data = new HashMap<>();
                        // A key missing from the line becomes an empty string, so RouteAdapter
                        // never reads null for site1Name to site3Name.
                        for (int index = 1; index <= 3; index++) {
                            String key = "site" + index + "Name";
                            String value = lineList.getJSONObject(i).has("site" + index + "Name") ? lineList.getJSONObject(i).getString("site" + index + "Name") : "";
                            data.put(key, value);
                            // The count is always 3. It is written on each pass, but the value
                            // does not change.
                            data.put("siteCount", String.valueOf(3));
                        }
                        // routeCount is always 2, so RouteAdapter tries exactly route1Name and
                        // route2Name for every row.
                        for (int index = 1; index <= 2; index++) {
                            String key = "route" + index + "Name";
                            String value = lineList.getJSONObject(i).has("route" + index + "Name") ? lineList.getJSONObject(i).getString("route" + index + "Name") : "";
                            data.put(key, value);
                            data.put("routeCount", String.valueOf(2));
                        }
                        solutionList.add(data);
                    }

                    // A non-empty result shows the plan list and hides the POI list. An empty one
                    // hides both lists and shows the message image along with a toast.
                    if (solutionList.size() > 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        solutionListView.setVisibility(View.VISIBLE);
                        poiListView.setVisibility(View.GONE);
                        messageView.setVisibility(View.GONE);
                        refreshSolutionList();
                    } else {
                        messageView.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        solutionListView.setVisibility(View.GONE);
                        poiListView.setVisibility(View.GONE);
                        ToastUtil.show(context, "没有合适的线路~");
                    }

                    LogUtil.i("START:", startLat + "-------------" + startLon);
                    LogUtil.i("END:", endLat + "-------------" + endLon);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try as well, so the spinner also stops when the body cannot be
                // parsed.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // Re-enables keyword search after the request that a POI click or swap started.
                autoSearchEnabled = true;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the lists are left as they were; only the spinner and the
                // search flag are reset.
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                refreshLayout.setRefreshing(false);
                autoSearchEnabled = true;
            }
        }, params);

        SystemGlobalVar.requestQueue.add(request);
    }

    // 将搜索到的POI显示到列表中
    private void refreshPoiList() {
        // The adapter is made on the first result. setData hands it the same poiList object each
        // time, so later calls only need a notify after poiList is refilled.
        if (poiAdapter == null) {
            poiAdapter = new PoiAdapter(context);
            poiAdapter.setData(poiList, searchKeyword);
            poiListView.setAdapter(poiAdapter);
        } else {
            poiAdapter.setData(poiList, searchKeyword);
            poiAdapter.notifyDataSetChanged();
        }
    }

    // 刷新换乘方案列表
    private void refreshSolutionList() {
        // RouteAdapter reads solutionList directly, so a notify is enough once the list has been
        // rebuilt.
        if (routeAdapter == null) {
            routeAdapter = new RouteAdapter();
            solutionListView.setAdapter(routeAdapter);
        } else {
            routeAdapter.notifyDataSetChanged();
        }
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Pull to refresh re-sends whatever coordinates are currently stored, even if a box is
        // empty.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestSolutions(fromLatitude, fromLongitude, toLatitude, toLongitude);
            }
        });
        messageView = view.findViewById(R.id.iv_msg);
        switchView = view.findViewById(R.id.iv_switch);
        fromEditText = view.findViewById(R.id.et_from);
        toEditText = view.findViewById(R.id.et_to);

        poiListView = view.findViewById(R.id.lv_list_poi);
        solutionListView = view.findViewById(R.id.lv_list_solution);

        // Set before the text watchers are attached, so this placeholder never starts a POI
        // search.
        fromEditText.setText("正在获取位置信息……");
        // When the user lifts a finger on "我的位置", the text is cleared so they can type a place.
        // The clear fires the watcher with an empty keyword, which only shows the "please enter a
        // keyword" toast. Returning false lets the EditText still handle the touch itself.
        fromEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (TextUtils.equals(fromEditText.getText(), "我的位置")) {
                        fromEditText.getText().clear();
                        fromEditText.setFocusableInTouchMode(true);
                        toEditText.setFocusableInTouchMode(true);
                    }
                }
                return false;
            }
        });
        toEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (TextUtils.equals(toEditText.getText(), "我的位置")) {
                        toEditText.getText().clear();
                        fromEditText.setFocusableInTouchMode(true);
                        toEditText.setFocusableInTouchMode(true);
                    }
                }
                return false;
            }
        });

        // Fires on every keystroke. Each non-empty change starts a fresh search while
        // autoSearchEnabled is true, and searchPoi replaces the previous query.
        fromEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //输入提示 根据输入获取建议搜索
                searchTarget = "from";
                searchKeyword = String.valueOf(s);
                if ("".equals(searchKeyword)) {
                    ToastUtil.show(context, "请输入搜索关键字");
                } else {
                    if (autoSearchEnabled) {
                        searchPoi();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        toEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchTarget = "to";
                searchKeyword = String.valueOf(s);
                if ("".equals(searchKeyword)) {
                    ToastUtil.show(context, "请输入搜索关键字");
                } else {
                    if (autoSearchEnabled) {
                        searchPoi();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Swaps the two boxes' text and their stored coordinates, then asks for plans again when
        // both boxes hold text.
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 两个地点互相切换  从而用来逆转输入
                String temp = fromEditText.getText().toString();
                // Both setText calls fire their TextWatchers. Keyword search is off while they
                // run, so neither starts a POI search. The to box is set last, so searchTarget
                // ends as "to".
                boolean searchWasEnabled = autoSearchEnabled;
                autoSearchEnabled = false;
                fromEditText.setText(toEditText.getText());
                toEditText.setText(temp);
                autoSearchEnabled = searchWasEnabled;
                fromEditText.setFocusableInTouchMode(true);
                toEditText.setFocusableInTouchMode(true);

                //重新设置输入框内文本的插入点（光标）
                fromEditText.setSelection(fromEditText.getText().length());
                toEditText.setSelection(toEditText.getText().length());

                // A box showing "我的位置" is made unfocusable so the keyboard does not open on it;
                // the touch listener still clears it and makes it focusable again.
                if (TextUtils.equals(toEditText.getText(), "我的位置")) {
                    toEditText.setFocusable(false);
                } else if (TextUtils.isEmpty(toEditText.getText())) {
                    toEditText.setFocusableInTouchMode(true);
                }

                if (TextUtils.equals(fromEditText.getText(), "我的位置")) {
                    fromEditText.setFocusable(false);
                } else if (TextUtils.isEmpty(fromEditText.getText())) {
                    fromEditText.setFocusableInTouchMode(true);
                }
                swapLocations();// 起终点经纬度对换
                // if from or to is empty, do not auto refresh
                if (!TextUtils.isEmpty(fromEditText.getText()) && !TextUtils.isEmpty(toEditText.getText())) {
                    requestSolutions(fromLatitude, fromLongitude, toLatitude, toLongitude);
                }
            }
        });

        // position indexes lineList directly, because solutionList has one row per lineList
        // element, in the same order.
        solutionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(context, TransferDetailWebViewActivity.class);
                    intent.putExtra("url", "file:///android_asset/mobileapp/view/planning-detail.html");
                    intent.putExtra("linStr", lineList.getJSONObject(position).toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 设置起点或终点的经纬度，两者都有时请求方案
    private void setLocationAndRequest(double lat, double lon) {
        // Stores the picked point on the side named by searchTarget. For any other value nothing
        // is stored, but the request below can still go out with the coordinates already held.
        if (searchTarget.equals("from")) {
            fromLatitude = lat;
            fromLongitude = lon;
        } else if (searchTarget.equals("to")) {
            toLatitude = lat;
            toLongitude = lon;
        }
        // if from or to is empty, do not auto refresh
        if (!TextUtils.isEmpty(fromEditText.getText()) && !TextUtils.isEmpty(toEditText.getText())) {
            requestSolutions(fromLatitude, fromLongitude, toLatitude, toLongitude);
        } else {
            // no request to wait for: the other box searches again at once
            autoSearchEnabled = true;
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void searchPoi() {
        // Each new keyword restarts from the first page; no other page is requested in the code
        // shown.
        pageNum = 0;

        //keyWord表示搜索字符串，
        //第二个参数表示POI搜索类型，二者选填其一，选用POI搜索类型时建议填写类型代码，码表可以参考下方（而非文字）
        //cityCode表示POI搜索区域，可以是城市编码也可以是城市名称，也可以传空字符串，空字符串代表全国在全国范围内进行搜索

        query = new PoiSearch.Query(searchKeyword, "", "济宁");

        //设置每页最多返回多少条poiitem
        query.setPageSize(30);
        //设置查第一页
        query.setPageNum(pageNum);
        // A new PoiSearch is built on every call, with this fragment as its listener, so several
        // searches can be in flight at once; the query check in onPoiSearched keeps only the
        // latest.
        poiSearch = new PoiSearch(context, query);
        //设置查询监听
        poiSearch.setOnPoiSearchListener(this);
        //开始搜索
        poiSearch.searchPOIAsyn();
    }

    /**
     * Writing "我的位置" fires the from box's watcher, which sets searchTarget to "from" and, while
     * autoSearchEnabled is true, runs a POI search for that text. The coordinates are stored after
     * the text is written.
     */
    public void showCurrentLocation(double lat, double lon) {
        //  当前位置作为起点
        fromEditText.setText("我的位置");
        myLatitude = lat;
        myLongitude = lon;
        fromLatitude = lat;
        fromLongitude = lon;
    }

    /**
     * Called from a POI row click after autoSearchEnabled is cleared, so writing the address here
     * starts no search. The cursor is moved to the end of the new text.
     */
    public void fillAddress(String address) {
        if (searchTarget.equals("from")) {
            fromEditText.setText(address);
            fromEditText.setSelection(fromEditText.getText().length());
        } else if (searchTarget.equals("to")) {
            toEditText.setText(address);
            toEditText.setSelection(toEditText.getText().length());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast expects the application object to be a SystemGlobalVar; another application
        // class would throw ClassCastException.
        appGlobals = (SystemGlobalVar) getActivity().getApplicationContext();
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_bus_transfer, null);
        initViews(view);
        return view;
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        // A non-success code is passed to ErrorCodeUtil, and a missing result only shows a toast;
        // poiList is left unchanged in both cases.
        if (rcode == AMapException.CODE_AMAP_SUCCESS) {// 搜索成功时状态码为1000
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    // poiList is shared with PoiAdapter, so it is refilled in place rather than
                    // replaced.
                    poiList.clear();
                    // 取得搜索到的地点信息列表
                    List<PoiItem> poiItems = poiResult.getPois();
                    poiResult.getSearchSuggestionCitys();

                    for (PoiItem poiItem : poiItems) {
                        LatLonPoint latLonPoint = poiItem.getLatLonPoint();
                        double longitude = latLonPoint.getLongitude();
                        double latitude = latLonPoint.getLatitude();
                        String title = poiItem.getTitle();
                        String text = poiItem.getSnippet();
                        String provincename = poiItem.getProvinceName();  //省名
                        String cityname = poiItem.getCityName();     // 城市名
                        String adname = poiItem.getAdName();       //  区名
                        // 添加  经度纬度  详细地址  摘要
                        poiList.add(new PoiAddressBean(String.valueOf(longitude), String.valueOf(latitude), title, text, provincename, cityname, adname));
                    }
                    // An empty page hides both lists and shows the message image, with no toast.
                    if (poiList.size() > 0) {
                        poiListView.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        solutionListView.setVisibility(View.GONE);
                        messageView.setVisibility(View.GONE);
                        refreshPoiList();
                    } else {
                        messageView.setVisibility(View.VISIBLE);
                        poiListView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        solutionListView.setVisibility(View.GONE);
                    }
                }
            } else {
                ToastUtil.show(context, "没有搜索到相关数据~");
            }
        } else {
            ErrorCodeUtil.showError(context, rcode);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rcode) {

    }

    //poi输入提示
    public class PoiAdapter extends BaseAdapter {
        /**
         * inflater comes from the context given to the constructor. poiItems and keyword are set
         * only through setData, which must be called before the list asks for a count.
         */
        private LayoutInflater inflater;
        private List<PoiAddressBean> poiItems;
        private String keyword;

        public PoiAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps a reference to the caller's list rather than a copy, so changes to poiList show up
         * after notifyDataSetChanged.
         */
        public void setData(List<PoiAddressBean> data, String keyWord) {
            this.poiItems = data;
            keyword = keyWord;
        }

        @Override
        public int getCount() {
            return poiItems.size();

        }

        @Override
        public Object getItem(int position) {
            return poiItems.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PoiViewHolder holder;
            if (convertView == null) {
                holder = new PoiViewHolder();
                convertView = inflater.inflate(R.layout.item_poi_keyword_search, null);
                holder.addressView = convertView.findViewById(R.id.tv_detailAddress);
                holder.contentView = convertView.findViewById(R.id.tv_content);
                holder.itemLayout = convertView.findViewById(R.id.ll_item_layout);
                convertView.setTag(holder);
            } else {
                holder = (PoiViewHolder) convertView.getTag();
            }
            String detailAddress = poiItems.get(position).getDetailAddress();

            // Highlighting needs a keyword. If building or parsing the HTML throws, the row falls
            // back to the plain address.
            if (!TextUtils.isEmpty(keyword)) {
                try {
                    if (detailAddress != null && detailAddress.contains(keyword)) {
                        // Only the first occurrence is highlighted. For example, "ABCDE" with
                        // keyword "CD" gives start 2 and keywordLength 2, so the text becomes
                        // "AB<font…>CD</font>E".
                        int start = detailAddress.indexOf(keyword);
                        int keywordLength = keyword.length();
                        String content = detailAddress.substring(0, start)
                                + "<font color=#f85083>"
                                + detailAddress.substring(start, start + keywordLength)
                                + "</font>"
                                + detailAddress.substring(start + keywordLength, detailAddress.length());
                        Spanned result = Html.fromHtml(content);
                        holder.addressView.setText(result);
                    } else {
                        holder.addressView.setText(detailAddress);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.addressView.setText(detailAddress);
                }
            } else {
                holder.addressView.setText(detailAddress);
            }
            holder.contentView.setText(poiItems.get(position).getText());
            // The listener is set again on every getView because recycled rows would otherwise
            // keep the position of the row they showed before.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 在点击poi的时候启动把获取的detailAddress 搜索线路 显示回来
                    outerFragment().autoSearchEnabled = false;
                    // The flag is cleared before fillAddress so the text it writes does not
                    // trigger another POI search.
                    outerFragment().fillAddress(poiItems.get(position).getDetailAddress());
                    selectedLatitude = Double.parseDouble(poiItems.get(position).getLatitude());
                    selectedLongitude = Double.parseDouble(poiItems.get(position).getLongitude());
                    // 点击内容的时候  poiListView要隐藏 refresh要显示 方案列表要显示
                    poiListView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    solutionListView.setVisibility(View.VISIBLE);
                    setLocationAndRequest(selectedLatitude, selectedLongitude);
                }
            });
            return convertView;
        }

        private class PoiViewHolder {
            TextView addressView;
            TextView contentView;
            LinearLayout itemLayout;
        }

        /**
         * Gives the row click listener a plain handle on the enclosing fragment.
         */
        final TransferFragment outerFragment() {
            return TransferFragment.this;
        }
    }

    class RouteAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One row per entry in solutionList. getItem and getItemId carry no data, because the
            // row click reads lineList by position.
            return solutionList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RouteViewHolder holder;
            if (convertView == null) {
                holder = new RouteViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_solution_select, null);
                holder.routeLayout = convertView.findViewById(R.id.ll_route);
                holder.startView = convertView.findViewById(R.id.tv_start);
                convertView.setTag(holder);
            } else {
                holder = (RouteViewHolder) convertView.getTag();
            }
            holder.startView.setText(solutionList.get(position).get("site1Name"));
            // Route names are read as route1Name up to route<routeCount>Name; a blank name adds no
            // TextView, so a plan with one route shows only that route.
            int routeCount = Integer.parseInt(solutionList.get(position).get("routeCount"));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final List<View> views = new ArrayList<>();
            for (int index = 1; index <= routeCount; index++) {
                TextView textView = new TextView(context);
                textView.setLayoutParams(textParams);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextColor(Color.parseColor("#608651"));// 方案的颜色设置
                textView.setTextSize(14);
                String route = solutionList.get(position).get("route" + index + "Name");
                if (!TextUtils.isEmpty(route)) {
                    textView.setText(route + "路");
                    views.add(textView);
                }
            }
            ImageView arrowView = new ImageView(context);
            arrowView.setLayoutParams(textParams);
            arrowView.setImageResource(R.drawable.guide3);

            // Rows are recycled, so the old route views are removed before the new ones are added.
            holder.routeLayout.removeAllViews();
            // An arrow is placed between route views but not after the last one. For two routes
            // the row reads route 1, arrow, route 2; for one route it holds only that route.
            for (int index = 0; index < views.size(); index++) {
                holder.routeLayout.addView(views.get(index));
                if (index == views.size() - 1) {
                    break;
                } else {
                    holder.routeLayout.addView(arrowView);
                }
            }
            return convertView;
        }

        class RouteViewHolder {
            MyLinearLayout routeLayout;
            TextView startView;
        }
    }
}
