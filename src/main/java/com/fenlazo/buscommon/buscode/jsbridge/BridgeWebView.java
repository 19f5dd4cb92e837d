package com.fenlazo.buscommon.buscode.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose pages call native handlers by name. Each loaded page gets
 * window.WebViewJavascriptBridge: callHandler(name, data, callback) (and send(data, callback) for the
 * default handler) hands the call to the handler registered under that name, or to the default
 * handler; what the handler answers reaches the page's callback.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class BridgeWebView extends WebView {
	static final String INTERFACE = "WebViewJavascriptBridgeNative";
	static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;var cbs={},id=0;"
			+ "function call(n,d,cb){var c='cb_'+(++id);if(cb)cbs[c]=cb;"
			+ INTERFACE + ".send(n||'',typeof d==='string'?d:JSON.stringify(d),c);}"
			+ "window.WebViewJavascriptBridge={init:function(){},callHandler:call,"
			+ "send:function(d,cb){call('',d,cb);},"
			+ "_handleMessageFromNative:function(m){var f=cbs[m.responseId];delete cbs[m.responseId];"
			+ "if(f)f(m.responseData);}};"
			+ "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
			+ "document.dispatchEvent(e);})();";

	private final Map<String, BridgeHandler> handlers = new HashMap<>();
	private BridgeHandler defaultHandler;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public BridgeWebView(Context context) {
		super(context);
		addJavascriptInterface(new PageCalls(), INTERFACE);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.evaluateJavascript(BRIDGE_JS, null);
			}
		});
	}

	public void registerHandler(String name, BridgeHandler handler) {
		handlers.put(name, handler);
	}

	public void setDefaultHandler(BridgeHandler handler) {
		defaultHandler = handler;
	}

	/** Hands one call of the page to its handler on the main thread; the answer goes back to callbackId. */
	private void dispatch(String name, String data, final String callbackId) {
		BridgeHandler handler = handlers.get(name);
		if (handler == null) {
			handler = defaultHandler;
		}
		handler.handler(data, new CallBackFunction() {
			@Override
			public void onCallBack(String answer) {
				final JSONObject message = new JSONObject();
				try {
					message.put("responseId", callbackId);
					message.put("responseData", answer);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
					}
				});
			}
		});
	}

	/** What the page's script reaches (on the WebView's own thread). */
	private class PageCalls {
		@JavascriptInterface
		public void send(final String name, final String data, final String callbackId) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatch(name, data, callbackId);
				}
			});
		}
	}
}
