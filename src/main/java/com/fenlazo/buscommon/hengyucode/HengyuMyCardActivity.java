/*
 * Shows one card's number and balance, opens the recharge, ride-record, recharge-record and notice
 * screens, and runs a refund that needs Alipay authorization first. onCreate reads the card number
 * from the launching intent, shows it, then loads the balance and wires the buttons. A refund runs
 * as a fixed chain: a confirm dialog, then a refund-type list, then requestAliAuth, then AuthTask
 * on a worker thread, then the handler back on the main thread, then requestAliUserInfo and
 * finally submitRefund. Each step starts only from the previous step's success callback, and all
 * of them read the shared cardNo and app fields.
 */
package com.fenlazo.buscommon.hengyucode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import alipay.AlipayResult;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.HengyuMyCardBinding;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.encryptionutil.SignUtil;

import config.ApiConfig;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

public class HengyuMyCardActivity extends Activity {

    /**
     * Same object as this, assigned in onCreate; the anonymous listeners, dialogs and toasts use
     * it as their Context, so it must be set before any of them can fire.
     */
    HengyuMyCardActivity activity;
    /**
     * Cast from the application context in onCreate; every request method uses it for the user
     * code and for showing or dismissing the loading indicator.
     */
    SystemGlobalVar app = null;
    ImageView backButton;
    private HengyuMyCardBinding binding;
    ListView listView = null;
    List<Map<String, Object>> dataList = new ArrayList<>();

    /**
     * Read from the "cardNo" intent extra and may be null when the extra is absent; it is
     * forwarded to the child screens and is the only card identity sent with the balance and
     * refund requests.
     */
    String cardNo;


    /**
     * Kept as a field so the item listener, which is built before the dialog object exists, can
     * reach the refund-type dialog and dismiss it after a choice.
     */
    AlertDialog refundDialog;




