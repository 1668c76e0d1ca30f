/*
 * Exposes an object to page script whose @JavascriptInterface methods report the bridge version,
 * platform, capabilities, package details and resource-configured values, and perform clipboard,
 * share, external-open, settings, reload and close actions. Six methods, three id getters plus the
 * clipboard, share and external-open actions, first check MainActivity.isGameOrigin and return
 * empty or do nothing when the current page is on another origin. Calls arrive on a WebView
 * background thread, so work that touches the UI or starts activities is posted with
 * runOnUiThread.
 */
package com.game.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class NativeBridge {
  private static final int BRIDGE_VERSION = 5;
  /**
   * Limit applied by normalizeText to text passed to copyText and shareText.
   */
  private static final int MAX_TEXT_LENGTH = 10_000;

  private final MainActivity activity;

  public NativeBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public int getBridgeVersion() {
    return BRIDGE_VERSION;
  }

  @JavascriptInterface
  public String getPlatform() {
    return "apk";
  }

  @JavascriptInterface
  public boolean hasCapability(String capability) {
    if (capability == null) return false;
    switch (capability.trim().toLowerCase(Locale.US)) {
      case "push_token":
        return activity.hasPushNotifications();
      case "clipboard_write":
      case "app_info":
      case "open_external":
      case "share_text":
      case "open_app_settings":
      case "device_id":
      case "reload":
      case "close":
        return true;
      default:
        return false;
    }
  }

  @JavascriptInterface
  public String getVersion() {
    return getVersionName();
  }

  @JavascriptInterface
  public String getVersionName() {
    PackageInfo info = getPackageInfo();
    return info == null || info.versionName == null ? "" : info.versionName;
  }

  @JavascriptInterface
  public int getVersionCode() {
    PackageInfo info = getPackageInfo();
    // 0 stands for unavailable package info; versionCode is the deprecated int field.
    return info == null ? 0 : info.versionCode;
  }

  @JavascriptInterface
  public String getPackageName() {
    return activity.getPackageName();
  }

  @JavascriptInterface
  public String getDistribution() {
    return activity.getString(R.string.distribution);
  }

  @JavascriptInterface
  public String getChannel() {
    return activity.getString(R.string.channel);
  }

  @JavascriptInterface
  public String getSdkAppId() {
    return activity.getString(R.string.sdk_app_id);
  }

  @JavascriptInterface
  public String getDeepLinkScheme() {
    return activity.getString(R.string.app_deep_link_scheme);
  }

  @JavascriptInterface
  public String getDeviceId() {
    // A missing or blank ANDROID_ID yields an empty string. Otherwise the value is hashed with an
    // "android:" prefix, giving 64 lowercase hex characters instead of the raw id.
    if (!activity.isGameOrigin()) return "";
    String androidId = Settings.Secure.getString(
        activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (androidId == null || androidId.trim().isEmpty()) return "";
    return sha256("android:" + androidId.trim());
  }

  @JavascriptInterface
  public String getPushToken() {
    if (!activity.isGameOrigin()) return "";
    return activity.getPushToken();
  }

  @JavascriptInterface
  public String getAppsFlyerAppId() {
    return activity.getAppsFlyerAppId();
  }

  @JavascriptInterface
  public String getAppsFlyerId() {
    if (!activity.isGameOrigin()) return "";
    return activity.getAppsFlyerId();
  }

  @JavascriptInterface
  public void copyText(String text) {
    if (!activity.isGameOrigin()) return;
    String value = normalizeText(text);
    if (value.isEmpty()) return;
    // The clipboard is written on the UI thread; the value was already trimmed and capped above.
    activity.runOnUiThread(() -> {
      ClipboardManager clipboard =
          (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        clipboard.setPrimaryClip(ClipData.newPlainText("Spin718", value));
      }
    });
  }

  @JavascriptInterface
  public void shareText(String text) {
    if (!activity.isGameOrigin()) return;
    String value = normalizeText(text);
    if (value.isEmpty()) return;
    activity.runOnUiThread(() -> {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, value);
      // The chooser has no title, and the user picks the receiving app.
      activity.startActivity(Intent.createChooser(intent, null));
    });
  }

  @JavascriptInterface
  public void openExternal(String url) {
    if (!activity.isGameOrigin()) return;
    // The URL is checked on the bridge thread, and only an accepted URI is posted.
    Uri uri = parseAllowedExternalUri(url);
    if (uri == null) return;
    activity.runOnUiThread(() -> activity.openExternal(uri));
  }

  @JavascriptInterface
  public void openAppSettings() {
    // No origin check applies; any page can open this app's settings screen.
    activity.runOnUiThread(() -> {
      Intent intent = new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + activity.getPackageName()));
      activity.openExternal(intent);
    });
  }

  @JavascriptInterface
  public void reload() {
    activity.runOnUiThread(activity::reloadGame);
  }

  @JavascriptInterface
  public void close() {
    activity.runOnUiThread(activity::finish);
  }

  private PackageInfo getPackageInfo() {
    try {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException error) {
      return null;
    }
  }

  private static String normalizeText(String text) {
    if (text == null) return "";
    String value = text.trim();
    // Trims first and then cuts, so 12,000 characters become the first 10,000.
    return value.length() > MAX_TEXT_LENGTH ? value.substring(0, MAX_TEXT_LENGTH) : value;
  }

  private static String sha256(String value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder output = new StringBuilder(bytes.length * 2);
      for (byte item : bytes) {
        // Masking makes each byte unsigned before two lowercase hex digits are written, so 32
        // digest bytes give 64 characters.
        output.append(String.format(Locale.US, "%02x", item & 0xff));
      }
      return output.toString();
    } catch (NoSuchAlgorithmException error) {
      return "";
    }
  }

  private static Uri parseAllowedExternalUri(String url) {
    // Length is checked before trimming; only http, https and market schemes, in any case, are
    // returned and everything else gives null.
    if (url == null || url.length() > 2048) return null;
    Uri uri = Uri.parse(url.trim());
    String scheme = uri.getScheme();
    if (scheme == null) return null;
    String normalized = scheme.toLowerCase(Locale.US);
    if ("http".equals(normalized) || "https".equals(normalized) || "market".equals(normalized)) {
      return uri;
    }
    return null;
  }
}
