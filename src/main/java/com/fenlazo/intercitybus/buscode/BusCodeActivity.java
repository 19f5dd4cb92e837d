/*
 * Shows a transit ride QR code inside an SDK view and drives the steps needed before that code can
 * appear. onCreate binds the views and starts getQrCodeToken, whose server token feeds loadQrcode.
 * The view's callbacks then do one of four things: show the menu buttons, store the returned card
 * number locally and on the server, open web pages, or start identity checking. The identity comes
 * either from the server in getUserIdentity or from AuthIdentityActivity through onActivityResult,
 * and both paths encrypt the ID number and call authHangZhou, which reloads the code on success.
 * The token, user id and identity fields are shared state read and written across these
 * asynchronous callbacks.
 */
package com.fenlazo.intercitybus.buscode;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dtchuxing.buscode.sdk.BusCodeView;
import com.dtchuxing.buscode.sdk.code.GetBusCodeResult;
import com.dtchuxing.buscode.sdk.manager.AuthBusCodeManager;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.intercitybus.R;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

public class BusCodeActivity extends AppCompatActivity {

    ImageView fanhui;
    TextView layout_title;
    SystemGlobalVar globalVar;
    BusCodeActivity context;
    BusCodeView buscodeView;
    /**
     * carNo is never reassigned in this class, so every getBusCode call passes an empty string.
     */
    private String carNo  = "";
    /**
     * Stays null until getQrCodeToken's response arrives; onResume relies on that to skip
     * reloading before the first token exists.
     */
    private String token;
    private String userId = "";
    Button ok;
    @BindView(R.id.btn_mycard)
    Button btn_mycard;
    @BindView(R.id.btn_help)
    Button btn_help;
    @BindView(R.id.tv_name)
    TextView tv_name;
    private SharedPreferences sp;