    /**
     * Built with the no-argument constructor while the activity is constructed, so it binds to the
     * main thread's looper; the worker thread in requestAliAuth posts here so the follow-up
     * request and toasts run on the UI thread. What 101 carries an auth code, 102 an error
     * message.
     */
    public Handler handler = new Handler() {

        /*
         * 当有消息发送出来的时候就执行Handler的这个方法
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    //授权成功
                    String authCode = msg.obj.toString();
                    requestAliUserInfo(authCode);
                    break;
                case 102:
                    String errorMsg = msg.obj.toString();
                    ToastUtil.show(activity, "失败！   " + errorMsg);
                    break;
            }
        }
    };

    /**
     * 获取支付宝授权信息并发起授权
     */
    private void requestAliAuth() {
        // The indicator shown here is dismissed at the end of onResponse, as soon as the server
        // answers, which is before the Alipay authorization on the worker thread has finished.
        app.showLoading(activity);
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("code", app.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = ApiConfig.baseUrl + "app/login/getAliAuth.do";
        JsonGetRequest jsonGetRequest = new JsonGetRequest(url + JsonGetRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success") == true) {
                        // The "obj" string is passed unchanged to authV2 as its authorization
                        // info.
                        final String orderInfo = response.getString("obj");
                        Runnable authRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // 构造AuthTask对象
                                AuthTask authTask = new AuthTask(activity);
                                // 调用授权接口，获取授权结果
                                Map<String, String> result = authTask.authV2(orderInfo, true);
                                AlipayResult authResult = new AlipayResult(result, true);
                                String resultStatus = authResult.getResultStatus();

                                // 判断resultStatus 为“9000”且result_code
                                // 为“200”则代表授权成功
                                Message msg = new Message();
                                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                                    msg.what = 101;
                                    msg.obj = authResult.getAuthCode();
                                } else {
                                    // 其他状态值则为授权失败
                                    msg.what = 102;
                                    msg.obj = authResult.getMessage();
                                }
                                // Every outcome, success or not, posts exactly one message, so the
                                // handler always learns the result.
                                handler.sendMessage(msg);
                            }

                        };
                        // 在子线程中调用授权接口
                        Thread authThread = new Thread(authRunnable);
                        authThread.start();
                    } else if (response.getBoolean("success") == false) {
                        ToastUtil.show(activity, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                app.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                app.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    /**
     * 获得userId
     * @param authCode
     */
    private void requestAliUserInfo(String authCode) {
        // Reached only from handler case 101; it shows no indicator of its own but dismisses the
        // shared one in both callbacks.
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("code", app.getUserCode());
            params.put("auth_code",authCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = ApiConfig.baseUrl + "app/login/getAliUserInfo.do";
        JsonGetRequest jsonGetRequest = new JsonGetRequest(url + JsonGetRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.dismissProgress();
                try {
                    if (response.getBoolean("success") == true) {
                        String userId = response.getJSONObject("obj").getString("userId");
                        // "1" is the only payType ever passed, matching the single Alipay entry in
                        // the refund-type list; the Alipay userId becomes the refund account.
                        submitRefund("1",userId);
                    } else if (response.getBoolean("success") == false) {
                        ToastUtil.show(activity, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                app.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    /**
     * 请求卡余额
     */
    private void loadCardBalance() {
        app.showLoading(activity);
        Map<String, String> headerParams = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        try {
            // Cuts the millisecond time to its first ten digits, i.e. whole seconds for current
            // clock values: 1234567890123 becomes "1234567890".
            String timestamp = ("" + new Date().getTime()).substring(0, 10);
            String issuer = ApiConfig.issuer;
            params.put("issuer", issuer);
            params.put("timestamp", timestamp);
            params.put("cardno", cardNo);
            params.put("ctype", "2");

            // Only issuer, timestamp and cardno are signed, in this fixed order; ctype is sent but
            // not signed, so changing the order or adding fields here changes the signature the
            // server checks.
            String signstr = "issuer=" + issuer + "&" + "timestamp=" + timestamp + "&cardno=" + cardNo;
            LogUtil.i(signstr);
            // The sign string's bytes, in the platform default charset, are hex-encoded before
            // signing with ApiConfig.signKey.
            params.put("sign", SignUtil.sign(ApiConfig.signKey, Hex.toHexString(signstr.getBytes())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsonParams = new JSONObject(params);
        LogUtil.i(jsonParams.toString());
        String url = ApiConfig.baseUrl + "yktService/qrBalance/v1";

        // Unlike the other requests, this goes through ApiClient as a raw JSON body rather than
        // through the shared Volley queue.
        ApiClient.getInstance().post(activity, url, jsonParams.toString(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                app.dismissProgress();
                try {
                    // Only code "0000" updates the balance text; any other code shows the server's
                    // message and leaves the text as it was.
                    if (result.getString("code").equals("0000")) {
                        String balance = result.getString("balance");
                        binding.balanceText.setText(balance);
                    }
                    else{
                        ToastUtil.show(HengyuMyCardActivity.this.activity, result.getString("message"));
                    }
                } catch (JSONException e) {
                    // A response missing "code", "balance" or "message" is rethrown unchecked
                    // instead of being printed, after the indicator has already been dismissed.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                app.dismissProgress();
                Log.e("TAG", "onFailure: " + (e != null ? e.getMessage() : "") + System.lineSeparator() + "错误信息" + System.lineSeparator());
            }
        });
    }

    /**
     * 设置按钮点击事件
     */
    private void setupClickListeners() {
        binding.rechargeButton.setOnClickListener(v -> {
            Intent intent = new Intent(activity, HengyuCodeRechargeActivity.class);
            intent.putExtra("cardNo",cardNo);
            startActivity(intent);
        });

        binding.rideRecordButton.setOnClickListener(v -> {
            Intent intent1 = new Intent(activity, HengyuCodeChengcheRecordActivity.class);
            intent1.putExtra("cardNo",cardNo);
            startActivity(intent1);
        });

        binding.rechargeRecordButton.setOnClickListener(v -> {
            Intent intent1;
            // A non-empty user code is taken as being logged in; otherwise the user is sent to
            // LoginActivity with "act_from" set to "UserSettings".
            if (!TextUtils.isEmpty(app.getUserCode())) {
                intent1 = new Intent(activity, HengyuCodeChongzhiRecordActivity.class);
                intent1.putExtra("cardNo", cardNo);
            } else {
                intent1 = new Intent(activity, LoginActivity.class);
                intent1.putExtra("act_from", "UserSettings");
            }
            startActivity(intent1);
        });

        binding.noticeButton.setOnClickListener(v -> {
            Intent intent2 = new Intent(activity, NoticeDetailActivity.class);
            intent2.putExtra("layoutTitle", "用户须知");
            intent2.putExtra("jumpUrl", ApiConfig.baseUrl + "/app/privacy/chengchema_guide.do");
            startActivity(intent2);
        });

        // The positive button ("我再想想") only closes the prompt; the refund continues only through
        // the negative button ("残忍退卡").
        binding.refundButton.setOnClickListener(v -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
            builder1.setTitle("提示");
            builder1.setMessage("退卡后您将不能继续享受刷手机乘公交的便捷服务，预计7日内到账。");
            builder1.setPositiveButton("我再想想", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder1.setNegativeButton("残忍退卡", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] refundTypes = new String[]{"支付宝退款"};
                    // 退款方式选择
                    AlertDialog.Builder refundTypeBuilder = new AlertDialog.Builder(activity);
                    refundTypeBuilder.setTitle("请选择退款方式");
                    //    指定下拉列表的显示数据
                    //    设置一个下拉的列表选择项
                    refundTypeBuilder.setItems(refundTypes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(activity, refundTypes[which], Toast.LENGTH_SHORT).show();
                            // Index 0 is the only item, so any pick starts Alipay authorization; a
                            // new refund type would need both an entry in refundTypes and its own
                            // branch here.
                            if (which == 0) {
                                requestAliAuth();
                            }
                            refundDialog.dismiss();
                        }
                    });
                    refundDialog = refundTypeBuilder.create();
                    refundDialog.show();
                }
            });
            builder1.show();
        });
    }

    /**
     * 申请退款
     * @param payType
     * @param userId
     */
    private void submitRefund(String payType, String userId){
        // Checked here, at the end of the chain, so authorization can complete and the refund
        // still stop when the intent carried no card number.
        if (TextUtils.isEmpty(cardNo)) {
            ToastUtil.show(activity, "没有获取到卡号");
            return;
        }
        app.showLoading(this);
        Map<String, Object> params = new HashMap<>();
        Map<String, String> aesParams = new HashMap<>();
        try {
            // A UUID string has 32 hex digits plus four hyphens; removing the hyphens and keeping
            // the first 16 gives a fresh 16-character AES key for each call.
            String keyA = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            String publikKey = ApiConfig.publicKey;
            byte[] binaryBytes = BASE64.decoderByte(publikKey);
            RSAPublicKey restorePublicKey = RSA.getPublikKey(binaryBytes);
            // keyB is the per-request AES key encrypted with the configured RSA public key, so
            // only the holder of the matching private key can recover keyA.
            String  keyB = RSA.encode(keyA, restorePublicKey);

            params.put("code", app.getUserCode());
            params.put("cardNo",cardNo);
            params.put("payType",payType);
            params.put("account",userId);

            // The request fields are serialized to JSON with Gson, then AES-encrypted with keyA;
            // the server receives only the ciphertext "data" and the wrapped "key".
            aesParams.put("data",  AES.encrypt(new Gson().toJson(params), keyA));
            aesParams.put("key",  keyB);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/chengchemaRefund/chengchemaRefund.do";
        JsonPostRequest jsonPostRequest = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.dismissProgress();
                try {
                    if (response.getBoolean("success") == true) {
                        ToastUtil.show(activity, response.getString("msg"));
                        // On success the screen closes, so the user never sees the old balance
                        // after a refund has been accepted.
                        finish();
                    } else if (response.getBoolean("success") == false) {
                        ToastUtil.show(activity, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                app.dismissProgress();
            }
        }, aesParams);
        SystemGlobalVar.requestQueue.add(jsonPostRequest);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SystemGlobalVar) getApplicationContext();
        binding = HengyuMyCardBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        activity = this;
        TextView titleText = findViewById(R.id.layout_title);
        titleText.setText("我的卡包");

        backButton = findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> finish());

        // cardNo must be read before loadCardBalance and setupClickListeners, since both read it.
        cardNo = getIntent().getStringExtra("cardNo");
        binding.cardNoText.setText(cardNo);
        // Runs once per creation; the balance is not reloaded when the user returns from the
        // recharge screen.
        loadCardBalance();
        setupClickListeners();
    }
}
