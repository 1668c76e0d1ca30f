/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token is trimmed, saved to
 * private preferences and announced with a broadcast limited to this package. Each incoming
 * message with a non-blank title or body is shown as a high-priority notification that reopens
 * MainActivity. Title and body come from the notification payload when one is present, and
 * otherwise from the data map's "title" and "body" entries. storeToken and ensureChannel are
 * static so other classes in the package can share the same storage and channel.
 */
package com.game.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class GameFirebaseMessagingService extends FirebaseMessagingService {
  /**
   * Preferences file and key for the stored token; PushNotifications.getToken reads the same pair.
   */
  static final String TOKEN_PREFERENCES = "fcm";
  static final String TOKEN_KEY = "token";
  static final String TOKEN_UPDATED_ACTION = "com.game.player.FCM_TOKEN_UPDATED";
  /**
   * Used both to create the channel in ensureChannel and to post into it, so the two must stay the
   * same id.
   */
  static final String CHANNEL_ID = "game_updates";

  @Override public void onNewToken(String token) {
    storeToken(this, token);
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    RemoteMessage.Notification notification = message.getNotification();
    // If a notification payload exists, its fields win even when they are null and the data map is
    // not consulted; a payload with only a title shows an empty body.
    String title = notification == null ? message.getData().get("title") : notification.getTitle();
    String body = notification == null ? message.getData().get("body") : notification.getBody();
    // The message is dropped only when both fields are null or blank; one usable field is enough
    // to post.
    if ((title == null || title.trim().isEmpty()) && (body == null || body.trim().isEmpty())) return;
    ensureChannel(this);

    // CLEAR_TOP with SINGLE_TOP hands the tap to an existing MainActivity through onNewIntent
    // instead of stacking a second copy.
    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with the same intent makes every notification share one PendingIntent, which
    // UPDATE_CURRENT refreshes; IMMUTABLE is required when targeting Android 12 and later.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, open, flags);

    // The channel-taking builder exists only from Android O; on O and later the channel's
    // importance, not setPriority, decides how the notification is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification built = new Notification.Builder(this, CHANNEL_ID)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(title == null ? getString(R.string.app_name) : title)
          .setContentText(body == null ? "" : body)
          .setAutoCancel(true)
          .setContentIntent(pendingIntent)
          .setPriority(Notification.PRIORITY_HIGH)
          .build();
      try {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Masking keeps the low 31 bits of the clock, giving a non-negative id that differs for
        // messages posted in different milliseconds, so new notifications are added rather than
        // replacing older ones.
        if (manager != null) manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), built);
      } catch (SecurityException denied) {
        // Notification permission may be denied.
      }
    } else {
      Notification built = new Notification.Builder(this)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(title == null ? getString(R.string.app_name) : title)
          .setContentText(body == null ? "" : body)
          .setAutoCancel(true)
          .setContentIntent(pendingIntent)
          .setPriority(Notification.PRIORITY_HIGH)
          .build();
      try {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), built);
      } catch (SecurityException denied) {
        // Notification permission may be denied.
      }
    }
  }

  static void storeToken(Context context, String raw) {
    // A null or blank token returns before writing, so a previously stored token is never
    // overwritten with an empty one.
    String token = raw == null ? "" : raw.trim();
    if (token.isEmpty()) return;
    context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(TOKEN_KEY, token)
        .apply();
    // setPackage keeps the broadcast inside this app, where PushNotifications listens while its
    // receiver is registered.
    context.sendBroadcast(new Intent(TOKEN_UPDATED_ACTION).setPackage(context.getPackageName()));
  }

  static void ensureChannel(Context context) {
    // Channels do not exist before Android O, where posting needs no setup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.createNotificationChannel(new NotificationChannel(
          CHANNEL_ID, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
    }
  }
}
