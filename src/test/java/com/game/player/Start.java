/*
 * Runs the same launch sequence as MainActivityTest.launch, so the printed URL follows the rules
 * those tests check, and prints null when nothing was loaded.
 */
package com.game.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on this machine: Robolectric launches MainActivity as Android would, from the
 * launcher's intent or, with -Dlink=&lt;deep link&gt;, from that VIEW intent, gives its window
 * focus, and prints the URL the WebView was told to load. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    // The property is trimmed, so an unset or blank -Dlink gives the launcher start.
    String link = System.getProperty("link", "").trim();
    Intent intent = link.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Without window focus the clipboard is not read, and a launcher start with an install id
    // there would print null.
    controller.windowFocusChanged(true);
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    WebView webView = (WebView) content.getChildAt(0);
    System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
  }
}
