/*
 * Small JSON helpers: parseJson only logs a message's "params" object and whether that object
 * holds a null or missing nested "params" key, and toJson builds the reply {"errorCode",
 * "errorMessage", "result": {"buttonIndex"}} as a string.
 */
package com.fenlazo.buscommon.buscode.utils;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.LogUtil;

public class JsonUtils {
    public static void parseJson(String jsonString) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            // A message without a "params" object throws JSONException, which is only printed.
            JSONObject params = jsonObject.getJSONObject("params");
            boolean aNull = params.isNull("params");
            LogUtil.i(params+"=="+aNull);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static String toJson(int errorCode, String errorMessage, int buttonIndex) {
        JSONObject jsonObject = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            result.put("buttonIndex", buttonIndex);
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMessage", errorMessage);
            jsonObject.put("result", result);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, so callers get null instead of a string.
        return null;
    }
}
