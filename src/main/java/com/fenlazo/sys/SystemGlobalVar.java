package com.fenlazo.sys;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TabHost;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenlazo.javabean.LoginInfoBean;

/**
 * The application: the one Volley queue, the login state (login code, user, card number) in
 * memory, and the one progress dialog the screens show while they wait.
 */
public class SystemGlobalVar extends Application {
	public static RequestQueue requestQueue;
	private static SystemGlobalVar instance;

	private String userCode = "";
	public LoginInfoBean loginInfo;
	private String cardNo = "";
	private ProgressDialog progressDialog;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		requestQueue = Volley.newRequestQueue(this);
	}

	public static SystemGlobalVar getInstance() {
		return instance;
	}

	/** The login code the server issued; "" when nobody is logged in. */
	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public LoginInfoBean getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(LoginInfoBean loginInfo) {
		this.loginInfo = loginInfo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void showLoading(Context context) {
		dismissProgress();
		progressDialog = ProgressDialog.show(context, null, "加载中...", true, true);
	}

	public void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/** The main screen's tab host: none, the main screens switch with a bottom navigation. */
	public TabHost getTabHost() {
		return null;
	}

	/** Someone is logged in: the app holds a login code. */
	public boolean isLoggedIn() {
		return !TextUtils.isEmpty(userCode);
	}

	private Boolean firstRun;

	/** True during the app's first run on this device (preferences "config" record no earlier run). */
	public boolean isFirstRun() {
		if (firstRun == null) {
			SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
			firstRun = !config.getBoolean("hasRun", false);
			config.edit().putBoolean("hasRun", true).apply();
		}
		return firstRun;
	}
}
