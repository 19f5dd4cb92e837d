/*
 * Logs a user in with a phone number and an SMS code. The send button requests a code by GET and
 * starts a 60-second countdown that keeps the button unclickable. The login button checks the
 * form, then posts the phone and code AES-encrypted under a fresh key, which is itself
 * RSA-encrypted. On success the server's code and userid, the phone and a derived card number are
 * saved to "config_user" preferences and SystemGlobalVar, and the "act_from" extra decides the
 * next screen. When a code and userid are already saved, initViews restores them and opens
 * MainActivity without sending a request.
 */
package com.fenlazo.buscommon;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.LoginBinding;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.ApiConfig;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

public class LoginActivity  extends Activity
{
    private LoginBinding binding;
    private SharedPreferences prefs;
    LoginActivity activity ;
    SystemGlobalVar globalVar = null;
    EditText  phoneEdit    = null;
    EditText  smsCodeEdit = null;
    Button    loginButton  = null;
    Button    spareButton  = null;
    CheckBox rememberPwdCheckBox;//历史密码记忆
    CheckBox autoLoginCheckBox;// 自动登陆
    TextView registerView;// 注册
    /**
     * The handler is created while the activity is constructed on the main thread, so the delayed
     * auto-login runnable runs on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * One instance is filled either from the login response or from saved preferences, then handed
     * to SystemGlobalVar.
     */
    LoginInfoBean loginInfo ;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = LoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;
        // prefs must be set before initViews, because initViews calls autoLoginIfSaved, which
        // reads these preferences.
        prefs = getSharedPreferences("config_user",MODE_PRIVATE);
        loginInfo = new LoginInfoBean();

        // initViews also assigns globalVar, which sendSmsCode, loginWithServer and onKeyDown rely
        // on.
        initViews();

        //短信验证按钮事件监听
        final CountDownTimer timer = new SmsCodeTimer(60000, 1000);
        binding.sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //手机号为空, 提示并退出
                if((phoneEdit.getText() == null) || ("".equals(phoneEdit.getText().toString().trim()))){
                    Toast.makeText(activity, "请输入手机号", Toast.LENGTH_LONG).show();
                    return;
                }
                // The countdown starts as soon as the request is queued, whether or not the server
                // later reports success.
                sendSmsCode();
                timer.start();
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 按返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // 如果返回的是首页账户页面,返回到首页
            if(globalVar != null && globalVar.getTabHost() != null){
                // The tab host switches to its first tab before this screen closes, so the host
                // shows that tab afterwards.
                globalVar.getTabHost().setCurrentTab(0);
            }
            finish();
            // Returning true consumes the back key, so the default back handling does not run as
            // well. Only the first key-down of a press, with repeat count 0, reaches this branch.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drives the send button label. During the count the button is unclickable and shows whole
     * seconds left; for example, 45300 ms left shows "45秒". At the end it becomes clickable again
     * with a resend label.
     */
    private class SmsCodeTimer extends CountDownTimer{
        public SmsCodeTimer(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish(){
            binding.sendSmsButton.setText("重新获取");
            binding.sendSmsButton.setClickable(true);
        }
        @Override
        public void onTick(long millisUntilFinished){
            binding.sendSmsButton.setClickable(false);
            binding.sendSmsButton.setText(millisUntilFinished / 1000 +"秒");
        }
    }

