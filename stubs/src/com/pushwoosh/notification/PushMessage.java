// Stand-in for the Pushwoosh SDK's push message: its text, its custom data (JSON) and whether it
// is silent.
package com.pushwoosh.notification;

public class PushMessage {
    private final String message;
    private final String customData;
    private final boolean silent;

    public PushMessage(String message, String customData, boolean silent) {
        this.message = message;
        this.customData = customData;
        this.silent = silent;
    }

    public String getMessage() {
        return message;
    }

    public String getCustomData() {
        return customData;
    }

    public boolean isSilent() {
        return silent;
    }
}
