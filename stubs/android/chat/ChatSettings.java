/*
 * Stand-in for the option switches of the Sobot customer-service SDK (not served by a registry):
 * it keeps each switch as it is set; the stand-in chat page (SobotWebViewActivity) shows the page only.
 */
package chat;

import java.util.HashMap;
import java.util.Map;

public class ChatSettings {
    private static final Map<Integer, Boolean> SWITCHES = new HashMap<>();

    public static synchronized void setSwitch(int option, boolean on) {
        SWITCHES.put(option, on);
    }
}
