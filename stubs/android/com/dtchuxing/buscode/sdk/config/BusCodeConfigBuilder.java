/* Stand-in for the dtchuxing bus-code SDK (see BusCodeView): its settings, which the stand-in needs none of. */
package com.dtchuxing.buscode.sdk.config;

public class BusCodeConfigBuilder {
    public BusCodeConfigBuilder accessId(String accessId) {
        return this;
    }

    public BusCodeConfigBuilder env(int env) {
        return this;
    }
}
