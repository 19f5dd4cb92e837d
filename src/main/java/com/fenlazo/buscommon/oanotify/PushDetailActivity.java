/*
 * Shows a notice delivered by push, taking the title, content and oaId from a JSON string passed
 * in the "data" intent extra. If a user id is saved in the "config_user" preferences, it posts
 * that id and the oaId to the appViewOa endpoint through a request queue owned by this activity.
 * Without a saved user id, only a toast is shown.
 */
package com.fenlazo.buscommon.oanotify;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;

import java.util.HashMap;
import java.util.Map;

import com.fenlazo.buscommon.databinding.ActivityPushDetailBinding;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

import config.ApiConfig;

public class PushDetailActivity extends Activity {
    SystemGlobalVar globalVar = SystemGlobalVar.getInstance();
    private ActivityPushDetailBinding binding;
    RequestQueue requestQueue;
    PushDetailActivity activity;
    private SharedPreferences prefs;
    /**
     * Stays empty if the pushed JSON cannot be parsed or lacks an oaId.
     */
    String oaId = "";

    private void initViews() {
        TextView header = (TextView) findViewById(R.id.title);
        header.setText("通知详情");
        binding.titleBar.backButton.setVisibility(View.VISIBLE);

        binding.titleBar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void fetchOaDetail(){
        Map<String, String> params = new HashMap<String, String>();
        // The saved user id comes from the same preferences key that onCreate checks before
        // calling this method.
        params.put("userId", prefs.getString("userid", ""));
        params.put("oaId", oaId);

        JsonPostRequest request = new JsonPostRequest(ApiConfig.baseUrl + "a/oa/oaNotify/appViewOa", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, params);

        // requestQueue is created in onCreate before this method is called, so it must not be
        // called earlier.
        requestQueue.add(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPushDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        prefs = getSharedPreferences("config_user", MODE_PRIVATE);

        initViews();

        String data = getIntent().getStringExtra("data");
        System.err.println("PushDetailActivity获取的数据:" + data);

        requestQueue = Volley.newRequestQueue(activity);
        try {
            // Each field parses the data string again. A JSONException on one field skips the
            // fields after it, so a failed title leaves both the content and oaId unset.
            binding.titleText.setText(new JSONObject(data).getString("title"));
            binding.contentText.setText(new JSONObject(data).getString("content"));
            oaId = new JSONObject(data).getString("oaId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The detail request is sent only when a non-empty user id is stored. Otherwise the user
        // is told they are not logged in.
        if(prefs.getString("userid", "") != null && !"".equals(prefs.getString("userid", ""))){
            fetchOaDetail();
        }else ToastUtil.show(activity, "没有登录!", Toast.LENGTH_SHORT);
    }


}
