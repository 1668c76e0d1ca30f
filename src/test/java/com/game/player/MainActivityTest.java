/*
 * Robolectric tests of how MainActivity starts and routes: the URL the WebView loads, the install
 * id taken first from a deep link's install_id query, then from the "player_install_attribution"
 * preference, then from prefixed clipboard text, and how links, downloads and the back key are
 * handled. An id accepted from the intent or the clipboard is stored for later starts. The static
 * helpers here are imported by the other test classes.
 */
package com.game.player;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * An accepted id is appended as "&install_id=<id>", since this URL already carries a query in
   * its fragment.
   */
  static final String GAME = "http://localhost:8080/#/install?install_type=apk";
  /**
   * 48 hex digits in mixed case, a form the tests show is accepted; a 47-digit id or one
   * containing 'g' is refused.
   */
  static final String ID = "0123456789abcdef0123456789abcdef0123456789ABCDEF";
  static final String OTHER_ID = "ffffffffffffffffffffffffffffffffffffffffffffffff";

  /** Notification permission granted, so the request for it starts no activity. */
  @Before public void grantNotifications() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    // setup() has created, started, resumed and shown the activity; the focus change after it is
    // what lets the clipboard be read, and a launcher start with an id on the clipboard has loaded
    // nothing before it.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    controller.windowFocusChanged(true);
    return controller;
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  static Intent link(String installId) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("gameplayer://open?install_id=" + installId));
  }

  static WebView webView(Activity activity) {
    // Takes the content view's first child as the WebView; the cast fails if anything else comes
    // first.
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) content.getChildAt(0);
  }

  /** The bridge that the activity registered on its WebView, under the name the page calls. */
  static NativeBridge bridge(WebView web) {
    return (NativeBridge) shadowOf(web).getJavascriptInterface("Spin718Android");
  }

  static String loadedUrl(ActivityController<MainActivity> controller) {
    return shadowOf(webView(controller.get())).getLastLoadedUrl();
  }

  static void setClipboard(String text) {
    Context context = RuntimeEnvironment.getApplication();
    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("test", text));
  }

  static String storedInstallId() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("player_install_attribution", Context.MODE_PRIVATE)
        .getString("install_id", "");
  }

  @Test public void launcherLoadsGamePageWithoutMixedContent() {
    ActivityController<MainActivity> controller = launch(launcher());
    assertEquals(GAME, loadedUrl(controller));
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
        webView(controller.get()).getSettings().getMixedContentMode());
  }

  @Test public void intentIdWinsAndIsStoredThenStoredIdWinsOverClipboard() {
    // The clipboard holds a valid id too, so the link's ID winning shows the intent comes first;
    // the plain launch after it gets the stored ID rather than OTHER_ID.
    setClipboard("SPIN718_INSTALL:v1:" + OTHER_ID);
    assertEquals(GAME + "&install_id=" + ID, loadedUrl(launch(link(ID))));
    assertEquals(ID, storedInstallId());
    assertEquals(GAME + "&install_id=" + ID, loadedUrl(launch(launcher())));
  }

  @Test public void clipboardIsReadOnceWindowHasFocus() {
    // Surrounding spaces and the newline are trimmed before prefix and id are checked.
    setClipboard("  SPIN718_INSTALL:v1:" + ID + "\n");
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    assertNull(loadedUrl(controller));
    controller.windowFocusChanged(true);
    assertEquals(GAME + "&install_id=" + ID, loadedUrl(controller));
    assertEquals(ID, storedInstallId());
  }

  @Test public void badIdsAreIgnored() {
    // A valid id under another prefix, a 47-digit link id and a clipboard id with 'g' digits are
    // all refused: the game loads without an id and nothing is stored.
    setClipboard("OTHER_INSTALL:v1:" + ID);
    assertEquals(GAME, loadedUrl(launch(link(ID.substring(1)))));
    setClipboard("SPIN718_INSTALL:v1:" + ID.replace('a', 'g'));
    assertEquals(GAME, loadedUrl(launch(launcher())));
    assertEquals("", storedInstallId());
  }

  @Test public void deepLinkWhileRunningLoadsItsId() {
    ActivityController<MainActivity> controller = launch(launcher());
    controller.newIntent(link(ID));
    assertEquals(GAME + "&install_id=" + ID, loadedUrl(controller));
  }

  @Test public void navigationStaysInWebViewOrGoesToSystem() {
    MainActivity activity = launch(launcher()).get();
    WebView web = webView(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // false keeps web URLs in the WebView; js-call: is consumed without starting anything, while
    // tel: links and downloads go to the system as intents carrying their URL.
    assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/page"));
    assertTrue(client.shouldOverrideUrlLoading(web, "js-call://ready"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
    assertEquals(Uri.parse("tel:123"), shadowOf(activity).getNextStartedActivity().getData());
    shadowOf(web).getDownloadListener()
        .onDownloadStart("https://example.com/a.zip", "", "", "application/zip", 1);
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals(Uri.parse("https://example.com/a.zip"), download.getData());
  }

  @Test public void schemeNoAppTakesIsDropped() {
    MainActivity activity = launch(launcher()).get();
    // With checkActivities on, Robolectric's startActivity throws when no activity matches, so
    // returning true shows such a scheme is consumed without the exception escaping.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    WebView web = webView(activity);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknown:x"));
  }

  @Test public void backWalksHistoryThenLeaves() {
    MainActivity activity = launch(launcher()).get();
    WebView web = webView(activity);
    // Back steps through WebView history while any exists and finishes the activity only when none
    // is left.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
