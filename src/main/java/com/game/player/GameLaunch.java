/*
 * Works out an install id and loads the game's install page in MainActivity's WebView with it. The
 * id is looked up in turn from the launch intent's data URI "install_id" query parameter, then
 * from private preferences, then from clipboard text that begins with a fixed prefix. An id found
 * in the intent or on the clipboard is saved, so later launches reuse it. A candidate that is not
 * exactly 48 hex characters counts as absent. Android 10 and later only let a focused app read the
 * clipboard, so loadGame may hand the intent to MainActivity to retry from onWindowFocusChanged.
 */
package com.game.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.regex.Pattern;

public final class GameLaunch {
  private GameLaunch() {}

  private static final String TAG = "GameLaunch";
  private static final String PREFERENCES_NAME = "player_install_attribution";
  private static final String INSTALL_ID_KEY = "install_id";
  /**
   * Only clipboard text starting with this exact, case-sensitive prefix is considered; the id must
   * follow it directly.
   */
  private static final String CLIPBOARD_PREFIX = "SPIN718_INSTALL:v1:";
  /**
   * Exactly 48 hex digits in either case; matches() requires the whole trimmed string to fit.
   */
  private static final Pattern INSTALL_ID_PATTERN = Pattern.compile("^[a-fA-F0-9]{48}$");

  public static void loadGame(MainActivity activity, Intent intent) {
    if (activity == null) {
      return;
    }
    String installId = getIntentOrStoredInstallId(activity, intent);
    // Deferral happens only when neither intent nor preferences gave an id and the window lacks
    // focus; with an id in hand, the page loads at once whatever the focus.
    if (installId.isEmpty() && !activity.hasWindowFocus()) {
      Log.i(TAG, "clipboard read deferred until window focus");
      activity.deferGameLaunchUntilWindowFocus(intent);
      return;
    }
    // Clears any earlier deferred intent so a later focus gain does not load the page a second
    // time.
    activity.cancelDeferredGameLaunch();
    if (installId.isEmpty()) {
      installId = getClipboardInstallId(activity);
      if (!installId.isEmpty()) {
        Log.i(TAG, "install_id source=clipboard value=" + installId);
        storeInstallId(activity, installId);
      } else {
        // The page still loads, just without an install_id parameter.
        Log.i(TAG, "install_id source=none");
      }
    }
    activity.loadGameUrl(buildGameUrl(activity, installId));
  }

  private static String buildGameUrl(MainActivity activity, String installId) {
    String baseUrl = buildInstallUrl(activity.getString(R.string.game_web_url));
    // The query is appended after the fragment, so it belongs to the hash route read by page
    // script and is not sent to the server; an empty id adds only install_type=apk.
    StringBuilder url = new StringBuilder(baseUrl).append("?install_type=apk");
    if (!installId.isEmpty()) {
      url.append("&install_id=").append(Uri.encode(installId));
    }
    return url.toString();
  }

  private static String buildInstallUrl(String baseUrl) {
    String value = baseUrl == null ? "" : baseUrl.trim();
    // Anything from the first '#' onward is replaced, so a base ending in "#/lobby" becomes one
    // ending in "#/install".
    int hashIndex = value.indexOf('#');
    if (hashIndex >= 0) {
      return value.substring(0, hashIndex) + "#/install";
    }
    // Without a fragment, trailing slashes collapse first, so both "play" and "play//" become
    // "play/#/install".
    return value.replaceAll("/+$", "") + "/#/install";
  }

  private static String getIntentOrStoredInstallId(MainActivity activity, Intent intent) {
    String installId = getIntentInstallId(intent);
    // An id from the intent takes priority and overwrites any stored one.
    if (!installId.isEmpty()) {
      Log.i(TAG, "install_id source=intent value=" + installId);
      storeInstallId(activity, installId);
      return installId;
    }

    SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // The stored value is checked again, so a malformed entry is treated as absent rather than
    // sent.
    installId = normalizeInstallId(preferences.getString(INSTALL_ID_KEY, ""));
    if (!installId.isEmpty()) {
      Log.i(TAG, "install_id source=shared_preferences value=" + installId);
      return installId;
    }

    return "";
  }

  private static String getIntentInstallId(Intent intent) {
    if (intent == null || intent.getData() == null) {
      return "";
    }
    return normalizeInstallId(intent.getData().getQueryParameter(INSTALL_ID_KEY));
  }

  private static String getClipboardInstallId(Context context) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    Log.i(TAG, "clipboard manager=" + (clipboard != null));
    if (clipboard == null) {
      Log.i(TAG, "clipboard service unavailable");
      return "";
    }
    if (!clipboard.hasPrimaryClip()) {
      Log.i(TAG, "clipboard has no visible primary clip");
      return "";
    }

    ClipData clip = clipboard.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0) {
      return "";
    }
    // Only the first clip item is read, coerced to text so non-plain clips can still match.
    CharSequence text = clip.getItemAt(0).coerceToText(context);
    String value = text == null ? "" : text.toString().trim();
    Log.i(TAG, "clipboard read length=" + value.length());
    if (!value.startsWith(CLIPBOARD_PREFIX)) {
      return "";
    }
    return normalizeInstallId(value.substring(CLIPBOARD_PREFIX.length()));
  }

  private static String normalizeInstallId(String value) {
    String installId = value == null ? "" : value.trim();
    return INSTALL_ID_PATTERN.matcher(installId).matches() ? installId : "";
  }

  /**
   * apply() writes asynchronously, and the value is also visible to the next read within this
   * process.
   */
  private static void storeInstallId(Context context, String installId) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    preferences.edit().putString(INSTALL_ID_KEY, installId).apply();
  }
}
