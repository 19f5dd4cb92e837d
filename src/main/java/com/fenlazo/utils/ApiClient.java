/*
 * Sends requests through the shared queue that the application's onCreate creates, so no call
 * works before that. JSON posts and file uploads both go through the private post. That method
 * sets the body and its content type by overriding the request's getters, and success and failure
 * go straight to the callback.
 */
package com.fenlazo.utils;

import android.content.Context;

import com.fenlazo.sys.SystemGlobalVar;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** JSON calls and file uploads on the app's Volley queue; answers reach the ApiCallback. */
public class ApiClient {
	private static final ApiClient INSTANCE = new ApiClient();
	private static final String BOUNDARY = "----fenlazo-upload";

	public static ApiClient getInstance() {
		return INSTANCE;
	}

	public void get(Context context, String url, ApiCallback callback) {
		SystemGlobalVar.requestQueue.add(new JsonGetRequest(url, callback::onSuccess, callback::onFailure));
	}

	/** POSTs a JSON body. */
	public void post(Context context, String url, String json, ApiCallback callback) {
		post(url, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), callback);
	}

	/** Uploads one file as the multipart part "file". */
	public void uploadFile(Context context, String url, File file, ApiCallback callback) {
		// The whole multipart body is built in memory, file included. For a.jpg it starts with
		// ------fenlazo-upload and a part header naming a.jpg, typed image/jpeg whatever the file
		// holds.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(Files.readAllBytes(file.toPath()));
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// A read failure reaches the callback at once, on the calling thread, and no request
			// is sent.
			callback.onFailure(e);
			return;
		}
		post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray(), callback);
	}

	private static void post(String url, final String contentType, final byte[] body, ApiCallback callback) {
		SystemGlobalVar.requestQueue.add(new JsonPostRequest(url, callback::onSuccess, callback::onFailure, null) {
			@Override
			public String getBodyContentType() {
				return contentType;
			}

			@Override
			public byte[] getBody() {
				return body;
			}
		});
	}
}
