/*
 * Sets up push notifications for MainActivity. initialize creates the notification channel, asks
 * for POST_NOTIFICATIONS on Android 13 and later when it is missing, subscribes to the "all_users"
 * topic, and fetches the current Firebase token, storing it and running tokenReady. onStart and
 * onStop register and unregister a non-exported receiver for GameFirebaseMessagingService's
 * token-updated broadcast, so a token refreshed while started also runs tokenReady. getToken reads
 * the last stored token.
 */
package com.game.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

final class PushNotifications {
  /**
   * The permission result comes back through the activity's onRequestPermissionsResult under this
   * code.
   */
  private static final int NOTIFICATION_PERMISSION_REQUEST = 1001;

  private final MainActivity activity;
  private final Runnable tokenReady;
  /**
   * Keeps registration paired, since unregistering a receiver that is not registered throws
   * IllegalArgumentException.
   */
  private boolean receiverRegistered;
  private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      tokenReady.run();
    }
  };

  PushNotifications(MainActivity activity, Runnable tokenReady) {
    this.activity = activity;
    this.tokenReady = tokenReady;
  }

  void initialize() {
    GameFirebaseMessagingService.ensureChannel(activity);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      activity.requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
    }
    FirebaseMessaging.getInstance().subscribeToTopic("all_users");
    FirebaseMessaging.getInstance().getToken()
        .addOnSuccessListener(token -> {
          // storeToken also sends the update broadcast, so while the receiver is registered
          // tokenReady can run from both paths.
          GameFirebaseMessagingService.storeToken(activity, token);
          tokenReady.run();
        });
  }

  void onStart() {
    if (receiverRegistered) return;
    IntentFilter filter = new IntentFilter(GameFirebaseMessagingService.TOKEN_UPDATED_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.registerReceiver(tokenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      activity.registerReceiver(tokenReceiver, filter);
    }
    receiverRegistered = true;
  }

  void onStop() {
    if (!receiverRegistered) return;
    activity.unregisterReceiver(tokenReceiver);
    receiverRegistered = false;
  }

  /**
   * Returns an empty string until some token has been stored.
   */
  String getToken() {
    return activity.getSharedPreferences(
        GameFirebaseMessagingService.TOKEN_PREFERENCES, Context.MODE_PRIVATE)
        .getString(GameFirebaseMessagingService.TOKEN_KEY, "");
  }
}
