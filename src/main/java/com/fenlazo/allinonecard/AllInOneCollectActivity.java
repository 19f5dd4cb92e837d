/*
 * Shows the signed-in user's card for collection and sends the request to collect it. onCreate
 * inflates the binding, calls initViews to wire the back button, title and checkbox-guarded
 * collect button, and then calls loadCardList. loadCardList fetches the card list and keeps the
 * first entry's name, cardNumber and photoUrl in fields. The collect button reads cardNumber
 * through requestCollect, which encrypts the payload, posts it and on success moves on to
 * AllInOneMyCardActivity. initViews must run before loadCardList because it assigns appGlobal,
 * which supplies the user code, the loading dialog and the request queue.
 */
package com.fenlazo.allinonecard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenlazo.buscommon.R;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.AllInOneCollectBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

public class AllInOneCollectActivity extends Activity {

    /**
     * Assigned in initViews from the application context; every request method dereferences it, so
     * it must be set before any of them runs.
     */
    SystemGlobalVar appGlobal = null;
    LoginInfoBean loginInfo;
    EditText smsCodeInput = null;
    /**
     * userName, cardNumber and photoUrl stay null until loadCardList parses a response;
     * requestCollect refuses to send while cardNumber is empty.
     */
    String userName;
    String cardNumber;
    String photoUrl;
    /**
     * Set in onCreate so the anonymous listeners, where this is the listener itself, can reach the
     * activity as a Context.
     */
    AllInOneCollectActivity activityContext;
    private AllInOneCollectBinding binding;

