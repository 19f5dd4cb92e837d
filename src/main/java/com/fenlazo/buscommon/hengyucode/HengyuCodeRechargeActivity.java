/*
 * Runs a top-up screen for a ride-code card. On creation it reads the card number from the
 * launching Intent and asks the card service for the balance; only after a successful balance
 * reply does it fetch the list of top-up amounts into a three-column grid. The user picks a
 * payment channel and an amount and ticks the agreement box, and the recharge button then opens a
 * confirmation dialog whose confirm action routes to the WeChat or Alipay path by the stored
 * payType. Both pay paths encrypt the same order fields with a fresh AES key wrapped by RSA, post
 * them in request headers to one recharge endpoint, and hand the returned order data to the
 * matching payment SDK. Every network step shows the loading indicator from the application object
 * and dismisses it in its callbacks.
 */
package com.fenlazo.buscommon.hengyucode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AmountAdapter;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import config.ApiConfig;

import com.fenlazo.buscommon.databinding.AllInOneRechargeBinding;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pay.PayResult;

import com.fenlazo.encryptionutil.SignUtil;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * 乘车码充值界面
 */
public class HengyuCodeRechargeActivity extends AppCompatActivity {
    /**
     * Grid that shows the amount choices; its adapter is attached only once loadAmounts gets a
     * successful reply.
     */
    private RecyclerView recyclerView;
    private AmountAdapter adapter;
    /**
     * Amounts shown in the grid, in the same order as the adapter's positions. The recharge
     * handler reads amounts[selectedIndex], so this array and adapter must be replaced together,
     * as loadAmounts does.
     */
    private double[] amounts;
    private AllInOneRechargeBinding binding;
    private Button rechargeButton;
    /**
     * Same object as this; kept so anonymous listeners and callbacks can pass the activity without
     * a qualified this.
     */
    HengyuCodeRechargeActivity activity;
    /**
     * Application object cast in onCreate; supplies the user code, the loading indicator and the
     * Volley request queue used by the requests here.
     */
    SystemGlobalVar appVars = null;
    IWXAPI wxApi;
    /**
     * Card being topped up, taken from the "cardNo" Intent extra; it is null if the extra is
     * absent, which the recharge button rejects through TextUtils.isEmpty.
     */
    String cardNo;
    /**
     * Holds the latest confirmation dialog so its cancel and confirm listeners, created before the
     * dialog exists, can dismiss it at click time.
     */
    AlertDialog dialog;
    /**
     * Screen-side channel choice: "1" for WeChat, "2" for Alipay, empty until a channel is tapped.
     * These are not the values sent to the server, where payWeixin sends "0" and payAlipay sends
     * "1".
     */
    String payType = "";

    /**
     * Wires the title bar, whose back arrow finishes the activity, and looks up the grid and
     * recharge button that setupListeners and loadAmounts rely on, so it must run before both.
     */
    private void initView() {
        ImageView fanhui = (ImageView) findViewById(R.id.fanhui);
        TextView tv_title = (TextView) findViewById(R.id.layout_title);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title.setText("乘车码充值");

        recyclerView = findViewById(R.id.rv_recharge);
        rechargeButton = findViewById(R.id.btn_recharge);
    }

