/* Stand-in for the host application API (not available): written from this project's callers. */
package com.im.ijc.core.api.options;

/** The user's "do not ask again" choices; kept for the running session. */
public final class ConfirmationsSettings {

    private static volatile boolean neverWarnOnWidgetAutoBind;

    private ConfirmationsSettings() {
    }

    public static boolean getNeverWarnOnWidgetAutoBind() {
        return neverWarnOnWidgetAutoBind;
    }

    public static void setNeverWarnOnWidgetAutoBind(boolean neverWarn) {
        neverWarnOnWidgetAutoBind = neverWarn;
    }
}
