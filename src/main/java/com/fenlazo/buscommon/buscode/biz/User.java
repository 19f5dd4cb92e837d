/*
 * Serves page requests for user data. get replies at once with the logged-in user's id and mobile
 * plus the configured accessId. getRefundAccount starts an asynchronous chain that ends in a reply
 * carrying a refund account. In the Alipay chain, a server call returns auth info, a worker thread
 * runs the Alipay auth, aliAuthHandler receives the auth code, a second server call yields the
 * Alipay userId, and HangZhouRefund replies. weixinAuthHandler runs the WeChat counterpart,
 * turning an auth code into an openid. Both chains reply through the single static
 * mCallBackFunctionTwo, so getRefundAccount must run before either chain ends.
 */
package com.fenlazo.buscommon.buscode.biz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;
import com.fenlazo.buscommon.buscode.jsbridge.BridgeWebView;
import com.fenlazo.buscommon.buscode.jsbridge.CallBackFunction;
import com.fenlazo.buscommon.buscode.utils.ResultCallBack;
import com.fenlazo.sys.SystemGlobalVar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import alipay.AlipayResult;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * js调原生的用户功能
 */
public class User {
    /**
     * The application object cast to SystemGlobalVar; the constructor throws ClassCastException
     * for any other application type. It supplies the login info, the user code and the loading
     * indicator.
     */
    SystemGlobalVar var;
    private CallBackFunction mCallBackFunction;
    private BridgeWebView mBridgeWebView;
    private Context mContext;
    /**
     * The what code weixinAuthHandler acts on, with the WeChat auth code carried in msg.obj.
     */
    public static final int WEIXIN_AUTH = 1;
    AlertDialog alertDialog1; //对话框

    /**
     * The what codes the auth thread posts to aliAuthHandler: ALI_AUTH carries the auth code, and
     * ALI_AUTH_FAIL carries the SDK's message.
     */
    public static final int ALI_AUTH = 101;
    public static final int ALI_AUTH_FAIL = 102;

    public User(BridgeWebView mBridgeWebView, Context mContext) {
        this.mBridgeWebView = mBridgeWebView;
        this.mContext = mContext;
        var = (SystemGlobalVar) mContext.getApplicationContext();
    }

    /**
     * 获取当前用户信息
     */
    public void get(String data, final CallBackFunction mCallBackFunction) {
        this.mCallBackFunction = mCallBackFunction;
        JSONObject mJsonObject = new JSONObject();
        // Only JSONException is turned into the failure reply. If getLoginInfo() returns null, the
        // NullPointerException is not caught here and no reply is sent.
        try {
            mJsonObject.put("userId", var.getLoginInfo().getUserid());
            mJsonObject.put("mobile", var.getLoginInfo().getPhone());
            // accessId is a constant from ApiConfig, the same for every user.
            mJsonObject.put("accessId", ApiConfig.accessId);
            LogUtil.i(mJsonObject.toString());
            String resultCallBack = new ResultCallBack().onResultCallBack(0, "成功", mJsonObject);
            mCallBackFunction.onCallBack(resultCallBack);
        } catch (JSONException e) {
            e.printStackTrace();
            String str = new ResultCallBack().onResultCallBack(1, "失败", null);
            mCallBackFunction.onCallBack(str);
        }
    }


