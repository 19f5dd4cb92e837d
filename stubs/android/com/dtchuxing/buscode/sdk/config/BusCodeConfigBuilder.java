/* Stand-in for the dtchuxing bus-code SDK (see BusCodeView): its settings, the app's access id and environment. */
package com.dtchuxing.buscode.sdk.config;

public class BusCodeConfigBuilder {
    String accessId;
    int env;

    public BusCodeConfigBuilder accessId(String accessId) {
        this.accessId = accessId;
        return this;
    }

    public BusCodeConfigBuilder env(int env) {
        this.env = env;
        return this;
    }
}
