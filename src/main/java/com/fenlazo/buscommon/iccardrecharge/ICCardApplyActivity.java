/*
 * Runs the new-card application screen: it fills the pickup-site and card-type spinners from the
 * server, takes the two ID-card photos with the camera, and takes a face photo from the gallery.
 * Each image is uploaded as soon as it is obtained, and the URL the server returns is kept in a
 * field. The submit button checks the form in a fixed order and then calls the WeChat Pay or
 * Alipay order method according to payType. Both order methods encrypt the same parameters and
 * hand the server's signed reply to the matching payment SDK. selectedViewId is the shared state
 * tying a chosen slot to its later activity result and upload reply, so it must be set before
 * those results arrive.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.utils.EncryptUtils;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.ActivityIccardApplyBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import pub.devrel.easypermissions.EasyPermissions;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.ImageFileUtil;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * Most state lives in fields because anonymous listeners, Volley callbacks, the payment handler
 * and onActivityResult all run later and must see the same values.
 */
public class ICCardApplyActivity extends Activity {

    private ActivityIccardApplyBinding binding;
    /**
     * Holds this activity so that anonymous listeners and callbacks can use it; it is assigned in
     * onCreate before any of them are registered.
     */
    ICCardApplyActivity context;
    SystemGlobalVar globalVar;
    /**
     * The camera photo slots, front then back; index i pairs with imageTypes[i], which gives both
     * the photoFiles key and the name passed to createImageFile.
     */
    ImageView[] imageViews;
    /**
     * Local compressed photo per slot name; only camera photos add entries, the delete dialog
     * removes them, and submit needs at least two.
     */
    Map<String, File> photoFiles = new HashMap<String, File>();
    /**
     * Server URLs set by uploadFile's success callback; each stays null until its upload succeeds
     * and is sent unchanged in the order parameters.
     */
    String idCardFrontUrl;//身份证正面
    String idCardBackUrl;//身份证背面
    String faceDataUrl;//证件照、一寸照==免冠照

    // 拍照、相册选图的请求码
    private final static int CAPTURE_REQUEST_CODE = 11;
    private final static int GALLERY_REQUEST_CODE = 12;

    //点击上传控件，选取图片，做出标记
    int selectedViewId;

    //拍照用的文件
    private File tempPicFile;

    /**
     * Slot names by index; only the first two are reached, because every loop that reads this
     * array runs over imageViews, which holds two views.
     */
    String[] imageTypes = {"swqj", "mtjj", "snqj","ryjz","qt1","qt2"};

    /**
     * Spinner backing lists; loadNewCardData puts a placeholder first, so a spinner position is a
     * direct list index and position 0 means nothing chosen.
     */
    private List<Map<String, String>> addressList = new ArrayList<Map<String, String>>();//下拉框    自取站点
    private List<Map<String, String>> cardTypeList = new ArrayList<Map<String, String>>();//下拉框   卡片类型

    /**
     * Set only by the two payment layout click handlers; submit refuses to go on while it is still
     * empty.
     */
    String payType = "";//空:未选择 ,1:微信	2:支付宝

    /**
     * Created and registered again on each successful WeChat order reply.
     */
    IWXAPI wxApi;

    String pendingOrder = null;

    Bitmap pendingBitmap = null;

    /**
     * 标题栏
     */
    private void initTitleBar() {
        // The back arrow finishes the activity without setting a result.
        final ImageView fanhui = (ImageView) findViewById(R.id.fanhui);
        final TextView title = (TextView) findViewById(R.id.layout_title);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title.setText("新卡办理");
    }

