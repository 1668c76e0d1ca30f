// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
// push servers. It issues one random registration token for the whole process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private final String token;

  private FirebaseMessaging() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte item : bytes) hex.append(String.format("%02x", item & 0xff));
    token = hex.toString();
  }

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /**
   * Ignores the topic; the real client registers the subscription with Google's servers.
   */
  public Task<Void> subscribeToTopic(String topic) {
    return new Task<>(null);
  }

  public Task<String> getToken() {
    return new Task<>(token);
  }
}
