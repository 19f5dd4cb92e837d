/*
 * Runs the screen for topping up a transit IC card. The user types a card number and can look up
 * the holder's name and ID. They then pick an amount from a fixed grid, choose WeChat or Alipay,
 * tick the agreement and confirm in a dialog before an order is placed. Both payment paths send
 * the same order fields: the fields are turned into JSON and AES-encrypted with a fresh random
 * 16-character key, that key is RSA-encrypted, and both values are posted. Alipay runs its
 * blocking pay call on a worker thread and reports back through `handler`, while WeChat is handed
 * a signed request and the screen closes. State shared across these steps is `payType` (set by the
 * two payment tiles), the adapter's selected position, `location` from the launching intent, and
 * `confirmDialog`.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.EditText;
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
import com.amap.api.maps2d.model.LatLng;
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

import com.fenlazo.buscommon.databinding.ActivityIcCardRechargeBinding;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.AmountAdapter;
import config.ApiConfig;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * Holds the recharge screen's widgets, selected payment type and order helpers; the lifecycle
 * entry point is onCreate.
 */
public class ICCardRechargeActivity extends AppCompatActivity {

    /**
     * Self reference, set in onCreate, used as the Context inside anonymous listeners and network
     * callbacks, where `this` would be the listener.
     */
    ICCardRechargeActivity activity;
    /**
     * Application object cast in onCreate; it provides the loading indicator, the logged-in user
     * code and login info.
     */
    SystemGlobalVar appState = null;
    private ActivityIcCardRechargeBinding binding;
    private EditText cardNumberInput;
    private RecyclerView rechargeList;
    private Button rechargeButton;

    private AmountAdapter adapter;

    /**
     * Amounts in yuan, indexed by the adapter's selected position, e.g. position 3 gives 100.0,
     * which string concatenation turns into "100.0" as the price sent.
     */
    private double[] amounts = {10, 30, 50, 100, 150, 200};
    /**
     * Kept as a field so the dialog's button listeners, created before create() assigns it, can
     * dismiss it when clicked.
     */
    AlertDialog confirmDialog;

