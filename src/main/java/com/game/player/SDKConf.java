/*
 * Lifecycle callbacks with the same names and arguments as Activity's own, for MainActivity to
 * pass on, plus four queries whose defaults report no push token, no push support and empty
 * strings from the two id getters.
 */
package com.game.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The SDK hooks that MainActivity forwards its lifecycle to. Every hook does nothing here; a
 * build's SDKConfCore overrides the ones its SDKs need.
 */
public abstract class SDKConf {
  /**
   * Only onCreate receives the activity, so a subclass that needs it in later hooks must keep the
   * reference from here.
   */
  public void onCreate(MainActivity activity) {}

  public void onStart() {}

  public void onRestart() {}

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onDestroy() {}

  public void onNewIntent(Intent intent) {}

  public void onBackPressed() {}

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

  public void onConfigurationChanged(Configuration newConfig) {}

  public void onSaveInstanceState(Bundle outState) {}

  public void onRestoreInstanceState(Bundle savedInstanceState) {}

  public String getPushToken() {
    return "";
  }

  public boolean hasPushNotifications() {
    return false;
  }

  public String getAppsFlyerAppId() {
    return "";
  }

  public String getAppsFlyerId() {
    return "";
  }
}