    /**
     * realName and cardNumber are filled just before authHangZhou runs; cardNumber holds the
     * encrypted ID number, or an empty string if encryption failed.
     */
    private String realName = "";
    private String cardNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_bus_code);
        globalVar = (SystemGlobalVar) getApplication();
        context = this;
        ButterKnife.bind(this);
        initViews();
        LinearLayout fl_content = findViewById(R.id.code_bus_view);
        buscodeView = new BusCodeView(this);
        fl_content.addView(buscodeView);

        userId = "" + globalVar.getLoginInfo().getUserid();
        LogUtil.i("userid " + userId);

        tv_name.setText(globalVar.getLoginInfo().getName());

        // Only the first code load starts here; later loads come from onResume and from
        // authHangZhou's success callback.
        getQrCodeToken();
    }


    /**
     * 获取二维码token
     */
    private void getQrCodeToken() {
        // The loading dialog is dismissed in both the response listener and the error listener, so
        // a network failure also closes it.
        globalVar.showLoading(context);
        Map<String, String> params = new HashMap<>();
        params.put("code", globalVar.getUserCode());
        JsonGetRequest request = new JsonGetRequest(ApiConfig.baseUrl + "app/dtdream/getQrCodeToken.do" + JsonGetRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // If the response has no "obj" string, getString throws, token keeps its old
                    // value and no code is loaded, but the dialog is still dismissed below.
                    token = jsonObject.getString("obj");
                    loadQrcode();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                globalVar.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }


    private void getUserIdentity() {
        globalVar.showLoading(context);
        Map<String, String> params = new HashMap<>();
        params.put("code", globalVar.getUserCode());
        JsonGetRequest request = new JsonGetRequest(ApiConfig.baseUrl + "app/login/getUserIdentity.do" + JsonGetRequest.buildQuery(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONObject obj = jsonObject.getJSONObject("obj");
                    // A null idNumber means no identity is on record, so the user is sent to
                    // AuthIdentityActivity; its result comes back through onActivityResult under
                    // REQUESTCODE_AUTHIDENTITY.
                    if (obj.isNull("idNumber")) {
                        Intent intent = new Intent(context, AuthIdentityActivity.class);
                        startActivityForResult(intent, REQUESTCODE_AUTHIDENTITY);
                    } else {
                        realName = obj.getString("name");
                        // The ID number is AES-encrypted with the app-wide key before it is handed
                        // to the SDK.
                        cardNumber = encrypt(obj.getString("idNumber"), ApiConfig.aesKey);
                        authHangZhou();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                globalVar.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    private void initViews() {
        fanhui = findViewById(R.id.bt_back);
        layout_title = findViewById(R.id.layout_title);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){ finish(); }
        });
        layout_title.setText("乘车码");
        ok = findViewById(R.id.ok);
        ok.setVisibility(View.VISIBLE);
        ok.setText("乘车记录");
        // All three menu buttons open the same web-view activity with a title and a page address
        // that carries the card number last saved under "cardNo" in config_user; before any card
        // is saved, that parameter is empty.
        btn_mycard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                intent.putExtra("title", "卡包");
                sp = getSharedPreferences("config_user", MODE_PRIVATE);
                intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/index/cardList?cardno="+sp.getString("cardNo", ""));
                startActivity(intent);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                intent.putExtra("title", "乘车记录");
                sp = getSharedPreferences("config_user", MODE_PRIVATE);
                intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/busRecord/index?cardno="+sp.getString("cardNo", ""));
                startActivity(intent);
            }
        });
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                intent.putExtra("title", "用户须知");
                sp = getSharedPreferences("config_user", MODE_PRIVATE);
                intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/help/index?cardno="+sp.getString("cardNo", ""));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloading on every resume refreshes the code after returning from the web pages or the
        // identity screen; before the first token arrives this is skipped, since getQrCodeToken
        // calls loadQrcode itself.
        if (!TextUtils.isEmpty(token))
            loadQrcode();
        super.onResume();
    }

    private void loadQrcode() {
        LogUtil.i("加载乘车码");
        // The listener's callbacks carry the SDK's outcome: onButtonClick for taps on the SDK's
        // own buttons, onFailure when no code can be shown, and onSucess when it can.
        buscodeView.getBusCode(this.carNo, this.userId, this.token, new AuthBusCodeManager.OnGetBusCodeResultListener() {
            @Override
            public void onButtonClick(GetBusCodeResult result, String cardNo) {

                String code = result.getCode();
                String msg = result.getMessage();

                Intent intent = null;
                // Only five codes are handled; any other code leaves intent null and does nothing.
                switch (code) {
                    case "10006":
                        //跳转到乘车记录
                        intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent.putExtra("title", "乘车记录");
                        intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/busRecord/index?cardno=" + cardNo);
                        startActivity(intent);
                        break;

                    case "10007":
                        //跳转到帮助页面
                        intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent.putExtra("title", "帮助");
                        intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/help/index?cardno=" + cardNo);
                        startActivity(intent);
                        break;

                    case "10001":
                        //领取电子卡，跳转H5
                        intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent.putExtra("title", "领取电子卡");
                        intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/index/getCardList");//领卡页面
                        startActivity(intent);

                        break;


                    case "10002":
                        //充值，跳转H5
                        intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                        intent.putExtra("title", "乘车码充值");
                        intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=" + cardNo);//充值页面

                        startActivity(intent);

                        break;

                    // getUserIdentity either reuses the identity stored on the server or opens the
                    // entry screen, and both routes end in authHangZhou.
                    case "10005":
                        //设置用户身份信息，打开实名认证界面
                        getUserIdentity();
                        break;
                }
            }

            @Override
            public void onFailure(GetBusCodeResult result, String cardNo) {
                String code = result.getCode();
                String msg = result.getMessage();

                //保存cardNo
                if (!TextUtils.isEmpty(cardNo)) {

                    saveOther("cardNo", cardNo);

                    saveCardNo(cardNo);

                }

                // For the same two codes that onButtonClick answers with the card-claim page and
                // with getUserIdentity, the three menu buttons are hidden until onSucess shows
                // them again.
                if (code.equals("10005") || code.equals("10001")) {
                    btn_mycard.setVisibility(View.GONE);
                    btn_help.setVisibility(View.GONE);
                    ok.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSucess(String cardNo) {
                //储存cardNo
                saveOther("cardNo", cardNo);
                btn_mycard.setVisibility(View.VISIBLE);
                btn_help.setVisibility(View.VISIBLE);
                ok.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Sends the user code and card number as hybrid-encrypted form fields: a fresh AES key
     * encrypts the JSON body, and the server's RSA public key encrypts that AES key.
     */
    private void saveCardNo(String cardNo) {
        Map<String, String> params = new HashMap<>();
        Map<String, String> sendParams = new HashMap<>();
        try {
            // A UUID string has 36 characters, 4 of them dashes; removing the dashes leaves 32 hex
            // digits, and the first 16 form a 16-character key, which is 16 bytes for AES-128.
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            String encryptedKey = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));
            params.put("code", globalVar.getUserCode());
            params.put("cardNo", cardNo);
            Gson gson = new Gson();
            String dataJson = gson.toJson(params);
            System.out.println(dataJson);
            sendParams.put("data", AES.encrypt(dataJson, aesKey));
            sendParams.put("key", encryptedKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonPostRequest request = new JsonPostRequest(ApiConfig.baseUrl + "app/card/save.do", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Both reads of "success" throw if the key is missing, and that case only
                    // prints the stack trace.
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
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, "网络错误，请求失败！", Toast.LENGTH_SHORT).show();
            }
        }, sendParams);
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * commit writes synchronously and returns only after the value is stored, so a menu button
     * tapped right afterwards reads the new card number.
     */
    private void saveOther(String key,String value){
        sp = getSharedPreferences("config_user", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Passes the name, encrypted ID number, token and user id to the SDK's auth manager; success
     * reloads the code, while failure only shows the code and message in a toast.
     */
    public void authHangZhou() {
        AuthBusCodeManager.getInstance().setAuthMessage(this.realName, this.cardNumber, this.token, this.userId, new AuthBusCodeManager.OnSetRealMessageResultListener() {
            @Override
            public void onFailure(GetBusCodeResult result) {
                String code = result.getCode();
                String msg = result.getMessage();

                ToastUtil.show(context, code + "-" + msg);
            }

            @Override
            public void onSucess(String cardno) {
                // 实名成功，加载乘车码
                loadQrcode();
            }
        });
    }

    /**
     * Uses AES/CBC with PKCS5 padding, where the key's bytes serve as both the key and the IV;
     * because CBC needs a 16-byte IV, only a 16-byte key gets through init. The ciphertext is
     * returned as Base64 text, and any exception yields an empty string.
     */
    public String encrypt(String content, String key) {
        String result = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());//使用CBC模式，需要一个向量iv
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // The UTF-8 bytes are padded up to a multiple of 16, so an 18-character ASCII ID
            // becomes 32 bytes of ciphertext, which is 44 Base64 characters.
            byte[] encrypted = cipher.doFinal(content.getBytes("utf-8"));
            return new String(org.apache.commons.codec.binary.Base64.encodeBase64(encrypted));//此处使用BASE64做转码功能
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Links the AuthIdentityActivity launch in getUserIdentity to its result in onActivityResult.
     */
    private static final int REQUESTCODE_AUTHIDENTITY = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_AUTHIDENTITY) {
            // Only an OK result continues; the "name" and "idNo" extras then go through the same
            // encryption and authHangZhou call as the server path.
            if (resultCode == Activity.RESULT_OK) {
                realName = data.getStringExtra("name");
                cardNumber = encrypt(data.getStringExtra("idNo"), ApiConfig.aesKey);
                authHangZhou();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
