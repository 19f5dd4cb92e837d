package com.fenlazo.buscommon.buscode.jsbridge;

/** Answers one bridge call: data reaches the callback the page passed with it. */
public interface CallBackFunction {
	void onCallBack(String data);
}
