/*
 * Logs a user in by phone number and SMS code, and skips the form when an earlier login left a
 * user code and user id in the "config_user" preferences. The send button asks the server for a
 * code and starts a 60-second countdown that locks the button. The login button posts the
 * encrypted credentials. On success the response's "obj" fields go into preferences, the
 * LoginInfoBean and SystemGlobalVar, and the "act_from" extra decides where control goes next.
 */
package com.fenlazo.intercitybus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.RegisterActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.StorageConfig;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

public class LoginActivity extends Activity {
    SystemGlobalVar globalVar = null;    //Application Global Variable
    EditText phoneInput = null;
    EditText smsCodeInput = null;

    Button loginButton = null;
    Button secondaryButton = null;
    CheckBox autoLoginBox;
    CheckBox rememberBox;
    LoginActivity activity;
    TextView registerText;
    String cacheDir;
    LoginInfoBean loginInfo;

    @BindView(R.id.send_sms_button)
    Button btn_sendCode;

    /**
     * Runs the delayed auto-login step. It is created along with the activity, so the posted
     * Runnable runs on the main thread.
     */
    Handler handler = new Handler();

    /**
     * Sends a GET whose query holds only "phone". The loading dialog closes in both callbacks. In
     * onResponse it also closes after a JSONException, because dismissProgress sits after the
     * catch. A response with no "success" field therefore shows no toast but still closes the
     * dialog.
     */
    private void sendSmsCode() {
        globalVar.showLoading(activity);
        Map<String, String> queryParams = new HashMap<String, String>();
        try {
            queryParams.put("phone", phoneInput.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonGetRequest jsObjRequest = new JsonGetRequest(
                ApiConfig.baseUrl + "app/login/getSmsLoginCode.do" + JsonGetRequest.buildQuery(queryParams)
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        ToastUtil.show(activity, "验证码已发送");
                    } else {
                        ToastUtil.show(activity, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                globalVar.dismissProgress();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        });
        // The request goes on the shared static queue and this method returns at once; the
        // callbacks arrive later on the main thread.
        SystemGlobalVar.requestQueue.add(jsObjRequest);
    }

    /**
     * Looks up the form views, wires the register link and the login button, and ends by running
     * autoLogin. That call reads prefs and loginInfo, so both must already be set.
     */
    private void initViews() {
        cacheDir = StorageConfig.rootPath + "data/eway/yzdj";//缓存目录
        this.globalVar = (SystemGlobalVar) this.getApplicationContext();
        this.phoneInput = (EditText) this.findViewById(R.id.gonghao);
        this.smsCodeInput = (EditText) this.findViewById(R.id.smsCode);
        this.loginButton = (Button) findViewById(R.id.loginbt);
        autoLoginBox = (CheckBox) this.findViewById(R.id.zidongcb);
        rememberBox = (CheckBox) this.findViewById(R.id.jizhupsdcb);
        registerText = (TextView) this.findViewById(R.id.tv_register);

        registerText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent docIntent = new Intent(activity, RegisterActivity.class);
                startActivity(docIntent);
            }
        });
        autoLogin();
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A phone that is null, empty or only spaces stops here with a toast. Otherwise
                // login() runs with both fields exactly as typed.
                if (phoneInput.getText() == null ||
                        "".equals(phoneInput.getText().toString().trim())) {
                    Toast.makeText(activity,
                            "请输入手机号", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    login();
                }
            }
        });
    }

    /**
     * Sends phone and SMS code as JSON, AES-encrypted with a fresh key. The key goes RSA-encrypted
     * in "key". On success it stores code, phone, userid and the profile and then leaves this screen.
     */
    @SuppressLint("SimpleDateFormat") private void login() {
        globalVar.showLoading(activity);

        Map<String, String> postParams = new HashMap<String, String>();
        // If any step in this block throws, the exception is only printed. The request below is
        // still sent with whatever postParams holds by then, which may be neither "data" nor
        // "key".
        try {
            // random AES session key; the payload is AES-encrypted and the key is sent RSA-encrypted
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            // A UUID string has 36 characters. Removing its 4 dashes leaves 32 hex digits, and the
            // first 16 are kept as the key. ApiConfig.publicKey is Base64-decoded into the RSA
            // public key that wraps that key.
            PublicKey publicKey = RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey));
            String encryptedKey = RSA.encode(aesKey, publicKey);

            //POST参数
            Map<String, String> data = new HashMap<String, String>();
            data.put("phone", phoneInput.getText().toString());
            data.put("smsCode", smsCodeInput.getText().toString());
            Gson gson = new Gson();
            // The payload is a JSON object with the two string fields "phone" and "smsCode". It is
            // AES-encrypted under aesKey and sent as "data".
            String dataJson = gson.toJson(data);

            postParams.put("data", AES.encrypt(dataJson, aesKey));
            postParams.put("key", encryptedKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonPostRequest jsObjRequest = new JsonPostRequest(
                ApiConfig.baseUrl + "app/login/appLogin.do"
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        // "code" (a string) and "userid" (an int) are read from the response's
                        // "obj". If either is missing, a JSONException skips the rest of this
                        // branch, including the navigation and finish(), but the dialog is still
                        // dismissed.
                        String userCode = response.getJSONObject("obj").getString("code");//用户标识编号
                        saveStringPref("code", userCode);
                        String phone = phoneInput.getText().toString();
                        loginInfo.setPhone(phone);
                        int userid = response.getJSONObject("obj").getInt("userid");
                        loginInfo.setUserid(userid);
                        saveStringPref("phone", phone);
                        // The int is stored as text, for example 42 becomes "42", so autoLogin can
                        // parse it back.
                        saveStringPref("userid", userid + "");
                        loginInfo.saveProfile(response.getJSONObject("obj"), prefs);
                        globalVar.setLoginInfo(loginInfo);
                        globalVar.setUserCode(userCode);

                        // "MainHome", which MainActivity sends, returns result code 100, the same
                        // number as its REQUEST_CODE_LOGIN. "UserSettings" returns RESULT_OK and
                        // broadcasts "refresh" both through LocalBroadcastManager and system-wide.
                        // Any other non-empty value just finishes. With no act_from at all,
                        // MainActivity is started first.
                        String actFrom = getIntent().getStringExtra("act_from");
                        if (null != actFrom && !"".equals(actFrom)) {
                            if ("MainHome".equals(actFrom)) {
                                setResult(100);

                            } else if ("UserSettings".equals(actFrom)) {
                                setResult(RESULT_OK);
                                Intent intent = new Intent("android.intent.action.CART_BROADCAST");
                                intent.putExtra("data", "refresh");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                sendBroadcast(intent);
                                finish();
                            }
                        } else {
                            Intent docIntent = new Intent();
                            docIntent.setClass(activity, MainActivity.class);
                            startActivity(docIntent);
                        }

                        // Every success path reaches this finish(), so the login screen leaves the
                        // back stack after a login.
                        finish();
                    } else if (!success) {
                        ToastUtil.show(activity, response.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                globalVar.dismissProgress();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        }, postParams);
        SystemGlobalVar.requestQueue.add(jsObjRequest);
    }

    /**
     * Writes one string to the "config_user" preferences. commit() writes synchronously before it
     * returns, so later reads in this class see the value.
     */
    private void saveStringPref(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Opened in onCreate. Every preference read and write in this class goes through it, so it
     * must be set before initViews or saveStringPref run.
     */
    private SharedPreferences prefs;

    /*
     *自动登录，判断是否需要自动登录或者记住密码
     */
    public void autoLogin() {

        if (prefs.contains("isRemeber") && prefs.getBoolean("isRemeber", false)) {
            rememberBox.setChecked(true);
            this.phoneInput.setText(prefs.getString("number", ""));
        }
        // This value is written after the "number" one, so when both exist the field shows
        // "phone". If it was never saved, the field is set to empty.
        this.phoneInput.setText(prefs.getString("phone", ""));
        if (prefs.contains("code")) {
            if (!TextUtils.isEmpty(prefs.getString("code", "")) && prefs.contains("userid") && !TextUtils.isEmpty(prefs.getString("userid", ""))) {
                ToastUtil.show(activity, "自动登录成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //执行的业务
                        //获取保存的usercode
                        String code = prefs.getString("code", "");
                        loginInfo.setPhone(prefs.getString("phone", ""));
                        loginInfo.setNickname(prefs.getString("nickname", ""));
                        // The stored text was written from an int in login(), so for example "42"
                        // parses back to 42.
                        loginInfo.setUserid(Integer.parseInt(prefs.getString("userid", "")));
                        loginInfo.restoreProfile(prefs);
                        globalVar.setUserCode(code);
                        globalVar.setLoginInfo(loginInfo);
                        //跳转到主界面
                        Intent docIntent = new Intent();
                        docIntent.setClass(activity, MainActivity.class);
                        startActivity(docIntent);
                        finish();
                    }

                }, 1500);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        activity = this;
        // Must follow setContentView, because the binding looks up send_sms_button in the inflated
        // layout. btn_sendCode stays null until this runs.
        ButterKnife.bind(this);
        prefs = getSharedPreferences("config_user", Context.MODE_PRIVATE);//用户配置信息文件
        loginInfo = new LoginInfoBean();
        // prefs and loginInfo must be assigned before this call, because initViews runs autoLogin,
        // which reads both.
        initViews();

        // 60000 ms in total with 1000 ms ticks gives about sixty ticks. One timer is made per
        // onCreate and is reused by every send click.
        CodeCountDownTimer timer = new CodeCountDownTimer(60000, 1000);
        //获取短信验证码
        btn_sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneInput.getText() == null ||
                        "".equals(phoneInput.getText().toString().trim())) {
                    Toast.makeText(activity,
                            "请输入手机号", Toast.LENGTH_LONG).show();
                    return;
                }
                sendSmsCode();
                // The countdown starts as soon as the request is queued, whether or not the server
                // later accepts it.
                timer.start();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first BACK event is handled here; held-key repeats go to the default handling.
        // If SystemGlobalVar holds a tab host, its first tab is selected, and then the screen
        // closes and the event is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (globalVar != null && globalVar.getTabHost() != null) {
                globalVar.getTabHost().setCurrentTab(0);
                System.out.println("setCurrentTab(0)");
            }
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //安卓短信验证倒计时一分钟
    private class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btn_sendCode.setText("重新获取");
            btn_sendCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btn_sendCode.setClickable(false);
            btn_sendCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
