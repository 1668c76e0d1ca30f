/*
 * Robolectric tests of the push path: GameFirebaseMessagingService stores a trimmed, non-blank
 * token under "token" in the "fcm" preferences, MainActivity announces it to a started WebView by
 * evaluating TOKEN_EVENT, and NativeBridge hands it only to the game's origin. Incoming messages
 * become notifications on the "game_updates" channel that open MainActivity, with the notification
 * payload preferred to the data map and blank messages dropped. Unlike MainActivityTest, this
 * class grants no permission beforehand.
 */
package com.game.player;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.game.player.MainActivityTest.bridge;
import static com.game.player.MainActivityTest.launch;
import static com.game.player.MainActivityTest.launcher;
import static com.game.player.MainActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameFirebaseMessagingServiceTest {
  private static final String TOKEN_EVENT = "window.dispatchEvent(new Event('native-push-token'))";

  private final GameFirebaseMessagingService service =
      Robolectric.buildService(GameFirebaseMessagingService.class).create().get();

  private static SharedPreferences tokens() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("fcm", Context.MODE_PRIVATE);
  }

  private static List<Notification> notifications() {
    NotificationManager manager = (NotificationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getAllNotifications();
  }

  private void receive(Map<String, String> data, RemoteMessage.Notification notification) {
    service.onMessageReceived(new RemoteMessage(data, notification));
    // Notification IDs come from the clock: the next message gets a new one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
  }

  @Test public void pushStartsWithTheGame() {
    // With no prior grant, launching records a POST_NOTIFICATIONS request, and once setup and
    // focus return a token is already stored and TOKEN_EVENT already evaluated.
    MainActivity activity = launch(launcher()).get();
    assertArrayEquals(new String[] {POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    String token = tokens().getString("token", "");
    assertFalse(token.isEmpty());
    WebView web = webView(activity);
    assertEquals(TOKEN_EVENT, shadowOf(web).getLastEvaluatedJavascript());
    NativeBridge bridge = bridge(web);
    shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:8080/", null);
    assertEquals(token, bridge.getPushToken());
    shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/", null);
    assertEquals("", bridge.getPushToken());
  }

  @Test public void newTokenIsStoredAndReachesStartedPage() {
    ActivityController<MainActivity> controller = launch(launcher());
    WebView web = webView(controller.get());
    // Sets a marker script, so TOKEN_EVENT afterwards proves the new token caused a fresh
    // evaluation.
    web.evaluateJavascript("before", null);
    service.onNewToken(" fresh ");
    // Drains the main looper so any work queued there has run before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("fresh", tokens().getString("token", ""));
    assertEquals(TOKEN_EVENT, shadowOf(web).getLastEvaluatedJavascript());

    // Blank after trimming, so the stored "fresh" stays.
    service.onNewToken("  ");
    assertEquals("fresh", tokens().getString("token", ""));
    // Once stopped, the activity does not announce a new token: "stopped" stays the last evaluated
    // script even after idling.
    controller.pause().stop();
    web.evaluateJavascript("stopped", null);
    service.onNewToken("later");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("stopped", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void messagePostsNotificationThatOpensTheGame() {
    // Both the data map and the payload carry a title; the payload's "Title" is the one shown.
    receive(Map.of("title", "data title"), new RemoteMessage.Notification("Title", "Body"));
    Notification posted = notifications().get(0);
    assertEquals("game_updates", posted.getChannelId());
    assertNotNull(((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotificationChannel("game_updates"));
    assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(),
        shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void dataMessageFallsBackAndBlankIsDropped() {
    // Trace: the data-only body is posted with the fallback title "Game Player"; a blank title
    // with an empty body, and a null title with a whitespace body, are both dropped, so one
    // notification remains.
    receive(Map.of("body", "Data body"), null);
    receive(Map.of("title", " ", "body", ""), null);
    receive(Map.of(), new RemoteMessage.Notification(null, "  "));
    assertEquals(1, notifications().size());
    Notification posted = notifications().get(0);
    assertEquals("Game Player", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Data body", posted.extras.getString(Notification.EXTRA_TEXT));
  }
}
