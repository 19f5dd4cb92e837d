/*
 * Shows a ride QR code for the logged-in user's card and reflects the card's status on screen. On
 * each resume, onResume reads the saved card number from the "config_user" preferences. If none is
 * stored, fetchCardList first takes the first card from the server and saves it; either way the
 * flow ends in loadQrcode. loadQrcode sends the user code and card number encrypted with a fresh
 * AES key, which is itself wrapped with an RSA public key. On success it hex-decodes the returned
 * content and draws it with createQrBitmap; on failure the errorCode picks the text and action of
 * a retry panel. After the first success a Handler reloads the code every 60 seconds until
 * onDestroyView, with cardNo, handler and binding shared between these callbacks.
 */
package com.fenlazo.allinonecard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.EncodeHintType;
import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.buscode.AuthIdentityActivity;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.fenlazo.utils.FastClickUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.AllInOneCodeBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import qrcode.QrEncoder;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * Every request here goes through the shared SystemGlobalVar.requestQueue. Each one shows the
 * loading indicator when sent and dismisses it in both its response and error listeners.
 */
public class AllInOneCodeFragment extends Fragment {
    /**
     * Set in onCreateView and read by every network callback to switch the code view and the retry
     * panel.
     */
    private AllInOneCodeBinding binding;
    /**
     * The application object, cast in onCreateView; it holds the user code, the login info and the
     * loading dialog.
     */
    SystemGlobalVar globalVar;
    Activity activity;
    /**
     * Stays null until the first successful code load and becomes null again in onDestroyView, so
     * its null state also tells whether the refresh timer is running.
     */
    private Handler handler;
    /**
     * Reposts itself before starting the load, so the 60000 ms (60 s) cycle continues even when a
     * request fails or returns an odd-length code.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("自动刷新码");
            handler.postDelayed(this, 60000);
            loadQrcode();
        }
    };
    /**
     * Reassigned from the same "config_user" file wherever it is used, so no earlier value is
     * relied on.
     */
    private SharedPreferences prefs;
    /**
     * Filled from "cardNo_allinone" in onResume or from the first card in fetchCardList, and sent
     * with every code and refund request. It can be an empty string when nothing is stored and the
     * card list comes back empty.
     */
    String cardNo;

