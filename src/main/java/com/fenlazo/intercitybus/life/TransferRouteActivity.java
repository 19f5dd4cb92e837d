/*
 * Fetches transfer route plans between two points passed in the launching intent and lists them.
 * onCreate calls initView, which reads the "start" and "end" LatLng extras, and then loadRoutes
 * posts their coordinates; a swipe refresh makes the same call again. The response's lineList is
 * held in lineArray for the detail screen. Each entry is also flattened into a string map in
 * routes, which RouteAdapter reads to draw the first stop and the route names joined by arrow
 * images. Tapping a row opens a web view page with that row's JSON.
 */
package com.fenlazo.intercitybus.life;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps2d.model.LatLng;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.intercitybus.R;
import com.fenlazo.intercitybus.bus.TransferDetailWebViewActivity;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;
import com.fenlazo.view.MyLinearLayout;

import config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferRouteActivity extends AppCompatActivity {
    private Context context;
    private ImageView backButton;
    TextView messageView;
    ListView solutionList;
    SwipeRefreshLayout refreshLayout;
    /**
     * Raw lineList from the last successful response. Its indices match routes because exactly one
     * map is added per entry in the same order, so a list position picks the right JSON object on
     * tap.
     */
    JSONArray lineArray;
    RouteAdapter adapter;

    /**
     * Filled from the intent extras in initView. Both calls to loadRoutes read their coordinates,
     * so both extras must be present before onCreate loads.
     */
    LatLng startPoint,endPoint;

    /**
     * One flattened map per route plan and the adapter's data source; it is cleared and refilled
     * on each successful response.
     */
    ArrayList<Map<String, String>> routes = new ArrayList<>();

    /**
     * Shows the refresh spinner, then posts both coordinate pairs to the route planning endpoint
     * on the shared Volley queue. The success and error callbacks both stop the spinner.
     */
    private void loadRoutes(double latStart, double lngStart, double latTarget, double lngTarget) {
        refreshLayout.setRefreshing(true);

        Map<String, String> params = new HashMap<>();
        params.put("startLat", String.valueOf(latStart));
        params.put("startLon", String.valueOf(lngStart));
        params.put("endLat", String.valueOf(latTarget));
        params.put("endLon", String.valueOf(lngTarget));
        JsonPostRequest jsonObjectRequest = new JsonPostRequest(ApiConfig.baseUrl + "app/guihua",

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Throws JSONException if body or lineList is absent; that skips the
                            // list update, prints the trace and falls through to stopping the
                            // spinner.
                            JSONArray lines = response.getJSONObject("body").getJSONArray("lineList");
                            lineArray = lines;
                            routes.clear();
                            Map<String, String> map;
                            for (int i = 0; i < lines.length(); i++) {
                                map = new HashMap<>();
                                // Every map gets site1Name to site3Name and route1Name to
                                // route2Name, with an empty string for any key the entry lacks,
                                // plus the fixed counts 3 and 2. getView reads routeCount to know
                                // how many route keys to look up.
                                for (int k = 1; k <= 3; k++) {
                                    map.put("site" + k + "Name", lines.getJSONObject(i).has("site" + k + "Name") ? lines.getJSONObject(i).getString("site" + k + "Name") : "");
                                    map.put("siteCount", String.valueOf(3));
                                }
                                for (int j = 1; j <= 2; j++) {
                                    map.put("route" + j + "Name", lines.getJSONObject(i).has("route" + j + "Name") ? lines.getJSONObject(i).getString("route" + j + "Name") : "");
                                    map.put("routeCount", String.valueOf(2));
                                }

                                routes.add(map);
                            }

                            // With no plans, the list and the refresh layout are hidden and the
                            // message view is shown, and the adapter is left as it was.
                            if (routes.size() > 0) {
                                refreshLayout.setVisibility(View.VISIBLE);
                                solutionList.setVisibility(View.VISIBLE);
                                messageView.setVisibility(View.GONE);

                                updateAdapter();
                            } else {
                                messageView.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                                solutionList.setVisibility(View.GONE);
                                ToastUtil.show(context, "没有合适的线路~");
                            }

                            LogUtil.i("START:", latStart + "-------------" + lngStart);
                            LogUtil.i("END:", latTarget + "-------------" + lngTarget);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                }, params);

        SystemGlobalVar.requestQueue.add(jsonObjectRequest);
    }

    /**
     * The adapter is created and attached on the first non-empty result. Later results only notify
     * it, because it reads routes directly.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new RouteAdapter();
            solutionList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("线路列表");

        backButton = (ImageView) findViewById(R.id.fanhui);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        messageView = findViewById(R.id.tv_msg);
        solutionList = findViewById(R.id.lv_list_solution);
        startPoint = getIntent().getParcelableExtra("start");
        endPoint = getIntent().getParcelableExtra("end");

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reuses the endpoints from the intent, so a refresh repeats the same query.
                loadRoutes(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
            }
        });
        solutionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent i = new Intent(context, TransferDetailWebViewActivity.class);
                    i.putExtra("url", "file:///android_asset/mobileapp/view/planning-detail.html");
                    // Sends the whole JSON entry at this position as a string under linStr,
                    // alongside the URL of a bundled asset page.
                    i.putExtra("linStr", lineArray.getJSONObject(position).toString());
                    startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_route);

        context = this;
        initView();
        // initView must run first, because it fills startPoint and endPoint from the intent.
        loadRoutes(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
    }

    /**
     * Draws each routes entry as its site1Name plus a row of route labels. getItem and getItemId
     * return fixed values, so only getCount and getView read the data.
     */
    class RouteAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return routes.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RouteViewHolder holder = null;

            if (convertView == null) {
                holder = new RouteViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_solution_select, null);
                holder.routeContainer = convertView.findViewById(R.id.ll_route);
                holder.startText = convertView.findViewById(R.id.tv_start);
                convertView.setTag(holder);
            } else {
                holder = (RouteViewHolder) convertView.getTag();
            }

            holder.startText.setText(routes.get(position).get("site1Name"));

            // Route names that are empty are skipped. A plan with route1Name "12" and route2Name
            // "" therefore yields a single label, "12" with the suffix 路.
            int routeCount = Integer.parseInt(routes.get(position).get("routeCount"));
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            List<TextView> routeViews = new ArrayList<>();
            for (int j = 1; j <= routeCount; j++) {
                TextView routeView = new TextView(context);
                routeView.setLayoutParams(layoutParams);
                routeView.setGravity(Gravity.CENTER_VERTICAL);
                routeView.setTextColor(Color.parseColor("#608651"));
                routeView.setTextSize(14.0f);
                String lineName = routes.get(position).get("route" + j + "Name");
                if (!TextUtils.isEmpty(lineName)) {
                    routeView.setText(lineName + "路");
                    routeViews.add(routeView);
                }
            }

            // Arrow placed between consecutive route names
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.guide3);
            // A recycled row's container still holds the views of the row it last showed, so it is
            // emptied before new labels are added.
            holder.routeContainer.removeAllViews();

            for (int i = 0; i < routeViews.size(); i++) {
                holder.routeContainer.addView(routeViews.get(i));
                // With two labels this adds label, arrow, label and then breaks before a second
                // arrow. With one label the loop breaks at once, so no arrow is added.
                if (i == (routeViews.size()-1)) break;
                holder.routeContainer.addView(imageView);
            }

            return convertView;
        }

        /**
         * Holds the two views found in the inflated row so recycled rows skip findViewById.
         * routeContainer receives the route labels and arrows.
         */
        class RouteViewHolder {

            MyLinearLayout routeContainer;
            TextView startText;
        }

    }
}
