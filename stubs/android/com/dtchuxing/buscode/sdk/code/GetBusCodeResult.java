/* Stand-in for the dtchuxing bus-code SDK (see BusCodeView): the code and message of an answer. */
package com.dtchuxing.buscode.sdk.code;

public class GetBusCodeResult {
    private final String code;
    private final String message;

    public GetBusCodeResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
