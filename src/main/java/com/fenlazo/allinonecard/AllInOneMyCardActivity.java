/*
 * Shows the user's card number and balance and offers recharge, ride records, recharge records,
 * the user guide and refund. onCreate assigns appGlobal, calls loadCardInfo and then binds the
 * buttons; loadCardInfo fills the shared cardNo field, which the recharge and ride-record buttons
 * and requestRefund read. Refund runs as a chain: a confirm dialog and a method chooser lead to
 * requestAliAuth, which fetches an auth string and runs the Alipay AuthTask on a worker thread.
 * The worker posts the result to handler on the main thread, which calls handleAuthCode; that call
 * trades the auth code for a user id and passes it to requestRefund, which posts the encrypted
 * refund request.
 */
package com.fenlazo.allinonecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.AllInOneMyCardBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

public class AllInOneMyCardActivity extends Activity {

    SystemGlobalVar appGlobal = null;
    AllInOneMyCardActivity activityContext;
    ImageView backButton;
    /**
     * Null until loadCardInfo receives at least one card. Click handlers read it at click time,
     * and requestRefund refuses to run while it is empty.
     */
    String cardNo;
    ListView listView = null;
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    /**
     * Kept in a field so the chooser's item listener can dismiss the dialog that contains it.
     */
    AlertDialog refundDialog;
    private AllInOneMyCardBinding binding;

    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's Looper. This lets the auth worker thread hand results back for UI work. what
     * 101 carries the auth code on to handleAuthCode; what 102 carries the failure message into a
     * toast.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 101:
                String aliAuthCode = msg.obj.toString();
                handleAuthCode(aliAuthCode);
                break;
            case 102:
                String errorInfo = msg.obj.toString();
                ToastUtil.show(activityContext,"失败！   " + errorInfo);
                break;
            }
        };
    };

    /**
     * First step of the refund chain: GETs an Alipay auth info string for the current user code
     * and starts the SDK authorisation with it.
     */
    private void requestAliAuth() {
        appGlobal.showLoading(activityContext);

        Map<String, String> getParam = new HashMap<>();
        try {
            getParam.put("code", appGlobal.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String aliAuthUrl = ApiConfig.baseUrl
                + "app/login/getAliAuth.do";
        JsonGetRequest getRequest = new JsonGetRequest(aliAuthUrl
                + JsonGetRequest.buildQuery(getParam),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // The obj string is passed unchanged to authV2 as the
                                // authorisation request.
                                final String authInfo = response.getString("obj");
                                // authV2 returns its result map directly, so the call waits until
                                // the Alipay flow ends. It therefore runs on a separate thread
                                // instead of the main thread.
                                Runnable authRunnable = new Runnable() {
                                    /**
                                     * 开启授权
                                     */
                                    @Override
                                    public void run() {
                                        // 构造AuthTask 对象
                                        AuthTask authTask = new AuthTask(activityContext);
                                        // 调用授权接口，获取授权结果
                                        Map<String, String> result = authTask.authV2(authInfo, true);
                                        AlipayResult authResult = new AlipayResult(result, true);
                                        // resultStatus 为9000 且 resultCode 为200 则代表授权成功
                                        String resultStatus = authResult.getResultStatus();
                                        // The outcome is returned through handler rather than
                                        // applied here, because this code runs on the worker
                                        // thread and must not touch views.
                                        Message msg = new Message();
                                        String result_str;
                                        // Both conditions must hold; any other status or code,
                                        // including a cancelled flow, takes the 102 path with the
                                        // SDK's message.
                                        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                                            result_str = authResult.getAuthCode();
                                            msg.what = 101;
                                        } else {
                                            result_str = authResult.getMessage();
                                            msg.what = 102;
                                        }
                                        msg.obj = result_str;
                                        handler.sendMessage(msg);
                                    }
                                };
                                // 在子线程中调用授权
                                Thread authThread = new Thread(authRunnable);
                                authThread.start();
                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(activityContext, response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The loading dialog closes as soon as this response is handled, before
                        // the worker thread finishes, so no loading dialog shows during the Alipay
                        // screens.
                        appGlobal.dismissProgress();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Toast.makeText(activityContext,
                                "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                        appGlobal.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(getRequest);
    }

    /**
     * Second step of the refund chain, called on the main thread through handler with the auth
     * code from the SDK. It GETs the Alipay user info for that code and passes obj.userId to
     * requestRefund as the refund account.
     */
    private void handleAuthCode(String aliAuthCode) {
        HashMap<String, String> getParamMap = new HashMap<>();
        try {

            getParamMap.put("code", appGlobal.getUserCode());
            getParamMap.put("auth_code", aliAuthCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String aliAcessUrl = ApiConfig.baseUrl
                + "app/login/getAliUserInfo.do";
        JsonGetRequest aliAuthGetRequest = new JsonGetRequest(aliAcessUrl
                + JsonGetRequest.buildQuery(getParamMap),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        appGlobal.dismissProgress();
                        try {
                            if (response.getBoolean("success")) {
                                String useId = response.getJSONObject("obj").getString("userId");
                                // The payType passed here is the literal "1", sent unchanged
                                // inside the encrypted refund payload.
                                requestRefund("1", useId);
                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(activityContext, response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activityContext,
                                "网络错误，访问失败！", Toast.LENGTH_SHORT)
                                .show();
                        appGlobal.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(aliAuthGetRequest);
    }

    /**
     * GETs the user's card list and shows the first card's number and balance. An empty list or an
     * unsuccessful response leaves cardNo null and the text views unchanged.
     */
    private void loadCardInfo() {
        appGlobal.showLoading(activityContext);

        // 请求参数
        Map<String, String> getParam = new HashMap<>();
        try {
            getParam.put("code", appGlobal.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlString = ApiConfig.baseUrl
                + "app/yikatongCollect/cardList.do";
        JsonGetRequest cardInfoRequest = new JsonGetRequest(urlString
                + JsonGetRequest.buildQuery(getParam),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        appGlobal.dismissProgress();
                        try {
                            if (response.getBoolean("success")) {
                                JSONArray responseObj = response.getJSONArray("obj");
                                int length = responseObj.length();
                                // Guards the index-0 read; with zero cards nothing is set.
                                if(length > 0) {
                                    cardNo=responseObj.getJSONObject(0).getString("cardNo");
                                    binding.cardNoText.setText(cardNo);
                                    String balance=responseObj.getJSONObject(0).getString("balance");
                                    binding.balanceText.setText(balance);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Toast.makeText(activityContext,
                                "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                        appGlobal.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(cardInfoRequest);
    }

    /**
     * Attaches handlers to the five action buttons. The refund handler opens the chain that ends
     * in requestRefund.
     */
    private void bindClickListeners() {
        binding.rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, AllInOneRechargeActivity.class);
                // Passes whatever cardNo holds at tap time, which is null if loadCardInfo has not
                // yet succeeded.
                intent.putExtra("cardNo", cardNo);
                startActivity(intent);
            }
        });
        binding.rideRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, AllInOneChengcheRecordActivity.class);
                intent.putExtra("cardNo", cardNo);
                startActivity(intent);
            }
        });
        binding.rechargeRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Opens the recharge-record screen only when a user code exists; otherwise it
                // opens LoginActivity with act_from set to UserSettings.
                String userCode = appGlobal.getUserCode();
                if (!TextUtils.isEmpty(userCode)) {
                    intent = new Intent(activityContext, AllInOneChongzhiRecordActivity.class);
                } else {
                    intent = new Intent(activityContext, LoginActivity.class);
                    intent.putExtra("act_from", "UserSettings");
                }
                startActivity(intent);
            }
        });
        binding.userGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, NoticeDetailActivity.class);
                intent.putExtra("layoutTitle", "用户须知");
                intent.putExtra("jumpUrl", ApiConfig.baseUrl + "/app/privacy/user_guide.do");
                startActivity(intent);
            }
        });

        binding.refundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button ("think again") only closes the dialog. The negative button
                // ("refund the card") is the one that proceeds, and it opens the refund-method
                // chooser.
                AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                builder.setTitle("提示");
                builder.setMessage("退卡后您将不能继续享受刷手机乘公交的便捷服务");
                builder.setPositiveButton("我再想想", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("残忍退卡", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chooser lists one method, so the only index a tap can deliver is 0,
                        // which starts requestAliAuth.
                        String[] items = {"支付宝退款" };

                        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                        builder.setTitle("请选择退款方式");
                        builder.setItems(items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            final int item) {
                                        // Echoes the chosen method's label as a toast before
                                        // acting on it.
                                        Toast.makeText(activityContext, items[item],
                                                Toast.LENGTH_SHORT).show();
                                        switch (item) {
                                        case 0:
                                            requestAliAuth();
                                            break;
                                        case 1:
                                            break;
                                        case 2:
                                            break;
                                        }
                                        // Closes the chooser after any choice; the Alipay flow
                                        // continues in the background.
                                        refundDialog.dismiss();
                                    }
                                });
                        refundDialog = builder.create();
                        refundDialog.show();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Final step of the refund chain. It uses the same scheme as the collect request: a fresh
     * 16-character AES key encrypts JSON {code, cardNo, payType, account} as "data", and the RSA
     * public key encrypts that AES key as "key". It needs a non-empty cardNo.
     */
    private void requestRefund(String payType, String userID) {
        if (TextUtils.isEmpty(cardNo)) {
            ToastUtil.show(activityContext, "没有获取到卡号");
            return;
        }
        appGlobal.showLoading(this);
        // 第二步：将要发送到服务器的数据用AES加密,请求参数
        Map<String, String> params = new HashMap<>();
        Map<String, String> encodeParams = new HashMap<>();

        // 第一步：公钥加密AESkey,提交虚拟参数
        try {
            // A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000 without dashes, and its first 16 characters,
            // 123e4567e89b12d3, are the key.
            String AESKey = UUID.randomUUID().toString().replaceAll("-", "")
                    .substring(0, 16);// AES安全密钥
            // 公钥是固定的
            String keyString = RSA.encode(AESKey, RSA.getPublikKey(BASE64
                    .decoderByte(ApiConfig.publicKey)));

            // 第二步：将要发送到服务器的数据用AES加密,请求参数
            params.put("code", appGlobal.getUserCode());
            params.put("cardNo", cardNo);
            params.put("payType", payType);
            // account holds the Alipay userId obtained in handleAuthCode.
            params.put("account",userID);
            Gson gson = new Gson();
            String dataString = gson.toJson(params);
            String eParam = AES.encrypt(dataString, AESKey);
            encodeParams.put("data", eParam);
            encodeParams.put("key", keyString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第三步：进行网络请求
        String urlString = ApiConfig.baseUrl + "app/yikatongRefund/yikatongRefund.do";

        JsonPostRequest request = new JsonPostRequest(urlString, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                boolean success = false;
                // Dismissed before parsing, so the dialog also closes when the response lacks the
                // expected fields.
                appGlobal.dismissProgress();
                try {
                    // Both success and failure show the server's msg text; they differ only in the
                    // success flag.
                    if (response.getBoolean("success")) {
                        success = true;
                        ToastUtil.show(activityContext, response.getString("msg"));
                    }

                    if (!success) {
                        ToastUtil.show(activityContext, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
     * appGlobal is assigned first because loadCardInfo and every click handler use it. The buttons
     * are bound right after the card request is queued, so they can be tapped before cardNo
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appGlobal = (SystemGlobalVar) getApplicationContext();
        binding = AllInOneMyCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activityContext = this;
        TextView tvTitle = (TextView) findViewById(R.id.layout_title);
        tvTitle.setText("我的卡包");
        backButton = (ImageView) findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        loadCardInfo();
        bindClickListeners();
    }

}
