package com.game.player;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.game.player.MainActivityTest.bridge;
import static com.game.player.MainActivityTest.launch;
import static com.game.player.MainActivityTest.launcher;
import static com.game.player.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
  private MainActivity activity;
  private WebView web;
  private NativeBridge bridge;

  @Before public void launchGame() {
    // With the grant in place, getNextStartedActivity sees only what the bridge starts.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    activity = launch(launcher()).get();
    web = webView(activity);
    bridge = bridge(web);
    shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:8080/#/lobby", null);
  }

  private void leaveGameOrigin() {
    // A visited-history update moves the origin as a page start does; another port on the same
    // host is already another origin.
    shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "http://localhost:9090/", false);
  }

  private String clipboardText() {
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
  }

  @Test public void basics() {
    // Names are matched after trimming and ignoring case; null gives false rather than an
    // exception.
    assertEquals(5, bridge.getBridgeVersion());
    assertEquals("apk", bridge.getPlatform());
    assertTrue(bridge.hasCapability(" Push_TOKEN "));
    assertTrue(bridge.hasCapability("share_text"));
    assertFalse(bridge.hasCapability("camera"));
    assertFalse(bridge.hasCapability(null));
  }

  @Test public void appInfo() {
    assertEquals("1.0.0", bridge.getVersion());
    assertEquals(100, bridge.getVersionCode());
    assertEquals("com.game.player", bridge.getPackageName());
    assertEquals("apk", bridge.getDistribution());
    assertEquals("default", bridge.getChannel());
    assertEquals("game-player", bridge.getSdkAppId());
    assertEquals("gameplayer", bridge.getDeepLinkScheme());
    assertEquals("", bridge.getAppsFlyerAppId());
    assertEquals("", bridge.getAppsFlyerId());
  }

  @Test public void deviceIdOnGameOriginOnly() {
    // The exact expected string pins how " abc " becomes the device id; off the game origin the
    // same call gives an empty string.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " abc ");
    assertEquals("24d4d867cdfbb7c0519080ffdee45051a5db2b2a2faebc16de616000ae8137c8",
        bridge.getDeviceId());
    leaveGameOrigin();
    assertEquals("", bridge.getDeviceId());
  }

  @Test public void copyAndShareText() {
    bridge.copyText("  hello  ");
    assertEquals("hello", clipboardText());
    // Trace: 6,000 copies of " x" make 12,000 characters, trimming leaves 11,999 and the cap cuts
    // that to 10,000; cutting before trimming would leave 9,999.
    bridge.copyText(" x".repeat(6_000));
    assertEquals(10_000, clipboardText().length());
    bridge.shareText(" news ");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("news", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void blankOrOffOriginTextIsIgnored() {
    // After "kept" is copied, a blank copy, a null share and both calls off the game origin change
    // nothing and start no activity.
    bridge.copyText("kept");
    bridge.copyText("   ");
    bridge.shareText(null);
    leaveGameOrigin();
    bridge.copyText("other");
    bridge.shareText("other");
    assertEquals("kept", clipboardText());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void openExternalAndAppSettings() {
    // The URL is trimmed before it opens; app settings open on a package: URI naming this app.
    bridge.openExternal(" market://details?id=x ");
    assertEquals(Uri.parse("market://details?id=x"), shadowOf(activity).getNextStartedActivity().getData());
    bridge.openAppSettings();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.parse("package:com.game.player"), settings.getData());
  }

  @Test public void openExternalRejectsOtherSchemesAndOrigins() {
    // intent: and scheme-less strings are refused even on the game origin, and https is refused
    // off it.
    bridge.openExternal("intent://x");
    bridge.openExternal("no scheme");
    leaveGameOrigin();
    bridge.openExternal("https://example.com/");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void reloadAndClose() {
    bridge.reload();
    assertEquals(1, shadowOf(web).getReloadInvocations());
    bridge.close();
    assertTrue(activity.isFinishing());
  }
}
