/*
 * Takes the applicant's face photo and submits the full review request. The request combines the
 * face photo's server path with the identity data and ID card image paths that arrive as Intent
 * extras. The photo button opens the camera with request code 11 and records which view the result
 * belongs to. onActivityResult then decodes the cached capture, saves it as a JPEG keyed by photo
 * type in photoFiles, shows it and uploads it, and the upload response sets faceData. Submit
 * proceeds only once photoFiles has an entry and faceData is set; submitInfo then encrypts the
 * parameters, posts them and moves to CheckResultActivity when it can read the response.
 */
package com.fenlazo.buscommon.agedman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.ActivityFaceBinding;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.ImageFileUtil;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * 人脸拍照并提交审核信息
 */
public class FaceActivity extends Activity {
    /**
     * Self reference so the anonymous listeners and callbacks can reach the activity.
     */
    FaceActivity activity;
    SystemGlobalVar app;

    private ActivityFaceBinding binding;

    private File tempPicFile;//本次拍照缓存
    /**
     * Saved capture per photo type. Its size is the first half of the submit check, and the
     * long-press delete removes entries from it.
     */
    Map<String, File> photoFiles = new HashMap<>();
    /**
     * Photo types matched to imageViews by index. Because imageViews holds only faceImage, only
     * "swqj" is used, both as the name passed to ImageFileUtil.createImageFile and as the
     * photoFiles key.
     */
    String[] photoTypes = {"swqj", "mtjj", "snqj", "ryjz", "qt1", "qt2"};

    /**
     * ID of the ImageView that the next camera result fills. It is set on the photo button tap and
     * compared against imageViews in onActivityResult and in the upload callback.
     */
    int targetViewId;

    /**
     * Server path of the uploaded face photo, taken from the "obj" field of the upload response
     * and sent as the faceData parameter. It is null until an upload succeeds, and again whenever
     * a new upload starts.
     */
    String faceData;

