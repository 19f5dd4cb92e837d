/*
 * Changes the logged-in user's password. The confirm handler checks, in order, that the old
 * password is filled in and equals the one held in the shared login info, that the new one is
 * filled in and has at least six characters, and that the confirmation matches it. The first
 * failed check shows a toast and stops the handler. It then posts the user id with the old and new
 * passwords, with the session code appended to the URL. On a success answer it stores the new
 * password in the login info and closes the screen.
 */
package com.fenlazo.intercitybus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

/**
 * 修改密码
 */
public class UserModifyPsdActivity extends Activity {
    Button backButton;
    Button okButton;
    EditText oldPsdEdit;
    EditText newPsdEdit;
    EditText reformPsdEdit;
    SystemGlobalVar globalVar;
    UserModifyPsdActivity activity;

    private void initViews() {
        TextView titleView = (TextView) this.findViewById(R.id.title);
        titleView.setText("修改密码");
        okButton = (Button) this.findViewById(R.id.ok);
        okButton.setVisibility(View.VISIBLE);
        backButton = (Button) this.findViewById(R.id.fanhui);

        backButton.setVisibility(View.VISIBLE);
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        globalVar = (SystemGlobalVar) this.getApplicationContext();
        oldPsdEdit = (EditText) this.findViewById(R.id.oldpsd);
        newPsdEdit = (EditText) this.findViewById(R.id.newpsd);
        reformPsdEdit = (EditText) this.findViewById(R.id.reformpsd);
        // Captured once at setup; its getPassword is read only at click time, so the check uses
        // whatever password the object holds then.
        final LoginInfoBean loginInfo = globalVar.getLoginInfo();
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 判断原密码是否正确
                if ("".equalsIgnoreCase(oldPsdEdit.getText().toString())
                        || oldPsdEdit.getText().toString() == null) {
                    Toast.makeText(UserModifyPsdActivity.this, "请输入原密码",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The comparison is exact, letter case included; "Abc123" does not match "abc123".
                if (!oldPsdEdit.getText().toString()
                        .equals(loginInfo.getPassword())) {
                    Toast.makeText(UserModifyPsdActivity.this, "旧密码输入有误！",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if ("".equalsIgnoreCase(newPsdEdit.getText().toString())
                        || newPsdEdit.getText().toString() == null) {
                    Toast.makeText(UserModifyPsdActivity.this, "请输入新密码",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Length counts chars, so "abc12" (5) fails and "abc123" (6) passes; no other rule
                // is applied to the new password.
                if (newPsdEdit.getText().toString().length() < 6) {
                    Toast.makeText(UserModifyPsdActivity.this, "密码不能少于六位",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Runs after the length check, so a short password is reported as too short even
                // when the two fields also differ.
                if (!newPsdEdit.getText().toString()
                        .equals(reformPsdEdit.getText().toString())) {
                    Toast.makeText(UserModifyPsdActivity.this, "两次密码输入不一致！",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                globalVar.showLoading(activity);
                Map<String, String> passwordMap = new HashMap<String, String>();
                // The user is identified by its id, and the session travels in the URL below.
                passwordMap.put("userId", loginInfo.getId());
                passwordMap.put("oldPassword", oldPsdEdit.getText().toString());
                passwordMap.put("newPassword", newPsdEdit.getText().toString());

                // The session code is appended to the path as a ;JSESSIONID= parameter, and
                // passwordMap is handed to the request as its parameters.
                JsonPostRequest jsonRequest = new JsonPostRequest(
                        ApiConfig.baseUrl + "a/sys/user/appModifyPwd;JSESSIONID="
                                + globalVar.getUserCode(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(
                                    JSONObject response) {
                                globalVar.dismissProgress();
                                try {
                                    // The server message is shown before success is read, so a
                                    // refusal shows it as well.
                                    ToastUtil.show(activity,
                                            response.getString("msg"));
                                    if (response.getBoolean("success")) {

                                        // Storing the new password makes the next change on this
                                        // screen compare the old-password field against it.
                                        globalVar.getLoginInfo()
                                                .setPassword(
                                                        newPsdEdit
                                                                .getText()
                                                                .toString());
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only show the error's text; the fields keep their input so the
                        // user can submit again.
                        Toast.makeText(activity, error.toString(),
                                Toast.LENGTH_LONG).show();
                        globalVar.dismissProgress();
                    }
                }, passwordMap);
                SystemGlobalVar.requestQueue.add(jsonRequest);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is assigned before initViews because the click handler's progress dialog and
        // toasts use it.
        activity = this;
        setContentView(R.layout.user_modify_psd);
        initViews();
    }

}
