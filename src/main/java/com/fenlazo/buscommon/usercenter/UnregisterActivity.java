/*
 * Lets a logged-in user cancel their account. The confirm button checks three inputs in order: a
 * non-empty phone, a phone equal to the logged-in phone, and the risk checkbox. confirmCancel then
 * asks again in a dialog, and only its positive button calls sendCancelRequest. That request sends
 * the user code AES-encrypted under a new random key, with the key itself RSA-encrypted for the
 * server. On a successful reply the local login state is wiped and result 1300 is returned, which
 * SetUpActivity passes on.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.UnregisterBinding;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

public class UnregisterActivity extends Activity {
    private UnregisterBinding binding;
    UnregisterActivity activity;
    SystemGlobalVar app = null;
    ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (SystemGlobalVar) getApplicationContext();
        binding = UnregisterBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;

        TextView title = (TextView) this.findViewById(R.id.layout_title);
        title.setText("注销账号");

        backButton = (ImageView) this.findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        binding.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = binding.phoneInput.getText().toString().trim();
                // Input made only of whitespace trims to empty and is stopped here.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(activity, "请确认要注销的账号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The input is compared after trimming. app.getLoginInfo() must be non-null here, which
                // means a user is logged in.
                if (!phone.equals(app.getLoginInfo().getPhone())) {
                    Toast.makeText(activity, "请输入正确的账号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The checkbox is checked last, so a wrong phone is reported before a missing
                // agreement.
                if (!binding.agreeCheckBox.isChecked()) {
                    Toast.makeText(activity, "请同意风险确定选择框", Toast.LENGTH_SHORT).show();
                    return;
                }

                confirmCancel();
            }
        });
    }


    private void sendCancelRequest() {
        Map<String, Object> bodyMap = new HashMap<String, Object>();
        Map<String, String> params = new HashMap<String, String>();
        try {
            // A random UUID string has 32 hex characters once its dashes are removed; the first 16
            // give a new 16-character AES key for every request.
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);

            // The server's public key (Base64) from the settings.
            PublicKey publicKey = RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey));
            // The AES key is RSA-encrypted with the server's public key, so only the holder of the
            // matching private key can recover it.
            String aesKeyEncode = RSA.encode(aesKey, publicKey);

            bodyMap.put("code", app.getUserCode());
            Gson gson = new Gson();
            // The JSON body holds only the user code and is encrypted with the AES key before it
            // is sent.
            String bodyData = gson.toJson(bodyMap);
            bodyData = AES.encrypt(bodyData, aesKey);

            // The server receives two params: data, the AES ciphertext, and key, the RSA-encrypted
            // AES key.
            params.put("data", bodyData);
            params.put("key", aesKeyEncode);
        } catch (Exception e) {
            // If any step throws, the stack trace is printed and the request below is still sent
            // with whatever params were already set.
            e.printStackTrace();
        }

        JsonPostRequest jsonRequest = new JsonPostRequest(
                ApiConfig.baseUrl + "app/login/cancelAccount.do",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The server's msg is shown whether the call succeeded or failed.
                            ToastUtil.show(activity, response.getString("msg"));
                            if (response.getBoolean("success")) {
                                // On success, the config_user preferences, the in-memory user code
                                // and login info, and all WebView storage are cleared. commit
                                // writes synchronously, so the preferences are gone before the
                                // screen closes.
                                SharedPreferences userIfo = activity.getSharedPreferences("config_user", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = userIfo.edit();
                                editor.clear();
                                editor.commit();
                                app.setUserCode("");
                                app.setLoginInfo(null);
                                WebStorage.getInstance().deleteAllData();

                                // Result 1300 makes SetUpActivity close and pass 1300 on to its
                                // own caller.
                                setResult(1300);
                                finish();
                            } else {
                                //失败
                                if (response.getBoolean("success") == false) {
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only shows a toast; the screen stays open so the user
                        // can try again.
                        Toast.makeText(UnregisterActivity.this, "网络错误，请求失败！", Toast.LENGTH_SHORT).show();
                    }
                }, params);
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }

    private void confirmCancel() {
        // Nothing is sent unless the user confirms in this dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("提示");
        alertDialogBuilder.setMessage("确认注销此帐号吗? 请注意注销账号后您的相关信息将被删除。");
        alertDialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendCancelRequest();
            }
        });
        alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

}