    /**
     * GETs the card list for the current user code, shows the first card's name and loads its
     * photo, and keeps cardNumber for requestCollect.
     */
    private void loadCardList() {
        appGlobal.showLoading(activityContext);

        // GET请求
        Map<String, String> getParam = new HashMap<>();
        getParam.clear();
        getParam.put("code", appGlobal.getUserCode());

        JsonGetRequest cardListGetRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/yikatongCollect/yikatongList.do" + JsonGetRequest.buildQuery(getParam),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed before parsing, so it also closes on the 201
                        // early return and when parsing throws.
                        AllInOneCollectActivity.this.appGlobal.dismissProgress();
                        try {
                            String errorCode = response.getString("errorCode");
                            if (errorCode.equals("201")) {
                                // auth过期，重新登录
                                ToastUtil.show(activityContext, "登录状态过期，请重新登录");
                                // Returning here leaves cardNumber null, so a later tap on collect
                                // stops at the "no card number" toast in requestCollect.
                                return;
                            }
                            JSONArray cardListData = response.getJSONArray("obj");

                            int count = cardListData.length();
                            // Only the entry at index 0 is read; any further entries are ignored.
                            userName=cardListData.getJSONObject(0).getString("name");
                            cardNumber = cardListData.getJSONObject(0).getString("cardNumber");
                            photoUrl = cardListData.getJSONObject(0).getString("photoUrl");
                            binding.nameText.setText(userName);
                            // The banner image is shown both while the photo loads and if it
                            // fails, and the photo is center-cropped into the view.
                            RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.banner)
                                .error(R.mipmap.banner)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop();
                            // photoUrl is a path relative to the API base, so it is appended to
                            // baseUrl.
                            Glide.with(activityContext)
                                    .load(ApiConfig.baseUrl + photoUrl)
                                    .apply(options)
                                    .into(binding.photoImage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        ToastUtil.show(activityContext, "网络异常", Toast.LENGTH_SHORT);
                        appGlobal.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(cardListGetRequest);
    }

    /**
     * Wires the title bar and the collect button, and assigns appGlobal, which loadCardList and
     * requestCollect both depend on.
     */
    private void initViews() {
        ImageView fanhuiButton = (ImageView) findViewById(R.id.fanhui);
        TextView tvTitle = (TextView) findViewById(R.id.layout_title);

        fanhuiButton.setVisibility(View.VISIBLE);
        fanhuiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        tvTitle.setText("乘车卡领取");
        appGlobal = (SystemGlobalVar) getApplicationContext();
        smsCodeInput = (EditText) findViewById(R.id.smsCode);

        binding.collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement box is checked first and then the certificate box; each unchecked
                // box shows its own toast and stops, so requestCollect runs only when both are
                // ticked.
                boolean isYonghuxieyiChecked = binding.agreementCheckBox.isChecked();
                boolean isZhengjianChecked = binding.certificateCheckBox.isChecked();
                if(!isYonghuxieyiChecked){
                    Toast.makeText(activityContext, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!isZhengjianChecked){
                    Toast.makeText(activityContext, "请阅读并同意相关证件的使用", Toast.LENGTH_SHORT).show();
                    return;
                }
                requestCollect();
            }
        });
    }

    /**
     * Builds the hybrid-encrypted body for the collect call and posts it. A fresh AES key encrypts
     * the JSON parameters as "data", and the RSA public key encrypts that AES key as "key".
     */
    private void requestCollect() {
        // Guards against a tap before loadCardList has filled cardNumber, or after it returned
        // early.
        if (TextUtils.isEmpty(cardNumber)) {
            ToastUtil.show(activityContext, "没有获取到卡号");
            return;
        }
        appGlobal.showLoading(this);
        // 第二步：将要发送到服务器的数据用AES加密,请求参数
        Map<String, String> params = new HashMap<>();
        Map<String, String> encodeParams = new HashMap<>();

        // 第一步：公钥加密AESkey,提交虚拟参数
        try {
            // A random UUID such as 123e4567-e89b-12d3-a456-426614174000 loses its dashes and
            // becomes 32 hex characters, and the first 16, 123e4567e89b12d3, become the key. A new
            // key is made on every call.
            String AESKey = UUID.randomUUID().toString().replaceAll("-", "")
                    .substring(0, 16);// AES安全密钥
            // 公钥是固定的
            String keyString = RSA.encode(AESKey, RSA.getPublikKey(BASE64
                    .decoderByte(ApiConfig.publicKey)));

            // 第二步：将要发送到服务器的数据用AES加密,请求参数
            params.put("code", appGlobal.getUserCode());
            params.put("cardNumber", cardNumber);

            Gson gson = new Gson();
            // Serialises the map to a JSON object with the two fields code and cardNumber before
            // AES encryption.
            String dataString = gson.toJson(params);
            String eParam = AES.encrypt(dataString, AESKey);
            encodeParams.put("data", eParam);
            encodeParams.put("key", keyString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第三步：进行网络请求
        String urlString = ApiConfig.baseUrl + "app/yikatongCollect/yikatongCollect.do";

        JsonPostRequest request = new JsonPostRequest(urlString, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                boolean success = false;
                try {
                    // On success the card page is opened and this activity finishes, so Back from
                    // there does not return to the collect form.
                    if (response.getBoolean("success")) {
                        success = true;
                        Intent intent = new Intent(activityContext,
                                AllInOneMyCardActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    // On failure the server's msg field is shown as the toast text.
                    if (!success) {
                        ToastUtil.show(activityContext, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after either branch and also after a JSONException, so the loading dialog
                // never stays open.
                appGlobal.dismissProgress();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activityContext, "网络错误，登录失败！",
                        Toast.LENGTH_SHORT).show();
                appGlobal.dismissProgress();
            }
        }, encodeParams);
        SystemGlobalVar.requestQueue.add(request);

    }

    /**
     * Order matters: the binding must be inflated before initViews touches binding views, and
     * initViews must assign appGlobal before loadCardList uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under a transparent status bar while keeping the insets stable.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

        binding = AllInOneCollectBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activityContext = this;
        loginInfo = new LoginInfoBean();
        initViews();
        loadCardList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A first Back press with no repeat switches the shared tab host to its first tab, if one
     * exists, finishes this activity and consumes the event. Repeated key events fall through to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (appGlobal != null && appGlobal.getTabHost() != null) {
                appGlobal.getTabHost().setCurrentTab(0);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
