/*
 * Shows a pushed notification whose title, content and oaId arrive as a JSON string in the data
 * extra. When a user id is stored under userid in the config_user preferences, it also posts that
 * user id and oaId to the appViewOa endpoint, ignoring both the response and any error. prefs and
 * requestQueue must be set before requestDetail runs, and onCreate sets them in that order.
 */
package com.fenlazo.intercitybus.oanotify;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenlazo.intercitybus.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

public class PushDetailActivity extends Activity {

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.ok)
    Button ok;
    @BindView(R.id.back_button)
    ImageView fanhui;
    @BindView(R.id.title_text)
    TextView tv_title;
    @BindView(R.id.content_text)
    TextView tv_content;
    RequestQueue requestQueue;
    private SharedPreferences prefs;
    SystemGlobalVar globalVar = SystemGlobalVar.getInstance();
    PushDetailActivity activity;
    String oaId = "";


    /**
     * Looks up again the views ButterKnife has already bound, and wires the back button to close
     * the screen.
     */
    private void initViews() {
        title = (TextView) findViewById(R.id.title);
        title.setText("通知详情");
        ok = (Button) findViewById(R.id.ok);
        fanhui = (ImageView) findViewById(R.id.back_button);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }
        });
    }
    private void requestDetail(){
        // userid is read fresh from prefs; oaId is still "" if the data extra could not be parsed.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", prefs.getString("userid", ""));
        params.put("oaId",oaId);
        JsonPostRequest postRequest = new JsonPostRequest(ApiConfig.baseUrl + "a/oa/oaNotify/appViewOa",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, params);
        requestQueue.add(postRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_detail);
        activity = this;
        // Binding must come after setContentView so the annotated views exist in the layout.
        ButterKnife.bind(PushDetailActivity.this);
        prefs = getSharedPreferences("config_user", MODE_PRIVATE);
        initViews();
        String result = getIntent().getStringExtra("data");
        System.err.println("PushDetailActivity获取的数据:"+result);
        requestQueue = Volley.newRequestQueue(activity);
        // Each getString parses the data string again; a missing key throws and skips the later
        // assignments. For example, a payload with title and content but no oaId shows both texts
        // and leaves oaId as "".
        try{
            tv_title.setText(new JSONObject(result).getString("title"));
            tv_content.setText(new JSONObject(result).getString("content"));
            oaId = new JSONObject(result).getString("oaId");
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The view request is sent only for a non-empty stored user id; otherwise a toast reports
        // that no one is logged in.
        if(prefs.getString("userid", "") != null && !"".equals(prefs.getString("userid", ""))){
            requestDetail();
        }else{
            ToastUtil.show(activity, "没有登录!", Toast.LENGTH_SHORT);
        }

    }

}
