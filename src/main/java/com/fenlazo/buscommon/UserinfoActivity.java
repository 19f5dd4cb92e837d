/*
 * Shows the logged-in user's profile from the shared login info and lets the user change the head
 * photo, phone, email and password. A tap on the head photo row opens the gallery (request 12).
 * The picked image goes to cropImage, which asks a crop app for a 250x250 JPEG (request 13).
 * saveHeadPhoto then re-encodes the image at photoUri into a new file, and uploadHeadPhoto posts
 * that file. On a successful upload the returned photo URL is stored under "photo" in the
 * config_user preferences. Phone and email edits are started for a result, and on return their
 * rows are refreshed from the shared login info.
 */
package com.fenlazo.buscommon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.ApiCallback;
import com.fenlazo.utils.ApiClient;
import com.fenlazo.utils.ImageFileUtil;
import com.fenlazo.utils.ToastUtil;

/**
 * The head photo, password, phone and email rows are handled by this class's own onClick, while
 * the back button has its own listener.
 */
public class UserinfoActivity extends Activity implements View.OnClickListener{

    UserinfoActivity activity;
    LoginInfoBean loginInfo;
    SystemGlobalVar globalVar;
    /**
     * Where a request 11 result is expected: headPhoto.jpg in the app's external files directory
     * when storage is mounted, otherwise in its internal files directory.
     */
    private File photoFile;
    /**
     * The image that saveHeadPhoto reads. cropImage sets it to the FileProvider URI of the crop
     * output, or to the picked URI when no crop app exists.
     */
    Uri photoUri;
    String tempPath = null;
    String imageName = null;   //图片文件名
    String imagePath = null;    //图片本地路径
    /**
     * Last decoded head image. It is shown in the view and, after a successful upload, passed back
     * as the "photo" extra.
     */
    Bitmap headBitmap = null;
    /**
     * The config_user store, where the uploaded photo URL is kept under "photo".
     */
    SharedPreferences preferences;

    /**
     * Every file saveHeadPhoto writes is added here, keyed by its file name, so a file with the
     * same name replaces the earlier entry.
     */
    Map<String, File> uploadedFiles = new HashMap<>();
    Map<String, String> extraValues = new HashMap<>();

    // 页面控件
    ImageView backButton;
    Button okButton;
    RoundedImageView headPhotoView;
    TextView nameView;
    TextView loginNameView;
    TextView phoneView;
    TextView emailView;
    LinearLayout passwordLayout;
    LinearLayout phoneLayout;
    LinearLayout emailLayout;
    LinearLayout loginNameLayout;
    LinearLayout headPhotoLayout;


    /**
     * 从相册里面获取照片
     */
    private void pickImage() {
        // ACTION_PICK on the external images collection lets the user choose a gallery image,
        // whose URI comes back to onActivityResult under request 12.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 12);
    }

    /**
     * Needs loginInfo set beforehand, as onCreate does, because the name, login name, phone and
     * email rows are filled from it.
     */
    private void initViews(){
        // 标题栏部分
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("个人信息");


        // 隐藏完成按钮
         okButton = (Button) findViewById(R.id.ok);
         // The shared title bar's confirm button has no role on this screen.
         okButton.setVisibility(View.GONE);
         // 返回按钮
        backButton = (ImageView) findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 放置用户信息
        headPhotoView = (RoundedImageView) findViewById(R.id.iv_head_photo);
        headPhotoLayout = (LinearLayout) findViewById(R.id.ll_head_photo);
        loginNameView = (TextView) findViewById(R.id.tv_login_name);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        // Phone and email are only set when present, so a null value leaves the layout's own text
        // in place.
        if (loginInfo.getPhone() != null)
        {
            phoneView.setText(loginInfo.getPhone());
        }

        emailView = (TextView) findViewById(R.id.tv_email);
        if (loginInfo.getEmail() != null)
        {
            emailView.setText(loginInfo.getEmail());
        }
        // 登录名
        loginNameView.setText(loginInfo.getLoginName());
        nameView = (TextView) findViewById(R.id.tv_name);
        nameView.setText(loginInfo.getName());
        // 添加控件点击事件
        passwordLayout = (LinearLayout) findViewById(R.id.ll_password);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
        emailLayout = (LinearLayout) findViewById(R.id.ll_email);
        loginNameLayout = (LinearLayout) findViewById(R.id.ll_login_name);

        // Only these four rows are routed to onClick; the login name row is looked up but gets no
        // listener.
        headPhotoLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);

