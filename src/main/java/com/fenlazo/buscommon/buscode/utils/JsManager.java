/*
 * Routes a JavaScript bridge message to a Java handler found by reflection: the dotted handlerName
 * names a subpackage under com.fenlazo.buscommon.buscode, then a class, then a method. A new
 * instance of that class, built from the stored webView and context, receives the raw message and
 * the callback.
 */
package com.fenlazo.buscommon.buscode.utils;

import android.content.Context;

import com.fenlazo.buscommon.buscode.jsbridge.BridgeWebView;
import com.fenlazo.buscommon.buscode.jsbridge.CallBackFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.LogUtil;

public class JsManager {
    private Context context;
    private BridgeWebView webView;
    public JsManager(Context context, BridgeWebView webView) {
        this.context = context;
        this.webView = webView;
    }
    /***
     * 分发任务：根据传进来的字符串分发任务
     * */
    public void dispatchTask(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String handlerName = jsonObject.getString("handlerName");
            LogUtil.i(handlerName);
            String[] arr = handlerName.split("\\.");
            LogUtil.i(arr[0]);
            StringBuffer packageName = new StringBuffer("com.fenlazo.buscommon.buscode");
            //类名
            String className = arr[arr.length - 2];
            //方法名
            String methodName = arr[arr.length - 1];
            //拼接包名
            for (int i = 0; i < arr.length - 2; i++) {
                packageName.append("." + arr[i]);
            }
            //处理大小写
            char[] chars = className.toCharArray();
            // Subtracting 32 turns a lowercase ASCII first letter into a capital, e.g. 't' (116)
            // becomes 'T' (84).
            chars[0] -= 32;
            className = String.valueOf(chars);
            // For handlerName "x.y.toast.show" this gives class
            // com.fenlazo.buscommon.buscode.x.y.Toast and method show; a name with fewer than two
            // segments ends in the caught ArrayIndexOutOfBoundsException.
            String pm = packageName.toString() + "." + className;

            LogUtil.i(methodName+"=="+pm);

            //反射
            Class<?> handlerClass = Class.forName(pm);
            //实例化对象并传递参数
            Object instance = handlerClass.getConstructor(BridgeWebView.class, Context.class).newInstance(webView, context);
            //通过对象调用方法
            Method method = handlerClass.getMethod(methodName, String.class, CallBackFunction.class);
            // Exceptions thrown inside the handler arrive wrapped in InvocationTargetException; on
            // any caught failure only a stack trace is printed and the callback is not called
            // here.
            method.invoke(instance, data, function);

        } catch (JSONException | ArrayIndexOutOfBoundsException | InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
