/*
 * Lets the signed-in user recharge a card and pay for it. Creation fetches the user's first card
 * and its balance. After that succeeds, it fetches the recharge amounts and shows them in a
 * three-column grid. The payment panels set payType. The recharge button checks card, method,
 * amount and agreement in that order, then shows a confirm dialog. startPay sends the order by
 * WeChat or Alipay. Both payment paths encrypt the order JSON with a fresh AES key, RSA-encrypt
 * that key, and post both to the same endpoint. The returned order data goes to the matching
 * payment SDK. An errorCode of 201 clears the stored login and opens the login screen.
 */
package com.fenlazo.allinonecard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import pay.PayResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.AllInOneRechargeBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.AmountAdapter;
import config.ApiConfig;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

public class AllInOneRechargeActivity extends AppCompatActivity {

    /**
     * The application object, cast in onCreate; it supplies the user code, the loading dialog and
     * setters for login state.
     */
    SystemGlobalVar globalVar = null;
    /**
     * Reference to this activity for use inside anonymous listeners, where `this` would mean the
     * listener.
     */
    AllInOneRechargeActivity activityContext;
    private RecyclerView recyclerView;
    private AllInOneRechargeBinding binding;
    private AmountAdapter amountAdapter;
    /**
     * Amounts shown by the adapter, index for index, so the adapter's selected position indexes
     * straight into this array; null until refreshAmountList succeeds.
     */
    private double[] amounts;
    private Button rechargeButton;

