/*
 * Runs a registration screen: it collects phone, name, login name, password and invite code
 * through a view binding, checks them locally and posts them to the register endpoint. onCreate
 * must set up the binding, selfActivity and the request queue before initSubmitListener, because
 * the submit handler reads all three. Validation stops at the first failing rule with a toast. On
 * a server reply the message is shown, and the screen closes only when success is true.
 */
package com.fenlazo.buscommon;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenlazo.sys.SystemGlobalVar;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fenlazo.buscommon.databinding.RegisterBinding;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;

import config.ApiConfig;

public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds this activity for use inside the anonymous listeners, where this refers to the
	 * listener.
	 */
	RegisterActivity selfActivity;
	SystemGlobalVar appGlobals = null;
	/**
	 * Volley queue of this activity's own, created in onCreate, separate from the application-wide
	 * queue.
	 */
	RequestQueue requestQueue;
	private RegisterBinding registerBinding;

	/**
	 * 自定义标题
	 */
	Button okButton;
	ImageView backButton;

	private void initTitleBar() {
		TextView titleTV = (TextView) this.findViewById(R.id.tv_title);
		titleTV.setText("注册");

		// The title bar's ok button serves as the submit button; its click handler is set in
		// initSubmitListener.
		okButton = (Button) this.findViewById(R.id.ok);
		okButton.setText("注册");
		okButton.setVisibility(View.VISIBLE);

		backButton = (ImageView) this.findViewById(R.id.fanhui);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
	}

	private void initSubmitListener() {
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 验证手机号码
				if (TextUtils.isEmpty(registerBinding.phoneInput.getText().toString())) {
					ToastUtil.show(selfActivity, "手机号不能为空");
					return;
				} else {
					// Accepts exactly 11 digits, a leading 1 followed by a digit from 3 to 9: an
					// 11-digit number starting 13 passes, one starting 12 or with 10 digits fails.
					Pattern p = Pattern
							.compile("^1[3-9]\\d{9}$");

					Matcher m = p
							.matcher(registerBinding.phoneInput.getText().toString());
					if (!m.matches()) {
						ToastUtil.show(selfActivity, "请输入有效的手机号");
						return;
					}

				}
				// 验证登录名
				if (TextUtils.isEmpty(registerBinding.loginNameInput.getText().toString())) {
					ToastUtil.show(selfActivity, "登录名不能为空");
					return;
				}
				// Length is counted after removing spaces, so the input "  a b " counts as 2 and
				// is rejected.
				if (registerBinding.loginNameInput.getText().toString().trim()
						.replaceAll(" ", "").length() < 3) {
					ToastUtil.show(selfActivity, "登录名不少于3位");
					return;
				}

				// 验证密码长度
				if (TextUtils.isEmpty(registerBinding.passwordInput.getText().toString())
						|| registerBinding.passwordInput.getText().toString().trim()
								.replaceAll(" ", "").length() < 3) {
					ToastUtil.show(selfActivity, "登录密码不能为空且大于3个有效字符");
					return;
				}
				if (TextUtils.isEmpty(registerBinding.confirmPasswordInput.getText().toString())
						|| registerBinding.confirmPasswordInput.getText().toString().trim()
								.replaceAll(" ", "").length() < 3) {
					ToastUtil.show(selfActivity, "登录密码不能为空且大于3个有效字符");
					return;
				}
				// Compared as typed, without trimming, so passwords that differ only in spaces are
				// rejected here.
				if (!registerBinding.confirmPasswordInput.getText().toString()
						.equals(registerBinding.passwordInput.getText().toString())) {
					ToastUtil.show(selfActivity, "两次密码输入不一致");
					return;
				}

				// Loading is shown before the request; both the response and error listeners
				// dismiss it.
				appGlobals.showLoading(selfActivity);

				// Name and invite code pass no checks and are sent as typed, possibly empty.
				Map<String, String> params = new HashMap<String, String>();
				params.put("phone", registerBinding.phoneInput.getText()
						.toString());
				params.put("name", registerBinding.nameInput.getText()
						.toString());
				params.put("loginName", registerBinding.loginNameInput.getText()
						.toString());
				params.put("password", registerBinding.passwordInput.getText()
						.toString());
				params.put("inviteCode", registerBinding.inviteCodeInput.getText()
						.toString());

				final Response.Listener<JSONObject> resonListener = new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						appGlobals.dismissProgress();
						try {
							ToastUtil.show(selfActivity, response.getString("msg"));
							// A missing msg or success key throws JSONException, which is only
							// logged, and the screen stays open.
							if (response.getBoolean("success")) {
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				};

				Response.ErrorListener errorListener = new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(selfActivity, error.toString(),
								Toast.LENGTH_LONG).show();
						appGlobals.dismissProgress();
					}
				};

				JsonPostRequest request = new JsonPostRequest(
						ApiConfig.baseUrl + "a/sys/register/appRegister",
						resonListener, errorListener, params);
				requestQueue.add(request);
			}
		});

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Only the back arrow is routed here; the submit button has its own listener.
		if (viewId == R.id.fanhui) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appGlobals = ((SystemGlobalVar) getApplicationContext());
		registerBinding = RegisterBinding.inflate(getLayoutInflater());
		setContentView(registerBinding.getRoot());
		selfActivity = this;
		requestQueue = Volley.newRequestQueue(this);
		initTitleBar();
		initSubmitListener();
	}
}
