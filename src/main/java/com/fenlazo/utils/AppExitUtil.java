package com.fenlazo.utils;

import android.app.Activity;
import android.app.AlertDialog;

/** Asks before the start screen is left with the back key. */
public class AppExitUtil {
	public static void confirmExit(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("提示")
				.setMessage("确定要退出吗？")
				.setPositiveButton("退出", (dialog, which) -> activity.finish())
				.setNegativeButton("取消", null)
				.show();
	}
}
