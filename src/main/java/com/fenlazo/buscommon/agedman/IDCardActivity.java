/*
 * Captures the front and back of an ID card, uploads each photo, and passes the identity extras
 * plus both server paths on to FaceActivity. Each photo button first checks the camera permission;
 * when it is missing, the button explains it and requests it through EasyPermissions. Otherwise
 * the button opens the camera with request code 11 and records which view the photo is for.
 * onActivityResult saves the cached capture as a JPEG keyed "z" or "f" in photoFiles, shows it and
 * uploads it, and the response fills frontPath or backPath. The next button goes on only with two
 * saved photos and both paths set.
 */
package com.fenlazo.buscommon.agedman;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.fenlazo.buscommon.databinding.ActivityIdCardBinding;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import config.ApiConfig;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.ImageFileUtil;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * 身份证正反面拍照上传页面
 */
public class IDCardActivity extends Activity {
    /**
     * Self reference so the anonymous listeners and callbacks can reach the activity.
     */
    IDCardActivity activity;
    SystemGlobalVar app;

    private ActivityIdCardBinding binding;

    private File tempPicFile;
    /**
     * Saved capture per side, keyed "z" for front and "f" for back. The next button requires two
     * entries, and the long-press delete removes one.
     */
    Map<String, File> photoFiles = new HashMap<>();
    /**
     * Index-aligned with imageViews: index 0 is frontImage and index 1 is backImage.
     */
    String[] photoTypes = {"z", "f"};

    /**
     * ID of the view that the next camera result fills. Either photo button sets it after calling
     * startCamera, even when startCamera returned early for lack of permission.
     */
    int targetViewId;

    /**
     * Server paths from upload responses. They are forwarded as idcardPath1 and idcardPath2 and
     * are null while the upload of the slot's latest photo has not succeeded.
     */
    String frontPath;
    String backPath;

