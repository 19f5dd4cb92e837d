/*
 * Runs an identity-verification screen where the user enters a name, an ID number and an SMS code.
 * The SMS button asks the server for a code using the current user's code and starts a 60-second
 * countdown on that button. Submit first checks the ID field and two agreement checkboxes, then
 * `authIdentity` validates the fields. It encrypts them as JSON with a fresh AES key, wraps that
 * key with RSA and posts both. On success the entered ID number and name go back to the caller as
 * a `RESULT_OK` result and the screen closes; `onCreate` must inflate the binding before `init`,
 * which sets `var` before any request can run.
 */
package com.fenlazo.buscommon.buscode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.utils.EncryptUtils;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.ActivityAuthIdentityBinding;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

public class AuthIdentityActivity extends Activity {
    private ActivityAuthIdentityBinding mBinding;

    LoginInfoBean loginInfoBean;

    AuthIdentityActivity context;
    /**
     * Set in `init` from the application context; both requests use it for the loading dialog and
     * the user code, and `onKeyDown` still null-checks it.
     */
    SystemGlobalVar var = null;

    EditText smsCode = null;

    @SuppressLint("SimpleDateFormat")
    private void authIdentity() {
        // The submit handler only checks the ID field, so an empty name is caught here.
        if (TextUtils.isEmpty(mBinding.nameEdit.getText().toString())) {
            ToastUtil.show(context, "请输入姓名");
            return;
        }

        if (!EncryptUtils.isIDNumber(mBinding.idNoEdit.getText().toString())) {
            ToastUtil.show(context, "请输入正确的身份证号");
            return;
        }


        // Every path that reaches the queued request dismisses this dialog in its listener.
        var.showLoading(this);
        String URLvalues = ApiConfig.baseUrl + "app/login/" + "authentication.do";
        final Map<String, String> params = new HashMap<>();
        Map<String, String> postParams = new HashMap<String, String>();

        try {
            // A UUID string has 36 characters; removing the four hyphens leaves 32 hex characters,
            // and the first 16 become the per-request AES key.
            String templateAesKey = UUID.randomUUID().toString().replaceAll("-", "");
            String aesKey = templateAesKey.substring(0, 16);
            /**使用公钥加密对称密钥*/
            String publickKey = ApiConfig.publicKey;//公钥
            // The public key is stored Base64-encoded in `ApiConfig`, so it is decoded to bytes
            // before the RSA key object is built and used to encrypt the AES key.
            String keyStr= RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(publickKey)));

            Gson gson = new Gson();
            // The four fields are serialized by Gson to one JSON object, which is then
            // AES-encrypted as a whole.
            params.put("code", var.getUserCode());
            params.put("idNo", mBinding.idNoEdit.getText().toString());/*身份证号*/
            params.put("name", mBinding.nameEdit.getText().toString());/*姓名*/
            params.put("smsCode", smsCode.getText().toString());/*验证码*/
            String json = gson.toJson(params);
            String dataStr = AES.encrypt(json, aesKey);

            // The body carries only the encrypted payload and the RSA-wrapped key the server needs
            // to decrypt it.
            postParams.put("data", dataStr);
            postParams.put("key", keyStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonPostRequest jsonPostRequest = new JsonPostRequest(URLvalues, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The result extras are read from the edit fields when the response arrives,
                    // so they reflect any edits made while the request was pending.
                    if (response.getBoolean("success")) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("idNo", mBinding.idNoEdit.getText().toString());
                        resultIntent.putExtra("name", mBinding.nameEdit.getText().toString());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else if (response.getBoolean("success") == false) {
                        ToastUtil.show(context, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after either branch and after a `JSONException`, so the dialog closes even
                // on a malformed response.
                var.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                Toast.makeText(context, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                var.dismissProgress();
            }
        }, postParams);

        SystemGlobalVar.requestQueue.add(jsonPostRequest);
    }

    /**
     * Sends only the current user's code, so the server chooses where the SMS goes; no phone
     * number is read from the screen.
     */
    private void getSmsCode() {
        var.showLoading(this);
        String URLvalues = ApiConfig.baseUrl + "app/login/" + "getSmsAuthCode.do";
        final Map<String, String> params = new HashMap<>();
        try {
            params.put("code", var.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The string from `buildQuery` is appended directly after the `.do` path.
        String querystr = JsonGetRequest.buildQuery(params);
        URLvalues += querystr;

        JsonGetRequest jsonGetRequest = new JsonGetRequest(URLvalues, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        ToastUtil.show(context, "验证码已发送");
                    } else {
                        ToastUtil.show(context, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                var.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                Toast.makeText(context, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                var.dismissProgress();
            }
        });

        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    private void init() {
        ImageView backButton = (ImageView) findViewById(R.id.fanhui);
        TextView titleView = (TextView) findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        titleView.setText("实名认证");

        // Must run before any click can trigger a request, since both requests dereference `var`.
        var = (SystemGlobalVar) getApplicationContext();

        // Looked up by id rather than through the binding; `authIdentity` reads it when building
        // the payload.
        smsCode =  findViewById(R.id.smsCode);

        mBinding.agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, YinsixieyiActivity.class);
                startActivity(intent);
            }
        });

        // Checks run in order: ID field present, user agreement checked, certificate agreement
        // checked; only when all pass does `authIdentity` do its own validation.
        mBinding.submitButton
            .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Trimming makes whitespace-only input count as empty here, while
                    // `authIdentity` validates the untrimmed text.
                    if (mBinding.idNoEdit.getText() != null && !"".equals(mBinding.idNoEdit.getText().toString().trim())) {
                        if (mBinding.userAgreementCheckBox.isChecked()) {
                            if (mBinding.certificateCheckBox.isChecked()) {
                                authIdentity();
                            } else {
                                Toast.makeText(context, "请阅读并同意相关证件的使用", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "请输入身份证号码 姓名", Toast.LENGTH_LONG).show();
                    }

                }
            });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // The binding must exist before `init`, which attaches listeners through it.
        mBinding = ActivityAuthIdentityBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        context = this;
        loginInfoBean = new LoginInfoBean();
        init();

        //控制 获取验证码按钮
        MyCountDownTimer myCountDownTimer = new MyCountDownTimer(60000, 1000);
        mBinding.smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSmsCode();
                // The countdown starts as soon as the request is queued, whether or not the code
                // is actually sent.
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
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            // When a tab host is registered, it is switched to its first tab before this screen
            // closes.
            if (var != null && var.getTabHost() != null) {
                var.getTabHost().setCurrentTab(0);
            }
            finish();
            // Returning true consumes the back key so the default handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Drives the SMS button's label and clickability; it touches `mBinding` directly, so it only
     * works while the screen's binding exists.
     */
    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Makes the button usable again once the full countdown has elapsed.
            mBinding.smsButton.setText("重新获取");
            mBinding.smsButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mBinding.smsButton.setClickable(false);
            // Integer division floors the remaining time, e.g. 59999 ms shows "59秒" and 999 ms
            // shows "0秒" before `onFinish` restores the button.
            mBinding.smsButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }

}
