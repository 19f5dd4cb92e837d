package com.fenlazo.utils;

import android.content.Context;

import com.amap.api.services.core.AMapException;

/** Tells the user why an AMap search failed, by its result code. */
public class ErrorCodeUtil {
	public static void showError(Context context, int code) {
		String message;
		switch (code) {
			case AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER:
				message = "搜索条件无效";
				break;
			case AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION:
				message = "读取地点数据失败";
				break;
			default:
				message = "搜索失败，错误码：" + code;
				break;
		}
		ToastUtil.show(context, message);
	}
}
