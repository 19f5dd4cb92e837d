/*
 * Account tab: shows the signed-in user's masked phone and head photo and routes taps to record
 * screens, settings, about and logout. Login state comes from the shared SystemGlobalVar; a
 * non-empty user code means signed in, otherwise most taps open LoginActivity tagged
 * act_from=UserSettings. onCreateView inflates the binding before initUi and setListeners touch
 * it. A local broadcast registered in onActivityCreated refreshes the phone, identity and photo.
 * Results from the user info and settings screens update the photo or start logout, and every
 * network call goes through the global Volley queue.
 */
package com.fenlazo.buscommon;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.fenlazo.buscommon.agedman.AgedmanRecordActivity;
import com.fenlazo.buscommon.hengyucode.HengyuCodeChengcheRecordActivity;
import com.fenlazo.buscommon.hengyucode.HengyuCodeChongzhiRecordActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyRecordActivity;
import com.fenlazo.buscommon.usercenter.AboutUserActivity;
import com.fenlazo.buscommon.usercenter.RechargeRecordActivity;
import com.fenlazo.buscommon.usercenter.SetUpActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import config.ApiConfig;
import com.fenlazo.buscommon.databinding.UserSettingsFragmentBinding;
import com.fenlazo.utils.HeadPhotoChecker;
import com.fenlazo.utils.ImageFileUtil;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSetingsFragment extends Fragment implements View.OnClickListener {

    /**
     * The "config_user" preferences opened in onCreateView; logout clears every key in them,
     * including the saved photo URL.
     */
    private SharedPreferences prefs;
    /**
     * Inflated in onCreateView; every view access in this class goes through it, so none of it may
     * run before that call.
     */
    private UserSettingsFragmentBinding binding;
    /** Login refresh broadcasts, from onActivityCreated until onDestroyView. */
    private BroadcastReceiver refreshReceiver;
    /**
     * 申领记录
     */
    View.OnClickListener openRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            // Same login gate as the other record buttons: signed-in users go straight to the
            // record screen, others to login tagged with this fragment as the origin.
            if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                intent = new Intent(context, AgedmanRecordActivity.class);
            } else {
                intent = new Intent(context, LoginActivity.class);
                intent.putExtra("act_from", "UserSettings");
            }
            startActivity(intent);
        }
    };
    /**
     * The host activity, set in onCreateView and used for intents, dialogs and toasts.
     */
    Context context;
    /**
     * Taken from the singleton when the fragment is constructed, so it is available before any
     * view exists.
     */
    SystemGlobalVar globalVar = SystemGlobalVar.getInstance();
    /**
     * 退出登录
     */
    private void showLogoutDialog() {
        // The logout request goes out first because sendLogoutRequest returns early once the user
        // code is empty; the local state is cleared only after it has been queued.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("确认退出此帐号吗?");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 1.发网络请求，通知服务器
                sendLogoutRequest();
                // 2.清楚SP保存的数据
                SharedPreferences.Editor editor = prefs.edit();
                // Clearing rather than removing single keys wipes everything stored under
                // "config_user".
                editor.clear();
                editor.commit();
                // 3.还原全局变量
                globalVar.setUserCode("");
                // With login info null, initUi shows no phone, and other code reading the login
                // bean without a null check expects a fresh login first.
                globalVar.setLoginInfo(null);
                globalVar.setCardNo("");
                dialog.dismiss();
                // 4.更新界面
                binding.phoneText.setText("请登录");
                // Also drops WebView web storage so pages opened by the old account keep no local
                // data.
                WebStorage.getInstance().deleteAllData();
                // 5.跳转登录界面
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("act_from", "UserSettings");
                startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 获取用户信息
     */
    private void getUserIdentity() {
        // Reloads identity for the current user code; loading is dismissed on both the success and
        // the error path.
        globalVar.showLoading(context);
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put("code", globalVar.getUserCode());
        JsonGetRequest request = new JsonGetRequest(
                ApiConfig.baseUrl+"app/login/getUserIdentity.do" + JsonGetRequest.buildQuery(tempMap),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only "obj.photoUrl" is used; a missing "obj" throws JSONException,
                            // is logged, and the current photo stays as it is.
                            JSONObject jsonObject = response.getJSONObject("obj");
                            if (!jsonObject.isNull("photoUrl")) {
                                SharedPreferences.Editor editor = getActivity()
                                        .getSharedPreferences("config_user", Context.MODE_PRIVATE).edit();
                                // The URL is saved to preferences and to the login bean before
                                // loadHeadPhoto, which reads it from the bean.
                                editor.putString("photo", jsonObject.getString("photoUrl"));
                                editor.commit();
                                globalVar.getLoginInfo().setPhoto(jsonObject.getString("photoUrl"));
                                loadHeadPhoto();
                            } else {
                                // A null photo URL falls back to the default avatar icon.
                                binding.headPhoto.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.icon_my_touxiang));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the try so loading is dismissed even when parsing fails.
                        globalVar.dismissProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    private void initUi() {
        // 关于我们
        binding.aboutUs.setOnClickListener(this);
        // 申领记录
        binding.agedmanRecord.setOnClickListener(openRecordListener);
        // 用户信息初始化
        String phone = globalVar.getLoginInfo() == null ? null : globalVar.getLoginInfo().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            // Keeps the first three and the characters from index seven on, e.g. 13812345678 shows
            // as 138****5678; it needs at least seven characters.
            String s = phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
            binding.phoneText.setText(s);
        }

        // 加载头像
        boolean isHasHead = new HeadPhotoChecker().hasHeadPhoto(globalVar, context);
        if (isHasHead) {
            loadHeadPhoto();
        }
    }

    /**
     * 发送注销账户请求
     */
    private void sendLogoutRequest() {
        // No user code means no request, which is why showLogoutDialog calls this before clearing
        // the code.
        if (TextUtils.isEmpty(globalVar.getUserCode()))
            return;
        final Map<String, String> params = new HashMap<String, String>();
        Map<String, String> bodyMap = new HashMap<String, String>();
        try {
            // A fresh 16-character key per request: the UUID's 32 hex digits with dashes removed,
            // cut to the first 16.
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            // The AES key is wrapped with the RSA public key decoded from ApiConfig's Base64 text,
            // so only the "key" field carries it.
            String key = RSA.encode(aesKey,
                    RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));
            bodyMap.put("code", globalVar.getUserCode());
            // The body is {"code": userCode} as Gson JSON, AES-encrypted into "data"; the server
            // needs "key" to unwrap the AES key and read it.
            String json = new Gson().toJson(bodyMap);
            String data = AES.encrypt(json, aesKey);
            params.put("data", data);
            params.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl+"app/login/loginout.do";
        JsonPostRequest request = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The server message is toasted and the whole response logged for every reply.
                    ToastUtil.show(context, response.getString("msg"));
                    LogUtil.i(response.toString());
                    if (response.getBoolean("success")) {
                    } else {
                        if (response.getBoolean("success")) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure only shows a toast; local logout in the dialog has already gone
                // ahead.
                Toast.makeText(context, "网络错误，请求失败！", Toast.LENGTH_SHORT).show();
            }
        }, params);
        SystemGlobalVar.requestQueue.add(request);
    }

    private void setListeners() {
        binding.headPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    // Request code 1000; onActivityResult expects result 1100 with a "photo"
                    // Bitmap extra from UserinfoActivity.
                    startActivityForResult(new Intent(context, UserinfoActivity.class), 1000);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "UserSettings");
                    startActivity(intent);
                }
            }
        });
        binding.hengyuChengcheRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    intent = new Intent(context, HengyuCodeChengcheRecordActivity.class);
                    // The global card number goes along so the ride record screen can query by
                    // card.
                    intent.putExtra("cardNo", globalVar.getCardNo());
                } else {
                    intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "UserSettings");
                }
                startActivity(intent);
            }
        });
        binding.hengyuChongzhiRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    intent = new Intent(context, HengyuCodeChongzhiRecordActivity.class);
                    intent.putExtra("cardNo", globalVar.getCardNo());
                } else {
                    intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "UserSettings");
                }
                startActivity(intent);
            }
        });
        binding.rechargeRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 充值记录
                Intent intent;
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    intent = new Intent(context, RechargeRecordActivity.class);
                } else {
                    intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "UserSettings");
                }
                startActivity(intent);
            }
        });
        binding.icCardApplyRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    intent = new Intent(context, ICCardApplyRecordActivity.class);
                } else {
                    intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "UserSettings");
                }
                startActivity(intent);
            }
        });
        binding.setUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置
                Intent intent = new Intent(context, SetUpActivity.class);
                // Request code 1100; onActivityResult treats result 1200 as a logout request and
                // 1300 as a reset of the phone label.
                startActivityForResult(intent, 1100);
            }
        });
    }

    /**
     * 更新头像
     */
    public void loadHeadPhoto() {
        // Reads the photo URL straight from the loginInfo field, so login info must be set; the
        // bitmap is scaled to at most 200x200 in RGB_565.
        Request<Bitmap> request = new ImageRequest(globalVar.loginInfo.getPhoto(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                binding.headPhoto.setImageBitmap(bitmap);
                // The copy goes into the AndroidPersonal_icon folder that onCreateView creates
                // under the app's external files directory.
                ImageFileUtil.saveBitmap(bitmap, context.getExternalFilesDir(null) + "/AndroidPersonal_icon", "headPhoto");
            }
        }, 200, 200, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any load error shows the default avatar.
                binding.headPhoto.setImageResource(R.drawable.icon_my_touxiang);
            }
        });
        // With caching off, Volley always fetches from the network, so a photo replaced at the
        // same URL is picked up.
        request.setShouldCache(false);
        SystemGlobalVar.requestQueue.add(request);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        // Only intents with this action reach the receiver, and it acts only when the "data" extra
        // equals "refresh".
        intentFilter.addAction("android.intent.action.CART_BROADCAST");
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String stringExtra = intent.getStringExtra("data");
                if ("refresh".equals(stringExtra)) {
                    // Masks the phone the same way as initUi, then reloads identity; an empty
                    // phone skips both.
                    String phone = globalVar.getLoginInfo().getPhone();
                    if (!TextUtils.isEmpty(phone)) {
                        String s = phone.substring(0, 3) + "****" + phone.substring(7, phone.length());
                        binding.phoneText.setText(s);
                        getUserIdentity();
                    }
                }
            }
        };
        // Unregistered in onDestroyView, so each new view gets exactly one receiver.
        broadcastManager.registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or these with other results, leave the screen unchanged.
        switch (requestCode) {
            case 1000:
                if (resultCode == 1100) {
                    // The new avatar comes back as a Parcelable Bitmap, shown directly without a
                    // network reload.
                    Bitmap bitmap = data.getParcelableExtra("photo");
                    binding.headPhoto.setImageBitmap(bitmap);
                }
                break;
            case 1100:
                if (resultCode == 1200) {
                    showLogoutDialog();
                } else if (resultCode == 1300) {
                    binding.phoneText.setText("请登录");
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the about button routes to this listener; the other buttons set their own
        // listeners.
        switch (v.getId()) {

            case R.id.about_us:
                Intent intent = new Intent(context, AboutUserActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not attached to the container here; the returned root is added by the fragment
        // framework.
        binding = UserSettingsFragmentBinding.inflate(inflater, container, false);
        context = getActivity();
        prefs = getActivity().getSharedPreferences("config_user", Context.MODE_PRIVATE);
        initUi();
        setListeners();
        // Creates the head photo folder up front so the save in loadHeadPhoto has a target;
        // unmounted storage only shows a toast.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(context.getExternalFilesDir(null) + "/AndroidPersonal_icon");
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            ToastUtil.show(context, "sd卡不存在");
        }
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Registered again by onActivityCreated for the next view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs the head photo check again whenever the tab becomes visible and logs the switch.
        if (isVisibleToUser) {
            new HeadPhotoChecker().hasHeadPhoto(globalVar, context);
            LogUtil.i("-----INFO-----", "切换中……");
        }
    }
}
