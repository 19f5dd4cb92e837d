package com.fenlazo.buscommon.buscode.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer a bridge call gives the page: {errorCode: 0 done / 1 failed, errorMessage, result}. */
public class ResultCallBack {
	public String onResultCallBack(int code, String msg, JSONObject data) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("errorCode", code);
			answer.put("errorMessage", msg);
			answer.put("result", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer.toString();
	}
}
