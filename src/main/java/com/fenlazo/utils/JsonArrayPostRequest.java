/*
 * Sends form fields as a POST and hands the caller a JSONArray parsed from the reply text, instead
 * of the raw string.
 */
package com.fenlazo.utils;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

/** POST of form fields whose reply is a top-level JSON array. */
public class JsonArrayPostRequest extends StringRequest {
	private final Map<String, String> params;

	public JsonArrayPostRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener,
			Map<String, String> params) {
		super(Method.POST, url, text -> {
			try {
				listener.onResponse(new JSONArray(text));
			} catch (JSONException e) {
				errorListener.onErrorResponse(new ParseError(e));
			}
		}, errorListener);
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}
}