    /**
     * Taken from the first card in the card list; while it is null or empty the recharge button
     * refuses to continue.
     */
    String cardNo;//卡号
    /**
     * Empty until a payment panel is tapped; "1" selects WeChat and "2" selects Alipay here. These
     * differ from the payType values sent to the server ("0" and "1").
     */
    String payType = "";//充值方式
    /**
     * Created anew for each successful WeChat order response.
     */
    IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AllInOneRechargeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // This cast only works if the application class is SystemGlobalVar.
        globalVar = (SystemGlobalVar) getApplicationContext();
        activityContext = this;
        // initView must run before setupListeners and before the layout manager is set, because
        // both use the views it looks up.
        initView();
        setupListeners();

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        // Starts the load chain: a successful card lookup then calls refreshAmountList, so amounts
        // are never loaded without a card.
        loadCardInfo();
    }

    private void initView() {
        ImageView leftButton = (ImageView) findViewById(R.id.fanhui);
        TextView layoutTitle = (TextView) findViewById(R.id.layout_title);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                finish();
            }
        });
        layoutTitle.setText("全国一卡通充值");


        recyclerView = findViewById(R.id.rv_recharge);
        rechargeButton = findViewById(R.id.btn_recharge);
    }

    private void loadCardInfo() {
        // Each showLoading here is paired with dismissProgress in both the success and error
        // callbacks.
        globalVar.showLoading(activityContext);
        Map<String, String> params = new HashMap<>();
        try {
            params.put("code", globalVar.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/yikatongCollect/cardList.do";

        JsonGetRequest jsonGetRequest = new JsonGetRequest(url + JsonGetRequest.buildQuery(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                globalVar.dismissProgress();

                try {
                    // Only the first card is used. An empty list leaves cardNo unset and loads no
                    // amounts, so the recharge button then reports a missing card.
                    if (response.getBoolean("success")) {

                        JSONArray arr = response.getJSONArray("obj");
                        if (arr.length() > 0) {
                            cardNo = arr.getJSONObject(0).getString("cardNo");
                            String balance = arr.getJSONObject(0).getString("balance");
                            binding.balanceText.setText(balance);
                            refreshAmountList();
                        }

                    } else if (!response.getBoolean("success")) {
                        // Error code 201 is treated as an expired session. The saved user prefs
                        // are cleared, the global user code and login info are reset, WebView
                        // storage is wiped and the login screen is opened. This activity itself
                        // stays on the stack.
                        if (response.getString("errorCode").equals("201")) {
                            //登录过期
                            ToastUtil.show(activityContext, "登录状态过期，请重新登录");

                            SharedPreferences userPreferences = activityContext.getSharedPreferences
                                    ("config_user", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.clear();
                            // commit writes synchronously, so the prefs are empty before
                            // LoginActivity starts.
                            editor.commit();

                            globalVar.setUserCode("");
                            globalVar.setLoginInfo(null);

                            WebStorage.getInstance().deleteAllData();
                            Intent intent = new Intent(activityContext, LoginActivity.class);
                            intent.putExtra("act_from", "UserSettings");
                            startActivity(intent);
                        } else {
                            ToastUtil.show(activityContext, response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    // A missing key only logs here; no message is shown, but the loading dialog
                    // has already been dismissed above.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activityContext, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        });

        // Volley delivers both callbacks on the main thread, so they may touch views directly.
        SystemGlobalVar.requestQueue.add(jsonGetRequest);

    }

    private void refreshAmountList() {
        globalVar.showLoading(activityContext);
        Map<String, String> params = new HashMap<>();
        try {
            params.put("code", globalVar.getUserCode());
            // The card number is sent so the server can return amounts for this card.
            params.put("cardNo", cardNo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/yikatongOrder/yikatongRechargeAmountList.do";

        JsonGetRequest jsonGetRequest = new JsonGetRequest(url + JsonGetRequest.buildQuery(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                globalVar.dismissProgress();

                try {
                    if (response.getBoolean("success")) {
                        JSONArray arr = response.getJSONArray("obj");
                        if (arr.length() > 0) {
                            // Example: obj [{"amount":20},{"amount":50}] gives amounts {20.0,
                            // 50.0}, shown in that order.
                            amounts = new double[arr.length()];
                            for (int i = 0; i < arr.length(); i++) {
                                amounts[i] = arr.getJSONObject(i).getDouble("amount");
                            }
                        } else {
                            // An empty list from the server falls back to these six fixed amounts.
                            amounts = new double[]{10, 30, 50, 100, 150, 200};
                        }
                        // A new adapter is built on every successful response, which drops any
                        // earlier selection.
                        amountAdapter = new AmountAdapter(amounts);
                        recyclerView.setAdapter(amountAdapter);
                    } else if (!response.getBoolean("success")) {
                        ToastUtil.show(activityContext, response.getString("msg"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activityContext, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        });

        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    private void payWithAlipay(String price) {
        globalVar.showLoading(this);
        Map<String, String> params = new HashMap<>();
        Map<String, String> postData = new HashMap<>();
        String aesKey;
        try {
            // A UUID as hex without dashes has 32 characters; the first 16 become a single-use AES
            // key.
            aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            // The AES key travels RSA-encrypted with the configured public key, so the server can
            // recover it and decrypt "data".
            String key = RSA.encode(aesKey,
                    RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));

            params.put("code", globalVar.getUserCode());
            params.put("type", ApiConfig.appType);
            params.put("cardNo", cardNo);
            params.put("price", price);
            // The server-side payType for Alipay is "1", although the UI field uses "2" for
            // Alipay.
            params.put("payType", "1");

            Gson gson = new Gson();
            String jsonString = gson.toJson(params);

            LogUtil.i(jsonString);

            // If any step above throws, the exception is only logged and the request below is
            // still sent with whatever postData holds.
            postData.put("data", AES.encrypt(jsonString, aesKey));
            postData.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same endpoint as payWithWeChat; the requests differ only in payType and in how the
        // response is used.
        String url = ApiConfig.baseUrl + "app/yikatongOrder/yikatongRecharge.do";
        JsonPostRequest request = new JsonPostRequest(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // For Alipay, "obj" is a string passed unchanged to PayTask.payV2.
                        String payInfo = response.getString("obj");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // payV2 blocks until the Alipay flow returns, so it runs on this
                                // worker thread rather than the main thread.
                                PayTask alipay = new PayTask(AllInOneRechargeActivity.this);
                                Map<String, String> result = alipay.payV2(payInfo, true);
                                LogUtil.i("msp", result.toString());

                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                // what = 1 is the only value payHandler acts on; the result map
                                // travels in obj.
                                payHandler.sendMessage(msg);
                            }
                        };
                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else if (!response.getBoolean("success")) {
                        if (response.getString("errorCode").equals("201")) {
                            //登录过期
                            ToastUtil.show(activityContext, "登录状态过期，请重新登录");

                            SharedPreferences userPreferences = activityContext.getSharedPreferences
                                    ("config_user", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.clear();
                            editor.commit();

                            globalVar.setUserCode("");
                            globalVar.setLoginInfo(null);

                            WebStorage.getInstance().deleteAllData();
                            Intent intent = new Intent(activityContext, LoginActivity.class);
                            intent.putExtra("act_from", "UserSettings");
                            startActivity(intent);
                        } else {
                            ToastUtil.show(activityContext, response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after both branches and after a swallowed JSONException. On success it runs
                // right after the payment thread starts, not when payment finishes.
                globalVar.dismissProgress();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activityContext, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        }, postData);

        SystemGlobalVar.requestQueue.add(request);
    }

    private void setupListeners() {
        // 微信充值
        binding.weixinLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View view) {
                // Highlights the WeChat panel and switches the Alipay panel and both card-select
                // icons to their unselected look.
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

        // 支付宝充值
        binding.alipayLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View view) {
                // Mirror of the WeChat handler: highlights Alipay and resets the WeChat panel's
                // styling.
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

        // 用户协议点击事件
        binding.agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, YinsixieyiActivity.class);
                startActivity(intent);
            }
        });

        // 充值按钮
        rechargeButton.setOnClickListener(view -> {
            // Checks run in a fixed order, and only the first failing one is reported: card,
            // payment method, amount, then agreement checkbox.
            if (TextUtils.isEmpty(cardNo)) {
                Toast.makeText(activityContext, "请输入充值卡号", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(payType)) {
                Toast.makeText(activityContext, "请选择充值方式", Toast.LENGTH_SHORT).show();
            } else {
                // The adapter is null when amounts never loaded, and -1 means nothing is selected;
                // both cases give the same message.
                int selectedPosition = amountAdapter == null ? -1 : amountAdapter.getSelectedPosition();
                if (selectedPosition == -1) {
                    Toast.makeText(activityContext, "请选择充值金额", Toast.LENGTH_SHORT).show();
                } else {
                    double selectedAmount = amounts[selectedPosition];
                    // 是否同意了用户协议
                    if (!binding.agreementCheckBox.isChecked()) {
                        Toast.makeText(activityContext, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                    } else {
                        // 显示确认对话框
                        String price = selectedAmount + "";
                        showConfirmDialog(price);
                    }
                }
            }
        });
    }

    /**
     * Assigned in showConfirmDialog before show(), so the button listeners built earlier can
     * dismiss it when clicked.
     */
    AlertDialog dialog;

    //充值确认对话框
    private void showConfirmDialog(final String price) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AllInOneRechargeActivity.this);
        builder.setTitle("请确认");
        // The dialog cannot be cancelled, so only the two buttons in the custom layout close it.
        builder.setCancelable(false);
        View v = View.inflate(AllInOneRechargeActivity.this, R.layout.dialog_icrecharge_confirm, null);
        TextView tv_cardNumber = (TextView) v.findViewById(R.id.tv_cardNumber);
        TextView tv_money = (TextView) v.findViewById(R.id.tv_money);
        TextView sercurity_tv_cancel = (TextView) v.findViewById(R.id.sercurity_tv_cancel);
        TextView sercurity_tv_positive = (TextView) v.findViewById(R.id.sercurity_tv_positive);
        tv_cardNumber.setText("充值卡号：" + cardNo);
        tv_money.setText("充值金额：" + price + "元");
        sercurity_tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        sercurity_tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is closed before payment starts, so the loading dialog shown by the
                // pay methods is not stacked under it.
                startPay(price);
            }
        });
        builder.setView(v);
        dialog = builder.create();
        dialog.show();
    }

    //开始支付
    private void startPay(final String price) {
        // Any other payType does nothing, but the recharge button only opens this dialog once
        // payType is non-empty.
        if (payType.equals("1")) {
            //微信支付
            payWithWeChat(price);
        } else if (payType.equals("2")) {
            //支付宝支付
            payWithAlipay(price);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                // The returned value is not used; only the result status decides the outcome.
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();

                // Only the status "9000" counts as success. For example, a cancelled payment
                // returns a different status and shows the failure message.
                if (TextUtils.equals(resultStatus, "9000")) {
                    ToastUtil.show(activityContext, "支付成功");

                    // The 1200 ms delay lets the success toast be seen before the activity closes.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 1200);
                } else {
                    ToastUtil.show(activityContext, "支付失败");

                }
            }
        }
    };

    private void payWithWeChat(String price) {
        globalVar.showLoading(this);
        Map<String, String> params = new HashMap<>();
        Map<String, String> postData = new HashMap<>();
        String aesKey;
        try {
            aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            String key = RSA.encode(aesKey,
                    RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));

            params.put("code", globalVar.getUserCode());
            params.put("type", ApiConfig.appType);
            params.put("cardNo", cardNo);
            params.put("price", price);
            // WeChat orders send payType "0" to the server, although the UI field uses "1" for
            // WeChat.
            params.put("payType", "0");

            Gson gson = new Gson();
            String jsonString = gson.toJson(params);

            LogUtil.i(jsonString);

            postData.put("data", AES.encrypt(jsonString, aesKey));
            postData.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/yikatongOrder/yikatongRecharge.do";
        JsonPostRequest request = new JsonPostRequest(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // For WeChat, "obj" is a JSON object whose fields fill the PayReq below; a
                        // missing field throws and stops the payment.
                        JSONObject obj = response.getJSONObject("obj");

                        wxApi = WXAPIFactory.createWXAPI(activityContext, null);
                        //将应用的appid注册到微信
                        wxApi.registerApp(ApiConfig.wxAppId);
                        final PayReq req = new PayReq();
                        req.appId = ApiConfig.wxAppId;
                        req.partnerId = obj.getString("partnerid");
                        req.prepayId = obj.getString("prepayid");
                        req.packageValue = obj.getString("package");
                        req.nonceStr = obj.getString("noncestr");
                        req.timeStamp = obj.getString("timestamp");
                        req.sign = obj.getString("sign");
                        // If sendReq reports true, the activity closes at once without waiting for
                        // the payment outcome. If it reports false, the screen stays open with no
                        // message.
                        boolean result = wxApi.sendReq(req);
                        if (result) {
                            activityContext.finish();
                        }
                    } else if (!response.getBoolean("success")) {
                        if (response.getString("errorCode").equals("201")) {
                            //登录过期
                            ToastUtil.show(activityContext, "登录状态过期，请重新登录");

                            SharedPreferences userPreferences = activityContext.getSharedPreferences
                                    ("config_user", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = userPreferences.edit();
                            editor.clear();
                            editor.commit();

                            globalVar.setUserCode("");
                            globalVar.setLoginInfo(null);

                            WebStorage.getInstance().deleteAllData();
                            Intent intent = new Intent(activityContext, LoginActivity.class);
                            intent.putExtra("act_from", "UserSettings");
                            startActivity(intent);
                        } else {
                            ToastUtil.show(activityContext, response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Dismissed after both branches, including after a swallowed JSONException.
                globalVar.dismissProgress();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activityContext, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        }, postData);

        SystemGlobalVar.requestQueue.add(request);
    }
}
