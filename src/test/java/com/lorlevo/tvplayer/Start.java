/*
 * Launches the app the way a TV launcher would and reports what appears, rather than asserting
 * anything. It takes the launcher intent from the manifest, starts that activity, prints each
 * visible widget from the decor view down, then draws the decor view into a bitmap with native
 * graphics and saves it as a PNG. The qualifiers give a 960 by 540 dp landscape screen at mdpi,
 * where one dp is one pixel.
 */
package com.lorlevo.tvplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: launches the app under Robolectric as a TV launcher does, prints what
 * the screen shows and saves a screenshot to target/start.png. Run with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {
  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLeanbackLaunchIntentForPackage("com.lorlevo.tvplayer");
    // The activity class comes from the intent by name, so whatever the manifest names is what
    // starts; the cast is unchecked, hence the suppression.
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(type, launch).setup().get();
    View screen = activity.getWindow().getDecorView();
    System.out.println("Launched " + launch.getComponent().flattenToShortString());
    print(screen);
    // Sized to the decor view after setup has laid it out; NATIVE graphics mode is what makes draw
    // put real pixels in it.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    // The path is relative to the working directory, and FileOutputStream throws if target does
    // not exist.
    try (OutputStream out = new FileOutputStream("target/start.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
  }

  private static void print(View view) {
    // GONE and INVISIBLE views are skipped, with all their children.
    if (view.getVisibility() != View.VISIBLE) return;
    // WebView is tested before ViewGroup because it is one; its children are not walked. Button is
    // printed through the TextView case.
    if (view instanceof WebView) {
      System.out.println("WebView loading: " + shadowOf((WebView) view).getLastLoadedUrl());
    } else if (view instanceof ProgressBar) {
      System.out.println("ProgressBar: spinning");
    } else if (view instanceof TextView) {
      System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
