/*
 * Lets a signed-in user edit either the email or the phone on their account, with the field chosen
 * by the "property" intent extra. onCreate sets the layout and the activity field, then initViews
 * fills in the title, tip and current value from extras and wires the two buttons. OK runs submit.
 * submit validates the text and posts it, with the login name, to the server through the shared
 * Volley queue. When the response carries a true success flag, submit copies the value into the
 * cached login info before closing.
 */
package com.fenlazo.buscommon;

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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;
import com.fenlazo.utils.FormatValidator;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

public class UserModifyEmailAndPhoneActivity extends Activity {
	EditText editText;
	Button okButton;
	Button backButton;
	TextView tipView;
	/**
	 * Either "email" or "phone" from the intent; it picks the format check and is also sent as the
	 * request parameter name, so the server receives e.g. email=value.
	 */
	String property;
	SystemGlobalVar globalVar;
	/**
	 * Set in onCreate before initViews, so it is non-null by the time any click or network
	 * callback uses it as the toast and loading context.
	 */
	UserModifyEmailAndPhoneActivity activity;
	private void initViews() {
		globalVar=(SystemGlobalVar)getApplicationContext();
		TextView titleView = (TextView) findViewById(R.id.title);
		okButton = (Button) findViewById(R.id.ok);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		backButton = (Button) findViewById(R.id.fanhui);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		titleView.setText(intent.getStringExtra("title"));
		String tip=intent.getStringExtra("tishi");
		String text=intent.getStringExtra("content");
		property=intent.getStringExtra("property");
		tipView = (TextView) findViewById(R.id.tv_tishi);
		tipView.setText(tip);
		globalVar=(SystemGlobalVar)getApplicationContext();
		editText = (EditText) findViewById(R.id.edittext);
		editText.setText(text);
	}
	private void submit(){
		// Trimmed before the check, so text of only spaces is rejected just like an empty field.
		if("".equals(editText.getText().toString().trim())){
			ToastUtil.show(activity, "不能为空");
			return;
		}
		// A property other than "email" or "phone" skips both format checks and is still
		// submitted.
		if(property.equals("email") && !FormatValidator.isEmail(editText.getText().toString().trim())){
			ToastUtil.show(activity, "邮箱格式不正确");
			return;
		}
		if(property.equals("phone") && !FormatValidator.isPhone(editText.getText().toString().trim())){
			ToastUtil.show(activity, "手机格式不正确");
			return;
		}
		globalVar.showLoading(activity);
		HashMap<String, String>tempMap=new HashMap<String, String>();
		tempMap.put("name", globalVar.getLoginInfo().getName());
		tempMap.put(property, editText.getText().toString());
		tempMap.put("__ajax", "true");
		// The session is carried as a ";JSESSIONID=" path parameter built from the global user
		// code rather than in a cookie.
		JsonPostRequest request = new JsonPostRequest(ApiConfig.baseUrl+"a/sys/user/infoEdit;JSESSIONID=" + globalVar.getUserCode(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						globalVar.dismissProgress();
						try {
							// The server message is shown whether or not the change succeeded;
							// only a true success flag updates the cache and closes the screen.
							ToastUtil.show(activity, response.getString("msg"));
							if(response.getBoolean("success")){
								if(property.equals("email")){
									// Updating the shared login bean lets other screens reading it
									// see the new value without a reload.
									globalVar.getLoginInfo().setEmail(editText.getText().toString());
								}else if(property.equals("phone")){
									globalVar.getLoginInfo().setPhone(editText.getText().toString());
								}
								finish();
							}
						} catch (JSONException e) {
							// Loading was already dismissed above, so a response missing "msg" or
							// "success" leaves the screen open and usable.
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_modify_email_phone);
		// Must come before initViews so the listeners wired there find a non-null activity.
		activity=this;
		initViews();
	}
}
