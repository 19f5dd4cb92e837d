/*
 * Runs a GET and delivers the reply as a JSONObject. parseJson decodes the body with the charset
 * named in the Content-Type header, or UTF-8 if none is named, and JsonPostRequest reuses it.
 * Volley parses on its network thread, then deliverResponse passes the object to the listener.
 */
package com.fenlazo.utils;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/** GET request whose reply is a JSON object. */
public class JsonGetRequest extends Request<JSONObject> {
	private final Response.Listener<JSONObject> listener;

	public JsonGetRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = listener;
	}

	/** "?k=v&..." with URL-encoded values, to append to the URL. */
	public static String buildQuery(Map<String, ?> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, ?> e : params.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(Uri.encode(e.getKey()))
					.append('=').append(Uri.encode(String.valueOf(e.getValue())));
		}
		return query.toString();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		return parseJson(response);
	}

	static Response<JSONObject> parseJson(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
