package com.fenlazo.buscommon.buscode.jsbridge;

/** Takes the calls whose name no handler is registered under: answers them empty, so the page does not wait. */
public class DefaultHandler implements BridgeHandler {
	@Override
	public void handler(String data, CallBackFunction function) {
		function.onCallBack("");
	}
}