    /**
     * Reached from the action button shown for errorCode 205. It opens AuthIdentityActivity only
     * when the server's obj has no idNumber or a JSON null one; otherwise it just closes the
     * loading indicator.
     */
    private void getUserIdentity() {
        globalVar.showLoading(activity);

        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("code", globalVar.getUserCode());
        String url = ApiConfig.baseUrl + "app/login/getUserIdentity.do";
        JsonGetRequest jsonGetRequest = new JsonGetRequest(
                url + JsonGetRequest.buildQuery(mapParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // If obj is missing, the JSONException is caught and the
                            // dismissProgress after the try block still runs.
                            JSONObject objResult = response.getJSONObject("obj");
                            if (objResult.isNull("idNumber")) {
                                Intent intent = new Intent(activity, AuthIdentityActivity.class);
                                startActivity(intent);
                            }
                        } catch (JSONException jsonErr) {
                            jsonErr.printStackTrace();
                        }
                        globalVar.dismissProgress();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                        globalVar.dismissProgress();
                    }
                });

        // 添加到队列
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    /**
     * activity and globalVar are captured before setupClickListeners, because the listeners and
     * later callbacks use both fields.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = AllInOneCodeBinding.inflate(inflater, container, false);
        globalVar = (SystemGlobalVar) getActivity().getApplicationContext();
        activity = getActivity();

        setupClickListeners();

        // Assumes the login info is present by the time this fragment is created.
        binding.nameText.setText(globalVar.getLoginInfo().getName());

        return binding.getRoot();
    }

    private void setupClickListeners() {
        binding.cardPackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title extra is what the card pack screen receives; nothing else is passed.
                Intent intent = new Intent(activity, AllInOneMyCardActivity.class);
                intent.putExtra("title", "卡包");
                prefs = activity.getSharedPreferences(
                        "config_user",
                        Context.MODE_PRIVATE);
                prefs.getString("cardNo", "");
                startActivity(intent);
            }
        });

        binding.noticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NoticeDetailActivity.class);
                intent.putExtra("layoutTitle", "用户须知");
                intent.putExtra("jumpUrl", ApiConfig.baseUrl + "/app/privacy/user_guide.do");
                startActivity(intent);
            }
        });

        // Stores "allinone" under default_card. commit writes synchronously, so the value is on
        // disk before the success toast appears.
        binding.defaultCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs = activity.getSharedPreferences(
                        "config_user",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("default_card", "allinone");
                editor.commit();

                ToastUtil.show(activity, "设置成功");
            }
        });

        binding.qrImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounces rapid taps so that tapping the code does not queue one generation
                // request per tap.
                if (FastClickUtils.isFastClick()) {
                    return;
                }

                loadQrcode();
            }
        });

    }

    /**
     * Encodes raw bytes rather than text, using the QrEncoder class, and paints one black or white
     * pixel per matrix cell. On a WriterException it returns null, which the caller passes
     * straight to the image view.
     */
    public static Bitmap createQrBitmap(byte[] content, int widthPix, int heightPix) {
        try {
            Hashtable<EncodeHintType, Object> qrParam = new Hashtable();
            qrParam.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level H lets a scanner recover roughly 30% of damaged modules, at the cost of a
            // denser code.
            qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A one-module quiet zone keeps the code close to the bitmap edges.
            qrParam.put(EncodeHintType.MARGIN, "1");

            QrEncoder qrEncoder = new QrEncoder();
            BitMatrix matrix = qrEncoder.encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    widthPix,
                    heightPix,
                    qrParam);

            // Row-major layout: with width 300, cell (x=5, y=2) goes to index 2*300+5 = 605, which
            // matches the stride passed to setPixels below.
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * widthPix + x] = 0xff000000;
                    } else {
                        pixels[y * widthPix + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.
                    createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0,
                    widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes the first card in the returned list. errorCode 201 logs the user out and stops there.
     * Any other failure, or an empty list, falls through to loadQrcode with the current cardNo.
     */
    private void fetchCardList() {
        globalVar.showLoading(activity);
        Map<String, String> params = new HashMap<>();
        try {
            params.put("code", globalVar.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/yikatongCollect/cardList.do";
        JsonGetRequest jsonGetRequest = new JsonGetRequest(
                url + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed before the next step because loadQrcode shows its own loading
                        // indicator.
                        globalVar.dismissProgress();
                        try {
                            if (response.getBoolean("success")) {
                                JSONArray objResult = response.getJSONArray("obj");
                                if (objResult.length() > 0) {
                                    // Saving it under "cardNo_allinone" lets the next onResume
                                    // skip this list call and go straight to loadQrcode.
                                    cardNo = objResult.getJSONObject(0).getString("cardNo");
                                    //保存卡号记录
                                    saveOther("cardNo_allinone", cardNo);
                                }
                            } else {
                                if (!response.getBoolean("success")) {
                                    String errCode = response.getString("errorCode");
                                    if (errCode.equals("201")) {
                                        ToastUtil.show(activity, "登录状态过期，请重新登录");

                                        SharedPreferences.Editor editor = activity.getSharedPreferences(
                                                "config_user",
                                                Context.MODE_PRIVATE).edit();
                                        // clear removes every key in config_user, including the
                                        // saved card number and default_card, so the next login
                                        // starts from an empty state.
                                        editor.clear();
                                        editor.commit();

                                        globalVar.setUserCode("");
                                        // Resetting the in-memory session as well means no later
                                        // request reuses the old code.
                                        globalVar.setLoginInfo(null);

                                        WebStorage webStorage = WebStorage.getInstance();
                                        // Also wipes WebView storage, so pages opened elsewhere in
                                        // the app lose their stored data.
                                        webStorage.deleteAllData();

                                        Intent intent = new Intent(activity, LoginActivity.class);
                                        intent.putExtra("act_from", "UserSettings");
                                        startActivity(intent);

                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }

                            // Reached when the list succeeds, whether or not it had entries, and
                            // on any failure other than 201.
                            loadQrcode();
                        } catch (JSONException jsonErr) {
                            jsonErr.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                        globalVar.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    /**
     * Builds a two-part envelope: "data" holds the AES-encrypted JSON of code and cardNo, and
     * "key" holds the AES key encrypted with the RSA public key from ApiConfig. If building it
     * throws, the exception is only printed and the POST is sent with whatever entries were added.
     */
    private void loadQrcode() {
        LogUtil.i("加载一卡通乘车码");
        globalVar.showLoading(activity);

        HashMap<String, String> mapParams = new HashMap<>();
        HashMap<String, String> mapSubmitData = new HashMap<>();

        try {
            // 16位随机串
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            //rsa
            String pubKey = ApiConfig.publicKey;
            // aesKey is 16 hex characters: a UUID's 36 characters minus 4 dashes leave 32, and
            // substring keeps the first 16. Only its RSA-encrypted form goes into the request.
            String encryptKey = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(pubKey)));

            mapParams.put("code", globalVar.getUserCode());
            mapParams.put("cardNo", cardNo);

            // Produces a flat JSON object of the two entries; HashMap does not fix the order of
            // the keys.
            String paramsJson = new Gson().toJson(mapParams);
            String paramsAES = AES.encrypt(paramsJson, aesKey);
            mapSubmitData.put("data", paramsAES);
            mapSubmitData.put("key", encryptKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/yikatongOrder/generatingCode.do";
        JsonPostRequest jsonPostRequest = new JsonPostRequest(
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        globalVar.dismissProgress();
                        try {
                            if (response.getBoolean("success")) {
                                // A success undoes any earlier error state, including the card
                                // pack and notice buttons that errorCodes 205 and 206 hide.
                                binding.retryLayout.setVisibility(View.GONE);
                                binding.qrImageView.setVisibility(View.VISIBLE);

                                binding.cardPackButton.setVisibility(View.VISIBLE);
                                binding.noticeButton.setVisibility(View.VISIBLE);

                                JSONObject objResult = response.getJSONObject("obj");
                                String codeContent = objResult.getString("codeContent");
                                // Lower-casing first means both "0x" and "0X" prefixes are
                                // stripped.
                                String qrCodeValue = codeContent.toLowerCase();
                                if (qrCodeValue.startsWith("0x")) {
                                    qrCodeValue = qrCodeValue.substring(2);
                                }
                                // An odd number of hex digits cannot split into pairs, so the
                                // response is dropped. The old image stays on screen, and on a
                                // first load the refresh timer is not started.
                                if (qrCodeValue.length() % 2 != 0) {
                                    return;
                                }
                                // Two hex digits per byte: "0x1AFF" becomes "1aff" and then bytes
                                // 0x1a and 0xff. byteValue turns 255 into -1, which is the same
                                // bit pattern.
                                byte[] codeBytes = new byte[qrCodeValue.length() / 2];
                                for (int srcPos = 0; srcPos < qrCodeValue.length(); srcPos += 2) {
                                    String hexPair = qrCodeValue.substring(srcPos, srcPos + 2);
                                    codeBytes[srcPos / 2] = Integer.valueOf(hexPair, 16).byteValue();
                                }
                                // The size is in pixels, not dp, so the bitmap's physical size
                                // depends on screen density.
                                int qrCodeSize = 300;
                                binding.qrImageView.setImageBitmap(createQrBitmap(codeBytes, qrCodeSize, qrCodeSize));

                                // The timer is started on the first successful load while the
                                // view is shown. After that, refreshTask keeps itself going, so
                                // later successes must not post it again; onDestroyView stops it
                                // and clears handler, so the next view starts it anew.
                                if (handler == null && getView() != null) {
                                    handler = new Handler();
                                    handler.postDelayed(refreshTask, 60000);
                                }
                            } else {
                                if (!response.getBoolean("success")) {
                                    // The server's msg is shown for every failure; errorCode then
                                    // sets the retry panel. A code not listed below keeps whatever
                                    // status text and button action an earlier failure left
                                    // behind.
                                    String errMsg = response.getString("msg");
                                    ToastUtil.show(activity, errMsg);

                                    binding.retryLayout.setVisibility(View.VISIBLE);
                                    binding.qrImageView.setVisibility(View.GONE);

                                    String errCode = "";
                                    errCode = response.getString("errorCode");
                                    // 205 and 206 also hide the card pack and notice buttons,
                                    // since neither applies until the user is verified or has a
                                    // card.
                                    if ("205".equals(errCode)) {
                                        binding.cardPackButton.setVisibility(View.GONE);
                                        binding.noticeButton.setVisibility(View.GONE);

                                        binding.statusText.setText("未实名认证，请先进行实名认证");
                                        binding.actionButton.setText("去实名认证");
                                        binding.actionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Checks identity on the server rather than opening
                                                // the verification screen directly.
                                                getUserIdentity();
                                            }
                                        });
                                    } else if ("206".equals(errCode)) {
                                        binding.cardPackButton.setVisibility(View.GONE);
                                        binding.noticeButton.setVisibility(View.GONE);

                                        binding.actionButton.setVisibility(View.VISIBLE);

                                        binding.statusText.setText("未领卡，请先领卡");
                                        binding.actionButton.setText("领卡");
                                        binding.actionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(activity, AllInOneCollectActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if ("208".equals(errCode)) {
                                        binding.statusText.setText("卡片已注销");
                                        binding.actionButton.setVisibility(View.GONE);
                                    } else if ("209".equals(errCode)) {
                                        //退卡中
                                        binding.statusText.setText("退卡中");

                                        // cancelRefund reloads the code on success, so the panel
                                        // updates to the card's new status.
                                        binding.actionButton.setText("撤销退卡");
                                        binding.actionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                cancelRefund();
                                            }
                                        });
                                    } else if ("210".equals(errCode)) {
                                        binding.statusText.setText("已禁码");
                                        binding.actionButton.setVisibility(View.GONE);
                                    } else if ("211".equals(errCode)) {
                                        binding.statusText.setText("状态异常");
                                        binding.actionButton.setVisibility(View.GONE);
                                    } else if ("212".equals(errCode)) {
                                        binding.statusText.setText("有未交费订单，请先补交");

                                        binding.actionButton.setText("去补交");
                                        binding.actionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Passes the current cardNo so the record screen can
                                                // show that card's orders.
                                                Intent intent = new Intent(activity, AllInOneChengcheRecordActivity.class);
                                                intent.putExtra("cardNo", cardNo);
                                                startActivity(intent);
                                            }
                                        });
                                    } else if ("213".equals(errCode)) {
                                        // Shows the retry panel again, which this failure path has
                                        // already made visible.
                                        binding.retryLayout.setVisibility(View.VISIBLE);
                                        binding.statusText.setText("余额不足，请先充值");

                                        binding.actionButton.setText("去充值");
                                        binding.actionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(activity, AllInOneRechargeActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }
                            }

                        } catch (JSONException jsonErr) {
                            jsonErr.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Leaves the views as they were and does not start the refresh timer.
                        Toast.makeText(activity, "网络错误，请求失败！", Toast.LENGTH_SHORT).show();
                        globalVar.dismissProgress();
                    }
                },
                mapSubmitData);
        SystemGlobalVar.requestQueue.add(jsonPostRequest);
    }

    /**
     * Uses the same encrypted envelope as loadQrcode, with a fresh AES key for each call. On
     * success it shows the server's msg and regenerates the code.
     */
    private void cancelRefund() {
        globalVar.showLoading(activity);

        HashMap<String, String> mapParams = new HashMap<>();
        HashMap<String, String> mapSubmitData = new HashMap<>();

        try {
            // 16位随机串
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            //rsa
            String pubKey = ApiConfig.publicKey;
            String encryptKey = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(pubKey)));

            mapParams.put("code", globalVar.getUserCode());
            mapParams.put("cardNo", cardNo);

            String paramsJson = new Gson().toJson(mapParams);
            String paramsAES = AES.encrypt(paramsJson, aesKey);
            mapSubmitData.put("data", paramsAES);
            mapSubmitData.put("key", encryptKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "/app/yikatongRefund/yikatongCancleRefund.do";
        JsonPostRequest jsonPostRequest = new JsonPostRequest(
                url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        globalVar.dismissProgress();
                        try {
                            if (response.getBoolean("success")) {
                                ToastUtil.show(activity, response.getString("msg"));
                                // loadQrcode opens its own loading indicator, which is why
                                // dismissProgress runs first.
                                loadQrcode();
                            } else {
                                if (!response.getBoolean("success")) {
                                    String errMsg = response.getString("msg");
                                    ToastUtil.show(activity, errMsg);
                                }
                            }
                        } catch (JSONException jsonErr) {
                            jsonErr.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(activity, "网络错误，请求失败！", Toast.LENGTH_SHORT).show();
                        globalVar.dismissProgress();
                    }
                },
                mapSubmitData);
        SystemGlobalVar.requestQueue.add(jsonPostRequest);
    }

    @Override
    public void onDestroyView() {
        // Removing the pending run stops further automatic reloads for this view. Nulling handler
        // lets the first successful load in a new view start a fresh timer.
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            handler = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // This runs on every resume, so returning from the collect, recharge, record or identity
        // screens fetches the card's current status again.
        super.onResume();
        prefs = activity.getSharedPreferences(
                "config_user",
                Context.MODE_PRIVATE);
        cardNo = prefs.getString("cardNo_allinone", "");
        // An empty value, including the "" default when the key is absent, sends the flow through
        // the card list first.
        if (TextUtils.isEmpty(cardNo)) {
            fetchCardList();
        } else {
            loadQrcode();
        }
    }

    /**
     * Writes one string into config_user. commit is synchronous, and its boolean result is not
     * checked.
     */
    private void saveOther(String codeName, String codeValue) {
        prefs = activity.getSharedPreferences(
                "config_user",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(codeName, codeValue);

        editor.commit();
    }
}
