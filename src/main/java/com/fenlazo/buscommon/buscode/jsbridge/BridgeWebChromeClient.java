package com.fenlazo.buscommon.buscode.jsbridge;

import android.webkit.WebChromeClient;

/** The chrome client of the bridge pages: the WebView's own dialogs, titles and progress. */
public class BridgeWebChromeClient extends WebChromeClient {
}
