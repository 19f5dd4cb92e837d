/*
 * Fetches a JSONP reply with GET and delivers the object passed to its callback. Only parsing
 * differs from JsonGetRequest, whose listener and delivery it keeps.
 */
package com.fenlazo.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/** GET of a JSONP reply, callback({...}): the object inside the callback's call. */
public class JsonpObjectRequest extends JsonGetRequest {
	public JsonpObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// Keeps the text between the first "(" and the last ")". For example, cb({"a":1});
			// yields {"a":1}, which drops the callback name and the trailing semicolon.
			text = text.substring(text.indexOf('(') + 1, text.lastIndexOf(')'));
			return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
}