    private void sendSmsCode(){
        // Both the response and error listeners dismiss the loading indicator. In the response
        // path the dismiss comes after the catch, so a reply lacking "success" or "msg" still
        // closes it.
        globalVar.showLoading(LoginActivity.this);
        HashMap<String,Object> itemMap = new HashMap<String, Object>();
        try {
            itemMap.put("phone", phoneEdit.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String tempUrl = ApiConfig.baseUrl+"app/login/getSmsLoginCode.do";
        // The phone is sent as a query parameter that buildQuery appends to the URL, not in a
        // request body.
        JsonGetRequest loginRequest = new JsonGetRequest(tempUrl+JsonGetRequest.buildQuery(itemMap),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            if(response.getBoolean("success")){
                                ToastUtil.show(activity, "验证码已发送");
                            }
                            else
                            {
                                ToastUtil.show(activity, response.getString("msg"));
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                        globalVar.dismissProgress();
                    }
                });
        //此次请求不设置TAG
        SystemGlobalVar.requestQueue.add(loginRequest);
    }

    // 初始化控件
    private void initViews()
    {
        // globalVar is assigned here rather than in onCreate, so any code using it must run after
        // initViews.
        globalVar = (SystemGlobalVar) getApplicationContext();
        phoneEdit = (EditText) findViewById(R.id.gonghao);
        smsCodeEdit = (EditText) findViewById(R.id.smsCode);
        loginButton = (Button) findViewById(R.id.loginbt);
        autoLoginCheckBox = (CheckBox) findViewById(R.id.zidongcb);
        rememberPwdCheckBox = (CheckBox) findViewById(R.id.jizhupsdcb);
        registerView = (TextView) findViewById(R.id.tv_register);
        registerView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        registerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, RegisterActivity.class);
                startActivity(intent);
            }
        });

        // This runs after the views above are looked up, because it writes into phoneEdit and
        // rememberPwdCheckBox. It can schedule the jump to MainActivity before the listeners below
        // are even set.
        autoLoginIfSaved();
        // 隐私协议点击事件
        binding.privacyAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, YinsixieyiActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checks run in order: phone, SMS code, then agreement box. The first failure
                // shows its toast and returns, so the server call is made only when all three
                // pass.
                if((phoneEdit.getText() == null) || ("".equals(phoneEdit.getText().toString().trim())))
                {
                    Toast.makeText(activity, "请输入手机号", Toast.LENGTH_LONG).show();
                    return;
                }
                if(TextUtils.isEmpty(smsCodeEdit.getText().toString()))
                {
                    Toast.makeText(activity, "请输入验证码", Toast.LENGTH_LONG).show();
                    return;
                }
                if(!binding.agreeCheckBox.isChecked()){
                    Toast.makeText(activity, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                    return;
                }
                else{

                    loginWithServer();
                }
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void loginWithServer()
    {
        // 请求服务器
        {
            {
                globalVar.showLoading(activity);

                String data;
                String key;
                HashMap<String,Object> itemMap = new HashMap<String, Object>();
                HashMap<String, String> params = new HashMap<String, String>();
                try
                {
                    // 随机生成16位的AES密钥
                    String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
                    // 用RSA公钥加密AES密钥
                    key = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));

                    // aesKey is the first 16 of the 32 hex characters of a dashless random UUID,
                    // and a new one is made on each login. ApiConfig.publicKey is Base64 text,
                    // decoded to bytes and built into an RSA public key, which encrypts aesKey
                    // into key.
                    itemMap.put("phone", phoneEdit.getText().toString());
                    itemMap.put("smsCode", smsCodeEdit.getText().toString());
                    // The payload is JSON holding just the keys phone and smsCode, and it is
                    // AES-encrypted with aesKey on the next line.
                    String json = (new Gson()).toJson(itemMap);
                    data = AES.encrypt(json, aesKey);
                    // The request body carries only the two encrypted fields, data and key.
                    params.put("data", data);
                    params.put("key", key);
                }
                catch (Exception e)
                {
                    // An exception anywhere above leaves params empty, because both puts
                    // come last. The request is still posted with no fields.
                    e.printStackTrace();
                }

                String tempUrl = ApiConfig.baseUrl+"app/login/appLogin.do";
                JsonPostRequest loginRequest = new JsonPostRequest(tempUrl,
                        // 响应成功
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                try
                                {
                                    if(response.getBoolean("success"))
                                    {
                                        // 登录成功后记录登陆信息
                                        String code = response.getJSONObject("obj").getString("code");
                                        // This code is what autoLoginIfSaved later checks for; it
                                        // is also set as the user code in SystemGlobalVar.
                                        saveString("code", code);
                                        // 保存用户信息
                                        String phone = phoneEdit.getText().toString();
                                        loginInfo.setPhone(phone);
                                        Integer userid = response.getJSONObject("obj").getInt("userid");
                                        loginInfo.setUserid(userid);
                                        //设置乘车卡号
                                        DecimalFormat df = new DecimalFormat("0000000000");
                                        // This is the same derivation used in
                                        // BusCodeChongzhiActivity: userid 42 gives
                                        // "3708010000000042". An int has at most ten digits, so a
                                        // non-negative id always yields the six prefix digits plus
                                        // exactly ten more.
                                        String cardNo = "370801"+df.format(userid);

                                        //更新数据信息
                                        saveString("phone", phone);
                                        // autoLoginIfSaved checks or reads these preference keys
                                        // (code, phone, userid, cardNo), so renaming one breaks
                                        // the saved-login restore. userid is stored as a string
                                        // and parsed back there.
                                        saveString("userid", ""+userid);
                                        saveString("cardNo", ""+cardNo);
                                        loginInfo.saveProfile(response.getJSONObject("obj"), prefs);
                                        //保存用户信息到全局变量
                                        globalVar.setLoginInfo(loginInfo);
                                        globalVar.setUserCode(code);
                                        //设置乘车卡号
                                        globalVar.setCardNo(cardNo);

                                        // 登陆成功,无来源页面时跳转到主页
                                        if ((getIntent().getStringExtra("act_from") == null)
                                                || ("".equals(getIntent().getStringExtra("act_from"))))
                                        {
                                            // This path runs when act_from is absent or empty, so
                                            // the app opens MainActivity. Otherwise, finish()
                                            // below returns to the caller.
                                            Intent intent = new Intent(activity, MainActivity.class);
                                            startActivity(intent);
                                        }
                                        else{
                                            // MainHome callers get result code 100 and
                                            // UserSettings callers get RESULT_OK. Any other
                                            // act_from value sets no result but still triggers the
                                            // broadcast.
                                            if("MainHome".equals(getIntent().getStringExtra("act_from"))){
                                                setResult(100);
                                            }
                                            if("UserSettings".equals(getIntent().getStringExtra("act_from"))){
                                                setResult(RESULT_OK);
                                            }
                                            //广播通知刷新
                                            Intent intent= new Intent ("android.intent.action.CART_BROADCAST");
                                            intent.putExtra("data","refresh");
                                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                            // The same intent goes both to in-process receivers
                                            // through LocalBroadcastManager and out as a normal
                                            // broadcast, so receivers registered either way get
                                            // the refresh.
                                            sendBroadcast(intent);
                                        }
                                        // finish() runs after every successful login, in both
                                        // navigation branches.
                                        finish();
                                    }
                                    else if(!response.getBoolean("success"))
                                    {
                                        // The server's msg is shown, and the form stays filled so
                                        // the user can retry.
                                        ToastUtil.show(activity, response.getString("msg"));
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                // This sits after the catch, so the indicator closes on success,
                                // on a server failure and on a malformed reply.
                                globalVar.dismissProgress();
                            }
                        },
                        // 响应失败
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                                globalVar.dismissProgress();
                            }
                        }, params);
                //此次请求不设置TAG
                SystemGlobalVar.requestQueue.add(loginRequest);
            }
        }
    }

    // 正常情况下保存一个数据
    private void saveString(String key,String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so each value is stored before the next saveString call
        // in the login handler.
        editor.commit();
    }

    public void autoLoginIfSaved()
    {
        // 判断记住密码多选框的状态
        if (prefs.contains("isRemeber") && prefs.getBoolean("isRemeber", false))
        {
            // 设置默认是记录密码状态
            rememberPwdCheckBox.setChecked(true);
            phoneEdit.setText(prefs.getString("number",""));
        }

        // This replaces the phone set from "number" above, so the field always ends with the saved
        // "phone" value, or empty text if none was saved.
        phoneEdit.setText(prefs.getString("phone",""));

        // 判断是否已保存登录信息
        if (prefs.contains("code") && !TextUtils.isEmpty(prefs.getString("code", "")) &&
                prefs.contains("userid") && !TextUtils.isEmpty(prefs.getString("userid", "")))
        {
            // Both code and userid must be present and non-empty to get here. The toast shows at
            // once, while the restore and navigation wait 1500 ms.
            ToastUtil.show(activity, "自动登录成功");
            // 延迟1.5秒跳转
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    String code = prefs.getString("code", "");
                    loginInfo.setPhone(prefs.getString("phone", ""));
                    loginInfo.setNickname(prefs.getString("nickname", ""));
                    // userid was saved as a decimal string by the login handler and is turned back
                    // into an int here.
                    loginInfo.setUserid(Integer.parseInt(prefs.getString("userid", "")));
                    loginInfo.restoreProfile(prefs);
                    globalVar.setUserCode(code);
                    globalVar.setLoginInfo(loginInfo);
                    // cardNo is read from preferences rather than rebuilt from userid; the login
                    // handler stored the derived value.
                    globalVar.setCardNo(prefs.getString("cardNo", ""));
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 1500);
        }


    }
}
