package com.fenlazo.utils;

import org.json.JSONObject;

/** Answer of an ApiClient call, on the main thread. */
public interface ApiCallback {
	void onSuccess(JSONObject result);

	void onFailure(Exception e);
}