    /*
     * 提交申请表（支付宝支付）
     * */
    private void submitAlipayOrder() {
        // Both the success and the error listener below dismiss this loading indicator.
        globalVar.showLoading(this);

        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> finalParams = new HashMap<String, String>();

        try {
            // A UUID's 32 hex digits, with the dashes removed and cut to 16 characters, give a
            // fresh key for each request; e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3.
            String key = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);//随机生成16位码作为对称加密需要的key


            // The random AES key is itself encrypted with the RSA public key decoded from
            // ApiConfig.publicKey, so the server can recover it and then decrypt the data field.
            String rsaKey = RSA.encode(key, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));
            params.put("code", globalVar.getUserCode());
            params.put("type", ApiConfig.appType);
            // getSelectedItemPosition gives -1 when nothing is selected, for example when loading
            // failed and no adapter was set; the field is then left out. Submit has already
            // rejected position 0, the placeholder.
            if (binding.cardTypeSpinner.getSelectedItemPosition() != -1) {
                params.put("cardType", cardTypeList.get(binding.cardTypeSpinner.getSelectedItemPosition()).get("name"));//卡片类型
            }
            params.put("idno", binding.idNumberInput.getText().toString());//身份证号
            params.put("name", binding.nameInput.getText().toString());//姓名(和身份证)
            params.put("phone", binding.phoneInput.getText().toString());//手机
            params.put("userAddress", binding.addressInput.getText().toString());//申请地址
            params.put("receiveType", "0");//卡片接收方式 0自取   1邮寄
            if (binding.addressSpinner.getSelectedItemPosition() != -1) {
                params.put("address", addressList.get(binding.addressSpinner.getSelectedItemPosition()).get("name"));//自取地址
            }
            // The deposit is the fixed string "10" whatever card type is chosen.
            params.put("deposit", "10");//押金
            params.put("idCardFront", idCardFrontUrl);//身份证正面url
            params.put("idCardBack", idCardBackUrl);//身份证背面url
            params.put("faceData", faceDataUrl);//寸 白底蓝底 照片url
            Gson gson = new Gson();
            String json = gson.toJson(params);
            LogUtil.i(json);
            // Only two fields are posted: the AES-encrypted JSON and the RSA-encrypted key.
            finalParams.put("data", AES.encrypt(json, key));
            finalParams.put("key", rsaKey);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The request goes out even if the try block threw, carrying whatever entries finalParams
        // received before the exception.
        String urlString = ApiConfig.baseUrl + "app/newCard/makeOrder.do";
        JsonPostRequest jPostRequest = new JsonPostRequest(urlString,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On success obj is the signed order string, which is passed unchanged
                            // to payV2.
                            if (response.getBoolean("success")) {
                                // 获取服务器返回的签名后的订单信息
                                final String payInfo = response.getString("obj");
                                // payV2 blocks until the payment flow ends, so it runs on a new
                                // thread, and the result map returns to the main thread through
                                // payHandler with what = 1.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 构造PayTask 对象
                                        PayTask alipay = new PayTask(ICCardApplyActivity.this);
                                        // 调用支付接口，获取支付结果
                                        Map<String, String> result = alipay.payV2(payInfo, true);
                                        LogUtil.i("msp", result.toString());
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = result;
                                        payHandler.sendMessage(msg);
                                    }
                                };
                                // 需要异步运行
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(context,
                                            response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The indicator is dismissed once the reply is handled, before the payment
                        // thread finishes.
                        globalVar.dismissProgress();
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "网络错误，访问失败！",
                                Toast.LENGTH_SHORT).show();
                        globalVar.dismissProgress();
                    }
                }, finalParams);
        // All requests share the app-wide Volley queue held statically on SystemGlobalVar.
        SystemGlobalVar.requestQueue.add(jPostRequest);
    }

    //处理支付宝支付结果
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // Only what = 1 is handled; it carries the raw map from payV2, which PayResult splits
            // into a status and a result string.
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.show(context,
                                "支付成功，请耐心等待办理结果。");
                        // On success the activity finishes without setting a result; on any other
                        // status it stays open with the form filled, so the user can submit again.
                        finish();
                    } else {
                        ToastUtil.show(context,
                                "支付失败");
                    }
                    break;
                }
            }
        }
    };

    /**
     * 初始化界面
     */
    private void loadNewCardData() {
        // The reply's obj holds two string arrays, addressList and cardTypeList; each string
        // becomes a map with that string as name and an empty id, placed after a placeholder.
        globalVar.showLoading(this);
        // The spinner lists are appended to and never cleared, so this relies on being called
        // once, as it is from onCreate.
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", globalVar.getUserCode());

        // The user code travels in the query string built by JsonGetRequest.buildQuery.
        String urlString = ApiConfig.baseUrl + "app/newCard/query_newCardData.do"
                + JsonGetRequest.buildQuery(params);
        JsonGetRequest jsonGetRequest = new JsonGetRequest(urlString,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            //自取站点
                            JSONArray addressArray = response.getJSONObject("obj").getJSONArray("addressList");
                            Map<String, String> item;
                            item = new HashMap<String, String>();
                            item.put("id", "");
                            item.put("name", "请选择站点");
                            // The placeholder goes in first so that position 0 means nothing
                            // chosen; e.g. a reply with sites A and B gives positions 0
                            // placeholder, 1 A, 2 B.
                            addressList.add(item);
                            for (int j = 0; j < addressArray.length(); j++) {
                                item = new HashMap<String, String>();
                                item.put("id", "");
                                item.put("name", addressArray.getString(j));
                                addressList.add(item);
                            }
                            // The list always holds at least the placeholder here, so the adapter
                            // is set whenever parsing gets this far.
                            if (addressList.size() > 0) {
                                // Each row shows name in R.id.value and the empty id in R.id.id.
                                SimpleAdapter addressAdapter = new SimpleAdapter(context, addressList, R.layout.spinner_item_type, new String[]{"name", "id"}, new int[]{R.id.value, R.id.id});
                                binding.addressSpinner.setAdapter(addressAdapter);
                            }

                            //卡片类型
                            JSONArray cardTypeArray = response.getJSONObject("obj").getJSONArray("cardTypeList");
                            item = new HashMap<String, String>();
                            item.put("id", "");
                            item.put("name", "请选择卡类型");
                            cardTypeList.add(item);
                            // Server order is kept, so the submit check on position 2 refers to
                            // the second card type the server sends.
                            for (int j = 0; j < cardTypeArray.length(); j++) {
                                item = new HashMap<String, String>();
                                item.put("id", "");
                                item.put("name", cardTypeArray.getString(j));
                                cardTypeList.add(item);
                            }
                            if (cardTypeList.size() > 0) {
                                SimpleAdapter cardTypeAdapter = new SimpleAdapter(context, cardTypeList, R.layout.spinner_item_type, new String[]{"name", "id"}, new int[]{R.id.value, R.id.id});
                                binding.cardTypeSpinner.setAdapter(cardTypeAdapter);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error only the indicator is dismissed; both spinners then
                        // stay without adapters.
                        globalVar.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    private void setupListeners() {
        // Each camera slot opens the camera only while its tag is "0". After a photo is stored the
        // tag becomes "1", and only the delete dialog resets it.
        for (int i = 0; i < imageViews.length; i++) {//添加图片
            imageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag().equals("0")) {
                        openCamera();
                        // openCamera returns at once, so setting the id after it still comes
                        // before the camera result reaches onActivityResult.
                        selectedViewId = view.getId();
                    }
                }
            });
        }
        //选择一寸照片
        binding.facePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The face photo comes from the gallery, not the camera, and onActivityResult
                // uploads it directly under GALLERY_REQUEST_CODE.
                selectedViewId = binding.facePhotoButton.getId();
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, GALLERY_REQUEST_CODE);
            }
        });
        //微信支付
        binding.wxPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "1" means WeChat Pay. Each of the two handlers restyles both layouts, so only
                // the chosen one looks selected.
                payType = "1";
                binding.wxPayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_weixin);
                binding.wxPayIcon.setImageResource(R.drawable.icon_weixinpay);
                binding.wxPayText.setTextColor(getResources().getColor(R.color.white));
                binding.wxPayCheck.setImageResource(R.drawable.icon_iccard_xuanzhong);
                binding.alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                binding.alipayIcon.setImageResource(R.drawable.icon_alipay);
                binding.alipayText.setTextColor(getResources().getColor(R.color.lightBlue));
                binding.alipayCheck.setImageResource(R.drawable.icon_iccard_weixuan);
            }
        });
        //支付宝
        binding.alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payType = "2";
                binding.wxPayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
                binding.wxPayIcon.setImageResource(R.drawable.icon_weixin_weixuan);
                binding.wxPayText.setTextColor(getResources().getColor(R.color.greena_weixin));
                binding.wxPayCheck.setImageResource(R.drawable.icon_iccard_weixuan);
                binding.alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_alipay);
                binding.alipayIcon.setImageResource(R.drawable.icon_alipay_white);
                binding.alipayText.setTextColor(getResources().getColor(R.color.white));
                binding.alipayCheck.setImageResource(R.drawable.icon_iccard_xuanzhong);
            }
        });
        //提交按钮
        binding.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order and stop at the first failure. The photoFiles count
                // shows that both camera slots hold a photo, and the URL checks show that both
                // uploads succeeded.
                if (photoFiles.size() < 2) {
                    ToastUtil.show(context, "请拍摄身份证正反面!");
                } else if (TextUtils.isEmpty(idCardFrontUrl)) {
                    Toast.makeText(context, "请拍摄身份证正面", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(idCardBackUrl)) {
                    Toast.makeText(context, "请拍摄身份证反面", Toast.LENGTH_SHORT).show();
                } else if (binding.idNumberInput.getText() == null || "".equals(binding.idNumberInput.getText().toString().trim())) {
                    Toast.makeText(context, "请输入身份证号码", Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(binding.nameInput.getText().toString())) {
                    ToastUtil.show(context, "请输入姓名");
                } else if (!EncryptUtils.isIDNumber(binding.idNumberInput.getText().toString())) {
                    ToastUtil.show(context, "请输入正确的身份证号");
                } else if (TextUtils.isEmpty(binding.addressInput.getText().toString())) {
                    ToastUtil.show(context, "请输入地址");
                } else if (TextUtils.isEmpty(binding.phoneInput.getText().toString().trim())) {
                    Toast.makeText(context, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (binding.cardTypeSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(context, "请选择办卡类型", Toast.LENGTH_SHORT).show();
                } else if (binding.cardTypeSpinner.getSelectedItemPosition() == 2 && TextUtils.isEmpty(faceDataUrl)) {
                    Toast.makeText(context, "办理老年卡时，证件照为必填项，不限制白底", Toast.LENGTH_LONG).show();
                } else if (binding.addressSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(context, "请选择自取站点", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(payType)) {
                    Toast.makeText(context, "请选择充值方式", Toast.LENGTH_SHORT).show();
                } else if (!binding.privacyCheckBox.isChecked()) {
                    Toast.makeText(context, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                } else if (!binding.certificateCheckBox.isChecked()) {
                    Toast.makeText(context, "请阅读并同意相关证件的使用", Toast.LENGTH_SHORT).show();
                } else {
                    // payType can only be "1" or "2" here, since these are the only values the
                    // handlers assign and an empty value was rejected above.
                    if (payType.equals("1")){
                        submitWxPayOrder();
                    }else if (payType.equals("2")){
                        submitAlipayOrder();
                    }
                }
            }
        });
        binding.privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the user agreement and privacy policy screen; the checkbox is not changed
                // by visiting it.
                Intent intent = new Intent(context, YinsixieyiActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 点击添加图片，打开摄像头
     */
    private void openCamera() {
        // Without the camera permission this call asks for it and returns without launching the
        // camera, so the user must tap the slot again after granting.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)) {
            //进行动态权限申请
            if (isPhotoAuthValid()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("为了保证您能够正常使用本客户端的新卡办理功能，我们会在您授权后使用您的拍照权限");
                builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EasyPermissions.requestPermissions(context, "为了确保正常使用，请先开通相应权限~", 3000, Manifest.permission.CAMERA);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                ToastUtil.show(context, "请手动授予拍照权限");
            }
            return;
        }
        // The camera writes the full image into tempPicFile through a FileProvider URI whose
        // authority is the package name plus ".fileProvider", so onActivityResult reads that file
        // rather than the returned intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The cache directory must exist for the camera app to write the file into it.
        if (!tempPicFile.getParentFile().exists()) {
            tempPicFile.getParentFile().mkdir();
        }
        if (!tempPicFile.getParentFile().exists()) {
            tempPicFile.getParentFile().mkdir();
        }

        if (tempPicFile != null) {
            Uri imageUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileProvider",
                    tempPicFile);
            if (imageUri != null) {
                intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        imageUri);
            }
        }
        startActivityForResult(intent, CAPTURE_REQUEST_CODE);
    }
    //申请微信签名
    private void submitWxPayOrder() {
        // The parameters and encryption match submitAlipayOrder, but the request is posted to
        // wxPay.do, whose obj carries the fields for a WeChat PayReq.
        globalVar.showLoading(this);

        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> finalParams = new HashMap<String, String>();
        try {
            String key = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);//随机生成16位码作为对称加密需要的key
            String rsaKey = RSA.encode(key, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));
            params.put("code", globalVar.getUserCode());
            params.put("type", ApiConfig.appType);
            params.put("idno", binding.idNumberInput.getText().toString());//身份证号
            params.put("name", binding.nameInput.getText().toString());//姓名(和身份证)
            params.put("phone", binding.phoneInput.getText().toString());//手机
            params.put("userAddress", binding.addressInput.getText().toString());//申请地址
            params.put("receiveType", "0");//卡片接收方式 0自取   1邮寄
            if (binding.cardTypeSpinner.getSelectedItemPosition() != -1) {
                params.put("cardType", cardTypeList.get(binding.cardTypeSpinner.getSelectedItemPosition()).get("name"));//卡片类型
            }
            if (binding.addressSpinner.getSelectedItemPosition() != -1) {
                params.put("address", addressList.get(binding.addressSpinner.getSelectedItemPosition()).get("name"));//自取地址
            }
            params.put("deposit", "10");//押金
            params.put("idCardFront", idCardFrontUrl);//身份证正面url
            params.put("idCardBack", idCardBackUrl);//身份证背面url
            params.put("faceData", faceDataUrl);//寸 白底蓝底 照片url
            Gson gson = new Gson();
            String json = gson.toJson(params);
            LogUtil.i(json);
            finalParams.put("data", AES.encrypt(json, key));
            finalParams.put("key", rsaKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlString = ApiConfig.baseUrl + "app/newCard/wxPay.do";
        JsonPostRequest jPostRequest = new JsonPostRequest(urlString,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // Each PayReq field is read from obj under a lowercase key; a
                                // missing key throws JSONException, and no request is sent to
                                // WeChat.
                                JSONObject signObj = response.getJSONObject("obj");
                                wxApi = WXAPIFactory
                                        .createWXAPI(context, null);
                                wxApi.registerApp(ApiConfig.wxAppId);
                                PayReq req = new PayReq();
                                // 此处需要和服务端返回的值一致
                                req.appId = ApiConfig.wxAppId;
                                req.partnerId = signObj.getString("partnerid");
                                req.prepayId = signObj.getString("prepayid");
                                req.packageValue = signObj.getString("package");
                                req.nonceStr = signObj.getString("noncestr");
                                req.timeStamp = signObj.getString("timestamp");
                                req.sign = signObj.getString("sign");
                                // 调起微信支付页面，但由于是异步，所以无法获取支付结果
                                if (wxApi.sendReq(req)) {
                                    context.finish();
                                }
                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(context,
                                            response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "网络错误，失败！",
                                Toast.LENGTH_SHORT).show();
                        globalVar.dismissProgress();
                    }
                }, finalParams);
        SystemGlobalVar.requestQueue.add(jPostRequest);
    }

    /**
     * Reads photoAuthDate, stored as yyyy-MM-dd in the "config" preferences, and writes today's
     * date when none is stored or when more than two whole days have passed.
     */
    public boolean isPhotoAuthValid() {
        @SuppressLint("SimpleDateFormat") DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        //读取上次拍照权限提示的日期
        SharedPreferences preferences = context.getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        String photoAuthDate = preferences.getString("photoAuthDate", "");

        Date startDate = null;
        try {
            startDate = format.parse(photoAuthDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(photoAuthDate)) {
            long duration = new Date().getTime() - startDate.getTime();
            // Integer division by one day in milliseconds gives the number of whole days, rounded
            // down; e.g. 2.9 days gives 2, which is not above 2, so the stored date is kept.
            long elapsedTime = duration / (1 * 24 * 60 * 60 * 1000);
            if (elapsedTime > 2) {
                String currentDate = format.format(new Date());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("photoAuthDate", currentDate);
                // commit writes the preference synchronously before returning.
                editor.commit();
                return true;
            } else return true;

        } else {
            String currentDate = format.format(new Date());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("photoAuthDate", currentDate);
            editor.commit();
            return true;
        }


    }

    //上传文件
    public void uploadFile(File file) {
        // The file's existence is only logged; the upload is attempted either way.
        if (file.exists()) {
            LogUtil.i("照片存在");
        }
        Map<String, File> files = new HashMap<>();
        files.put("uploadFile", file);
        Map<String, String> params = new HashMap<>();
        params.put("code", globalVar.getUserCode());
        String url = ApiConfig.baseUrl + "/app/upload/uploadFileAndroid.do" + "?code=" + globalVar
                .getUserCode();
        final int viewId = selectedViewId;

        ApiClient.getInstance()
                .uploadFile(context, url, file, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        globalVar.dismissProgress();
                        try {
                            if (jsonObject.getBoolean("success")) {
                                // The returned URL is routed by selectedViewId as it stood when
                                // the upload was sent. Front, back and face photo each fill their
                                // own field, and other ids are ignored.
                                if (viewId == binding.idCardFrontImage.getId()) {
                                    idCardFrontUrl = jsonObject.getString("obj");
                                }
                                if (viewId == binding.idCardBackImage.getId()) {
                                    idCardBackUrl = jsonObject.getString("obj");
                                }
                                if (viewId == binding.facePhotoButton.getId()) {
                                    faceDataUrl = jsonObject.getString("obj");
                                    ToastUtil.show(context, "证件照上传成功");
                                    binding.facePhotoButton.setText("已上传");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // A failed upload is only logged, so the matching URL field stays null and
                        // the submit checks later ask for that photo.
                        Log.e("TAG", "onFailure: " + (e != null ? e.getMessage() : "") + System.lineSeparator()
                                + "错误信息" + System.lineSeparator());
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result counts only with RESULT_OK, because its image is in tempPicFile and data
        // may be null; every other request code instead requires non-null data.
        super.onActivityResult(requestCode, resultCode, data);
        String filePath = null;
        String picName = null;
        if (requestCode == CAPTURE_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                return;
            }
        } else if (data == null) {
            return;
        }
        Bitmap bitmap;
        if (requestCode == CAPTURE_REQUEST_CODE) {
            if (tempPicFile == null || !tempPicFile.exists()) {
                return;
            }
            // ImageFileUtil decodes the file the camera wrote into a bitmap, which is then shown
            // in the slot and re-encoded.
            bitmap = ImageFileUtil.decodeBitmap(tempPicFile.getAbsolutePath());
        } else if (requestCode == GALLERY_REQUEST_CODE) {
            // Gallery picks are uploaded directly. They never enter photoFiles or change an
            // image view's tag, so they do not count toward the two ID photos the submit check
            // requires.
            File newFile = ImageFileUtil.getFileFromUri(data.getData(), context);
            uploadFile(newFile);
            return;
        } else if (requestCode == 20) {
            Bundle bundle = data.getExtras();
            Intent intent = new Intent();
            intent.putExtras(bundle);
            this.setResult(RESULT_OK, intent);
            finish();
            return;
        } else {
            bitmap = null;
        }

        try {
            String name = "";
            // The slot name comes from matching selectedViewId against imageViews; e.g. the back
            // image at index 1 gives imageTypes[1].
            for (int i = 0; i < imageViews.length; i++) {
                if (selectedViewId == imageViews[i].getId()) {
                    name = imageTypes[i];
                }
            }
            File smallerFile = ImageFileUtil.createImageFile(context, name);
            FileOutputStream outputStream = new FileOutputStream(smallerFile);
            // The decoded bitmap is re-encoded as JPEG at quality 100 into the new file, and that
            // file, not tempPicFile, is stored and uploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            filePath = smallerFile.getAbsolutePath();
            // Storing under the slot name replaces any earlier photo for the same slot, so the
            // count of ID photos can never exceed two.
            photoFiles.put(name, smallerFile);

            ImageView tmpView = null;
            for (int i = 0; i < imageViews.length; i++) {
                if (selectedViewId == imageViews[i].getId()) {
                    tmpView = imageViews[i];
                }
            }
            tmpView.setImageBitmap(bitmap);
            tmpView.setOnLongClickListener(imageLongClickListener);
            // Tag "1" stops further taps from reopening the camera, and the long-press listener
            // now offers deletion.
            tmpView.setTag("1");
            uploadFile(smallerFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // filePath stays null only if the output file could not be opened, and the user is told.
        if (TextUtils.isEmpty(filePath)) {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(picName)) {
            picName = new File(filePath).getName();
        }
    }

    /**
     * Deleting resets the matched slot to the add icon and tag "0" and drops its photoFiles entry,
     * so submit asks for the photos again; the URL fields keep their values.
     */
    View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("是否删除?");
            builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int i) {
                    for (int j = 0; j < imageViews.length; j++) {
                        if (v == imageViews[j]) {
                            photoFiles.remove(imageTypes[j]);
                            imageViews[j].setImageResource(R.drawable.ic_add);
                            imageViews[j].setTag("0");
                        }
                    }


                }
            });
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            // Returning false lets the press also count as a click, which the slot's click handler
            // ignores because its tag is still "1" at that moment.
            return false;
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only selectedViewId survives recreation through this bundle; the URLs, photoFiles and
        // payType start empty again.
        outState.putInt("selectedViewId", selectedViewId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityIccardApplyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // context must be set before setupListeners and loadNewCardData, because their callbacks
        // use it.
        context = this;
        globalVar = (SystemGlobalVar) getApplication();
        if (savedInstanceState != null) {
            // Restored after a recreation while the camera or gallery was open, so its picture
            // finds its slot.
            selectedViewId = savedInstanceState.getInt("selectedViewId");
        }
        initTitleBar();
        //初始化数据
        imageViews = new ImageView[]{binding.idCardFrontImage, binding.idCardBackImage};
        setupListeners();
        // tempPicFile is set after the listeners are registered, but before any click can fire,
        // since clicks are delivered only after onCreate returns.
        tempPicFile = new File(context.getExternalCacheDir(), "picTemp.jpg");
        loadNewCardData();


    }

}
