/*
 * Stand-in for the option switches of the Sobot customer-service SDK (not served by a registry):
 * the stand-in chat page (SobotWebViewActivity) shows the page only, so no switch changes anything.
 */
package chat;

public class ChatSettings {
    public static void setSwitch(int option, boolean on) {
    }
}
