package com.fenlazo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;

/** Tells whether the logged-in user has a head photo, taking the saved one into the login state. */
public class HeadPhotoChecker {
	/** True when a head-photo URL is known; the user's photo then holds it. */
	public boolean hasHeadPhoto(SystemGlobalVar globalVar, Context context) {
		LoginInfoBean user = globalVar.getLoginInfo();
		if (user == null) {
			return false;
		}
		if (TextUtils.isEmpty(user.getPhoto())) {
			user.setPhoto(context.getSharedPreferences("config_user", Context.MODE_PRIVATE).getString("photo", ""));
		}
		return !TextUtils.isEmpty(user.getPhoto());
	}
}
