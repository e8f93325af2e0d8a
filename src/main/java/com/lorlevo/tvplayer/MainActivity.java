/*
 * Hosts one full-screen WebView that loads a configured HTTPS player page, keeps main-frame
 * navigation on that page's host, and opens other https links externally only on a user gesture.
 * Loading goes through loadPlayer, which picks a safe target, creates the WebView on demand and
 * shows a loading panel; PlayerClient then hides the panel once content commits, or calls fail,
 * which shows a retry and settings panel and may schedule an automatic retry. The shared flags
 * resumed, pageFailed and retryable gate the delayed slowLoad and retryLoad runnables, while the
 * counters backRequest and navigationGeneration invalidate stale back-key decisions. The Menu key,
 * or a back press with no history, opens a controls dialog, and lifecycle callbacks pause the
 * WebView, flush cookies and destroy it.
 */
package com.lorlevo.tvplayer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Bundle key under which onSaveInstanceState stores the current trusted URL, so onCreate can
   * reload it after the activity is recreated.
   */
  private static final String SAVED_URL = "lorlevo.player.url";
  /**
   * Hides the status and navigation bars with sticky immersive mode. immersive() reapplies these
   * flags on resume, on focus gain, after the dialog closes, around fullscreen video and after a
   * page finishes, because the system can reset them.
   */
  private static final int UI_FLAGS =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
  /**
   * Used by the root, the WebView and every panel, so switching between them keeps one colour.
   */
  private static final int BACKGROUND = Color.rgb(8, 16, 29);

  /**
   * Uses the main looper so delayed runnables touch views on the UI thread; onDestroy removes
   * every callback queued on it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted 30 s after a page starts. If the page has neither committed nor failed by then, it
   * replaces the loading spinner with a connecting message that has Retry and Settings buttons.
   */
  private final Runnable slowLoad =
      new Runnable() {
        @Override
        public void run() {
          if (resumed && webView != null && !pageFailed) {
            showPanel(
                getString(R.string.connecting_title),
                getString(R.string.connecting_message),
                false);
          }
        }
      };
  /**
   * Automatic reload of retryUrl. The gates are checked again at run time because state can change
   * during the delay. It skips while the controls dialog is open, and the dialog's dismiss
   * listener posts it again.
   */
  private final Runnable retryLoad =
      new Runnable() {
        @Override
        public void run() {
          if (resumed && pageFailed && retryable && controls == null && !isFinishing()) {
            loadPlayer(retryUrl);
          }
        }
      };

  private FrameLayout root;
  private WebView webView;
  private View panel;
  private View fullscreenView;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * Non-null only while the controls dialog exists; the dismiss listener clears it, which lets
   * showControls open the dialog again.
   */
  private AlertDialog controls;
  private AssetRoutes assetRoutes;
  /**
   * Script source read from a raw resource; onPageFinished wraps it in parentheses and calls it
   * with the quoted player_kind string.
   */
  private String remoteScript;
  private String playerUrl;
  private String playerHost;
  /**
   * Last loaded or started URL. Retry, Reload and the automatic retry reuse it, and
   * onReceivedSslError compares error URLs against it.
   */
  private String retryUrl;
  private boolean resumed;
  /**
   * Set by fail and cleared when a load starts. retryable only matters while pageFailed is true,
   * and it permits the automatic retry.
   */
  private boolean pageFailed;
  private boolean retryable;
  /**
   * Each back press, page start, pause, WebView destruction and back decision increments this
   * counter. A pending back callback acts only if the value still equals the one it captured.
   */
  private int backRequest;
  /**
   * Increments on every page start and every WebView destruction, so a back callback captured
   * under an older navigation is ignored.
   */
  private int navigationGeneration;

  /**
   * Checks the configured URL, loads the routes and the script, then starts the player. If either
   * check fails, it returns with the configuration panel and no WebView.
   */
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    playerUrl = getString(R.string.player_url);
    // Every trusted URL must match this host. If player_url has no host, it is null and trusted()
    // rejects everything.
    playerHost = Uri.parse(playerUrl).getHost();
    root = new FrameLayout(this);
    root.setBackgroundColor(BACKGROUND);
    setContentView(root);
    immersive();

    if (!trusted(Uri.parse(playerUrl))) {
      showPanel(
          getString(R.string.configuration_title),
          getString(R.string.configuration_message),
          false);
      return;
    }
    try {
      assetRoutes = new AssetRoutes(getAssets());
      InputStream stream = getResources().openRawResource(R.raw.remote_navigation);
      try {
        // Reads the navigation script with a limit of 32768 passed to readUtf8; the finally block
        // closes the stream even if the read throws.
        remoteScript = AssetRoutes.readUtf8(stream, 32768);
      } finally {
        stream.close();
      }
    } catch (IOException exception) {
      showPanel(
          getString(R.string.configuration_title),
          getString(R.string.configuration_message),
          false);
      return;
    }
    // After recreation the saved URL is preferred, but loadPlayer still checks it and falls back
    // to playerUrl.
    loadPlayer(saved == null ? playerUrl : saved.getString(SAVED_URL, playerUrl));
  }

  /**
   * Builds and attaches the WebView with file and content access off, mixed content blocked, no
   * popups and no zoom, then registers both clients. If any step throws a RuntimeException, it
   * shows a non-retryable WebView panel and returns false.
   */
  private boolean createWebView() {
    try {
      WebView.setWebContentsDebuggingEnabled(false);
      WebView view = new WebView(this);
      webView = view;
      view.setBackgroundColor(BACKGROUND);
      view.setFocusable(true);
      view.setFocusableInTouchMode(true);
      view.setOverScrollMode(View.OVER_SCROLL_NEVER);
      WebSettings settings = view.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setMediaPlaybackRequiresUserGesture(false);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);
      settings.setSupportMultipleWindows(false);
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
      settings.setSupportZoom(false);
      settings.setBuiltInZoomControls(false);
      settings.setDisplayZoomControls(false);
      settings.setTextZoom(100);
      settings.setCacheMode(WebSettings.LOAD_DEFAULT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
      view.setWebViewClient(new PlayerClient());
      view.setWebChromeClient(new PlayerChrome());
      // Index 0 keeps the WebView beneath any panel or fullscreen view that is added to root
      // later.
      root.addView(view, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      // Repeats onResume's work for a WebView created after onResume ran, because pauseTimers in
      // onPause affects WebViews process-wide.
      if (resumed) {
        view.onResume();
        view.resumeTimers();
      }
      return true;
    } catch (RuntimeException exception) {
      // Removes the partly built view and nulls webView, so a later loadPlayer attempts creation
      // again.
      destroyWebView();
      pageFailed = true;
      retryable = false;
      showPanel(
          getString(R.string.webview_title), getString(R.string.webview_message), false);
      return false;
    }
  }

  private boolean trusted(Uri uri) {
    return uri != null
        && playerHost != null
        && "https".equalsIgnoreCase(uri.getScheme())
        && playerHost.equalsIgnoreCase(uri.getHost())
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  /**
   * Matches the start page path, that path without its trailing slash, or the path plus
   * index.html. With a start path of /tv/, the paths /tv/, /tv and /tv/index.html match, but
   * /tv/other does not.
   */
  private boolean playerDocument(Uri uri) {
    if (!trusted(uri)) return false;
    String start = Uri.parse(playerUrl).getEncodedPath();
    String path = uri.getEncodedPath();
    return start.equals(path)
        || start.endsWith("/") && start.substring(0, start.length() - 1).equals(path)
        || (start + "index.html").equals(path);
  }

  /**
   * A null target, one over 4096 characters or an untrusted one falls back to playerUrl; for
   * example, a saved http URL loads the start page instead. It then leaves fullscreen, cancels any
   * pending retry, clears the failure flags, shows the loading panel and loads.
   */
  private void loadPlayer(String target) {
    if (assetRoutes == null || isFinishing() || isDestroyed()) return;
    hideFullscreen();
    handler.removeCallbacks(retryLoad);
    retryUrl =
        target == null || target.length() > 4096 || !trusted(Uri.parse(target))
            ? playerUrl
            : target;
    pageFailed = false;
    retryable = false;
    // createWebView has already shown its own panel on failure, so this returns without covering
    // it.
    if (webView == null && !createWebView()) return;
    showPanel(getString(R.string.app_name), "", true);
    webView.loadUrl(retryUrl);
  }

  /**
   * Detaches the custom view and restores the WebView and its focus. The fields are cleared before
   * onCustomViewHidden runs, so any re-entrant call stops at the null check.
   */
  private void hideFullscreen() {
    if (fullscreenView == null) return;
    root.removeView(fullscreenView);
    fullscreenView = null;
    WebChromeClient.CustomViewCallback callback = fullscreenCallback;
    fullscreenCallback = null;
    if (webView != null) {
      webView.setVisibility(View.VISIBLE);
      webView.requestFocus();
    }
    if (callback != null) callback.onCustomViewHidden();
    immersive();
  }

  /**
   * Records the failure, cancels both timers and shows a panel with buttons. A retryable failure
   * schedules a retry 30 s later only while resumed; otherwise onResume or the dialog's dismiss
   * listener schedules it.
   */
  private void fail(String title, String message, boolean canRetry) {
    pageFailed = true;
    retryable = canRetry;
    handler.removeCallbacks(slowLoad);
    handler.removeCallbacks(retryLoad);
    showPanel(title, message, false);
    if (resumed && retryable) handler.postDelayed(retryLoad, 30000L);
  }

  /**
   * Replaces any current panel with a full-screen overlay: icon, title, an optional message, then
   * either a spinner or the Retry and Settings buttons. It is added last, so it sits above the
   * WebView, and an empty message leaves out the status text.
   */
  private void showPanel(String title, String message, boolean loading) {
    hidePanel();
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setPadding(dp(40), dp(24), dp(40), dp(24));
    content.setBackgroundColor(BACKGROUND);

    ImageView icon = new ImageView(this);
    icon.setImageResource(R.mipmap.ic_launcher);
    content.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));

    TextView heading = new TextView(this);
    heading.setText(title);
    heading.setTextColor(Color.WHITE);
    heading.setTextSize(25);
    heading.setGravity(Gravity.CENTER);
    heading.setPadding(0, dp(16), 0, dp(8));
    content.addView(heading);

    if (!message.isEmpty()) {
      TextView status = new TextView(this);
      status.setText(message);
      status.setTextColor(Color.rgb(178, 190, 208));
      status.setTextSize(17);
      status.setGravity(Gravity.CENTER);
      status.setMaxWidth(dp(640));
      content.addView(status);
    }

    if (loading) {
      ProgressBar spinner = new ProgressBar(this);
      LinearLayout.LayoutParams spinnerSize = new LinearLayout.LayoutParams(dp(36), dp(36));
      spinnerSize.topMargin = dp(18);
      content.addView(spinner, spinnerSize);
    } else {
      LinearLayout row = new LinearLayout(this);
      row.setGravity(Gravity.CENTER);
      row.setPadding(0, dp(18), 0, 0);
      Button retry = new Button(this);
      retry.setText(R.string.retry);
      retry.setOnClickListener(v -> loadPlayer(retryUrl));
      row.addView(retry);
      Button settings = new Button(this);
      settings.setText(R.string.box_settings);
      settings.setOnClickListener(v -> openBoxSettings());
      LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      spacing.leftMargin = dp(12);
      row.addView(settings, spacing);
      content.addView(row);
      // Puts focus on Retry so D-pad navigation starts there.
      retry.requestFocus();
    }
    panel = content;
    root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  private void hidePanel() {
    if (panel == null) return;
    root.removeView(panel);
    panel = null;
    // Returns focus to the page unless a fullscreen view currently holds it.
    if (webView != null && fullscreenView == null) webView.requestFocus();
  }

  /**
   * The item positions depend on the demo entry. Without it: 0 reload, 1 start, 2 settings, 3
   * close. With it, demo is 2, settings is 3 and close is 4. Close is always the last index, so
   * the final else branch only ever reaches settings.
   */
  private void showControls() {
    if (controls != null || isFinishing()) return;
    List<String> labels = new ArrayList<>();
    labels.add(getString(R.string.reload_player));
    labels.add(getString(R.string.player_start));
    String demo = getString(R.string.demo_url);
    // Demo is offered only when the string is non-empty and resolves to the player document on the
    // trusted host.
    boolean hasDemo = !demo.isEmpty() && playerDocument(Uri.parse(demo));
    if (hasDemo) labels.add(getString(R.string.open_demo));
    labels.add(getString(R.string.box_settings));
    labels.add(getString(R.string.close_app));
    controls =
        new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setItems(
                labels.toArray(new String[0]),
                (dialog, option) -> {
                  if (option == 0) {
                    loadPlayer(retryUrl);
                  } else if (option == 1) {
                    loadPlayer(playerUrl);
                  } else if (hasDemo && option == 2) {
                    loadPlayer(getString(R.string.demo_url));
                  } else if (option == labels.size() - 1) {
                    finish();
                  } else {
                    openBoxSettings();
                  }
                })
            .setNegativeButton(R.string.close_controls, null)
            .create();
    // On dismissal it clears controls, restores immersive mode and reschedules the 30 s retry,
    // since retryLoad skips while the dialog is open.
    controls.setOnDismissListener(
        dialog -> {
          controls = null;
          immersive();
          if (resumed && pageFailed && retryable) {
            handler.removeCallbacks(retryLoad);
            handler.postDelayed(retryLoad, 30000L);
          }
        });
    controls.show();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Menu is consumed on both key down and key up but acts only on up, so one press opens one
    // dialog.
    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
      if (event.getAction() == KeyEvent.ACTION_UP) showControls();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * First leaves fullscreen. With no panel showing on the player document, it asks the page;
   * otherwise it uses WebView history or the controls dialog.
   */
  @Override
  public void onBackPressed() {
    if (fullscreenView != null) {
      hideFullscreen();
      return;
    }
    WebView view = webView;
    if (view != null
        && panel == null
        && playerDocument(Uri.parse(view.getUrl() == null ? "" : view.getUrl()))) {
      // Let the page handle back first; fall back to history if it does not answer in time.
      int request = ++backRequest;
      int generation = navigationGeneration;
      Runnable useHistory =
          () -> {
            if (backRequest == request
                && navigationGeneration == generation
                && view == webView
                && resumed) {
              ++backRequest;
              navigateBack();
            }
          };
      // Fallback after 600 ms. The timer and the script result each increment backRequest when
      // they act, so at most one of them ever navigates back.
      handler.postDelayed(useHistory, 600L);
      // The script calls the page's hook if it is defined and returns a boolean. The result
      // arrives as JSON text, and anything other than true falls back to history.
      view.evaluateJavascript(
          "(function(){try{return !!(window.__lorlevoShellBack && window.__lorlevoShellBack());}"
              + "catch(e){return false;}})()",
          result -> {
            // Stale if a newer press, a page start, a pause or a WebView change happened after
            // this press.
            if (backRequest != request
                || navigationGeneration != generation
                || view != webView
                || !resumed) {
              return;
            }
            ++backRequest;
            handler.removeCallbacks(useHistory);
            if (!"true".equals(result)) navigateBack();
          });
      return;
    }
    navigateBack();
  }

  /**
   * Goes back in WebView history and hides any panel so the previous page shows; with no history
   * it opens the controls dialog instead of closing the activity.
   */
  private void navigateBack() {
    if (webView != null && webView.canGoBack()) {
      hidePanel();
      webView.goBack();
    } else {
      showControls();
    }
  }

  /**
   * Hands https links that have a host and no user info to a browsable activity. Anything else is
   * dropped without notice, and a missing handler shows a toast.
   */
  private void openExternal(Uri uri) {
    if (uri == null
        || !"https".equalsIgnoreCase(uri.getScheme())
        || uri.getHost() == null
        || uri.getUserInfo() != null) {
      return;
    }
    try {
      startActivity(
          new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException exception) {
      Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
    }
  }

  private void openBoxSettings() {
    try {
      startActivity(new Intent(Settings.ACTION_SETTINGS));
    } catch (ActivityNotFoundException exception) {
      Toast.makeText(this, R.string.no_settings, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Persists cookies on pause, page finish and destroy; any RuntimeException from CookieManager is
   * discarded.
   */
  private void flushCookies() {
    try {
      CookieManager.getInstance().flush();
    } catch (RuntimeException ignored) {
    }
  }

  private void immersive() {
    getWindow().getDecorView().setSystemUiVisibility(UI_FLAGS);
  }

  /**
   * Converts dp to pixels, rounded to the nearest; for example, 40 at density 1.5 gives 60.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Resumes the WebView. If the last failure is retryable, it retries after 1.5 s instead of the
   * 30 s used elsewhere.
   */
  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    immersive();
    if (webView != null) {
      webView.onResume();
      webView.resumeTimers();
    }
    if (pageFailed && retryable) {
      handler.removeCallbacks(retryLoad);
      handler.postDelayed(retryLoad, 1500L);
    }
  }

  /**
   * Clears resumed first so runnables and back callbacks see the paused state. It then cancels the
   * timers and any pending back decision, leaves fullscreen and pauses the WebView.
   */
  @Override
  protected void onPause() {
    resumed = false;
    ++backRequest;
    handler.removeCallbacks(retryLoad);
    handler.removeCallbacks(slowLoad);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    hideFullscreen();
    if (webView != null) {
      webView.onPause();
      webView.pauseTimers();
    }
    flushCookies();
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) immersive();
  }

  /**
   * Saves the live URL, or retryUrl when there is no WebView, only if it passes the same length
   * and trust checks that loadPlayer uses.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    String current = webView == null ? retryUrl : webView.getUrl();
    if (current != null && current.length() <= 4096 && trusted(Uri.parse(current))) {
      outState.putString(SAVED_URL, current);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Nulls the field before destroying the view, so the clients' view != webView checks ignore late
   * callbacks, and increments both counters to cancel pending back decisions.
   */
  private void destroyWebView() {
    WebView view = webView;
    webView = null;
    ++navigationGeneration;
    ++backRequest;
    if (view == null) return;
    ViewGroup parent = (ViewGroup) view.getParent();
    if (parent != null) parent.removeView(view);
    view.destroy();
  }

  /**
   * Removes every queued runnable first, so none runs against views being torn down.
   */
  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    if (controls != null) controls.dismiss();
    hideFullscreen();
    flushCookies();
    destroyWebView();
    super.onDestroy();
  }

  /**
   * Most callbacks compare view with webView, so events from a destroyed WebView are ignored.
   */
  private final class PlayerClient extends WebViewClient {
    /**
     * Starts a new navigation for the back logic. A page starting on an untrusted URL is stopped
     * and reported as a non-retryable failure; otherwise its URL becomes retryUrl and the 30 s
     * slow-load timer restarts.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      if (view != webView) return;
      ++navigationGeneration;
      ++backRequest;
      if (!trusted(Uri.parse(url))) {
        view.stopLoading();
        fail(
            getString(R.string.navigation_title),
            getString(R.string.navigation_message),
            false);
        return;
      }
      retryUrl = url;
      pageFailed = false;
      retryable = false;
      handler.removeCallbacks(retryLoad);
      handler.removeCallbacks(slowLoad);
      handler.postDelayed(slowLoad, 30000L);
    }

    /**
     * Runs on a WebView background thread. Only trusted GET requests are offered to assetRoutes by
     * encoded path, and a null result lets the request go to the network.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
      if (!"GET".equals(request.getMethod()) || !trusted(request.getUrl())) return null;
      return assetRoutes.intercept(request.getUrl().getEncodedPath());
    }

    /**
     * Main-frame loads on the player host stay in the WebView. Other main-frame loads are blocked
     * and opened in a browser only when user-initiated, and subframe loads pass through unchecked.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      if (!request.isForMainFrame()) return false;
      if (trusted(request.getUrl())) return false;
      if (request.hasGesture()) openExternal(request.getUrl());
      return true;
    }

    /**
     * Hides the panel once the page can first render; skipped after a failure so the error panel
     * stays visible.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
      if (view != webView || !trusted(Uri.parse(url)) || pageFailed) return;
      handler.removeCallbacks(slowLoad);
      hidePanel();
    }

    /**
     * Injects the navigation script only on the player document, as a call with the JSON-quoted
     * player_kind argument.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      if (view != webView || !trusted(Uri.parse(url)) || pageFailed) return;
      handler.removeCallbacks(slowLoad);
      hidePanel();
      flushCookies();
      if (playerDocument(Uri.parse(url))) {
        view.evaluateJavascript(
            "(" + remoteScript + ")(" + JSONObject.quote(getString(R.string.player_kind)) + ");",
            null);
      }
      immersive();
    }

    /**
     * Main-frame network errors become retryable failures, while errors on subresources are
     * ignored.
     */
    @Override
    public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error) {
      if (view != webView || !request.isForMainFrame()) return;
      fail(
          getString(R.string.offline_title),
          getString(R.string.offline_message),
          true);
    }

    @Override
    public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
      // Only status 400 and above fails. A 5xx status may retry automatically, but a 4xx such as
      // 404 does not.
      if (view != webView || !request.isForMainFrame() || response.getStatusCode() < 400) return;
      fail(
          getString(R.string.offline_title),
          getString(R.string.offline_message),
          response.getStatusCode() >= 500);
    }

    /**
     * Always cancels, so a certificate error never proceeds. A panel appears only when the failing
     * URL equals retryUrl, so errors on other resources stay silent.
     */
    @Override
    public void onReceivedSslError(
        WebView view, SslErrorHandler handler, SslError error) {
      handler.cancel();
      if (view == webView
          && error.getUrl() != null
          && error.getUrl().equals(retryUrl)) {
        fail(
            getString(R.string.secure_title),
            getString(R.string.secure_message),
            false);
      }
    }

    /**
     * Returning true keeps the app process alive after a renderer crash. The dead WebView is
     * destroyed and a non-retryable panel is shown; its Retry builds a new WebView through
     * loadPlayer.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (view == webView) {
        hideFullscreen();
        destroyWebView();
        fail(
            getString(R.string.renderer_title),
            getString(R.string.renderer_message),
            false);
      }
      return true;
    }
  }

  /**
   * Shows fullscreen custom views from the page over the WebView and denies every permission and
   * geolocation request.
   */
  private final class PlayerChrome extends WebChromeClient {
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // Refuses a second fullscreen request through its own callback while one is already showing.
      if (fullscreenView != null) {
        callback.onCustomViewHidden();
        return;
      }
      fullscreenView = view;
      fullscreenCallback = callback;
      hidePanel();
      // The WebView is made invisible rather than gone, so it keeps its layout while the custom
      // view covers it.
      if (webView != null) webView.setVisibility(View.INVISIBLE);
      root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      view.setKeepScreenOn(true);
      view.requestFocus();
      immersive();
    }

    @Override
    public void onHideCustomView() {
      hideFullscreen();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
      request.deny();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
        String origin, GeolocationPermissions.Callback callback) {
      callback.invoke(origin, false, false);
    }
  }
}