    /**
     * Views that can receive a photo, index-aligned with photoTypes.
     */
    ImageView[] imageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        );
        window.setStatusBarColor(this.getResources().getColor(com.fenlazo.buscommon.R.color.agedman_bar));
        binding = ActivityFaceBinding.inflate(getLayoutInflater());
        this.setContentView(binding.getRoot());

        activity = this;
        app = (SystemGlobalVar) getApplication();
        if (savedInstanceState != null) {
            // Restored after a recreation while the camera was open, so its photo finds its view.
            targetViewId = savedInstanceState.getInt("targetViewId");
        }
        initTitleBar();
        imageViews = new ImageView[]{binding.faceImage};
        initListeners();

        // Fixed capture target in the external cache dir. The camera writes each capture to this
        // same file, and onActivityResult decodes it from here.
        tempPicFile = new File(activity.getExternalCacheDir(), "picTemp.jpg");
    }

    private void initTitleBar() {
        ImageView fanhui = (ImageView) findViewById(R.id.fanhui);
        TextView layout_title = (TextView) findViewById(R.id.layout_title);
        fanhui.setVisibility(View.VISIBLE);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();


            }
        });
        layout_title.setText("身份验证");

    }

    private void initListeners() {
        binding.takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
                // Runs after startActivityForResult has returned, which is still before
                // onActivityResult delivers the photo, so the result finds this view ID.
                targetViewId = binding.faceImage.getId();
            }
        });


        binding.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A saved photo is required, and its upload must have answered with faceData.
                if (photoFiles.size() <1 || faceData == null) {
                    ToastUtil.show(activity, "请拍照!");
                    return;
                }
                submitInfo();


            }
        });
    }


    private void submitInfo() {
        app.showLoading(this);
        String httpurl = "";
        Map<String, String> param = new HashMap<>();//请求参数
        Map<String, String> finalParams = new HashMap<>();//加密后的参数
        try {
            //生成AESKey
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            //RSA参数加密
            String key = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));

            // Identity fields and both ID card paths are passed through unchanged from the extras
            // that IDCardActivity puts on its Intent.
            param.put("code", app.getUserCode());
            param.put("idNo", getIntent().getStringExtra("idNo"));
            param.put("name", getIntent().getStringExtra("name"));
            param.put("cardNo", getIntent().getStringExtra("cardNo"));
            param.put("expireDate", getIntent().getStringExtra("expireDate"));
            param.put("idCardFront", getIntent().getStringExtra("idcardPath1"));//正面图片地址
            param.put("idCardBack", getIntent().getStringExtra("idcardPath2"));//背面图片地址
            // Set by uploadImage's successful response; the submit check waits for it.
            param.put("faceData", faceData);//人脸图片地址

            //AES参数加密
            Gson gson = new Gson();
            // The whole map is serialized to one JSON string and AES-encrypted, so the request
            // body carries only the data and key fields.
            String data = gson.toJson(param);
            finalParams.put("data", AES.encrypt(data, aesKey));
            finalParams.put("key", key);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // The type extra picks the endpoint: laonianka posts to the agedManCard path and yongjunka
        // to the supportArmyCard path. Any other value leaves httpurl empty.
        if ("laonianka".equals(getIntent().getStringExtra("type"))) {
            httpurl = ApiConfig.baseUrl + "app/agedManCard/new_submit.do";
        } else if ("yongjunka".equals(getIntent().getStringExtra("type"))) {
            httpurl = ApiConfig.baseUrl + "app/supportArmyCard/new_submit.do";
        }
        // finalParams is the body handed to JsonPostRequest. The request is queued on the shared
        // SystemGlobalVar.requestQueue, and both listeners call dismissProgress after the
        // showLoading above.
        JsonPostRequest jsonRequest = new JsonPostRequest(httpurl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                try {
                    // getBoolean throws if "success" is missing. The catch then skips navigation,
                    // but dismissProgress below still runs.
                    if (jsonObject.getBoolean("success")) {
                        // On success the raw response JSON is the toast text; on failure only its
                        // msg is shown.
                        ToastUtil.show(activity, jsonObject.toString());

                    } else if (!jsonObject.getBoolean("success")) {
                        ToastUtil.show(activity, jsonObject.getString("msg"));
                    }
                    // Both outcomes move to CheckResultActivity with success and msg, and this
                    // screen finishes. getString("msg") also throws when msg is absent, which
                    // lands in the catch.
                    Intent intent = new Intent(activity, CheckResultActivity.class);
                    intent.putExtra("success", jsonObject.getBoolean("success"));
                    intent.putExtra("msg", jsonObject.getString("msg"));
                    startActivity(intent);
                    activity.finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                app.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only toast and dismiss the loading view; the screen stays open so the
                // user can submit again.
                Toast.makeText(activity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                app.dismissProgress();
            }
        }, finalParams);
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }


    //拍照
    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!tempPicFile.getParentFile().exists()) {
            tempPicFile.getParentFile().mkdir();
        }

        if (!tempPicFile.getParentFile().exists()) {
            tempPicFile.getParentFile().mkdir();
        }
        if (tempPicFile != null) {

            // The capture file is shared through FileProvider under the authority package name
            // plus ".fileProvider", so the camera app can write to it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", tempPicFile);
            if (uri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
        }


        // Request code 11 is the case that onActivityResult decodes as a camera capture.
        startActivityForResult(intent, 11);//请求跳转相机
    }

    public void uploadImage(File file) {
        String url;
        if (file.exists()) {
            LogUtil.i("照片存在");
        }
        Map<String, Object> params = new HashMap<>();
        params = new HashMap<>();
        params.put("uploadFile", file);
        params.put("code", app.getUserCode());
        url = ApiConfig.baseUrl + "/app/upload/uploadFileAndroid.do?code=" + app.getUserCode();
        // The earlier photo's path no longer counts: the submit check waits for this upload.
        faceData = null;
        // In the callback, faceData is set only when targetViewId still holds faceImage's ID.
        ApiClient.getInstance().uploadFile(activity, url, file, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                app.dismissProgress();
                try {
                    // A true success flag plus the server path in "obj" is what the submit check
                    // waits for; a false flag leaves faceData null.
                    if (object.getBoolean("success")) {
                        String fileUri = object.getString("obj");
                        if (targetViewId == binding.faceImage.getId()) {
                            faceData = fileUri;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // After a failure faceData stays null, so submit refuses until a new capture
                // uploads successfully.
                Log.e("TAG", "onFailure: " + (e != null ? e.getMessage() : "") + System.lineSeparator() + "错误信息" + System.lineSeparator());
                ToastUtil.show(activity, "图片上传失败，请重新拍照");
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results with code 11 stop here unless RESULT_OK. Any other request code stops
        // here only when data is null.
        if (requestCode == 11 && requestCode != 12) {
            if (resultCode != RESULT_OK) {
                return;
            }

        } else if (data == null) {
            return;
        }

        Bitmap myBitmap = null;

        switch (requestCode) {
            //拍照
            case 11:
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (tempPicFile != null && tempPicFile.exists()) {
                    myBitmap = ImageFileUtil.decodeBitmap(tempPicFile.getAbsolutePath());//加载图片
                } else {
                    return;
                }
                break;
            // Request code 20 forwards the returned extras as this activity's own OK result and
            // closes the screen. data is non-null here because of the earlier check.
            case 20:
                Bundle bundle = data.getExtras();
                Intent intent = new Intent();

                intent.putExtras(bundle);
                FaceActivity.this.setResult(RESULT_OK, intent);
                FaceActivity.this.finish();

                return;
        }

        String path = null;
        try {
            String tempType = "";
            // Example: a targetViewId equal to faceImage's ID matches index 0, so tempType is
            // "swqj". An ID that matches no view leaves tempType empty.
            for (int i = 0; i < imageViews.length; i++) {
                if (targetViewId == imageViews[i].getId()) {
                    tempType = photoTypes[i];
                }
            }

            File f = ImageFileUtil.createImageFile(activity, tempType);
            FileOutputStream fos = new FileOutputStream(f);//获取输出流输出图片
            // The decoded bitmap is written as quality-100 JPEG into the new file, and that file,
            // not the cached capture, is what gets uploaded.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            path = f.getAbsolutePath();
            // Keyed by photo type. The submit check counts these entries.
            photoFiles.put(tempType, f);

            ImageView targetView = null;
            for (int i = 0; i < imageViews.length; i++) {
                if (targetViewId == imageViews[i].getId()) {
                    targetView = imageViews[i];
                }
            }
            // The long-press delete is attached only once a photo is shown. Tag "1" marks the view
            // as filled, and the delete resets it to "0".
            targetView.setImageBitmap(myBitmap);
            targetView.setOnLongClickListener(deleteListener);
            targetView.setTag("1");

            // The upload starts after the local save, so photoFiles already counts the photo while
            // faceData waits for the response.
            uploadImage(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // path stays null when opening the output stream throws FileNotFoundException, and that
        // case reaches this toast.
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(activity, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = null;
        if (TextUtils.isEmpty(name)) {
            name = new File(path).getName();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only targetViewId survives a recreation; photoFiles and faceData start empty in the new
        // instance.
        outState.putInt("targetViewId", targetViewId);
    }

    /**
     * Long-press handler for a filled photo view. Confirming "删除" finds the pressed view in
     * imageViews, removes its photoFiles entry and restores the add icon, which makes the
     * photoFiles count in the submit check fail again.
     */
    View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("是否删除?");
            builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int i = 0; i < imageViews.length; i++) {
                        if (v == imageViews[i]) {
                            photoFiles.remove(photoTypes[i]);
                            imageViews[i].setImageResource(R.drawable.ic_add);
                            imageViews[i].setTag("0");

                        }
                    }
                }
            });

            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };
}
