package com.fenlazo.buscommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

import org.json.JSONObject;

import java.util.Collections;

import config.ApiConfig;

/**
 * Update check: asks the server (ApiConfig.updateUrl) for the newest version and, when it is newer
 * than ApiConfig.appVersion, offers it in a dialog. A silent check (the default) says nothing when
 * there is no newer version or the server cannot be asked.
 */
public class VersionChecker {
	private final Activity activity;
	private boolean showTip = true;
	private boolean silent = true;

	public VersionChecker(Activity activity) {
		this.activity = activity;
	}

	/** Whether a newer version is offered in a dialog; start() then runs the check. */
	public void check(boolean showTip) {
		this.showTip = showTip;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void start() {
		check();
	}

	public void check() {
		String url = ApiConfig.baseUrl + ApiConfig.updateUrl
				+ JsonGetRequest.buildQuery(Collections.singletonMap("type", ApiConfig.appType));
		SystemGlobalVar.requestQueue.add(new JsonGetRequest(url, response -> {
			JSONObject newest = response.optJSONObject("obj");
			if (newest == null) {
				tell(response.optString("msg", "检查更新失败"));
			} else if (!isNewer(newest.optString("versionName"), ApiConfig.appVersion)) {
				tell("已是最新版本");
			} else if (showTip) {
				new AlertDialog.Builder(activity).setTitle("发现新版本 " + newest.optString("versionName"))
						.setMessage(newest.optString("content"))
						.setPositiveButton("更新", (dialog, which) -> activity.startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(newest.optString("downloadUrl")))))
						.setNegativeButton("以后再说", null).show();
			}
		}, error -> tell("检查更新失败")));
	}

	private void tell(String message) {
		if (!silent) {
			ToastUtil.show(activity, message);
		}
	}

	/** Compares dotted version numbers part by part ("1.10.0" is newer than "1.9.2"). */
	static boolean isNewer(String version, String current) {
		String[] a = version.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0, y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}
}