    IWXAPI wxApi;//微信API
    /**
     * Empty until a payment tile is tapped; the recharge button rejects an empty value and
     * submitRecharge dispatches only on "1" or "2".
     */
    String payType="";//  1微信2支付宝
    /**
     * May be null when the intent carries no "location" extra; the lat/lng order fields are then
     * left out.
     */
    LatLng location;//经纬度

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 1 is posted only by the Alipay payment thread, with msg.obj holding the Map
                // returned by payV2.
                case 1:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // resultStatus 为9000代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.show(activity, "支付成功");
                        // Waits 1200 ms so the success toast is seen before finish() closes the
                        // screen.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 1200);
                    } else {
                        // Any other status, including a user cancel, shows the failure toast and
                        // keeps the screen open so the user can try again.
                        ToastUtil.show(activity, "支付失败");

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Looks up the card holder with a GET using the raw, untrimmed input, which may be empty since
     * the query button does no checks; on success it fills the name and ID fields, otherwise it
     * shows the server's msg.
     */
    private void queryCardInfo() {
        appState.showLoading(this);
        HashMap<String, String> params = new HashMap<>();
        try {
            params.put("cardNo", cardNumberInput.getText().toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = ApiConfig.baseUrl + "app/entityCard/query_cardInfo.do";
        JsonGetRequest jsObjRequest = new JsonGetRequest(url + JsonGetRequest.buildQuery(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    //判断请求是否成功
                    if (response.getBoolean("success")) {

                        JSONObject object = response.getJSONObject("obj");
                        binding.nameText.setText(object.getString("name"));
                        binding.idCardText.setText(object.getString("idcard"));


                    } else {

                        ToastUtil.show(activity, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed after the try/catch so the indicator is hidden on parse errors as well.
                appState.dismissProgress();//隐藏加载提示框
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Volley transport or HTTP errors end up here instead of onResponse.
                Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                appState.dismissProgress();//隐藏加载提示框
            }
        });

        // Add the request to the RequestQueue.
        SystemGlobalVar.requestQueue.add(jsObjRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated through view binding, but initView also uses findViewById, which
        // only works after setContentView has installed this root.
        binding = ActivityIcCardRechargeBinding.inflate(this.getLayoutInflater());
        setContentView(binding.getRoot());
        // 获取对象
        appState = (SystemGlobalVar) getApplicationContext();
        activity = this;
        location = this.getIntent().getParcelableExtra("location");//获取位置

        // Must run before bindClickListeners and the RecyclerView setup, because it assigns
        // rechargeButton and rechargeList, which are null until then.
        initView();

        // 点击事件监听
        bindClickListeners();
        // Three columns, so the six amounts form two rows.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);

        // 设置recycleView信息
        rechargeList.setLayoutManager(gridLayoutManager);
        // The adapter tracks the tapped amount; getSelectedPosition returns -1 while nothing is
        // selected, which both the button handler and submitRecharge check.
        adapter = new AmountAdapter(amounts);
        rechargeList.setAdapter(adapter);
    }

    private void initView() {
        // The back arrow and title come from the shared title-bar views looked up by id.
        ImageView fanhui = (ImageView) findViewById(R.id.fanhui); // 返回按钮
        TextView title_msg = (TextView) findViewById(R.id.layout_title);

        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 结束当前Activity，回到上一个Activity
                finish();
            }
        });

        title_msg.setText("IC卡充值");


        // The view with id edt_phone is the card number input.
        cardNumberInput = findViewById(R.id.edt_phone);
        rechargeList = findViewById(R.id.rv_recharge);
        rechargeButton = findViewById(R.id.btn_recharge);

    }

    /**
     * Asks the server for an Alipay order string, then starts the Alipay payment with it on a
     * worker thread.
     */
    private void requestAlipayOrder(String sum) {
        appState.showLoading(this);
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> finalParams = new HashMap<>();
        try {
            // A UUID string without its four dashes is 32 hex characters; the first 16 are kept,
            // giving a new 16-character AES key for each order.
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            // The public key is Base64-decoded from ApiConfig; only this RSA-encrypted form of the
            // AES key is sent, as "key".
            String rsaKey = RSA.encode(aesKey,
                    RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));

            params.put("code", appState.getUserCode());
            params.put("type", ApiConfig.appType);
            // Sent trimmed, as the button handler validated it.
            params.put("cardNum", cardNumberInput.getText().toString().trim());
            params.put("orderType", "0");
            params.put("price", sum);//金额
            if (location != null) {
                params.put("lat", location.latitude + "");
                params.put("lng", location.longitude + "");
            }


            Gson gson = new Gson();
            String data = gson.toJson(params);
            // The JSON of all order fields is AES-encrypted with the per-order key and sent as
            // "data".
            finalParams.put("data", AES.encrypt(data, aesKey));//data
            finalParams.put("key", rsaKey);//key


        } catch (Exception e) {
            // If any step above throws, the exception is only printed and the request is still
            // queued with whatever finalParams holds by then.
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/order/makeOrder.do";
        JsonPostRequest jsObjRequest = new JsonPostRequest(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    //判断请求是否成功
                    if (response.getBoolean("success")) {
                        // obj is the order string passed unchanged to payV2.
                        final String orderInfo = response.getString("obj");
                        // payV2 blocks until the Alipay flow ends, so it runs on its own thread
                        // rather than in this main-thread callback.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(ICCardRechargeActivity.this);
                                Map<String, String> result = alipay.payV2(orderInfo, true);
                                LogUtil.i("msp", result.toString());

                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                // The result map goes back to the main thread as what 1, where the
                                // status is checked.
                                handler.sendMessage(msg);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();

                    } else {
                        if (!response.getBoolean("success")) {
                            // errorCode "201" logs the user out: it clears the stored user prefs,
                            // the in-memory user code and login info, and WebView storage, then
                            // opens LoginActivity with act_from "UserSettings".
                            if (response.getString("errorCode").equals("201")) {
                                ToastUtil.show(activity, "登录状态过期，请重新登录");

                                SharedPreferences.Editor editor = activity.getSharedPreferences("config_user", MODE_PRIVATE).edit();
                                editor.clear();

                                // commit() writes synchronously, so the prefs are already empty
                                // when LoginActivity starts.
                                editor.commit();

                                appState.setUserCode("");
                                appState.setLoginInfo(null);
                                //清除数据缓存
                                WebStorage.getInstance().deleteAllData();
                                // 跳转到登录界面
                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("act_from", "UserSettings");
                                startActivity(intent);
                            } else {
                                // Other server failures show the server's msg text.
                                ToastUtil.show(activity, response.getString("msg"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // On success this runs right after the payment thread starts, so the indicator
                // hides before payment finishes.
                appState.dismissProgress();
                //隐藏加载提示框
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                appState.dismissProgress();//隐藏加载提示框
            }
        }, finalParams);

        // Add the request to the RequestQueue.
        SystemGlobalVar.requestQueue.add(jsObjRequest);
    }

    /**
     * Wires the two mutually exclusive payment tiles, the privacy link, the card query button and
     * the recharge button.
     */
    private void bindClickListeners() {

        binding.wechatPayLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {

                // Selecting WeChat repaints both tiles, WeChat highlighted and Alipay unselected,
                // so only one shows as checked.
                payType = "1";//1微信
                binding.wechatPayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_weixin);
                binding.wechatPayIcon.setImageResource(R.drawable.icon_weixinpay);
                binding.wechatPayText.setTextColor(activity.getResources().getColor(R.color.white));
                binding.wechatPayCheck.setImageResource(R.drawable.icon_iccard_xuanzhong);
                binding.alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                binding.alipayIcon.setImageResource(R.drawable.icon_alipay);
                binding.alipayText.setTextColor(activity.getResources().getColor(R.color.lightBlue));
                binding.alipayCheck.setImageResource(R.drawable.icon_iccard_weixuan);
            }

        });
        binding.alipayLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {

                // Mirror of the WeChat tile: sets "2" and swaps the highlight to Alipay.
                payType = "2";//2支付宝
                binding.wechatPayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                binding.wechatPayIcon.setImageResource(R.drawable.icon_weixin_weixuan);
                binding.wechatPayText.setTextColor(activity.getResources().getColor(R.color.greena_weixin));
                binding.wechatPayCheck.setImageResource(R.drawable.icon_iccard_weixuan);
                binding.alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_alipay);
                binding.alipayIcon.setImageResource(R.drawable.icon_alipay_white);
                binding.alipayText.setTextColor(activity.getResources().getColor(R.color.white));
                binding.alipayCheck.setImageResource(R.drawable.icon_iccard_xuanzhong);

            }

        });


        binding.privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐私协议界面
                Intent intent = new Intent(activity, YinsixieyiActivity.class);
                startActivity(intent);
            }
        });
        binding.queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No validation here; queryCardInfo sends whatever is typed.
                queryCardInfo();
            }
        });
        // 充值按钮点击
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty, shorter than 6, no payment type, no amount,
                // agreement unticked. The first failure shows a toast and stops, e.g. "12345"
                // fails the length check.
                String cardNumber = cardNumberInput.getText().toString().trim();
                if (TextUtils.isEmpty(cardNumber)) {
                    Toast.makeText(activity, "请输入充值卡号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (cardNumber.length() < 6) {
                    Toast.makeText(activity, "请输入正确的充值卡号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(payType)) {
                    Toast.makeText(activity, "请选择充值方式", Toast.LENGTH_SHORT).show();
                    return;
                }
                int selectedIndex = adapter.getSelectedPosition();
                if (selectedIndex == -1) {
                    Toast.makeText(activity, "请选择充值金额", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!binding.agreementCheckBox.isChecked()) {
                    Toast.makeText(activity, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, the first tile gives "10.0".
                String sum = "" +amounts[selectedIndex];//单位元
                showConfirmDialog(sum);
            }
        });
    }

    /**
     * Shows the card number and amount for confirmation; setCancelable(false) means only the two
     * buttons close it.
     */
    private void showConfirmDialog(String sum) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("请确认");
        dialogBuilder.setCancelable(false); // Prevent dismissal on back press or outside touch


        // Create a custom layout for the dialog
        View dialogView = View.inflate(this, R.layout.dialog_icrecharge_confirm, null);

        TextView tv_cardNumber = dialogView.findViewById(R.id.tv_cardNumber);
        TextView tv_money = dialogView.findViewById(R.id.tv_money);
        TextView tvCancel = dialogView.findViewById(R.id.sercurity_tv_cancel);
        TextView tvOkay = dialogView.findViewById(R.id.sercurity_tv_positive);

        // Shows the untrimmed input, while the order fields use the trimmed value.
        tv_cardNumber.setText("充值卡号：" + cardNumberInput.getText().toString());
        tv_money.setText("充值金额：" + sum + "元");

        // Set click listeners for Cancel and Okay buttons
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle Cancel button click
                confirmDialog.dismiss(); // Close the dialog
            }
        });

        tvOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle Okay button click
                confirmDialog.dismiss(); // Close the dialog
                // The dialog closes first, then submitRecharge reads the current amount selection
                // and payment type again.
                submitRecharge();
            }
        });


        // Set custom view to dialog
        dialogBuilder.setView(dialogView);

        // Create the dialog
        confirmDialog = dialogBuilder.create();

        // Show the dialog
        confirmDialog.show();
    }

    /**
     * Dispatches the confirmed recharge to the WeChat or Alipay order request; if payType is
     * neither "1" nor "2", nothing is sent.
     */
    private void submitRecharge() {
        // 获取选中的充值金额
        int selectedIndex = adapter.getSelectedPosition();
        if (selectedIndex == -1) {
            Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
            return;
        }
        // Recomputed from the current selection instead of reusing the string shown in the dialog.
        String sum = "" +amounts[selectedIndex];//单位元

        if (payType.equals("1")) {//微信
            requestWechatPay(sum);
        } else if (payType.equals("2")) {//支付宝
            requestAlipayOrder(sum);
        }
    }

    /**
     * Same encrypted order fields as the Alipay path, posted to wxPay.do; on success it builds a
     * WeChat PayReq from the signed fields in the response.
     */
    private void requestWechatPay(String sum) {
        appState.showLoading(this);
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> finalParams = new HashMap<>();
        try {
            // A new 16-character AES key is made for each request, as in requestAlipayOrder.
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            String rsaKey = RSA.encode(aesKey,
                    RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));


            params.put("code", appState.getUserCode());
            params.put("type", ApiConfig.appType);
            params.put("cardNum", cardNumberInput.getText().toString().trim());
            params.put("orderType", "0");
            params.put("price", sum);//金额
            if (location != null) {
                params.put("lat", location.latitude + "");
                params.put("lng", location.longitude + "");
            }


            Gson gson = new Gson();
            String data = gson.toJson(params);
            finalParams.put("data", AES.encrypt(data, aesKey));//data
            finalParams.put("key", rsaKey);//key


        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/order/wxPay.do";
        JsonPostRequest jsObjRequest = new JsonPostRequest(url,new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    //判断请求是否成功
                    if (response.getBoolean("success")) {
                        //报文头
                        JSONObject signObj = response.getJSONObject("obj");

                        //调用微信
                        wxApi = WXAPIFactory.createWXAPI(activity, null);
                        // The app id must be registered with the WeChat API before sendReq.
                        wxApi.registerApp(ApiConfig.wxAppId);

                        PayReq req = new PayReq();

                        // Only appId comes from local config; every other field is read from the
                        // server's obj by its lower-case key, and a missing key throws
                        // JSONException, so no request is sent.
                        req.appId = ApiConfig.wxAppId;//APPID
                        req.partnerId = signObj.getString("partnerid");//商户号
                        req.prepayId = signObj.getString("prepayid");//预支付订单
                        req.packageValue = signObj.getString("package");//扩展字段
                        req.nonceStr = signObj.getString("noncestr");//随机字符串
                        req.timeStamp = signObj.getString("timestamp");//时间戳
                        req.sign = signObj.getString("sign");


                        // true only means the request was handed to WeChat. The activity then
                        // closes, and the payment outcome is not handled on this screen.
                        // dismissProgress below still runs after finish().
                        if (wxApi.sendReq(req))
                            //结束当前Activity，回到上一个Activity
                            activity.finish();

                    } else {
                        if (!response.getBoolean("success")) {
                            // Same logout handling as the Alipay path for errorCode "201".
                            if (response.getString("errorCode").equals("201")) {
                                ToastUtil.show(activity, "登录状态过期，请重新登录");

                                SharedPreferences.Editor editor = activity.getSharedPreferences("config_user", MODE_PRIVATE).edit();
                                editor.clear();

                                editor.commit();

                                appState.setUserCode("");
                                appState.setLoginInfo(null);
                                //清除数据缓存
                                WebStorage.getInstance().deleteAllData();
                                // 跳转到登录界面
                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("act_from", "UserSettings");
                                startActivity(intent);
                            } else {
                                // Other server failures show the server's msg text.
                                ToastUtil.show(activity, response.getString("msg"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                appState.dismissProgress();
                //隐藏加载提示框
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Transport or HTTP failure of the WeChat order request hides the indicator and
                // leaves the screen open.
                Toast.makeText(activity, "网络错误，登录失败！", Toast.LENGTH_SHORT).show();
                appState.dismissProgress();//隐藏加载提示框
            }
        }, finalParams);

        // Add the request to the RequestQueue.
        SystemGlobalVar.requestQueue.add(jsObjRequest);
    }
}
