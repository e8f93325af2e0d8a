/*
 * Drives MainActivity under Robolectric with the television qualifier, started from the manifest's
 * leanback launcher intent. Since the WebView loads nothing, each test calls the activity's
 * WebViewClient and WebChromeClient callbacks itself, then reads every TextView under the content
 * view to see which panel shows. idle moves the paused main looper's clock, so scheduled retries
 * and timeouts fire only when a test advances time. The Strings shadow swaps chosen resource
 * strings through a static map that clearAfter empties after each test, and MissingWebView makes
 * WebView start-up throw.
 */
package com.lorlevo.tvplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The jobs of ../shared/JOBS.md through MainActivity as the TV launcher starts it. Robolectric's
 * WebView loads nothing, so each test plays the page by calling the activity's WebView callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class MainActivityTest {
  /**
   * Must match the app's player_url string, because several tests compare loaded URLs with this
   * constant rather than with the resource.
   */
  private static final String PLAYER = "https://player.example.com/tv/";

  /**
   * Kept so tests can drive lifecycle steps (pause, resume, save, destroy) after launch.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /** Gives strings set in {@link #STRINGS} in place of the app's own, for the tests that set it. */
  @Implements(Resources.class)
  public static class Strings extends ShadowResources {
    static final Map<Integer, String> STRINGS = new HashMap<>();
    @RealObject Resources real;

    @Implementation
    protected String getString(int id) {
      // Ids not in the map go to the real getString; the Direct call skips this shadow, so it does
      // not call itself again.
      return STRINGS.containsKey(id) ? STRINGS.get(id) : reflector(Real.class, real).getString(id);
    }

    @ForType(Resources.class)
    interface Real {
      @Direct
      String getString(int id);
    }
  }

  /** A box whose WebView package is missing: WebView's first call throws. */
  @Implements(WebView.class)
  public static class MissingWebView extends ShadowWebView {
    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      // Any call to this static method throws the same exception type a box without a WebView
      // package gives, and the activity is expected to show the WebView panel.
      throw new AndroidRuntimeException("No WebView installed");
    }
  }

  @After
  public void clearStrings() {
    Strings.STRINGS.clear();
  }

  /** Starts MainActivity from the manifest's LEANBACK_LAUNCHER intent, with extra assets. */
  private void launch(Bundle saved, String... assets) throws Exception {
    // Resolving the intent from the manifest means the tests fail if the launcher entry stops
    // naming MainActivity.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLeanbackLaunchIntentForPackage("com.lorlevo.tvplayer");
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    controller = Robolectric.buildActivity(MainActivity.class, intent);
    // Assets go in before setup, because setup runs onCreate, which reads the map.
    if (assets.length > 0) AssetRoutesTest.withAssets(controller.get().getAssets(), assets);
    // setup(saved) passes the bundle into creation, as the system does after recreation.
    activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
  }

  private WebView web() {
    // Null when no WebView is in the tree, which is how tests see that one was dropped or never
    // built.
    return find(WebView.class).stream().findFirst().orElse(null);
  }

  private WebViewClient client() {
    return shadowOf(web()).getWebViewClient();
  }

  private WebChromeClient chrome() {
    return shadowOf(web()).getWebChromeClient();
  }

  private <T extends View> List<T> find(Class<T> type) {
    List<T> found = new ArrayList<>();
    // The list grows while it is walked, so the index loop visits parents before children, breadth
    // first, and the tree order decides the order of texts in screen.
    List<View> views = new ArrayList<>(List.of(activity.findViewById(android.R.id.content)));
    for (int i = 0; i < views.size(); i++) {
      View view = views.get(i);
      if (type.isInstance(view)) found.add(type.cast(view));
      for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) views.add(((ViewGroup) view).getChildAt(j));
    }
    return found;
  }

  /** The texts on screen: a panel's title, message and buttons. */
  private List<String> screen() {
    // Button extends TextView, so a panel's button labels appear after its title and message.
    return find(TextView.class).stream().map(view -> view.getText().toString()).toList();
  }

  private List<String> panel(int title, int message) {
    // The order every error panel is expected to show: title, message, then the retry and box
    // settings buttons.
    return Arrays.asList(activity.getString(title), activity.getString(message),
        activity.getString(R.string.retry), activity.getString(R.string.box_settings));
  }

  private List<String> loading() {
    // The loading panel's only text is the app name; its ProgressBar is not a TextView.
    return List.of(activity.getString(R.string.app_name));
  }

  private void click(int label) {
    // Every button whose label matches is clicked.
    find(Button.class).stream().filter(b -> b.getText().equals(activity.getString(label))).forEach(View::performClick);
  }

  private void press(int key) {
    // Both halves of the press are sent so handlers on either action see a whole key press;
    // idle(0) then runs what they posted without moving the clock.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    idle(0);
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The offline panel stays until just before the retry is due, then the player loads again. */
  private void assertRetryAfter(long millis) {
    // Checks the retry falls in the 200 ms window around its due time: for 30_000, the offline
    // panel still shows at 29,900 ms and the loading panel by 30,100 ms.
    idle(millis - 100);
    assertEquals(panel(R.string.offline_title, R.string.offline_message), screen());
    idle(200);
    assertEquals(loading(), screen());
  }

  private static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    // A fixed request: never a redirect, with an empty header map.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  private static WebResourceRequest mainFrame(String url) {
    return request(url, "GET", true, false);
  }

  /** Opens the controls with the MENU key and picks an item. */
  private void choose(int item) {
    press(KeyEvent.KEYCODE_MENU);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
  }

  /** The page has loaded: its panel goes. */
  private void commit(String url) {
    // Started then commit-visible is the pair after which the test at launch expects no panel
    // left.
    client().onPageStarted(web(), url, null);
    client().onPageCommitVisible(web(), url);
  }

  @Test
  public void launchLoadsThePlayerImmersiveBehindTheLoadingPanel() throws Exception {
    launch(null);
    // The first load is the raw player_url string.
    assertEquals(activity.getString(R.string.player_url), shadowOf(web()).getLastLoadedUrl());
    assertEquals(loading(), screen());
    assertEquals(1, find(ProgressBar.class).size());
    // Each flag is a single bit, so a non-zero mask means it is set.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    commit(PLAYER);
    assertEquals(List.of(), screen());
  }

  @Test
  @Config(shadows = Strings.class)
  public void anUntrustedPlayerUrlOrAnUnreadableMapShowsTheConfigurationPanel() throws Exception {
    // An http player URL is refused before any WebView is made.
    Strings.STRINGS.put(R.string.player_url, "http://player.example.com/tv/");
    launch(null);
    assertEquals(panel(R.string.configuration_title, R.string.configuration_message), screen());
    assertNull(web());
    // Cleared so the second launch uses the real player_url and only the bad map, whose "../a"
    // asset AssetRoutesTest shows is refused, brings the panel.
    Strings.STRINGS.clear();
    launch(null, "player-assets.json", "{\"/a\": {\"asset\": \"../a\", \"mime\": \"text/css\"}}");
    assertEquals(panel(R.string.configuration_title, R.string.configuration_message), screen());
    assertNull(web());
  }

  @Test
  public void bundledAssetsAnswerOnlyTrustedGetRequestsOnTheirPaths() throws Exception {
    launch(null);
    // remote-focus.css answers from the app's own map, as a UTF-8 text/css response.
    WebResourceResponse css = client().shouldInterceptRequest(web(), request(PLAYER + "remote-focus.css", "GET", false, false));
    assertEquals(200, css.getStatusCode());
    assertEquals("text/css", css.getMimeType());
    assertEquals("UTF-8", css.getEncoding());
    // Null hands the request back to the network: POST, another host, and a path missing from the
    // map all get null.
    assertNull(client().shouldInterceptRequest(web(), request(PLAYER + "remote-focus.css", "POST", false, false)));
    assertNull(client().shouldInterceptRequest(web(), request("https://cdn.example.com/tv/remote-focus.css", "GET", false, false)));
    assertNull(client().shouldInterceptRequest(web(), request(PLAYER + "app.js", "GET", false, false)));
  }

  @Test
  public void theRemoteScriptRunsWithThePlayerKindOnThePlayerDocumentOnly() throws Exception {
    launch(null);
    String script;
    try (InputStream raw = activity.getResources().openRawResource(R.raw.remote_navigation)) {
      script = new String(raw.readAllBytes(), "UTF-8");
    }
    client().onPageFinished(web(), PLAYER + "guide.html");
    // guide.html is not the player document, so nothing is evaluated.
    assertNull(shadowOf(web()).getLastEvaluatedJavascript());
    for (String document : new String[] {PLAYER, "https://player.example.com/tv", PLAYER + "index.html"}) {
      // Overwriting the last evaluated script with an empty one proves each document below injects
      // the script again.
      web().evaluateJavascript("", null);
      client().onPageFinished(web(), document);
      // The script is wrapped as a call with the argument "android-tv".
      assertEquals("(" + script + ")(\"android-tv\");", shadowOf(web()).getLastEvaluatedJavascript());
      assertEquals(List.of(), screen());
    }
  }

  @Test
  public void untrustedNavigationIsBlockedAndOpenedInABrowserOnlyOnAGesture() throws Exception {
    launch(null);
    WebViewClient client = client();
    // Host case and the default port 443 still count as the player origin, so the load goes ahead.
    assertFalse(client.shouldOverrideUrlLoading(web(), mainFrame("https://PLAYER.example.com:443/tv/x")));
    // Sub-frame requests are left to the WebView.
    assertFalse(client.shouldOverrideUrlLoading(web(), request("https://ads.example.com/", "GET", false, false)));
    for (String url : new String[] {"http://player.example.com/tv/", "https://player.example.com:8443/tv/",
        "https://user@player.example.com/tv/", "https://other.example.com/tv/"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(web(), mainFrame(url)));
    }
    // Blocked main-frame loads without a gesture open nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web(), request("https://other.example.com/", "GET", true, true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://other.example.com/", browser.getDataString());
    // From here a startActivity with no matching activity throws, which brings the no_browser
    // toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web(), request("https://other.example.com/", "GET", true, true));
    assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    // A page that starts off the player origin gets the navigation panel.
    client.onPageStarted(web(), "https://other.example.com/", null);
    assertEquals(panel(R.string.navigation_title, R.string.navigation_message), screen());
  }

  @Test
  public void failuresShowTheirPanelsAndOnlyRetryableOnesRetryAfter30Seconds() throws Exception {
    launch(null);
    client().onPageStarted(web(), PLAYER, null);
    // An error on a sub-resource leaves the loading panel.
    client().onReceivedError(web(), request(PLAYER + "ad.html", "GET", false, false), null);
    assertEquals(loading(), screen());
    client().onReceivedError(web(), mainFrame(PLAYER), null);
    assertRetryAfter(30_000);

    client().onPageStarted(web(), PLAYER, null);
    client().onReceivedHttpError(web(), mainFrame(PLAYER), new WebResourceResponse("text/html", null, 503, "Down", null, null));
    // A 503 on the document is retried after 30 seconds.
    idle(30_000);
    assertEquals(loading(), screen());
    client().onPageStarted(web(), PLAYER, null);
    client().onReceivedHttpError(web(), mainFrame(PLAYER), new WebResourceResponse("text/html", null, 404, "Gone", null, null));
    // A 404 keeps the offline panel even after 60 seconds: it is not retried.
    idle(60_000);
    assertEquals(panel(R.string.offline_title, R.string.offline_message), screen());

    click(R.string.retry);
    client().onPageStarted(web(), PLAYER, null);
    // After Retry, a load that starts but does not commit within 30 seconds gets the connecting
    // panel.
    idle(30_000);
    assertEquals(panel(R.string.connecting_title, R.string.connecting_message), screen());
  }

  @Test
  public void sslErrorsAreRefusedWithAPanelOnlyForTheDocumentBeingLoaded() throws Exception {
    launch(null);
    client().onPageStarted(web(), PLAYER, null);
    // A one-slot array so the anonymous handler can count cancels.
    int[] cancelled = {0};
    SslErrorHandler handler = new SslErrorHandler() {
      public void cancel() { cancelled[0]++; }
    };
    client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PLAYER + "app.js"));
    // A sub-resource certificate error is cancelled but shows no panel.
    assertEquals(loading(), screen());
    client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PLAYER));
    assertEquals(panel(R.string.secure_title, R.string.secure_message), screen());
    assertEquals(2, cancelled[0]);
    // The secure panel is never retried on its own.
    idle(60_000);
    assertEquals(panel(R.string.secure_title, R.string.secure_message), screen());
  }

  @Test
  public void aGoneRendererDropsTheWebViewAndRetryMakesANewOne() throws Exception {
    launch(null);
    WebView dead = web();
    // Returning true tells the WebView the app handled the dead renderer, so the app process is
    // not killed with it.
    assertTrue(client().onRenderProcessGone(dead, null));
    assertNull(web());
    assertEquals(panel(R.string.renderer_title, R.string.renderer_message), screen());
    click(R.string.retry);
    // Retry builds a new WebView that loads the player again.
    assertNotEquals(dead, web());
    assertEquals(PLAYER, shadowOf(web()).getLastLoadedUrl());
  }

  @Test
  @Config(shadows = MissingWebView.class)
  public void withoutAWebViewTheWebViewPanelShows() throws Exception {
    launch(null);
    assertNull(web());
    assertEquals(panel(R.string.webview_title, R.string.webview_message), screen());
  }

  @Test
  public void resumeRetriesAFailureAfterOneAndAHalfSeconds() throws Exception {
    launch(null);
    client().onReceivedError(web(), mainFrame(PLAYER), null);
    controller.pause();
    // While paused, 60 seconds pass without the 30 second retry firing; after resume the retry is
    // due 1.5 seconds later.
    idle(60_000);
    controller.resume();
    assertRetryAfter(1_500);
  }

  @Test
  public void theControlsOpenOncePerMenuPressAndListTheDemo() throws Exception {
    launch(null);
    press(KeyEvent.KEYCODE_MENU);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A second MENU press with the controls open makes no new dialog.
    press(KeyEvent.KEYCODE_MENU);
    assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(Arrays.asList(activity.getString(R.string.reload_player), activity.getString(R.string.player_start),
        activity.getString(R.string.open_demo), activity.getString(R.string.box_settings), activity.getString(R.string.close_app)),
        Arrays.asList(shadowOf(dialog).getItems()).stream().map(CharSequence::toString).toList());
    // Items are indexed from 0, so 2 is the demo, 1 the player start, 3 box settings and 4 close.
    shadowOf(dialog).clickOnItem(2);
    assertEquals(activity.getString(R.string.demo_url), shadowOf(web()).getLastLoadedUrl());
    choose(1);
    assertEquals(PLAYER, shadowOf(web()).getLastLoadedUrl());
    choose(3);
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    // With no settings activity to resolve, the same item shows the no_settings toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    choose(3);
    assertEquals(activity.getString(R.string.no_settings), ShadowToast.getTextOfLatestToast());
    choose(4);
    assertTrue(activity.isFinishing());
  }

  @Test
  @Config(shadows = Strings.class)
  public void withoutADemoSettingsAndCloseMoveUp() throws Exception {
    // With the demo URL on another host the demo item is left out, so box settings moves to index
    // 2 and close to 3.
    Strings.STRINGS.put(R.string.demo_url, "https://other.example.com/tv/");
    launch(null);
    choose(2);
    assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    choose(3);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void closingTheControlsGivesAPendingRetryAFresh30Seconds() throws Exception {
    launch(null);
    client().onReceivedError(web(), mainFrame(PLAYER), null);
    // The retry is due at 30 seconds; the controls open at 20 and close at 25.
    idle(20_000);
    press(KeyEvent.KEYCODE_MENU);
    idle(5_000);
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    // Closing the controls starts the 30 seconds again, so the retry does not fire 5 seconds
    // later.
    assertRetryAfter(30_000);
  }

  @Test
  public void backOnThePlayerDocumentAsksThePageFirst() throws Exception {
    launch(null);
    commit(PLAYER);
    shadowOf(web()).setCanGoBack(true);
    press(KeyEvent.KEYCODE_BACK);
    // On the player document the page is asked first through its back hook.
    assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("window.__lorlevoShellBack()"));
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    // "true" means the page handled Back, so the WebView does not go back even a second later.
    idle(1_000);
    assertEquals(0, shadowOf(web()).getGoBackInvocations());
    press(KeyEvent.KEYCODE_BACK);
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    // "null" means no answer from the page, so history goes back at once.
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    press(KeyEvent.KEYCODE_BACK);
    // With no answer, history goes back after 600 ms: not at 599, at 600.
    idle(599);
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    idle(1);
    assertEquals(2, shadowOf(web()).getGoBackInvocations());
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    // A reply arriving after that timeout causes no second goBack.
    assertEquals(2, shadowOf(web()).getGoBackInvocations());
  }

  @Test
  public void backElsewhereUsesHistoryAndWithoutHistoryOpensTheControls() throws Exception {
    launch(null);
    web().loadUrl(PLAYER + "guide.html");
    commit(PLAYER + "guide.html");
    shadowOf(web()).setCanGoBack(true);
    press(KeyEvent.KEYCODE_BACK);
    // Off the player document Back uses history directly and runs no script.
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    assertNull(shadowOf(web()).getLastEvaluatedJavascript());
    shadowOf(web()).setCanGoBack(false);
    press(KeyEvent.KEYCODE_BACK);
    // With no history, Back opens the controls.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void fullscreenVideoCoversTheWebViewOnceAndBackRestoresIt() throws Exception {
    launch(null);
    commit(PLAYER);
    View video = new View(activity);
    View second = new View(activity);
    int[] hidden = {0, 0};
    WebChromeClient chrome = chrome();
    chrome.onShowCustomView(video, () -> hidden[0]++);
    // A second custom view while one shows is not attached; its hide callback runs at once.
    chrome.onShowCustomView(second, () -> hidden[1]++);
    // The first view is added to the decor view, over the now invisible WebView.
    assertEquals(video.getRootView(), activity.getWindow().getDecorView());
    assertNull(second.getParent());
    assertEquals(1, hidden[1]);
    assertEquals(View.INVISIBLE, web().getVisibility());
    press(KeyEvent.KEYCODE_BACK);
    assertNull(video.getParent());
    assertEquals(1, hidden[0]);
    assertEquals(View.VISIBLE, web().getVisibility());
    // Back closes the fullscreen view, calls its hide callback once and restores the WebView
    // without moving history.
    assertEquals(0, shadowOf(web()).getGoBackInvocations());
  }

  @Test
  public void webPermissionsAndGeolocationAreDenied() throws Exception {
    launch(null);
    boolean[] denied = {false};
    chrome().onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(PLAYER); }
      public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      // Granting fails the test, so only deny may be called.
      public void grant(String[] resources) { throw new AssertionError("granted"); }
      public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
    List<Object> answer = new ArrayList<>();
    // The callback gets the origin with allow and retain both false.
    chrome().onGeolocationPermissionsShowPrompt(PLAYER, (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain)));
    assertEquals(List.of(PLAYER, false, false), answer);
  }

  @Test
  public void pauseAndResumeReachTheWebViewAndRecreationReopensTheSavedUrl() throws Exception {
    launch(null);
    controller.pause();
    assertTrue(shadowOf(web()).wasOnPauseCalled());
    // Pausing clears the keep-screen-on flag as well as pausing the WebView.
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    controller.resume();
    // PLAYER is 30 characters, so this URL is 4,035 characters long and is restored after
    // recreation.
    String show = PLAYER + "show/" + "x".repeat(4000);
    web().loadUrl(show);
    Bundle saved = new Bundle();
    WebView old = web();
    // The order the system uses when it tears down an activity it will recreate: pause, save,
    // stop, destroy.
    controller.pause().saveInstanceState(saved).stop().destroy();
    assertTrue(shadowOf(old).wasDestroyCalled());
    launch(saved);
    assertEquals(show, shadowOf(web()).getLastLoadedUrl());

    web().loadUrl(show + "x".repeat(100));
    saved = new Bundle();
    controller.pause().saveInstanceState(saved).stop().destroy();
    launch(saved);
    // At 4,135 characters the saved URL is not reopened and the player URL loads instead.
    assertEquals(PLAYER, shadowOf(web()).getLastLoadedUrl());
  }
}
