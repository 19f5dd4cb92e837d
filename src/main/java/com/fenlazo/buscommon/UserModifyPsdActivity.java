/*
 * Changes the signed-in user's password. onCreate stores the activity and calls initViews, which
 * wires back to finish and OK to a chain of checks. The old password must be present and equal to
 * the cached one, the new one present and at least six characters, and the confirmation identical.
 * Only after all checks pass does it show loading and post the user id with the old and new
 * passwords, using the session code. A true success flag updates the cached password and closes
 * the screen.
 */
package com.fenlazo.buscommon;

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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

/**
 * 修改密码页面
 *
 */
public class UserModifyPsdActivity extends Activity {
	Button okButton;
	Button backButton;
	EditText oldPsdEdit;
	EditText newPsdEdit;
	EditText confirmPsdEdit;
	/**
	 * Assigned in onCreate before the layout and listeners exist; callbacks use it as the context
	 * for toasts and the loading dialog.
	 */
	UserModifyPsdActivity activity;
	SystemGlobalVar globalVar;
	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("修改密码");
		okButton = (Button) findViewById(R.id.ok);
		okButton.setVisibility(View.VISIBLE);
		backButton = (Button) findViewById(R.id.fanhui);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		globalVar=(SystemGlobalVar)getApplicationContext();
		oldPsdEdit = (EditText) findViewById(R.id.oldpsd);
		newPsdEdit = (EditText) findViewById(R.id.newpsd);
		confirmPsdEdit = (EditText) findViewById(R.id.reformpsd);
		// Captured once when the views are set up; the listener compares against and reads the id
		// from this same bean on every click.
		final LoginInfoBean loginInfo = globalVar.getLoginInfo();
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("".equalsIgnoreCase(oldPsdEdit.getText().toString())|| oldPsdEdit.getText().toString() == null) {
					Toast.makeText(UserModifyPsdActivity.this, "请输入原密码", Toast.LENGTH_LONG).show();
					return;
				}
				// The old password is checked against the locally cached one before any request,
				// so a mismatch never reaches the server.
				if (!oldPsdEdit.getText().toString().equals(loginInfo.getPassword())) {
					Toast.makeText(UserModifyPsdActivity.this, "旧密码输入有误！", Toast.LENGTH_LONG).show();
					return;
				}
				if ("".equalsIgnoreCase(newPsdEdit.getText().toString()) || newPsdEdit.getText().toString() == null) {
					Toast.makeText(UserModifyPsdActivity.this, "请输入新密码", Toast.LENGTH_LONG).show();
					return;
				}
				// Length counts characters, so "abc12" (5) is rejected and "abc123" (6) is
				// accepted.
				if (newPsdEdit.getText().toString().length() < 6) {
					Toast.makeText(UserModifyPsdActivity.this, "密码不能少于六位", Toast.LENGTH_LONG).show();
					return;
				}
				// Exact, case-sensitive comparison; "Abc123" and "abc123" count as different.
				if (!newPsdEdit.getText().toString().equals(confirmPsdEdit.getText().toString())) {
					Toast.makeText(UserModifyPsdActivity.this, "两次密码输入不一致！", Toast.LENGTH_LONG).show();
					return;
				}
				globalVar.showLoading(activity);
				HashMap<String, String> tempMap=new HashMap<String, String>();
				// The request is keyed by the cached user id, while the session travels as the
				// ";JSESSIONID=" path parameter.
				tempMap.put("userId", loginInfo.getId());
				tempMap.put("oldPassword", oldPsdEdit.getText().toString());
				tempMap.put("newPassword", newPsdEdit.getText().toString());
				JsonPostRequest request = new JsonPostRequest(ApiConfig.baseUrl+"a/sys/user/appModifyPwd;JSESSIONID=" + globalVar.getUserCode(),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								globalVar.dismissProgress();
								try {
									ToastUtil.show(activity, response.getString("msg"));
									if(response.getBoolean("success")){
										// Keeping the cache in step means a second change in the
										// same session checks against the new password.
										globalVar.getLoginInfo().setPassword(newPsdEdit.getText().toString());
										finish();
									}
								} catch (JSONException e) {
									// Progress is dismissed before parsing, so a malformed
									// response only logs and leaves the form open.
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(activity, error.toString(),
										Toast.LENGTH_LONG).show();
								globalVar.dismissProgress();
							}
						}, tempMap);
				SystemGlobalVar.requestQueue.add(request);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initViews so the OK listener and network callbacks have their context.
		activity = this;
		setContentView(R.layout.user_modify_psd);
		initViews();
	}
}