    ImageView[] imageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        );
        window.setStatusBarColor(this.getResources().getColor(com.fenlazo.buscommon.R.color.agedman_bar));
        binding = ActivityIdCardBinding.inflate(getLayoutInflater());
        this.setContentView(binding.getRoot());

        activity = this;
        app = (SystemGlobalVar) getApplication();
        if (savedInstanceState != null) {
            // Restored after a recreation while the camera was open, so its photo finds its view.
            targetViewId = savedInstanceState.getInt("targetViewId");
        }
        initTitleBar();
        imageViews = new ImageView[]{binding.frontImage, binding.backImage};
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
        binding.frontPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
                // Assigned after startCamera returns; the camera result is delivered later, so
                // onActivityResult sees this value.
                targetViewId = binding.frontImage.getId();
            }
        });

        binding.backPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
                targetViewId = binding.backImage.getId();
            }
        });

        binding.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two saved photos are required, and both uploads must have answered with their
                // server paths.
                if (photoFiles.size() < 2 || frontPath == null || backPath == null) {
                    ToastUtil.show(activity, "图片不能少于两张!");
                    return;
                }
                // Identity extras and type come unchanged from this activity's own Intent, and the
                // two server paths are added. This screen then finishes, so going back from
                // FaceActivity does not return here.
                Intent intent = new Intent(activity, FaceActivity.class);

                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("idNo", getIntent().getStringExtra("idNo"));
                intent.putExtra("expireDate", getIntent().getStringExtra("expireDate"));
                intent.putExtra("cardNo", getIntent().getStringExtra("cardNo"));
                intent.putExtra("idcardPath1", frontPath);//正面图片地址
                intent.putExtra("idcardPath2", backPath);//背面图片地址
                intent.putExtra("type", getIntent().getStringExtra("type"));

                startActivity(intent);
                activity.finish();
            }
        });
    }


    //拍照
    private void startCamera() {
        // Without the camera permission no camera is opened. The user sees either the explanation
        // dialog, at most once per needsPhotoAuth window, or a toast asking for the permission to
        // be granted by hand, and must tap again once it is granted.
        if (!EasyPermissions.hasPermissions(activity,
                Manifest.permission.CAMERA)) {

            if (needsPhotoAuth()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("提示");
                builder.setMessage("为了保证您能够正常使用本客户端的老年卡年审功能，我们会在您授权后使用您的拍照权限");
                builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EasyPermissions.requestPermissions(activity,
                                "为了确保正常使用，请先开通相应权限~", 3000, Manifest.permission.CAMERA);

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
                ToastUtil.show(activity, "请手动授予拍照权限");
            }

            return;
        }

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


    /**
     * Returns true when the camera explanation should be shown: there is no stored photoAuthDate,
     * or more than two whole days have passed since it. A true result stores today's date, so
     * later calls within the window return false. Example: a date stored 2 days and 23 hours ago
     * gives 2 after integer division by 86400000 ms and returns false; one stored 3 days ago gives
     * 3 and returns true.
     */
    public boolean needsPhotoAuth() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date lastDate = null;
        SharedPreferences preferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        // The empty default means no earlier prompt. Parsing it throws ParseException, which is
        // caught, and the isEmpty check below keeps the null lastDate from being read.
        String photoAuthDate = preferences.getString("photoAuthDate", "");

        try {
            lastDate = format.parse(photoAuthDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(photoAuthDate)) {
            // The stored day parses to local midnight, so elapsed time counts from the start of
            // that day.
            if ((new Date().getTime() - lastDate.getTime()) / 86400000L <= 2L) {
                return false;
            }
        }
        String today = format.format(new Date());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("photoAuthDate", today);
        // commit writes synchronously, so the date is stored before the dialog appears.
        editor.commit();
        return true;
    }

    /**
     * The response is assigned using targetViewId as it was when the upload was sent, so a new
     * capture started before the answer does not redirect the path.
     */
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
        final int viewId = targetViewId;
        // The slot's earlier path no longer counts: it waits for this photo's upload.
        if (viewId == binding.frontImage.getId()) {
            frontPath = null;
        } else if (viewId == binding.backImage.getId()) {
            backPath = null;
        }
        // On success the captured viewId decides which path field gets the "obj" value; a false
        // success flag leaves that field null.
        ApiClient.getInstance().uploadFile(activity, url, file, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                app.dismissProgress();
                try {
                    if (object.getBoolean("success")) {
                        String fileUri = object.getString("obj");
                        if (viewId == binding.frontImage.getId()) {
                            frontPath = fileUri;
                        } else if (viewId == binding.backImage.getId()) {
                            backPath = fileUri;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // After a failure the slot's path stays null, which blocks the next button until
                // that side is photographed again.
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
                IDCardActivity.this.setResult(RESULT_OK, intent);
                IDCardActivity.this.finish();

                return;
        }

        String path = null;
        try {
            String tempType = "";
            // Example: frontImage's ID gives "z" and backImage's gives "f". An ID that matches no
            // view leaves tempType empty.
            for (int i = 0; i < imageViews.length; i++) {
                if (targetViewId == imageViews[i].getId()) {
                    tempType = photoTypes[i];
                }
            }

            File f = ImageFileUtil.createImageFile(activity, tempType);
            FileOutputStream fos = new FileOutputStream(f);//获取输出流输出图片
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            path = f.getAbsolutePath();
            // A second capture of the same side replaces that side's entry, so the map holds at
            // most two entries.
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
            // the side's path waits for the response.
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
        // Only targetViewId survives a recreation; photoFiles, frontPath and backPath start empty
        // in the new instance.
        outState.putInt("targetViewId", targetViewId);
    }

    /**
     * Long-press handler for a filled photo view. Confirming "删除" finds the pressed view in
     * imageViews, removes its photoFiles entry and restores the add icon, which drops the count
     * below two so the next button refuses again.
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