    /**
     * Fetches the configurable top-up amounts with a GET that carries the user code as a query
     * parameter; it is called only from the success branch of queryBalance.
     */
    private void loadAmounts() {//获取充值金额列表
        appVars.showLoading(activity);
        HashMap<String, String> map = new HashMap<>();
        try {
            map.put("code", appVars.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // buildQuery turns the map into the query string appended to the endpoint path.
        String url = ApiConfig.baseUrl + "app/chengchema/chengchemaRechargeAmountList.do" + JsonGetRequest.buildQuery(map);
        JsonGetRequest jsonRequest;

        jsonRequest = new JsonGetRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                appVars.dismissProgress();
                try {
                    // errorCode "201" is checked before success. In that case the local user
                    // preferences, the in-memory user code and login info, and WebView storage are
                    // cleared; this path shows a toast but opens no login screen and leaves the
                    // grid empty.
                    if (jsonObject.getString("errorCode").equals("201")) {
                        ToastUtil.show(activity, "登录状态过期，请重新登录");
                        SharedPreferences.Editor sp = activity.getSharedPreferences("config_user", Context.MODE_PRIVATE).edit();
                        sp.clear();
                        sp.commit();
                        appVars.setUserCode("");
                        appVars.setLoginInfo(null);
                        //删除webview本地缓存
                        WebStorage.getInstance().deleteAllData();

                    } else if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("obj");
                        // An empty list from the server falls back to six fixed amounts. For
                        // example, a successful reply with obj = [] still yields 10, 30, 50, 100,
                        // 150 and 200, which fill two rows of the three-column grid.
                        if (jsonArray.length() > 0) {
                            amounts = new double[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                amounts[i] = jsonArray.getJSONObject(i).getDouble("amount");
                            }
                        } else {
                            amounts = new double[]{10, 30, 50, 100, 150, 200};
                        }
                        // A new adapter is created for each reply, which also drops any earlier
                        // selection.
                        adapter = new AmountAdapter(amounts);
                        recyclerView.setAdapter(adapter);
                    } else if (!jsonObject.getBoolean("success")) {
                        ToastUtil.show(activity, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                appVars.dismissProgress();
            }
        });

        appVars.requestQueue.add(jsonRequest);
    }

    /**
     * Queries the card balance with a signed JSON POST via ApiClient. On code "0000" it shows the
     * balance and chains into loadAmounts, so a failed balance query leaves no amounts to choose
     * from.
     */
    private void queryBalance() {//获取当前账户余额
        appVars.showLoading(activity);
        HashMap<String, String> map = new HashMap<>();
        ApiCallback callback;

        try {
            String issuer = ApiConfig.issuer;
            String timestamp = new Date().getTime() + "";
            // Millisecond time is cut to its first 10 digits, which gives whole seconds; a
            // 13-digit value loses its last three digits.
            timestamp = timestamp.substring(0, 10);
            map.put("issuer", issuer);
            map.put("timestamp", timestamp);
            map.put("cardno", cardNo);
            map.put("ctype", "2");

            // The signed text covers issuer, timestamp and cardno in that order; ctype is sent but
            // not signed. Changing any signed field or their order changes the signature.
            String sourceData = "issuer" + "=" + issuer +
                    "&" +
                    "timestamp" + "=" + timestamp +
                    "&" +
                    "cardno" + "=" + cardNo;//创建签名原文
            LogUtil.i(sourceData);
            // The text is turned into bytes with the platform default charset and hex-encoded, and
            // that hex string is what SignUtil signs with ApiConfig.signKey.
            String hexData = Hex.toHexString(sourceData.getBytes());
            String sign = SignUtil.sign(ApiConfig.signKey, hexData);
            map.put("sign", sign);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If building the signature threw, the map may lack sign or later fields and is sent as it
        // stands.
        JSONObject requestJson = new JSONObject(map);
        LogUtil.i(requestJson.toString());

        String url = ApiConfig.baseUrl + "yktService/qrBalance/v1";
        callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                appVars.dismissProgress();
                try {
                    // Only "0000" counts as success; any other code shows the server's message and
                    // stops the chain before the amounts load.
                    if (result.getString("code").equals("0000")) {
                        String balance = result.getString("balance");
                        binding.balanceText.setText(balance);
                        loadAmounts();
                    } else {
                        ToastUtil.show(activity, result.getString("message"));
                    }

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(Exception error) {
                Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                appVars.dismissProgress();
                String message = "";
                if (error != null) {
                    message = error.getMessage();
                }
                // Logs only the exception message; a null error is logged with an empty message.
                Log.e("TAG", "onFailure: " + message + System.lineSeparator() +
                        "错误信息" + System.lineSeparator());
            }
        };
        ApiClient.getInstance().post(activity, url, requestJson.toString(), callback);
    }

    /**
     * Installs click handlers for the two payment channels, the agreement link and the recharge
     * button. It runs before onCreate reads cardNo, which works because the handlers read cardNo
     * only when clicked.
     */
    private void setupListeners() {
        binding.weixinLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {//微信支付
                // Records the WeChat choice and switches each channel widget to its selected or
                // unselected look. The Alipay handler mirrors each of these calls, so any new
                // channel widget must be styled in both handlers.
                payType = "1";
                binding.weixinLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_weixin);
                binding.weixinIcon.setImageResource(R.drawable.icon_weixinpay);
                binding.weixinText.setTextColor(getResources().getColor(R.color.white));
                binding.iccardSelectIcon.setImageResource(R.drawable.icon_iccard_xuanzhong);
                binding.alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                binding.alipayIcon.setImageResource(R.drawable.icon_alipay);
                binding.alipayLabel.setTextColor(getResources().getColor(R.color.lightBlue));
                binding.iccardIcon.setImageResource(R.drawable.icon_iccard_weixuan);
            }
        });
        binding.alipayLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {//支付宝支付
                payType = "2";
                binding.weixinLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                binding.weixinIcon.setImageResource(R.drawable.icon_weixin_weixuan);
                binding.weixinText.setTextColor(getResources().getColor(R.color.greena_weixin));
                binding.iccardSelectIcon.setImageResource(R.drawable.icon_iccard_weixuan);
                binding.alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_alipay);
                binding.alipayIcon.setImageResource(R.drawable.icon_alipay_white);
                binding.alipayLabel.setTextColor(getResources().getColor(R.color.white));
                binding.iccardIcon.setImageResource(R.drawable.icon_iccard_xuanzhong);
            }
        });
        binding.agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, YinsixieyiActivity.class);
                startActivity(intent);
            }
        });
        //充值按钮点击
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order card number, channel, amount, agreement; the first one
                // that fails shows its toast and nothing is sent.
                String cardNumber = cardNo;
                if (TextUtils.isEmpty(cardNumber)) {
                    Toast.makeText(activity, "请输入充值卡号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(payType)) {
                    Toast.makeText(activity, "请选择充值方式", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 金额列表尚未加载时视为未选择
                int selectedIndex = adapter == null ? -1 : adapter.getSelectedPosition();
                // The code treats -1 as no amount chosen, and a null adapter, meaning the amounts
                // never loaded, is mapped to the same -1.
                if (selectedIndex != -1) {
                    if (!binding.agreementCheckBox.isChecked()) {
                        Toast.makeText(activity, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Concatenating a double gives its Java string form. For example, 10 becomes
                    // "10.0", which is both shown in the dialog and sent as price.
                    String amount = amounts[selectedIndex]+"";//充值的金额
                    showConfirmDialog(amount);
                } else {
                    Toast.makeText(activity, "请选择充值金额", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    //显示提示框
    private void showConfirmDialog(String amount) {
        // Builds a dialog that cannot be cancelled from a custom layout showing the card number
        // and amount; only the layout's cancel and confirm texts close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请确认");
        builder.setCancelable(false);

        View customView = View.inflate(this, R.layout.dialog_icrecharge_confirm, null);
        TextView tvCardNumber = customView.findViewById(R.id.tv_cardNumber);
        TextView tvMoney = customView.findViewById(R.id.tv_money);
        TextView cancelText = customView.findViewById(R.id.sercurity_tv_cancel);
        TextView positiveText = customView.findViewById(R.id.sercurity_tv_positive);
        tvCardNumber.setText("充值卡号：" + cardNo);
        tvMoney.setText("充值金额：" + amount + "元");
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the dialog and starts payment with the same amount string the
                // dialog displayed.
                dialog.dismiss();
                pay(amount);
            }
        });
        builder.setView(customView);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Dispatches on the screen-side payType; any other value does nothing, and the recharge button
     * never reaches this point with an empty one.
     */
    private void pay(String amount) {
        if (payType.equals("1")) {
            payWeixin(amount);
        } else if (payType.equals("2")) {
            payAlipay(amount);
        }
    }

    /**
     * Builds an encrypted recharge order for Alipay and, on success, runs the Alipay SDK with the
     * returned order string. The steps must stay in order: the AES key is made first, wrapped with
     * RSA, and then used to encrypt the JSON body.
     */
    private void payAlipay(String amount) {//支付宝支付
        appVars.showLoading(activity);
        HashMap<String, String> map = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        try {

            //步骤一：生成本地AES Key
            UUID uuid = UUID.randomUUID();
            // A random UUID without dashes is 32 hex characters; the first 16 become the AES key
            // for this request only.
            String str = uuid.toString().replaceAll("-", "");
            final String password = str.substring(0, 16);

            //步骤二：使用RSA公钥加密AES Key
            String publicKey = ApiConfig.publicKey;
            // The Base64 public key from ApiConfig is decoded into a key object, which then
            // encrypts the AES key so it can travel with the request.
            final String encrypPassword = RSA.encode(password, RSA.getPublikKey(BASE64.decoderByte(publicKey)));

            //步骤三：使用AES算法加密请求体
            map.put("code", appVars.getUserCode());
            map.put("type", ApiConfig.appType);
            map.put("cardNo", cardNo);
            map.put("price", amount);
            // "1" is the Alipay value on the server side, even though the screen stores Alipay as
            // "2".
            map.put("payType", "1");
            Gson gson = new Gson();
            String jsonStr = gson.toJson(map);
            LogUtil.i(jsonStr);
            jsonStr = AES.encrypt(jsonStr, password);

            // The encrypted body and the wrapped key travel as the data and key headers rather
            // than in a request body.
            headers.put("data", jsonStr);
            headers.put("key", encrypPassword);



        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/chengchema/chengchemaRecharge.do";

        JsonPostRequest jsonPostRequest = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // For Alipay the obj field is read as a plain order string, whereas the
                        // WeChat path reads obj as an object.
                        final String orderInfo = response.getString("obj");
                        // payV2 blocks until the user leaves the Alipay flow, so it runs on a new
                        // thread and posts its result map back through payHandler.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(HengyuCodeRechargeActivity.this);
                                Map<String, String> result = alipay.payV2(orderInfo, true);
                                LogUtil.i("msp", result.toString());
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                payHandler.sendMessage(msg);
                            }
                        };

                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else if (!response.getBoolean("success")) {
                        // On failure, errorCode "201" clears the same stored login state as
                        // loadAmounts and then opens LoginActivity with act_from "UserSettings";
                        // other failures show msg.
                        if (response.getString("errorCode").equals("201")) {
                            ToastUtil.show(activity, "登录状态过期，请重新登录");
                            SharedPreferences.Editor sp = activity.getSharedPreferences("config_user", Context.MODE_PRIVATE).edit();
                            sp.clear();
                            sp.commit();
                            appVars.setUserCode("");
                            appVars.setLoginInfo(null);
                            //删除webview本地缓存
                            WebStorage.getInstance().deleteAllData();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("act_from", "UserSettings");
                            startActivity(intent);
                        } else {
                            ToastUtil.show(activity, response.getString("msg"));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after either branch and after a JSON error, so the indicator closes once
                // any reply arrives.
                appVars.dismissProgress();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                appVars.dismissProgress();

            }
        }, headers);
        appVars.requestQueue.add(jsonPostRequest);
    }

    /**
     * Message code that marks Alipay results for payHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. Its toasts and the delayed finish therefore run there.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only result status "9000" is treated as success, which closes the screen
                    // after 1200 ms while the toast stays visible. Any other status keeps the
                    // screen open for another try.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.show(activity, "支付成功");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 1200);//1.2秒后关闭页面
                    } else {
                        ToastUtil.show(activity, "支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Follows the same encrypted order flow as payAlipay but with payType "0". The reply carries
     * WeChat payment fields, which are copied into a PayReq and sent through the WeChat SDK.
     */
    private void payWeixin(String amount) {
        appVars.showLoading(activity);
        HashMap<String, String> map = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        try {

            //步骤一：生成本地AES Key
            UUID uuid = UUID.randomUUID();
            String str = uuid.toString().replaceAll("-", "");
            final String password = str.substring(0, 16);

            //步骤二：使用RSA公钥加密AES Key
            String publicKey = ApiConfig.publicKey;
            final String encrypPassword = RSA.encode(password, RSA.getPublikKey(BASE64.decoderByte(publicKey)));

            //步骤三：使用AES算法加密请求体
            map.put("code", appVars.getUserCode());
            map.put("type", ApiConfig.appType);
            map.put("cardNo", cardNo);
            map.put("price", amount);
            map.put("payType", "0");
            Gson gson = new Gson();
            String jsonStr = gson.toJson(map);
            LogUtil.i(jsonStr);
            jsonStr = AES.encrypt(jsonStr, password);

            headers.put("data", jsonStr);
            headers.put("key", encrypPassword);


        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = ApiConfig.baseUrl + "app/chengchema/chengchemaRecharge.do";
        JsonPostRequest jsonPostRequest = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // obj must contain partnerid, prepayid, package, noncestr, timestamp and
                        // sign. A missing field throws JSONException, which is caught below, and
                        // no payment request is sent.
                        JSONObject jsonObject = response.getJSONObject("obj");
                        // The API object is created and registered again on each successful reply
                        // and kept in wxApi.
                        wxApi = WXAPIFactory.createWXAPI(activity, null); //初始化微信api
                        wxApi.registerApp(ApiConfig.wxAppId); //注册appid
                        PayReq payReq = new PayReq();
                        payReq.appId = ApiConfig.wxAppId;//appid
                        payReq.partnerId = jsonObject.getString("partnerid");//商家id
                        payReq.prepayId = jsonObject.getString("prepayid");//预支付码
                        payReq.packageValue = jsonObject.getString("package");
                        payReq.nonceStr = jsonObject.getString("noncestr");//随机串
                        payReq.timeStamp = jsonObject.getString("timestamp");//时间戳
                        payReq.sign = jsonObject.getString("sign");//签名
                        // The screen finishes as soon as the request is handed to WeChat and does
                        // not wait for the outcome; if sendReq returns false, the screen stays
                        // open with no message.
                        if (wxApi.sendReq(payReq)) {//发送支付请求
                            activity.finish();//销毁当前页面
                        }

                    } else if (!response.getBoolean("success")) {
                        if (response.getString("errorCode").equals("201")) {
                            ToastUtil.show(activity, "登录状态过期，请重新登录");
                            SharedPreferences.Editor sp = activity.getSharedPreferences("config_user", Context.MODE_PRIVATE).edit();
                            sp.clear();
                            sp.commit();
                            appVars.setUserCode("");
                            appVars.setLoginInfo(null);
                            //删除webview本地缓存
                            WebStorage.getInstance().deleteAllData();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("act_from", "UserSettings");
                            startActivity(intent);
                        } else {
                            ToastUtil.show(activity, response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                appVars.dismissProgress();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                appVars.dismissProgress();

            }
        }, headers);
        appVars.requestQueue.add(jsonPostRequest);
    }

    /**
     * Order matters here: binding must be set before initView and setupListeners use views,
     * appVars and activity must be set before any request, and the layout manager must be in place
     * before an adapter arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AllInOneRechargeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        appVars = (SystemGlobalVar) getApplicationContext();
        activity = this;
        initView();
        setupListeners();
        // Three amount columns per grid row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        Intent intent = getIntent();
        cardNo = intent.getStringExtra("cardNo");//卡号
        // Starts the chain from balance to amounts; nothing else loads the amount list.
        queryBalance();//查询当前用户余额
    }


}
