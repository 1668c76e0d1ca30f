/*
 * Hosts the game in a full-screen WebView and passes its lifecycle, result and configuration
 * callbacks on to an SDKConf instance. onCreate sets up the window and WebView, exposes a
 * NativeBridge to page script, and asks GameLaunch for the first URL; onNewIntent and a deferred
 * focus retry ask it again. The WebView keeps http and https navigation, swallows js-call links
 * and hands other schemes and downloads to external apps. currentPageUrl, updated from WebView
 * callbacks, is what isGameOrigin compares with the configured game URL, and that comparison gates
 * several bridge methods.
 */
package com.game.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
  private static final String TAG = "GameLaunch";

  private final SDKConf sdkConf = new SDKConfCore();
  private WebView webView;
  private Intent deferredGameLaunchIntent;
  /**
   * volatile because WebViewClient callbacks write it on the UI thread while bridge methods, which
   * run on a WebView background thread, read it through isGameOrigin.
   */
  private volatile String currentPageUrl = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sdkConf.onCreate(this);
    // Window features must be requested before setContentView, which is why this precedes it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    configureFullscreenWindow();
    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(7, 20, 15));
    configureWebView(webView);
    setContentView(webView);
    // Posted so it runs once the view is attached, when the decor view's insets controller is
    // available.
    webView.post(this::hideSystemBars);
    // Runs last because GameLaunch may call loadGameUrl, which needs webView to exist.
    GameLaunch.loadGame(this, getIntent());
  }

  /**
   * Dispatches a "native-push-token" window event so page script can read the token again; posted
   * because evaluateJavascript must run on the WebView's UI thread.
   */
  void notifyWebPushTokenReady() {
    if (webView == null) return;
    webView.post(() -> webView.evaluateJavascript(
        "window.dispatchEvent(new Event('native-push-token'))", null));
  }

  /**
   * Transparent bars and short-edge cutout mode let the page draw under the bars and into a notch
   * area.
   */
  private void configureFullscreenWindow() {
    Window window = getWindow();
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attributes);
    }
  }

  private void hideSystemBars() {
    Window window = getWindow();
    View decor = window.getDecorView();
    // From Android R the insets controller hides the bars and a swipe shows them only briefly;
    // older versions fall through to the deprecated immersive flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false);
      WindowInsetsController controller = decor.getWindowInsetsController();
      if (controller != null) {
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
      return;
    }
    //noinspection deprecation
    decor.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView(WebView view) {
    // Remote WebView debugging is switched on only when the installed app is marked debuggable.
    boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    WebView.setWebContentsDebuggingEnabled(debuggable);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    // File and content URIs cannot be loaded by the page.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Mixed content is blocked, and third-party cookies are accepted for this WebView.
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
    }
    CookieManager.getInstance().setAcceptCookie(true);
    // The interface name must match the one removed in onDestroy.
    view.addJavascriptInterface(new NativeBridge(this), "Spin718Android");

    view.setWebChromeClient(new WebChromeClient());
    view.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        // Both overloads share handleNavigation; newer WebView versions call the request form and
        // older ones the string form.
        return handleNavigation(request.getUrl());
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleNavigation(Uri.parse(url));
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentPageUrl = url == null ? "" : url;
        super.onPageStarted(view, url, favicon);
      }

      @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Also updated here because hash-route and history API changes can change the URL without
        // a new page start.
        currentPageUrl = url == null ? "" : url;
        super.doUpdateVisitedHistory(view, url, isReload);
      }
    });
    view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
        openExternal(Uri.parse(url))
    );
  }

  /**
   * Returns false to let the WebView load the URL itself and true when it was handled here. For
   * example, a "mailto:" link opens externally, "js-call:" is dropped, and a scheme-less URL stays
   * in the WebView.
   */
  private boolean handleNavigation(Uri uri) {
    String scheme = uri.getScheme();
    if (scheme == null) {
      return false;
    }
    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
      return false;
    }
    if ("js-call".equalsIgnoreCase(scheme)) {
      // Consume js-call navigations without leaving the page.
      return true;
    }
    openExternal(uri);
    return true;
  }

  boolean isGameOrigin() {
    // Scheme, host and port must all match; the path is ignored. Ports compare as parsed, so a URL
    // without a port (-1) and one naming port 443 do not match.
    Uri page = Uri.parse(currentPageUrl);
    Uri game = Uri.parse(getString(R.string.game_web_url).trim());
    String scheme = page.getScheme();
    String host = page.getHost();
    return scheme != null && scheme.equalsIgnoreCase(game.getScheme())
        && host != null && host.equalsIgnoreCase(game.getHost())
        && page.getPort() == game.getPort();
  }

  void openExternal(Uri uri) {
    openExternal(new Intent(Intent.ACTION_VIEW, uri));
  }

  void openExternal(Intent intent) {
    // A URI no app can open is logged, and the exception goes no further.
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException error) {
      Log.w(TAG, "No app can handle intent: " + intent, error);
    }
  }

  void reloadGame() {
    // Reloads the page currently shown, not the URL GameLaunch built.
    webView.reload();
  }

  boolean hasPushNotifications() {
    return sdkConf.hasPushNotifications();
  }

  String getPushToken() {
    return sdkConf.getPushToken();
  }

  String getAppsFlyerAppId() {
    return sdkConf.getAppsFlyerAppId();
  }

  String getAppsFlyerId() {
    return sdkConf.getAppsFlyerId();
  }

  public void loadGameUrl(String url) {
    Log.i(TAG, "loadGameUrl: " + url);
    webView.loadUrl(url);
  }

  public void deferGameLaunchUntilWindowFocus(Intent intent) {
    // Only the latest intent is kept; onWindowFocusChanged consumes it.
    deferredGameLaunchIntent = intent;
  }

  public void cancelDeferredGameLaunch() {
    deferredGameLaunchIntent = null;
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars are hidden again on every focus gain because a swipe can bring them back.
    if (hasFocus) hideSystemBars();
    if (!hasFocus || deferredGameLaunchIntent == null) {
      return;
    }
    Intent intent = deferredGameLaunchIntent;
    // Cleared before retrying so the retry runs once, though loadGame may defer again if focus is
    // lost.
    deferredGameLaunchIntent = null;
    Log.i(TAG, "window focused, retrying clipboard attribution");
    GameLaunch.loadGame(this, intent);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent.
    setIntent(intent);
    sdkConf.onNewIntent(intent);
    GameLaunch.loadGame(this, intent);
  }

  @Override protected void onStart() {
    super.onStart();
    sdkConf.onStart();
    // The page is told on each start that a push token may now be readable.
    notifyWebPushTokenReady();
  }

  @Override protected void onRestart() {
    super.onRestart();
    sdkConf.onRestart();
  }

  @Override protected void onResume() {
    super.onResume();
    sdkConf.onResume();
    hideSystemBars();
    // The WebView is paused and resumed together with the activity.
    webView.onResume();
  }

  @Override protected void onPause() {
    sdkConf.onPause();
    webView.onPause();
    super.onPause();
  }

  @Override protected void onStop() {
    sdkConf.onStop();
    super.onStop();
  }

  @Override public void onBackPressed() {
    sdkConf.onBackPressed();
    // Back first walks the WebView's history; only with none left does the activity handle it.
    if (webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    // Loading is stopped and the bridge and clients are detached before destroy, with sdkConf torn
    // down after the WebView.
    webView.stopLoading();
    webView.removeJavascriptInterface("Spin718Android");
    webView.setWebChromeClient(null);
    webView.setWebViewClient(null);
    webView.destroy();
    sdkConf.onDestroy();
    super.onDestroy();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    sdkConf.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    sdkConf.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    sdkConf.onConfigurationChanged(newConfig);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    sdkConf.onSaveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    sdkConf.onRestoreInstanceState(savedInstanceState);
  }
}