    public void getRefundAccount(String data, final CallBackFunction callBackFunction) {
        // Stored statically because the reply is sent from the static HangZhouRefund at the end of
        // the async chain. A second call before that chain finishes replaces it, so only the
        // latest caller is answered.
        User.mCallBackFunctionTwo = callBackFunction;

        // With this single item, a tap gives which == 0, which starts the Alipay branch.
        final String[] items = {"支付宝退款"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请选择退款方式");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            //添加列表
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getContext(User.this), items[which], Toast.LENGTH_SHORT).show();

                if (which == 0) {
                    //支付宝退款
                    requestAliAuthInfo(User.this);
                } else {
                    //微信退款，发起wxSDK验证，获取authcode，传入请求获取退款的openid
                    SendAuth.Req req = new SendAuth.Req();
                    //授权读取用户信息
                    req.scope = "snsapi_userinfo";
                    //自定义信息
                    req.state = "wechat_auth";
                    ((BusCodeBridgeWebViewActivity) getContext(User.this)).getIwxapi().sendReq(req);
                }
                // alertDialog1 is assigned before show(), so it is set by the time any item is
                // tapped.
                alertDialog1.dismiss();
            }
        });
        alertDialog1 = builder.create();
        alertDialog1.show();

    }

    /**
     * Receives the final refund-account reply and is shared by all User instances; HangZhouRefund
     * needs it set by getRefundAccount first.
     */
    static CallBackFunction mCallBackFunctionTwo;

    /**
     * A static entry point, so the static weixinAuthHandler can start the WeChat lookup without a
     * User instance.
     */
    static void requestWxUserInfo(String authCode) {
        getWxUserInfo(authCode);
    }

    private static void getWxUserInfo(String authCode) {
        // A raw map that JsonGetRequest.buildQuery turns into the query string. If reading the
        // user code throws, the exception is printed and the request still goes out with whatever
        // entries were added.
        HashMap map = new HashMap<>();
        JsonGetRequest jsonGetRequest;
        try {
            map.put("code", SystemGlobalVar.getInstance().getUserCode());
            map.put("auth_code", authCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String URL = ApiConfig.baseUrl + "app/login/getWxUserInfo.do";
        jsonGetRequest = new JsonGetRequest(URL + JsonGetRequest.buildQuery(map), new Response
                .Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Expects {success, obj:{openid}, msg}. On success the openid becomes a WeChat
                    // refund account with channelType 1, payeeType 3 and the configured WeChat
                    // appId. A JSONException is only printed, so the page gets no reply.
                    if (response.getBoolean("success")) {
                        JSONObject mJSONObject = response.getJSONObject("obj");
                        String openid = mJSONObject.getString("openid");
                        HangZhouRefund(1, 3, openid, ApiConfig.wxAppId);
                    } else {
                        //请求失败，提示服务端返回的错误信息
                        if (!response.getBoolean("success")) {
                            ToastUtil.show(SystemGlobalVar.getInstance(), response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors show a toast only; the stored callback is not answered.
                Toast.makeText(SystemGlobalVar.getInstance(), "网络错误，访问失败！", Toast.LENGTH_SHORT).show();

            }
        });
        // Sent through the shared static Volley queue, which delivers both listeners on the main
        // thread.
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }


    static void requestAliAuthInfo(User user) {
        user.getAliAuthInfo();
    }

    /**
     * The first step of the Alipay path: shows the loading indicator, fetches the auth-info string
     * from the server, then runs the Alipay auth on a worker thread.
     */
    private void getAliAuthInfo() {
        var.showLoading(mContext);
        HashMap map = new HashMap<>();
        JsonGetRequest jsonGetRequest;
        try {
            map.put("code", var.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String URL = ApiConfig.baseUrl + "app/login/getAliAuth.do";
        jsonGetRequest = new JsonGetRequest(URL + JsonGetRequest.buildQuery(map), new Response
                .Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        // obj holds the auth-info string, which is passed unchanged to authV2.
                        final String authInfo = response.getString("obj");

                        // authV2 blocks until the Alipay auth ends, so it runs on its own thread
                        // and reports back through aliAuthHandler.
                        Runnable authRunnable = new Runnable() {
                            @Override
                            public void run() {
                                //构造AuthTask 对象
                                AuthTask authTask = new AuthTask((BusCodeBridgeWebViewActivity) getContext(User
                                        .this));
                                //调用授权接口，获取授权结果
                                Map<String, String> result = authTask.authV2(authInfo, true);

                                AlipayResult alipayResult = new AlipayResult(result, true);

                                String resultStatus = alipayResult.getResultStatus();
                                Message msg = new Message();
                                String result1;
                                //状态为9000且结果码为200时授权成功
                                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(alipayResult
                                        .getResultCode(), "200")) {

                                    //获取授权码
                                    result1 = alipayResult.getAuthCode();
                                    msg.what = ALI_AUTH;
                                    msg.obj = result1;
                                } else {
                                    //其他状态值可以查阅官方API文档，或者自己根据参数，匹配自定义错误信息
                                    result1 = alipayResult.getMessage();
                                    msg.what = ALI_AUTH_FAIL;
                                    msg.obj = result1;
                                }
                                //回调返回授权结果
                                aliAuthHandler.sendMessage(msg);
                            }
                        };
                        Thread authThread = new Thread(authRunnable);
                        authThread.start();
                    } else {
                        //请求失败，提示服务端返回的错误信息
                        if (!response.getBoolean("success")) {
                            ToastUtil.show(getContext(User.this), response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs once the auth thread has been started, not when it finishes, so the
                // indicator is hidden before the auth result arrives.
                var.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(User.this), "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                var.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    static void requestAliUserInfo(User user, String resultBack) {
        user.getAliUserInfo(resultBack);
    }

    /**
     * The second Alipay step: trades the auth code plus the user code for the Alipay userId on the
     * server.
     */
    private void getAliUserInfo(String authCode) {
        var.showLoading(mContext);
        HashMap map = new HashMap<>();
        JsonGetRequest jsonGetRequest;
        try {
            map.put("code", var.getUserCode());
            map.put("auth_code", authCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String URL = ApiConfig.baseUrl + "app/login/getAliUserInfo.do";
        jsonGetRequest = new JsonGetRequest(URL + JsonGetRequest.buildQuery(map), new Response
                .Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        JSONObject mJSONObject = response.getJSONObject("obj");
                        String userId = mJSONObject.getString("userId");
                        // Builds the Alipay refund account: channelType 2, payeeType 1 (the Alipay
                        // userId) and an empty appId.
                        HangZhouRefund(2, 1, userId, "");
                    } else {
                        //请求失败，提示服务端返回的错误信息
                        if (!response.getBoolean("success")) {
                            ToastUtil.show(getContext(User.this), response.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached on success, on a server failure and on a JSON error alike, so the
                // loading indicator is hidden once any response arrives.
                var.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(User.this), "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                var.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }


    /**
     * Handler() without a Looper binds to the looper of the thread that constructs this User, so
     * that thread needs a looper, and the auth thread's messages are handled there. For example, a
     * 9000/200 auth result arrives as ALI_AUTH with the auth code and starts getAliUserInfo.
     */
    public Handler aliAuthHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //支付宝授权返回，进行用户信息请求
                case ALI_AUTH:
                    //支付宝授权成功，返回授权码
                    final String resultBack = msg.obj.toString();
                    requestAliUserInfo(User.this,resultBack);
                    break;
                case ALI_AUTH_FAIL:
                    String failMessage = msg.obj.toString();
                    ToastUtil.show(getContext(User.this), "失败！   " + failMessage);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Being static, it binds to the looper of the thread that first loads User. A WEIXIN_AUTH
     * message with the code in msg.obj starts getWxUserInfo; other codes are ignored.
     */
    public static Handler weixinAuthHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //微信授权返回，进行用户信息请求
                case WEIXIN_AUTH:
                    String authCode = msg.obj.toString();
                    requestWxUserInfo(authCode);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The final step of both refund paths: wraps the account in a code 0 reply and sends it
     * through the static callback. For example, an Alipay userId gives {channelType:2,
     * payeeType:1, payeeAccount:userId, appId:""}.
     */
    public static void HangZhouRefund(int channelType, int payeeType, String payeeAccount, String appId) {
        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject.put("channelType", channelType);//退款渠道类型
            mJSONObject.put("payeeType", payeeType);//收款账号类型，1-支付宝用户ID，3-微信openid
            mJSONObject.put("payeeAccount", payeeAccount);//退款接收账号
            mJSONObject.put("appId", appId);//AppId
            String resultCallBack = new ResultCallBack().onResultCallBack(0, "成功", mJSONObject);
            mCallBackFunctionTwo.onCallBack(resultCallBack);
        } catch (JSONException e) {
            e.printStackTrace();
            String str = new ResultCallBack().onResultCallBack(1, "失败", null);
            mCallBackFunctionTwo.onCallBack(str);
        }
    }

    /**
     * A static accessor that the anonymous listeners and handlers use via User.this to reach the
     * private context.
     */
    static Context getContext(User user) {
        return user.mContext;
    }

}
