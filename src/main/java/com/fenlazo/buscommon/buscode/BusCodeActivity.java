/*
 * Shows a ride QR code inside a tab screen and handles the account steps around it. onCreateView
 * adds the SDK view and requests a token from the app server. When the token arrives, loadQrcode
 * asks the SDK for a code. The SDK's success, failure and button callbacks then save the returned
 * card number, upload it once, warn once about the balance, open web pages, or start an identity
 * step. The identity step either launches AuthIdentityActivity, whose result comes back in
 * onActivityResult, or goes straight to authHangZhou, which writes real-name data into the SDK and
 * loads the code again. The shared state is token, realName, cardNumber, the two flags and the
 * "config_user" preferences.
 */
package com.fenlazo.buscommon.buscode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dtchuxing.buscode.sdk.BusCodeView;
import com.dtchuxing.buscode.sdk.code.GetBusCodeResult;
import com.dtchuxing.buscode.sdk.manager.AuthBusCodeManager;
import com.fenlazo.buscommon.BusCodeTabActivity;
import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import config.ApiConfig;

import com.fenlazo.buscommon.databinding.ActivityBusCodeBinding;

import dialog.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * 乘车码
 */
public class BusCodeActivity extends Fragment {
    private ActivityBusCodeBinding mBinding;
    TextView layout_title;
    ImageView fanhui;
    SystemGlobalVar var;
    Button ok;
    BusCodeView buscodeView;
    LinearLayout mLiView;
    /**
     * Host activity, cast in onCreateView; every toast, dialog, intent and preference lookup here
     * goes through it.
     */
    BusCodeTabActivity context;
    public CustomProgressDialog customProgressDialog;
    /**
     * Reassigned by several click handlers and by saveOther; it always points at the same
     * "config_user" file.
     */
    private SharedPreferences sp;

    // 加载乘车码所需参数
    private String token;
    /**
     * Passed as the first argument to the SDK's getBusCode; nothing shown here assigns it after
     * its empty initial value.
     */
    private String carNo = "";
    private String userId = "";
    private String realName = "";
    private String cardNumber = "";

    /**
     * Instance fields, so the guards last for the life of this fragment instance, including
     * reloads from onResume.
     */
    boolean alertTipFlag = false; //是否已弹出余额不足提示
    boolean uploadCardNoFlag = false; //是否已上传卡号
    /**
     * Matched in onActivityResult to pick out the result of the identity screen started by
     * getUserIdentity.
     */
    private static final int REQUESTCODE_AUTHIDENTITY = 100;

    /**
     * 获取乘车码token
     */
    private void getQrCodeToken() {
        // Shown here and dismissed in both the success and the error listener, so every finished
        // request closes it.
        customProgressDialog.show();
        Map<String, String> params = new HashMap<>();
        // The server identifies the user by the code kept in the application-wide SystemGlobalVar.
        params.put("code", var.getUserCode());

        JsonGetRequest jsonRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/dtdream/getQrCodeToken.do"
                + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        customProgressDialog.dismiss();
                        try {
                            // Only a true "success" stores the token and goes on to load the code;
                            // no other path reaches loadQrcode from here.
                            if (jsonObject.getBoolean("success")) {
                                token = jsonObject.getString("obj");
                                // 开始加载乘车码
                                loadQrcode();

                            } else {
                                // Read only when success is false; a missing key throws
                                // JSONException, which the catch below only prints, so nothing
                                // visible happens.
                                String errorCode = jsonObject.getString("errorCode");
                                // Per the toast text, 201 means the login has expired; any other
                                // error code is ignored without a message.
                                if (errorCode.equals("201")) {
                                    //登录状态过期，清除用户配置
                                    ToastUtil.show(context, "登录状态过期，请重新登录");
                                    // Clearing the whole "config_user" file also drops the saved
                                    // cardNo and default_card along with the login data.
                                    SharedPreferences preferences = context.getSharedPreferences("config_user", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.clear();
                                    editor.commit();
                                    // Resets the in-memory login copy too, so later reads of var
                                    // do not see the old user.
                                    var.setUserCode("");
                                    var.setLoginInfo(null);
                                    // 清除webview缓存数据
                                    WebStorage.getInstance().deleteAllData();
                                    // 跳转登录界面
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("act_from", "UserSettings");
                                    // Only the login screen is started; this fragment is not
                                    // closed here.
                                    startActivity(intent);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                customProgressDialog.dismiss();
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
            }
        });
        // Volley delivers both listeners on the main thread, so the UI can be updated inside them
        // directly.
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }

    /***
     * 获取用户信息
     */
    private void getUserIdentity() {
        var.showLoading(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", var.getUserCode());

        JsonGetRequest jsonRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/login/getUserIdentity.do"
                + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // If "obj" is missing, the exception skips to the catch, and the
                            // dismiss after it still runs.
                            JSONObject info = jsonObject.getJSONObject("obj");
                            // isNull is true both when "idNumber" is absent and when it is JSON
                            // null; either way the user has to enter identity data first.
                            if (info.isNull("idNumber")) {
                                Intent intent = new Intent(context, AuthIdentityActivity.class);
                                // The name and ID from that screen come back through
                                // onActivityResult with REQUESTCODE_AUTHIDENTITY.
                                startActivityForResult(intent, REQUESTCODE_AUTHIDENTITY);
                            } else {
                                realName = info.getString("name");
                                // The ID number is sent to the SDK only in encrypted form; encrypt
                                // returns "" if encryption fails.
                                cardNumber = encrypt(info.getString("idNumber"), ApiConfig.aesKey);

                                authHangZhou();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        var.dismissProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                var.dismissProgress();
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
            }
        });
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }

