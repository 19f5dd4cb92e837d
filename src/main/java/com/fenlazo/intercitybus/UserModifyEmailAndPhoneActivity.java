/*
 * Edits one field of the logged-in user's profile, email or phone, chosen by the "property" Intent
 * extra. initViews fills the title, hint and current value from the Intent and wires both buttons.
 * submit checks the input, then posts the user name and the new value, with the session code in
 * the URL. The server's message is shown as a toast; on success the value is copied into the
 * shared login info and the screen closes.
 */
package com.fenlazo.intercitybus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.FormatValidator;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

public class UserModifyEmailAndPhoneActivity extends Activity {
	Button backButton;
	Button okButton;
	TextView tipView;
	EditText inputEdit;
	/**
	 * Name of the field being edited, used both as the POST key and to choose the format check;
	 * values other than "email" and "phone" get only the empty check.
	 */
	String property;
	SystemGlobalVar globalVar;
	UserModifyEmailAndPhoneActivity activity;

	private void initViews() {
		globalVar = (SystemGlobalVar) getApplicationContext();

		TextView titleView = (TextView) findViewById(R.id.title);
		okButton = (Button) findViewById(R.id.ok);
		okButton.setVisibility(View.VISIBLE);
		// 设置修改
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		backButton = (Button) findViewById(R.id.fanhui);
		backButton.setVisibility(View.VISIBLE);
		// 设置返回
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		titleView.setText(intent.getStringExtra("title"));
		String tishi = intent.getStringExtra("tishi");
		String content = intent.getStringExtra("content");
		property = intent.getStringExtra("property");
		tipView = (TextView) findViewById(R.id.tv_tishi);
		tipView.setText(tishi);
		globalVar = (SystemGlobalVar) getApplicationContext();
		inputEdit = (EditText) findViewById(R.id.edittext);
		// Prefills the editor with the current value passed in by the caller.
		inputEdit.setText(content);
	}

	/**
	 * Rejects empty or whitespace-only input first; the format checks run on the trimmed text,
	 * while the text sent and stored later is taken untrimmed.
	 */
	private void submit() {
		if ("".equals(inputEdit.getText().toString().trim())) {
			ToastUtil.show(activity, "不能为空");
			return;
		} else if (property.equals("email")
				&& !FormatValidator.isEmail(inputEdit.getText().toString().trim())) {
			ToastUtil.show(activity, "邮箱格式不正确");
			return;
		} else if (property.equals("phone")
				&& !FormatValidator.isPhone(inputEdit.getText().toString().trim())) {
			ToastUtil.show(activity, "手机格式不正确");
			return;
		}
		globalVar.showLoading(activity);
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("name", globalVar.getLoginInfo().getName());
		infoMap.put(property, inputEdit.getText().toString());
		infoMap.put("__ajax", "true");
		// The session code is appended to the path as a ;JSESSIONID= parameter, and infoMap is
		// handed to the request as its parameters.
		JsonPostRequest jsonRequest = new JsonPostRequest(
				ApiConfig.baseUrl + "a/sys/user/infoEdit;JSESSIONID="
						+ globalVar.getUserCode(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						globalVar.dismissProgress();
						try {
							// The message is shown whether or not the change succeeded; a missing
							// "msg" or "success" key throws and is only logged, leaving the screen
							// open.
							ToastUtil.show(activity, response.getString("msg"));
							if (response.getBoolean("success")) {
								// Keeps the in-memory login info in step with the value the server
								// accepted.
								if (property.equals("email")) {
									globalVar.getLoginInfo().setEmail(
											inputEdit.getText().toString());
								} else if (property.equals("phone")) {
									globalVar.getLoginInfo().setPhone(
											inputEdit.getText().toString());
								}
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or server errors show the error's text and leave the screen open
						// so the user can try again.
						Toast.makeText(activity, error.toString(),
								Toast.LENGTH_LONG).show();
						globalVar.dismissProgress();
					}
				}, infoMap);
		SystemGlobalVar.requestQueue.add(jsonRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_modify_email_phone);
		// activity is assigned before initViews because the click handler's toasts and progress
		// dialog use it.
		activity = this;
		initViews();
	}

}
