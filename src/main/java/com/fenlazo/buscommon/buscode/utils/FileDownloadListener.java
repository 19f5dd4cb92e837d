package com.fenlazo.buscommon.buscode.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.fenlazo.sys.SystemGlobalVar;

/** A file a bridge page offers for download is handed to the browser, which downloads it. */
public class FileDownloadListener implements DownloadListener {
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		SystemGlobalVar.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
