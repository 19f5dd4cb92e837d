/*
 * Runs a real-name identity check: the user enters a name, an ID number and an SMS code, and the
 * result goes back to the calling screen. The send-code button fetches an SMS code for the current
 * user code with a GET request and starts a 60-second countdown that locks the button. The submit
 * button checks the inputs, then builds a JSON of code, idNo, name and smsCode. It encrypts that
 * JSON with a random AES key, encrypts the key with the configured RSA public key, and POSTs both.
 * The application-wide globalVar, set in init, supplies the user code, the loading indicator and
 * the request queue, so init must run before any click.
 */
package com.fenlazo.intercitybus.buscode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.buscommon.buscode.utils.EncryptUtils;
import com.fenlazo.intercitybus.R;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.StorageConfig;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

public class AuthIdentityActivity extends Activity {

    /**
     * Holds this activity so the anonymous listeners can show toasts with it.
     */
    AuthIdentityActivity context;
    String configFileDir;
    /**
     * Stays null until init casts the application context; onKeyDown checks for null because of
     * this.
     */
    SystemGlobalVar globalVar = null;
    /**
     * Not bound by ButterKnife; init assigns it with findViewById.
     */
    EditText smsCode = null;
    @BindView(R.id.et_idNo)
    EditText etIdNo;
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.btn_auth)
    Button btnAuth;
    LoginInfoBean loginInfoBean;
    @BindView(R.id.btn_sendCode)
    Button btn_sendCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_authidentity);
        this.context = this;
        // Must follow setContentView so the views exist, and precede init, which attaches a
        // listener to btnAuth.
        ButterKnife.bind(this);
        loginInfoBean = new LoginInfoBean();

        init();
        //60秒的倒计时，点击发送验证码时开始
        MyCountDownTimer myCountDownTimer = new MyCountDownTimer(60000, 1000);
        // Every click sends a request and restarts the countdown whatever the response; onTick
        // makes the button unclickable, so repeat clicks are blocked until onFinish.
        btn_sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSmsCode();
                myCountDownTimer.start();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // Before closing, switches the shared tab host back to its first tab when one is
            // registered.
            if (globalVar != null && globalVar.getTabHost() != null) {
                globalVar.getTabHost().setCurrentTab(0);
                System.out.println("setCurrentTab(0)");
            }

            finish();
            // Returning true consumes the back press, so the default handling does not run as
            // well.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Drives the send-code button's label and clickability; the instance made in onCreate is
     * reused on each click.
     */
    private class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.  计时毫秒数，间隔毫秒数(即每隔这个毫秒数会走一次ontick）
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override

        public void onFinish() {
            // Re-enables the button once the full interval has elapsed.
            btn_sendCode.setText("重新获取");
            btn_sendCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btn_sendCode.setClickable(false);
            // Integer division truncates: 45300 ms left shows "45秒".
            btn_sendCode.setText(millisUntilFinished / 1000 + "秒");
        }

    }

    /**
     * 获取验证码
     */
    private void getSmsCode() {
        // Both the success and the error listener dismiss this indicator.
        this.globalVar.showLoading(this);
        Map<String, String> params = new HashMap<>();
        // If getUserCode throws, the trace is printed and the request goes out without a code
        // parameter.
        try {
            params.put("code", globalVar.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The user code travels as a query string built by buildQuery.
        String url = ApiConfig.baseUrl + "app/login/getSmsAuthCode.do" + JsonGetRequest.buildQuery(params);
        JsonGetRequest objectGetRequest = new JsonGetRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "success" or "msg" field throws JSONException, which is
                            // caught; dismissProgress still runs after the catch.
                            if (response.getBoolean("success")) {
                                ToastUtil.show(context, "验证码已发送");
                            } else {
                                ToastUtil.show(context,response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        });
        // The request runs asynchronously on the shared queue; the listeners are called later.
        SystemGlobalVar.requestQueue.add(objectGetRequest);
    }

    /**
     * 进行实名认证
     */
    @SuppressLint("SimpleDateFormat")
    private void authIdentity() {
        // The name only has to be non-empty, while the ID number must pass
        // EncryptUtils.isIDNumber. Either failure returns before any loading indicator is shown.
        if (TextUtils.isEmpty(etName.getText().toString())) {
            ToastUtil.show(context,"请输入姓名");
            return;
        }

        if (!EncryptUtils.isIDNumber(etIdNo.getText().toString())) {
            ToastUtil.show(context,"请输入正确的身份证号");
            return;
        }
        this.globalVar.showLoading(this);
        Map<String, String> params = new HashMap<>();
        Map<String, String> postParams = new HashMap<>();
        // If any step in this block throws, the trace is printed and postParams is still posted,
        // possibly empty or partial.
        try {
            // 随机生成16位AES密钥
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);

            // 用RSA公钥加密AES密钥
            String encryptedKey = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));

            // All four values are read as plain strings from the fields and the global user code.
            params.put("code", this.globalVar.getUserCode());
            params.put("idNo", etIdNo.getText().toString());
            params.put("name", etName.getText().toString());
            params.put("smsCode", smsCode.getText().toString());

            Gson gson = new Gson();
            // Serialises the map into a flat JSON object of string fields, which becomes the AES
            // plaintext.
            String dataJson = gson.toJson(params);
            // 用AES密钥加密请求数据
            postParams.put("data", AES.encrypt(dataJson, aesKey));
            // The RSA-encrypted key goes with the ciphertext so the receiving side can recover the
            // AES key.
            postParams.put("key", encryptedKey);

        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/login/authentication.do";
        JsonPostRequest postRequest = new JsonPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On success, idNo and name are handed back to the caller through the
                            // result intent.
                            if (response.getBoolean("success")) {
                                Intent intent = new Intent();
                                intent.putExtra("idNo", etIdNo.getText().toString());
                                intent.putExtra("name", etName.getText().toString());
                                setResult(RESULT_OK, intent);//返回结果标识
                                finish();
                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(context,response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after either branch and after finish, so the indicator is always
                        // dismissed once a parseable or unparseable response arrives.
                        globalVar.dismissProgress();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        }, postParams);
        SystemGlobalVar.requestQueue.add(postRequest);
    }

    /**
     * Wires the header back arrow and title, resolves globalVar and the SMS field, and attaches
     * the submit handler.
     */
    private void init() {
        ImageView fanhui = (ImageView) findViewById(R.id.fanhui);
        TextView layout_title = (TextView) findViewById(R.id.layout_title);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthIdentityActivity.this.finish();
            }
        });
        layout_title.setText("实名认证");

        configFileDir = StorageConfig.rootPath + "data/eway/yzdj";
        // Requires the application class to be SystemGlobalVar, or the cast throws.
        globalVar = (SystemGlobalVar) getApplicationContext();
        smsCode = (EditText) this.findViewById(R.id.smsCode);
        // 提交实名认证
        btnAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checks that the ID field is non-blank here; authIdentity does the name and
                // ID-format checks.
                if (etIdNo.getText() == null
                        || "".equals(etIdNo.getText().toString().trim())) {
                    Toast.makeText(context, "请输入身份证号码 姓名", Toast.LENGTH_LONG).show();
                } else {
                    authIdentity();
                }
            }
        });
    }


}
