package com.fenlazo.buscommon.buscode.jsbridge;

/** Native side of one bridge call a page makes: data as the page sent it; the answer goes to function. */
public interface BridgeHandler {
	void handler(String data, CallBackFunction function);
}