    private void initViews(View view) {
        mLiView = (LinearLayout) view.findViewById(R.id.code_bus_view);
        fanhui = (ImageView) view.findViewById(R.id.bt_back);
        // The back button is hidden while this fragment sits inside the tab activity.
        fanhui.setVisibility(View.INVISIBLE);
        layout_title = (TextView) view.findViewById(R.id.layout_title);
        layout_title.setText("乘车码");

        // 卡包
        view.findViewById(R.id.title_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                intent.putExtra("title", "卡包");
                sp = context.getSharedPreferences("config_user",
                        Context.MODE_PRIVATE);

                String url = "";
                // cardNo is written by saveOther from the SDK callbacks; before any callback it is
                // "", so the page gets an empty cardno.
                String cardNo = sp.getString("cardNo", "");
                // env 1 picks the test page and env 2 the production page; any other value leaves
                // url empty.
                if (ApiConfig.env == 1) {
                    url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/index/cardList?cardno=" + cardNo;
                } else if (ApiConfig.env == 2) {
                    url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/index/cardList?cardno=" + cardNo;
                }
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        // 用户须知
        view.findViewById(R.id.title_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                intent.putExtra("title", "用户须知");
                // Fetched through the application object instead of the activity; it is the same
                // "config_user" file, since the name and mode match.
                sp = var
                        .getSharedPreferences("config_user", Context.MODE_PRIVATE);

                String url = "";
                String cardNo = sp.getString("cardNo", "");
                if (ApiConfig.env == 1) {
                    url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/help/index?cardno=" + cardNo;
                } else if (ApiConfig.env == 2) {
                    url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/help/index?cardno=" + cardNo;
                }
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        // 设为默认乘车卡
        ok = (Button) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp = context.getSharedPreferences("config_user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Records this code as the default ride card; nothing else in this class reads the
                // key.
                editor.putString("default_card", "chengchema");
                editor.commit();
                ToastUtil.show(context, "设置成功");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_bus_code, container, false);
        mBinding = ActivityBusCodeBinding.bind(view);
        // The Application and host activity are cast to their app types; a different host would
        // throw ClassCastException here.
        var = (SystemGlobalVar) getActivity().getApplication();
        context = (BusCodeTabActivity) getActivity();
        customProgressDialog = new CustomProgressDialog(context, "加载中...");
        // Must run before the SDK view is added, because it assigns mLiView, the container used
        // next.
        initViews(view);

        /**
         * 初始化乘车码插件
         */
        buscodeView = new BusCodeView(getActivity());
        mLiView.addView(buscodeView);

        // Needs login info to be present; the empty-string prefix turns the numeric or object id
        // into a String.
        userId = "" + var.getLoginInfo().getUserid();
        LogUtil.i("userid " + userId);
        // 从服务器获取Token后加载乘车码
        getQrCodeToken();
        return view;
    }


    private void loadQrcode() {
        LogUtil.i("加载乘车码");
        // Called from the token response, after SDK real-name setup, and on every resume once a
        // token exists.
        buscodeView.getBusCode(carNo, userId, token, new AuthBusCodeManager.OnGetBusCodeResultListener() {
            @Override
            public void onSucess(String param) {
                // Persists the SDK's card number so the card-pack and notice pages opened from the
                // title bar can pass it on.
                saveOther("cardNo", param);
                // The avatar is loaded only after a code has been produced, not on failure.
                loadHeadPhoto();
            }

            /**
             * 按钮回调，根据errorCode跳转相关界面
             */
            @Override
            public void onButtonClick(GetBusCodeResult busCodeResult, String param) {

                String errorCode = busCodeResult.getCode();
                String errorMsg = busCodeResult.getMessage();

                Intent intent;
                String url = "";
                // Each case opens a web page for the SDK's button, except 10005, which starts the
                // identity flow; any other code does nothing.
                switch (errorCode) {
                    case "10001":
                        Intent intent1 = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent1.putExtra("title", "领取电子卡");
                        // This page takes no card number, and env 1 here points at a different
                        // host than the test pages in the other cases.
                        if (ApiConfig.env == 1) {
                            url = "https://transportpay-thirdapp-h5-dev.ibuscloud.com/pages/index/getCardList";
                            intent1.putExtra("url", url);
                        } else if (ApiConfig.env == 2) {
                            url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/index/getCardList";
                            intent1.putExtra("url", url);
                        }
                        startActivity(intent1);
                        break;
                    case "10002":
                        intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent.putExtra("title", "乘车码充值");
                        if (ApiConfig.env == 1) {
                            url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/deposit/index?cardno=" + param;
                        } else if (ApiConfig.env == 2) {
                            url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=" + param;
                        }
                        intent.putExtra("url", url);
                        startActivity(intent);
                        break;
                    case "10005":
                        // Leads to either the identity screen or authHangZhou, and both end by
                        // calling loadQrcode again.
                        getUserIdentity();
                        break;
                    case "10006":
                        intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent.putExtra("title", "乘车记录");
                        if (ApiConfig.env == 1) {
                            url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/busRecord/index?cardno=" + param;
                        } else if (ApiConfig.env == 2) {
                            url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/busRecord/index?cardno=" + param;
                        }
                        intent.putExtra("url", url);
                        startActivity(intent);
                        break;
                    case "10007":
                        intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent.putExtra("title", "帮助");
                        if (ApiConfig.env == 1) {
                            url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/help/index?cardno=" + param;
                        } else if (ApiConfig.env == 2) {
                            url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/help/index?cardno=" + param;
                        }
                        intent.putExtra("url", url);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onFailure(GetBusCodeResult busCodeResult, String param) {
                String errorCode = busCodeResult.getCode();
                String errorMsg = busCodeResult.getMessage();
                // A failure can still carry a card number, which is saved and uploaded once even
                // though no code was shown.
                if (!TextUtils.isEmpty(param)) {
                    // Stops repeat uploads on later reloads; an early return also skips the
                    // error-code handling below for that callback.
                    if (uploadCardNoFlag) {
                        return;
                    }
                    //这个cardNo就是和系统身份ID绑定的唯一值，上报服务器
                    saveOther("cardNo", param);
                    saveCardNo(param);
                    uploadCardNoFlag = true;
                }

                // These two codes only swap the container background to the failure image; no
                // dialog is shown.
                if (errorCode.equals("10005") || errorCode.equals("10001")) {
                    mLiView.setBackgroundResource(R.drawable.bg_bus_code_fail);
                } else if (errorCode.equals("10008")) {
                    // 余额不足
                    if (alertTipFlag) {//表示不需要再次弹出提示框
                        return;
                    }
                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
                    normalDialog.setTitle("余额不足，请充值");
                    normalDialog.setMessage("您当前的余额不足，为不影响正常乘车，请尽快充值！");
                    normalDialog.setPositiveButton("去充值",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                                    intent.putExtra("title", "乘车码充值");
                                    String url = "";
                                    if (ApiConfig.env == 1) {
                                        url = "https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/deposit/index?cardno=" + param;
                                    } else if (ApiConfig.env == 2) {
                                        url = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=" + param;
                                    }
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                }
                            });
                    normalDialog.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // 显示
                    if (context.isFinishing()) {
                        return;
                    }
                    normalDialog.show();
                    // 已弹出提示框
                    alertTipFlag = true;
                }
            }
        });
    }

    /**
     * 上报用户身份ID到服务器
     */
    private void saveCardNo(String cardNo) {
        HashMap<String, String> plainParams = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        try {
            // A random UUID gives 32 hex digits after the dashes are removed; the first 16
            // characters become the one-time AES key for this upload.
            String SKESKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            // The one-time key travels RSA-encrypted with the server's public key, which is stored
            // Base64-encoded in ApiConfig.
            String key = RSA.encode(SKESKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));

            plainParams.put("code", var.getUserCode());//用户身份唯一标识，系统身份ID
            plainParams.put("cardNo", cardNo);//需上传的卡号信息(乘车码的cardNo)
            // Plain payload before encryption, for example {"code":"<user code>","cardNo":"<card
            // no>"}; it is then AES-encrypted with the one-time key.
            String data = new Gson().toJson(plainParams);
            params.put("data", AES.encrypt(data, SKESKey));
            params.put("key", key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/card/save.do";

        JsonPostRequest hzRequest = new JsonPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (jsonObject.getBoolean("success")) {
                                LogUtil.i(jsonObject.getString("msg"));
                            } else if (!jsonObject.getBoolean("success")) {
                                ToastUtil.show(context, jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the upload is not retried, while uploadCardNoFlag remains
                // true.
                Toast.makeText(context,
                        "网络错误，请求失败！", Toast.LENGTH_SHORT).show();
            }
        }, params);
        SystemGlobalVar.requestQueue.add(hzRequest);
    }

    /**
     * 保存键值到用户配置
     */
    private void saveOther(String key, String value) {
        // Same "config_user" file as the other handlers; commit writes synchronously before
        // returning.
        this.sp = context.getSharedPreferences("config_user",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /***
     * 向乘车码SDK写入实名信息，成功后加载乘车码
     */
    public void authHangZhou() {
        // Needs token from getQrCodeToken and realName and cardNumber already set, as both callers
        // do just before calling.
        AuthBusCodeManager.getInstance().setAuthMessage(realName, cardNumber, token, userId,
                new AuthBusCodeManager.OnSetRealMessageResultListener() {
                    @Override
                    public void onSucess(String param) {
                        // Once the real-name data is accepted, the code is loaded again with the
                        // same token.
                        loadQrcode();
                    }

                    @Override
                    public void onFailure(GetBusCodeResult busCodeResult) {
                        String errorCode = busCodeResult.getCode();
                        String errorMsg = busCodeResult.getMessage();
                        // Failure only shows "code-message" in a toast; the user can try again
                        // from the SDK button.
                        ToastUtil.show(context, errorCode + "-" + errorMsg);
                    }
                });
    }

    /**
     * 加密
     */
    public String encrypt(String str, String key) {
        try {
            // AES in CBC mode with PKCS5 padding; the same key bytes serve as both key and IV, so
            // the key string must encode to exactly 16 bytes, or init throws and "" is returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] raw = key.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            // Example: an 18-character ID is 18 bytes, padded to 32 bytes of ciphertext, which is
            // 44 characters in standard Base64.
            byte[] encrypted = cipher.doFinal(str.getBytes("utf-8"));
            return BASE64.encoder(encrypted);
        } catch (Exception e) {
            return "";
        }
    }

    public void loadHeadPhoto() {
        // The photo URL comes straight from the stored login info; Volley scales the image to at
        // most 200x200.
        ImageRequest imageRequest = new ImageRequest(
                var.loginInfo.getPhoto(),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        mBinding.ivPhoto.setImageBitmap(response);
                    }
                }, 200, 200, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any load failure, including a bad URL, shows the default photo instead.
                mBinding.ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.img_defuat_photo));
            }
        });
        // Caching is turned off, so a changed avatar at the same URL is fetched fresh each time.
        imageRequest.setShouldCache(false);
        SystemGlobalVar.requestQueue.add(imageRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled identity screen or any other request code leaves the code as it was.
        if (requestCode == REQUESTCODE_AUTHIDENTITY && resultCode == Activity.RESULT_OK) {
            realName = data.getStringExtra("name");
            // Encrypted the same way as the server-supplied ID in getUserIdentity before it
            // reaches the SDK.
            cardNumber = encrypt(data.getStringExtra("idNo"), ApiConfig.aesKey);
            authHangZhou();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Until the token request returns, token is null and nothing happens here; after that,
        // each resume reloads the code with the stored token.
        if (!TextUtils.isEmpty(token)) {
            loadQrcode();
        }
        super.onResume();
    }

}
