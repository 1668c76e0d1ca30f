/*
 * Hooks push notifications into the activity lifecycle: onCreate builds and initializes a
 * PushNotifications helper that reports tokens to the activity. The other overrides forward to it,
 * so onCreate must run first.
 */
package com.game.player;

public final class SDKConfCore extends SDKConf {
    private PushNotifications pushNotifications;

    @Override
    public void onCreate(MainActivity activity) {
        super.onCreate(activity);
        // The activity's notifyWebPushTokenReady is handed over as the token callback.
        pushNotifications = new PushNotifications(activity, activity::notifyWebPushTokenReady);
        pushNotifications.initialize();
    }

    @Override
    public void onStart() {
        pushNotifications.onStart();
    }

    @Override
    public void onStop() {
        pushNotifications.onStop();
    }

    @Override
    public String getPushToken() {
        return pushNotifications.getToken();
    }

    @Override
    public boolean hasPushNotifications() {
        return true;
    }

}
