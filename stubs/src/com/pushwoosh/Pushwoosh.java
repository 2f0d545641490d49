// Stand-in for the Pushwoosh SDK, which no registry serves: it keeps whether the app asked to
// receive pushes. Delivering a push is the host's part (see NotificationServiceExtension.deliver).
package com.pushwoosh;

public class Pushwoosh {
    private static final Pushwoosh instance = new Pushwoosh();
    private boolean registered;

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void registerForPushNotifications() {
        registered = true;
    }

    public void unregisterForPushNotifications() {
        registered = false;
    }
}
