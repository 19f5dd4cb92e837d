/*
 * Shows the departure timetable for one bus line and lets the user switch between its two
 * directions. The line comes from the intent extras under "busLine", and the header is filled from
 * it straight away. loadTimetable asks the server for the plan of localLineId in localDirection.
 * The reply's line object replaces busLine and refreshes the header, and the reply's time entries
 * fill the list as plain strings. The switch button flips localDirection between "1" and "2" and
 * reloads.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import com.fenlazo.buscommon.databinding.ActivityTimetableBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

public class TimetableActivity extends Activity {
    TimetableActivity activity;
    /**
     * Rebuilt on every successful reply and handed to a new ArrayAdapter, so the list always
     * matches the last direction loaded.
     */
    String[] timeTable;//当前时刻表

    BusLine busLine;
    String localDirection;

    SystemGlobalVar app = null;

    private ActivityTimetableBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.white));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        binding = ActivityTimetableBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        app = (SystemGlobalVar) getApplication();
        activity = this;
        ImageView backButton = findViewById(R.id.fanhui);
        TextView titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText("时刻表");

        busLine = (BusLine) getIntent().getExtras().get("busLine");
        binding.lineNameText.setText(busLine.getLineName());
        // "1" is shown as 上行 and any other value as 下行.
        binding.directionText.setText(busLine.getLocalDirection().equals("1") ? "上行" : "下行");
        binding.operationTimeText.setText(busLine.getOperationTime());

        // Kept apart from busLine so the toggle does not depend on the line object, which each
        // reply replaces.
        localDirection = busLine.getLocalDirection();
        binding.switchDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "1" and "2" are swapped; any other value is left as it is, and the same
                // direction is requested again.
                if (localDirection.equals("1")) {
                    localDirection = "2";
                } else if (localDirection.equals("2")) {
                    localDirection = "1";
                }
                loadTimetable();
            }
        });
        loadTimetable();
    }

    /**
     * Network errors show a toast and dismiss the application's progress dialog, leaving the last
     * timetable in place.
     */
    private void loadTimetable() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("localLineId", busLine.getLocalLineId() + "");
        map.put("localDirection", localDirection);
        final JsonGetRequest jsonGetRequest =
                new JsonGetRequest(ApiConfig.baseUrl + "app/busLine/get_bus_plan.do" + JsonGetRequest.buildQuery(map), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // The header is refilled from the server's line, so the direction
                            // label follows the reply rather than localDirection.
                            JSONObject lineJson = jsonObject.getJSONObject("obj").getJSONObject("line");
                            Gson gson = new Gson();
                            busLine = gson.fromJson(lineJson.toString(), BusLine.class);
                            binding.lineNameText.setText(busLine.getLineName());
                            binding.directionText.setText(busLine.getLocalDirection().equals("1") ? "上行" : "下行");
                            binding.operationTimeText.setText(busLine.getOperationTime());

                            // If "shikebiao" is missing, the JSONException is caught after the
                            // header has already been updated, and the old list stays.
                            JSONArray jsonArray = jsonObject.getJSONObject("obj").getJSONArray("shikebiao");
                            timeTable = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each entry is shown with its toString form, so non-string
                                // entries are shown as their JSON text.
                                timeTable[i] = jsonArray.get(i).toString();
                            }
                            ArrayAdapter<String> adapter =
                                    new ArrayAdapter<>(activity,
                                            android.R.layout.simple_list_item_1, timeTable);
                            binding.timetableListView.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                        app.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }
}
