/*
 * Shows the signed-in user's transit QR code and keeps it current. onCreateView builds cardNo from
 * the user id and wires the buttons. onResume calls loadQrcode, which posts a signed request. On
 * success loadQrcode draws the returned string with createQrBitmap and starts a 60-second refresh
 * loop through handler and refreshRunnable. Other response codes switch the view to a message with
 * an action button; the card-claim path runs getUserIdentity, then registerCard, then loadQrcode
 * again. The view callbacks in getUserIdentity and loadQrcode check binding for null, since a
 * response can arrive after onDestroyView has cleared it.
 */
package com.fenlazo.buscommon.hengyucode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.buscode.AuthIdentityActivity;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.fenlazo.utils.FastClickUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import com.fenlazo.buscommon.databinding.HengyuCodeBinding;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.encryptionutil.CryptUtil;
import com.fenlazo.encryptionutil.SignUtil;

import config.ApiConfig;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

public class HengyuCodeFragment extends Fragment {

    private HengyuCodeBinding binding;
    SystemGlobalVar app;
    Activity activity;
    /**
     * Empty until onCreateView fills it. Every request sends it, and the card and recharge screens
     * receive it.
     */
    String cardNo="";
    /**
     * Null means no refresh loop is running for the current view. It is set on the first
     * successful load and cleared in onDestroyView.
     */
    private Handler handler;
    String issuer= ApiConfig.issuer;
    private SharedPreferences preferences;
    /**
     * idNumber and userName are filled by getUserIdentity and read by registerCard, so
     * registerCard depends on that call having succeeded first.
     */
    String idNumber;
    String userName;
    /**
     * Reposts itself before loading, so the loop keeps running even when a load fails. Only
     * removeCallbacks in onDestroyView ends it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("自动刷新码");
            // 重新计时，60秒后再次运行
            handler.postDelayed(this, 60000);
            // 执行二维码刷新逻辑
            loadQrcode();
        }
    };


    /**
     * Looks up the real-name identity for the user code. With no idNumber it shows the
     * verification prompt. Otherwise it stores the id and name and goes on to registerCard.
     */
    private  void getUserIdentity() {
        app.showLoading(activity);
        Map<String,String> params=new HashMap<String, String>();
        params.put("code",app.getUserCode());
        JsonGetRequest httpRequestJson = new JsonGetRequest(ApiConfig.baseUrl+"app/login/getUserIdentity.do"+JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responseJson) {
                        app.dismissProgress();
                        if (binding == null) {
                            return;
                        }
                        try {
                            // getJSONObject throws JSONException when "obj" is missing; the catch
                            // below only prints it, so the view stays as it was.
                            JSONObject resultJson=responseJson.getJSONObject("obj");
                            if (resultJson.isNull("idNumber")) {
                                binding.errorLayout.setVisibility(View.VISIBLE);
                                binding.qrImage.setVisibility(View.GONE);
                                binding.cardButton.setVisibility(View.GONE);
                                binding.noticeButton.setVisibility(View.GONE);
                                binding.messageText.setText("未实名认证，请先进行实名认证");
                                binding.actionButton.setText("去实名认证");
                                binding.actionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(activity, AuthIdentityActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                idNumber= resultJson.getString("idNumber");
                                userName= resultJson.getString("name");
                                registerCard();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app.dismissProgress();
                        ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                    }
                });
        // The request runs asynchronously on the shared queue, so this method returns before
        // either listener runs.
        SystemGlobalVar.requestQueue.add(httpRequestJson);
    }
    /**
     * Called once per view from onCreateView, after binding exists. Each listener reads the fields
     * at click time, not at setup.
     */
    private void setupListeners() {
        binding.cardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, HengyuMyCardActivity.class);
                        intent.putExtra("title","卡包");
                        // cardNo here is the value computed in onCreateView, such as
                        // "3708010000000042" for user id 42.
                        intent.putExtra("cardNo",cardNo);
                        startActivity(intent);
                    }
                });
        binding.noticeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, NoticeDetailActivity.class);
                        intent.putExtra("layoutTitle","用户须知");
                        intent.putExtra("jumpUrl", ApiConfig.baseUrl+"/app/privacy/chengchema_guide.do");
                        startActivity(intent);
                    }
                });
        binding.defaultCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes to the same config_user file that saveOther uses. commit writes
                        // synchronously before the toast is shown.
                        preferences = activity.getSharedPreferences("config_user",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("default_card","hengyu");
                        editor.commit();
                        ToastUtil.show(activity,"设置成功");
                    }
                });
        binding.qrImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When FastClickUtils.isFastClick reports a fast click the tap is dropped,
                        // so a burst of taps does not start several loads at once.
                        if (FastClickUtils.isFastClick()) {
                            return;
                        }
                        loadQrcode();
                    }
                });
    }

    /**
     * The body carries issuer, timestamp, cardno, ctype and sign. sign is SignUtil.sign with
     * signKey over the hex form of the query-style string built below.
     */
    private void loadQrcode() {
        LogUtil.i("加载恒宇乘车码");
        app.showLoading(activity);
        Map<String,String> params=new HashMap<String, String>();
        Map<String,String> paramsWithSign=new HashMap<String, String>();
        try {
            // Millisecond time as a decimal string, cut to its first 10 digits, gives seconds,
            // e.g. "1234567890123" becomes "1234567890".
            String timestamp = ("" + new Date().getTime()).substring(0,10);
            paramsWithSign.put("issuer", issuer);
            paramsWithSign.put("timestamp",timestamp);
            paramsWithSign.put("cardno", cardNo);
            paramsWithSign.put("ctype", "2");
            // The signed string covers issuer, timestamp and cardno in this order; ctype is sent
            // without being part of it.
            String mWaitForSignStr="issuer="+issuer+"&timestamp="+timestamp+"&cardno="+cardNo;
            LogUtil.i(mWaitForSignStr);
            String mSign = SignUtil.sign(ApiConfig.signKey,
                    Hex.toHexString(mWaitForSignStr.getBytes()));
            paramsWithSign.put("sign",mSign);
        } catch(Exception e){
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject(paramsWithSign);
        LogUtil.i(jsonObject.toString());
        String mUrl = ApiConfig.baseUrl+"yktService/qrQRCode/v1";//接口url
        //接口请求工具类
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.post(activity,mUrl, jsonObject.toString(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                app.dismissProgress();
                if (binding == null) {
                    return;
                }
                try {
                    // "0000" shows the code and restores the buttons that the error branches hide.
                    if (responseJson.getString("code").equals("0000")) {
                        binding.errorLayout.setVisibility(View.GONE);
                        binding.qrImage.setVisibility(View.VISIBLE);
                        binding.cardButton.setVisibility(View.VISIBLE);
                        binding.noticeButton.setVisibility(View.VISIBLE);
                        String payString=responseJson.getString("qrcode");
                        // Only the text after the first '&' is encoded: "a&b&c" gives "b&c". With
                        // no '&', indexOf returns -1 and the whole string is used. Error
                        // correction H and a margin of 1 module are used at 650 by 650 pixels.
                        Bitmap bitmap = createQrBitmap(payString.substring(payString.indexOf("&")+1),650, 650, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
                        binding.qrImage.setImageBitmap(bitmap);

                        // The timer is started on the first successful load of each view. Later
                        // loads, including the ones made by refreshRunnable, find handler set and
                        // add no second loop; onDestroyView stops it and clears handler.
                        if (handler==null) {
                            // 创建Handler实例
                            handler = new Handler();
                            // 启动定时任务
                            handler.postDelayed(refreshRunnable, 60000);
                        }
                    } else if ("0002".equals(responseJson.getString("code"))) {
                        binding.cardButton.setVisibility(View.GONE);
                        binding.noticeButton.setVisibility(View.GONE);
                        binding.actionButton.setVisibility(View.VISIBLE);
                        binding.messageText.setText("未领卡，请先领卡");
                        binding.actionButton.setText("领卡");
                        binding.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getUserIdentity();
                            }
                        });
                    } else if ("0004".equals(responseJson.getString("code"))) {//Issuer使用错误
                        binding.messageText.setText("Issuer使用错误");
                        binding.actionButton.setVisibility(View.GONE);
                    } else if ("0008".equals(responseJson.getString("code"))) {
                        binding.errorLayout.setVisibility(View.VISIBLE);
                        binding.messageText.setText("余额不足，请先充值");
                        binding.actionButton.setText("去充值");
                        binding.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(activity, HengyuCodeRechargeActivity.class);
                                    intent.putExtra("cardNo", cardNo);
                                    startActivity(intent);
                                }
                            });
                    } else if ("000D".equals(responseJson.getString("code"))) {//退卡中
                        binding.errorLayout.setVisibility(View.VISIBLE);
                        binding.messageText.setText("退卡中");
                        binding.actionButton.setVisibility(View.GONE);
                        binding.cardButton.setVisibility(View.GONE);
                        binding.noticeButton.setVisibility(View.GONE);
                } else {
                    ToastUtil.show(activity,responseJson.getString("message"));
                    binding.errorLayout.setVisibility(View.VISIBLE);
                    binding.messageText.setText(responseJson.getString("message"));
                    binding.actionButton.setVisibility(View.GONE);
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                app.dismissProgress();
                String str = "onFailure: "+(e!=null?e.getMessage():"") + System.lineSeparator() +
                        "错误信息" + System.lineSeparator();
                Log.e("TAG", str);
            }
        });
    }

    /**
     * Returns null for an empty string or a negative size. shortLen is the bitmap width and
     * longLen its height. A WriterException from ZXing is rethrown unchecked, so callers get
     * either a bitmap, null or an exception.
     */
    public static Bitmap createQrBitmap(String qrString, int shortLen, int longLen,
                                        String characterSet,
                                        String errorCorrection,
                                        String margin,
                                        int onColor,
                                        int offColor) {
        if (TextUtils.isEmpty(qrString)) {
            return null;
        }
        if (shortLen < 0 || longLen < 0) {
            return null;
        }
        // 二维码的纠错级别(排错率),4个级别：
        // L (7%)、M (15%)、Q (25%)、H (30%)
        // 纠错信息同样存储在二维码中，纠错级别越高，纠错信息占用的空间越多，能存储的有用讯息就越少
        Hashtable<EncodeHintType, String> hst = new Hashtable<>();
        // Each hint is added only when its string is non-empty, so passing "" or null leaves
        // ZXing's default for that hint.
        if (!TextUtils.isEmpty(characterSet)) {
            // 设置二维码的字符集，默认是Latin-1
            hst.put(EncodeHintType.CHARACTER_SET, characterSet);
        }
        if (!TextUtils.isEmpty(errorCorrection)) {
            // 设置二维码的纠错级别，默认纠错级别是L (7%)
            hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        }
        if (!TextUtils.isEmpty(margin)) {
            // 白边的宽度，以码元模块(Modules)为单位，默认值是4
            hst.put(EncodeHintType.MARGIN, margin);
        }

        // 参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度，设置参数
        BitMatrix bm;
        try {
            QRCodeWriter writer = new QRCodeWriter();
            //encode  编码核心代码
            bm = writer.encode(qrString,
                    BarcodeFormat.QR_CODE,
                    shortLen, longLen,
                    hst);
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }

        // The loop reads only the requested width by height region of the matrix.
        int width = shortLen;
        int height = longLen;
        int[] pixels = new int[width * height]; // 通过像素数组生成bitmap

        // Pixels are stored row by row: with width 650, x=3 and y=2 land at index 2*650+3 = 1303.
        // Set modules get onColor and the rest offColor.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bm.get(x, y)) {
                    pixels[y * width + x] = onColor;
                } else {
                    pixels[y * width + x] = offColor;
                }
            }
        }

        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // setPixels copies the array into the ARGB_8888 bitmap with a stride equal to width,
        // matching the row-major layout above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    /**
     * Registers the card with the user's identity. idno is sent encrypted with idKey, but the
     * signed string holds the plain idNumber plus ptype=1. "0000" and "0002" both reload the code;
     * any other code only shows the message toast.
     */
    private void registerCard() {
        LogUtil.i("注册");
        app.showLoading(activity);
        Map<String,String> params=new HashMap<String, String>();
        Map<String,String> paramsWithSign=new HashMap<String, String>();
        try {
            // Same seconds timestamp as in loadQrcode: the first 10 digits of the millisecond
            // time.
            String timestamp = ("" + new Date().getTime()).substring(0,10);
            paramsWithSign.put("issuer", issuer);
            paramsWithSign.put("timestamp",timestamp);
            paramsWithSign.put("cardno", cardNo);
            paramsWithSign.put("idno",CryptUtil.encrypt(ApiConfig.idKey, idNumber));
            paramsWithSign.put("name",userName);
            paramsWithSign.put("ctype", "2");
            paramsWithSign.put("ptype", "1");
            String mWaitForSignStr="issuer="+issuer+"&timestamp="+timestamp+"&cardno="+cardNo+"&idno="+idNumber+"&ptype=1";
            LogUtil.i(mWaitForSignStr);
            String mSign = SignUtil.sign(ApiConfig.signKey,
                    Hex.toHexString(mWaitForSignStr.getBytes()));
            paramsWithSign.put("sign",mSign);
        } catch(Exception e){
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject(paramsWithSign);
        LogUtil.i(jsonObject.toString());
        String mUrl = ApiConfig.baseUrl+"yktService/qrRegister/v1";//接口url
        //接口请求工具类
        ApiClient apiClient = ApiClient.getInstance();
        apiClient.post(activity,mUrl, jsonObject.toString(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                app.dismissProgress();
                try {
                    ToastUtil.show(activity,responseJson.getString("message"));
                    if ("0000".equals(responseJson.getString("code"))) {
                        loadQrcode();
                    } else if ("0002".equals(responseJson.getString("code"))) {
                        loadQrcode();
                    }
                } catch (JSONException e) {
                    // A response without "message" or "code" makes this callback throw an
                    // unchecked exception instead of being ignored.
                    throw new RuntimeException(e);
                }
            }
            @Override
            public void onFailure(Exception e) {
                app.dismissProgress();
                String str = "onFailure: "+(e!=null?e.getMessage():"") + System.lineSeparator() +
                        "错误信息" + System.lineSeparator();
                Log.e("TAG", str);
            }
        });
    }
    /**
     * Stores one string in config_user with a synchronous commit; the file is shared with the
     * default-card setting.
     */
    private void saveOther(String key,String value) {
        preferences = activity.getSharedPreferences("config_user",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // binding lives from here until onDestroyView sets it to null; async callbacks test it
        // before touching views.
        this.binding = HengyuCodeBinding.inflate(inflater, container, false);
        this.app = (SystemGlobalVar) getActivity().getApplicationContext();
        this.activity = getActivity();
        setupListeners();
        // userid is parsed with Integer.valueOf, so a value that is not a decimal int throws
        // NumberFormatException here.
        String userid=""+app.getLoginInfo().getUserid();
        // The prefix "370801" is joined with the id zero-padded to ten digits, e.g. user id 42
        // gives "3708010000000042", 16 characters in all.
        cardNo="370801"+new DecimalFormat("0000000000").format(Integer.valueOf(userid));
        saveOther("cardNo",cardNo);
        LogUtil.i("cardNo "+cardNo);
        binding.nameText.setText(app.getLoginInfo().getName());
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        if (handler!=null) {
            handler.removeCallbacks(refreshRunnable);
            handler = null;
        }
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(cardNo)) {

        }
        // When the refresh loop is already running, this load runs alongside it; the loop's next
        // run stays 60 seconds after its last post.
        loadQrcode();
    }
}
