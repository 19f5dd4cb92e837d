/*
 * Handles page requests to pay with Alipay or WeChat Pay. Each method parses the bridge's JSON
 * string and expects a "params" object inside it. It answers through the supplied CallBackFunction
 * with a ResultCallBack reply: code 0 "成功" once the payment has been handed off, and code 1 "失败"
 * if parsing or any earlier step throws. The replies never carry the payment outcome; the Alipay
 * result is posted to the hosting BusCodeBridgeWebViewActivity's handler instead.
 */
package com.fenlazo.buscommon.buscode.biz;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;
import com.fenlazo.buscommon.buscode.event.NativeAliPayEvent;
import com.fenlazo.buscommon.buscode.event.WxPayEvent;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeWebView;
import com.fenlazo.buscommon.buscode.jsbridge.CallBackFunction;
import com.fenlazo.buscommon.buscode.utils.ResultCallBack;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.LogUtil;

/**
 * js调原生支付功能
 */
public class Order {


    private BridgeWebView mBridgeWebView;
    /**
     * nativeAliPay casts this to Activity for PayTask, and wxPay casts it to
     * BusCodeBridgeWebViewActivity. In nativeAliPay the cast runs on the worker thread, where a
     * failure is only printed.
     */
    private Context mContext;


    public Order(BridgeWebView mBridgeWebView, Context mContext) {
        this.mBridgeWebView = mBridgeWebView;
        this.mContext = mContext;
    }

    /**
     * 原生支付宝支付
     */
    public void nativeAliPay(String data, final CallBackFunction mCallBackFunction) {
        try {
            // getJSONObject, getString and getBoolean throw JSONException on a missing or mistyped
            // key, so orderInfo, redirectUrl and isCancelDo are all required; any gap yields the
            // code 1 reply.
            JSONObject mJSONObject = new JSONObject(data);
            final JSONObject params = mJSONObject.getJSONObject("params");
            final NativeAliPayEvent nativeAliPayEvent = new NativeAliPayEvent();
            nativeAliPayEvent.setOrderInfo(params.getString("orderInfo"));
            nativeAliPayEvent.setRedirectUrl(params.getString("redirectUrl"));
            nativeAliPayEvent.setCancelDo(params.getBoolean("isCancelDo"));

                // payV2 blocks until the Alipay flow ends, so it runs off the calling thread and
                // this method returns before the payment finishes.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> result = null;
                        try {
                            PayTask alipay = new PayTask((Activity)getContext(Order.this));
                            result = alipay.payV2(nativeAliPayEvent.getOrderInfo(), true);
                            // Adds the page's redirectUrl to the SDK result map, so the handler
                            // receives both in one message object.
                            result.put("redirectUrl", params.getString("redirectUrl"));
                            LogUtil.i("msp", result.toString());
                            // With any other context the result is only logged, not delivered.
                            if (getContext(Order.this) instanceof BusCodeBridgeWebViewActivity) {
                                Message msg = new Message();
                                msg.what = BusCodeBridgeWebViewActivity.SDK_PAY_FLAG;
                                msg.obj = result;
                                ((BusCodeBridgeWebViewActivity) getContext(Order.this)).getmHandler().sendMessage(msg);
                            }
                            nativeAliPayEvent.setRedirectUrl(params.getString("redirectUrl"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                };
                Thread mThread = new Thread(payRunnable);
                mThread.start();

                // Sent right after the thread starts, so code 0 means the payment was launched,
                // not that it succeeded.
                String result = new ResultCallBack().onResultCallBack(0, "成功", null);
                mCallBackFunction.onCallBack(result);

        } catch (Exception e) {
            e.printStackTrace();
            String result = new ResultCallBack().onResultCallBack(1, "失败", null);
            mCallBackFunction.onCallBack(result);
        }

    }

    static Context getContext(Order order) {
        return order.mContext;
    }

    public static final String DEMO_INFO = "appid=YOUR_ALIPAY_APP_ID&charset=utf-8&format=JSON&method=alipay.trade" +
            ".app.pay&notify_url=https://203.0.113.67/alipay/notify&sign_type=RSA2&timestamp=2017-06-15 15:09:07&version=1.0&biz_content={\\\"subject\\\":\\\"定制公交\\\",\\\"out_trade_no\\\":\\\"10588455452\\\",\\\"timeout_express\\\":\\\"5m\\\",\\\"total_amount\\\":\\\"0.01\\\",\\\"product_code\\\":\\\"QUICK_MSECURITY_PAY\\\"}&sign=JBlBONlQ0VXd++pdogA3bunqFcDQxd0ACxYB7GkIHDyT1Mxq4FgJ97J1lx7Husf5K2e64RREurkEHkmmyHYgAnJ8WwQRmm/ZMC43CwhqQCrdaKQwesHrOl8EeB8k9RZnyFYW1YautOUcvu0s9OuZ+kQYlOAqJuj6c6PjtPvg7Xnwx2BiUwK3G8C0atFTXPheGq9K9Xa+vnG7pan5+c/xaGL51YogGnRcQKsmYPt2TeKXj5yeRKPMTSgtYkT6nL0xe4RRIBP5wNIs827/3uXttXnBhS8z7Q5jS2+BSvyJvGgr0R3waDNuL1/ylj9iHWfXKA/WsvjN26yuZvYDBEB49Q==";

    /**
     * 微信支付
     */
    public void wxPay(String data, final CallBackFunction mCallBackFunction) {

        try {
            JSONObject mJSONObject = new JSONObject(data);
            JSONObject params = mJSONObject.getJSONObject("params");
            WxPayEvent wxPayEvent = new WxPayEvent();
            // appId comes from ApiConfig rather than the page; prepayid, package, noncestr,
            // timestamp and sign must all be present in params.
            wxPayEvent.setAppid(ApiConfig.wxAppId);
            wxPayEvent.setPartnerid(params.getString("partnerid"));
            wxPayEvent.setNoncestr(params.getString("noncestr"));
            wxPayEvent.setTimestamp(params.getString("timestamp"));
            wxPayEvent.setPackageX(params.getString("package"));
            wxPayEvent.setSign(params.getString("sign"));
            wxPayEvent.setRedirectUrl(params.getString("redirectUrl"));
            PayReq payReq = new PayReq();
            payReq.appId = wxPayEvent.getAppid();
            payReq.partnerId = wxPayEvent.getPartnerid();
            payReq.prepayId = params.getString("prepayid");
            payReq.packageValue = params.getString("package");
            payReq.nonceStr = params.getString("noncestr");
            payReq.timeStamp = params.getString("timestamp");
            payReq.sign = params.getString("sign");
            // A non-activity mContext throws ClassCastException here, ending in the code 1 reply.
            // When sendReq reports the request was sent, the activity is finished.
            if (((BusCodeBridgeWebViewActivity) mContext).getIwxapi().sendReq(payReq)){
                ((Activity) mContext).finish();
            }
            // Reached whether sendReq returned true or false, so code 0 only means the request was
            // built and offered to WeChat.
            String result = new ResultCallBack().onResultCallBack(0, "成功", null);
            mCallBackFunction.onCallBack(result);
        } catch (Exception e) {
            e.printStackTrace();
            String result = new ResultCallBack().onResultCallBack(1, "失败", null);
            mCallBackFunction.onCallBack(result);
        }
    }
}