        // photoFile is fixed here once per screen, before any capture result can arrive.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            photoFile = new File(activity.getExternalFilesDir(null),"headPhoto.jpg");
        }else{
            photoFile = new File(activity.getFilesDir(),"headPhoto.jpg");
        }

    }

    /**
     * Decodes the image at photoUri and writes it as a JPEG at quality 100 into a new file from
     * ImageFileUtil.createImageFile. It records that file's path, shows the bitmap, then uploads
     * the file. An IOException is only printed, and the upload then goes ahead only if imagePath
     * holds a path.
     */
    private void saveHeadPhoto()
    {
        try {
            InputStream in = getContentResolver().openInputStream(photoUri);
            headBitmap = BitmapFactory.decodeStream(in);
            in.close();

            File file = ImageFileUtil.createImageFile(activity, "");

            FileOutputStream fos = new FileOutputStream(file);
            // 压缩图片
            headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            imagePath=file.getAbsolutePath();
            uploadedFiles.put(file.getName(), file);

            headPhotoView.setImageBitmap(headBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 将图片上传至服务器，上传成功后更新首选项中的image的路径
        if (TextUtils.isEmpty(imagePath)) {
            Toast.makeText(activity, "文件不存在",Toast.LENGTH_SHORT).show();
            return;
        }
        // imageName is filled only once, from the first saved file's name.
        if (TextUtils.isEmpty(imageName)) {
            imageName = new File(imagePath).getName();
        }
        uploadHeadPhoto(new File(imagePath));
    }


    private void uploadHeadPhoto(File file) {

        // The session travels as the user code appended to the upload path as a ;JSESSIONID
        // parameter.
        String url = config.ApiConfig.baseUrl+"a/sys/user/appUploadHeadPhoto;JSESSIONID="+globalVar.getUserCode();

        ApiClient.getInstance().uploadFile(activity,url, file, new ApiCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The progress indicator is dismissed as soon as any response arrives, before the
                // success flag is read.
                globalVar.dismissProgress();
                try {
                    boolean success = jsonObject.getBoolean("success");

                    if (success)
                    {
                        ToastUtil.show(activity,"保存成功");
                        Intent intent = new Intent();
                        intent.putExtra("photo", headBitmap);
                        // 将首选项中的photo设为body中的photoUrl
                        String photoUrl = jsonObject.getJSONObject("body").getString
                                ("photoUrl");

                        // 去除转义
                        photoUrl = photoUrl.replace("\\", "");

                        // Every backslash has been stripped above, so a returned value such as
                        // a\/b.jpg is stored as a/b.jpg. commit writes to the preferences
                        // synchronously.
                        preferences.edit().putString("photo", photoUrl).commit();
                        // Result code 1100 together with the bitmap extra is what the calling
                        // screen receives once this activity finishes.
                        setResult(1100,intent);
                    }else {
                        ToastUtil.show(activity,"保存失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(Exception e) {
                // A failed upload is only logged; the user sees no toast.
                Log.e("TAG", "onFailure: " + (e == null ? "" : e.getMessage()) + System.lineSeparator() +
                        "错误信息" + System.lineSeparator());
            }
        });
    }


    /**
     * 裁剪图片
     */
    public void cropImage(Uri uri) {
        // Asks an installed crop activity for a square crop. An aspect of 2:2 is the same as 1:1,
        // and the output is scaled to 250x250 pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("return-data", true);
        // 设置输出路径和格式: a file of this app, shared with the crop app through the FileProvider
        photoUri = FileProvider.getUriForFile(activity, getPackageName() + ".fileProvider", new File(getExternalCacheDir(), "small.jpg"));
        // photoUri now points at small.jpg in the external cache, so the saveHeadPhoto call under
        // request 13 reads the cropped output rather than the original pick.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The output URI is also put in ClipData so that the read and write grants below reach the
        // crop app.
        intent.setClipData(ClipData.newRawUri(null, photoUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        try {
            startActivityForResult(intent, 13);
        } catch (ActivityNotFoundException e) {
            // No crop app on this device: the picked image is taken as it is.
            photoUri = uri;
            saveHeadPhoto();
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are 11 for a captured photo file, 12 for a gallery pick, 13 for a crop
        // result, 100 for an email edit and 200 for a phone edit.
        switch (requestCode) {
            case 11:
                // A cancelled capture, like a missing file below, ends the flow without any
                // message.
                if (resultCode != RESULT_OK) {
                    return;
                }
                // 检查内存和图片路径
                if (photoFile == null || !photoFile.exists()) {
                    return;
                }
                // 读取拍摄的头像
                headBitmap = ImageFileUtil.decodeBitmap(photoFile.getAbsolutePath());

                // 将图片上传至服务器，上传成功后更新首选项中的image的路径
                saveHeadPhoto();
                break;
            case 12:
                // 从相册选取照片后进行裁剪
                if (data != null) {
                    Uri uri = data.getData();
                    cropImage(uri);
                }
                break;
            case 13: {
                //裁剪图片之后回调
                if (data != null) {
                    saveHeadPhoto();
                }
                break;
            }
            // The email and phone rows are refreshed whatever the result code, so a cancelled edit
            // simply shows the old value again.
            case 100:
                emailView.setText(globalVar.getLoginInfo().getEmail());
                break;
            case 200:
                phoneView.setText(globalVar.getLoginInfo().getPhone());
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_head_photo:
                pickImage();
                break;
            case R.id.ll_password:
                Intent intent = new Intent(activity, UserModifyPsdActivity.class);
                startActivity(intent);
                break;

            // The phone and email rows share one edit screen. Its extras set the title, hint,
            // current value and the property to change. The request code (200 for phone, 100 for
            // email) decides which row onActivityResult refreshes.
            case R.id.ll_phone:
                Intent intent1 = new Intent(activity, UserModifyEmailAndPhoneActivity.class);
                intent1.putExtra("title", "手机号");
                intent1.putExtra("tishi", "请输入手机号");
                intent1.putExtra("content", globalVar.getLoginInfo().getPhone());
                intent1.putExtra("property", "phone");
                startActivityForResult(intent1, 200);
                break;
            case R.id.ll_email:
                Intent intent2 = new Intent(activity, UserModifyEmailAndPhoneActivity.class);
                intent2.putExtra("title", "邮箱");
                intent2.putExtra("tishi", "请输入邮箱");
                intent2.putExtra("content", globalVar.getLoginInfo().getEmail());
                intent2.putExtra("property", "email");
                startActivityForResult(intent2, 100);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);

        // The Application object is the shared SystemGlobalVar, which supplies the login info, the
        // user code and progress dismissal.
        globalVar = (SystemGlobalVar) getApplication();

        activity = this;

        loginInfo = globalVar.getLoginInfo();

        // 得到首选项
        preferences = getSharedPreferences("config_user", Context.MODE_PRIVATE);


        // initViews runs last because it reads loginInfo and uses activity for the storage paths.
        initViews();
    }
}
