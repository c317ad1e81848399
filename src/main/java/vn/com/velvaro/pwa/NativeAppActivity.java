/*
 * Hosts one locked-down WebView showing a web app from a single HTTPS origin and links that page
 * to native features: ticket-photo capture, file choosing, media permissions, blob file downloads
 * and an in-app updater. Navigation and sub-requests are filtered through trusted(). Off-origin
 * links go to an external browser, and captured photos are served back to the page under a
 * reserved path that shouldInterceptRequest answers locally. Page messages arrive through web
 * message listeners, are size-checked and handled on the UI thread, and results return as window
 * CustomEvents through evaluateJavascript. A capture is tracked by one pending id plus a bounded
 * set of finished ids, survives activity recreation through the saved Bundle, and is delivered
 * only when the same scanner page has finished loading.
 */
package vn.com.velvaro.pwa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are touched only on the UI thread; listener callbacks hop there with runOnUiThread.
 * The photo map and scannerActive are also read from the WebView's request-interception thread.
 */
public class NativeAppActivity extends Activity {
    /**
     * ORIGIN is the home URL base and the only allowed origin for both message listeners; HOST is
     * what trusted() compares against.
     */
    private static final String ORIGIN = "https://erp-cfc.io.vn";
    private static final String HOST = "erp-cfc.io.vn";
    /**
     * JavaScript object name of the ticket-capture listener, which is installed only in the
     * production flavor and removed again in onDestroy.
     */
    private static final String BRIDGE = "CfcProduction";
    /**
     * Reserved path on the origin: requests under it are answered by nativePhoto, link navigation
     * to it is blocked, and downloads from it are refused.
     */
    private static final String PHOTO_PREFIX = "/__cfc_native_ticket__/";
    /**
     * Matched in onActivityResult only after the updater and the file chooser have declined the
     * result.
     */
    private static final int CAMERA_REQUEST = 8241;
    private static final int FILE_REQUEST = 8242;
    /**
     * Ten minutes, 600000 ms. It bounds a pending request's age, a photo file's age and how long a
     * registered photo may be served.
     */
    private static final long PHOTO_TTL = 10L * 60L * 1000L;
    /**
     * 24 MiB, that is 25165824 bytes; validPhoto rejects larger files.
     */
    private static final long MAX_PHOTO_BYTES = 24L * 1024L * 1024L;

    private FrameLayout root;
    private WebView webView;
    private ProgressBar progress;
    private LinearLayout errorPanel;
    private TextView errorText;

    /**
     * Keyed by file name of the form "ticket-<uuid>.jpg". A concurrent map because nativePhoto
     * reads it off the UI thread.
     */
    private final Map<String, Photo> photos = new ConcurrentHashMap<>();
    /**
     * Insertion order lets rememberCompleted evict the oldest id once more than 32 are kept.
     */
    private final LinkedHashSet<String> completedRequests = new LinkedHashSet<>();
    /**
     * Id of the one capture in flight; null when idle. pendingPage is the scanner URL it started
     * on and pendingStarted its wall-clock start.
     */
    private String pendingRequest;
    private String pendingPage;
    private long pendingStarted;
    /**
     * A finished result held until the page is ready; dispatchPending emits it and clears it.
     */
    private Delivery delivery;
    /**
     * These two flags record which listeners were added, so onDestroy removes only those.
     */
    private boolean bridgeInstalled;
    private boolean genericBridgeInstalled;
    private NativeFileChooser fileChooser;
    private NativeMediaPermissions mediaPermissions;
    private NativeBlobDownloads blobDownloads;
    private NativeAppUpdater updater;
    /**
     * Set in onPageFinished for the current URL; cleared by page start, showError and renderer
     * loss. trustedActivePage and dispatchPending both require it.
     */
    private boolean pageReady;
    private boolean destroyed;
    /**
     * Volatile because nativePhoto reads it on the WebView's request thread while the UI thread
     * writes it.
     */
    private volatile boolean scannerActive;
    private boolean appResumed;
    /**
     * Marks that the next pause and resume come from an activity this class launched, so the
     * updater treats the return as internal rather than as a new foreground.
     */
    private boolean skipUpdateResume;
    /**
     * True when a pending capture came from the saved Bundle; onPageFinished drops it if no result
     * arrived by then.
     */
    private boolean restoredPending;
    /**
     * Starts true so the updater stays blocked until the page reports otherwise, or until a page
     * finishes with no generic bridge installed.
     */
    private boolean nativeBusy = true;
    /**
     * True at first launch and after a real stop, so the next resume calls updater.onForeground
     * exactly once.
     */
    private boolean updateForegroundPending = true;

    @Override @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle state) {
        // buildLayout must run before createWebView because the WebView is inserted into root; the
        // helpers are built first because WebView callbacks call them.
        super.onCreate(state); buildLayout(); cleanOldFiles();
        // Each helper gets the trustedActivePage gate and a callback that sets skipUpdateResume
        // before it launches an outside activity.
        mediaPermissions = new NativeMediaPermissions(this, this::trustedActivePage,
                () -> skipUpdateResume = true);
        fileChooser = new NativeFileChooser(this, this::trustedActivePage, mediaPermissions,
                () -> skipUpdateResume = true);
        // blobDownloads reports results through emitFile, which only fires while the page passes
        // the same gate.
        blobDownloads = new NativeBlobDownloads(this, this::trustedActivePage, this::emitFile);
        createWebView();
        updater = new NativeAppUpdater(this, this::canShowUpdater);
        if (state != null) {
            // Carries over whether the activity was inside an internal step when it was destroyed.
            skipUpdateResume = state.getBoolean("production.update.internalReturn");
            String id = state.getString("ticket.pending.id"); String page = state.getString("ticket.pending.page");
            long started = state.getLong("ticket.pending.started");
            // A restored capture must have a UUID id, a scanner page and a start time neither in
            // the future nor TTL old. Example: started 540000 ms ago is kept (under 600000);
            // started 660000 ms ago is dropped.
            if (validUuid(id) && isScanner(page)
                    && System.currentTimeMillis() - started >= 0L
                    && System.currentTimeMillis() - started < PHOTO_TTL) {
                pendingRequest = id; pendingPage = page; pendingStarted = started; restoredPending = true;
            }
            ArrayList<String> completed = state.getStringArrayList("ticket.completed");
            // Re-added through rememberCompleted so the 32-entry cap still holds after restore.
            if (completed != null) for (String value : completed)
                if (validUuid(value)) rememberCompleted(value);
            Bundle webState = state.getBundle("production.webview");
            String url = state.getString("production.url");
            // A non-null restoreState means the back/forward list came back, so loadHome is
            // skipped; any failure falls through to a fresh home load.
            if (webState != null && trusted(Uri.parse(url == null ? "" : url))
                    && webView.restoreState(webState) != null) return;
        }
        loadHome();
    }

    private void buildLayout() {
        // On API 30 and up the window draws edge to edge, and the root listener below pads content
        // away from bars, cutouts and the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        root = new FrameLayout(this); root.setBackgroundColor(Color.WHITE); setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Including ime makes the bottom padding grow when the keyboard opens, so the page
                // resizes above it.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Inset consumed here so the child views do not apply it a second time.
                return WindowInsets.CONSUMED;
            }
            // Older APIs expose only system window insets, which are applied and consumed the same
            // way.
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A 3 dp bar pinned to the top edge, above the WebView.
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        root.addView(progress, bar);
        // Covers the whole root, hidden until showError makes it visible.
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24)); errorPanel.setBackgroundColor(Color.WHITE); errorPanel.setVisibility(View.GONE);
        errorText = new TextView(this); errorText.setTextSize(18); errorText.setGravity(Gravity.CENTER); errorText.setTextColor(Color.rgb(25, 65, 48)); errorPanel.addView(errorText);
        Button retry = new Button(this); retry.setText("Thử lại");
        // Rebuilds the WebView if renderer loss removed it, then reloads the current URL if it
        // passes trusted(), otherwise the home page.
        retry.setOnClickListener(v -> {
            if (webView == null) createWebView();
            String current = webView.getUrl();
            webView.loadUrl(trusted(Uri.parse(current == null ? "" : current))
                    ? current : ORIGIN + "/mobile/management");
        });
        errorPanel.addView(retry);
        root.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void createWebView() {
        // Remote debugging of web contents stays off for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        // Index 0 places the WebView beneath the progress bar and the error panel, so both draw
        // over it.
        root.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        // File and content URLs are refused, and file pages get no cross-origin access.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Multiple windows on routes window.open and target=_blank through onCreateWindow;
        // automatic window opening is off, so script alone cannot open one.
        settings.setSupportMultipleWindows(true); settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(true);
        // Appends the build's native token and version name to the default user agent; downloads
        // reuse this exact string.
        settings.setUserAgentString(settings.getUserAgentString() + " " + BuildConfig.NATIVE_UA
                + "/" + BuildConfig.VERSION_NAME);
        CookieManager manager = CookieManager.getInstance(); manager.setAcceptCookie(true);
        // Only first-party cookies are kept for this WebView.
        manager.setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                // The bar is hidden once progress reaches 100.
                progress.setProgress(value); progress.setVisibility(value >= 100 ? View.GONE : View.VISIBLE);
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                mediaPermissions.onPermissionRequest(request);
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                mediaPermissions.onPermissionRequestCanceled(request);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                    WebChromeClient.FileChooserParams params) {
                return fileChooser.onShowFileChooser(view, cb, params);
            }
            @Override public boolean onCreateWindow(WebView view, boolean dialog,
                    boolean gesture, Message result) {
                // Popups are honoured only for a user gesture on a ready page that passes the
                // gate; the temporary WebView is never shown and only catches the first
                // navigation.
                if (!gesture || !trustedActivePage()) return false;
                WebView temp = new WebView(NativeAppActivity.this);
                temp.setWebViewClient(new WebViewClient() {
                    private boolean route(Uri destination) {
                        // An about: URL such as about:blank is allowed to load inside the
                        // temporary view so the real destination can follow; other URLs are routed
                        // and the temporary view destroyed.
                        if (destination == null || "about".equals(destination.getScheme()))
                            return false;
                        // URLs passing trusted() open in the main WebView, other https URLs go to
                        // the browser, and any other scheme is dropped.
                        if (trusted(destination)) webView.loadUrl(destination.toString());
                        else if ("https".equalsIgnoreCase(destination.getScheme()))
                            openExternal(destination);
                        temp.destroy(); return true;
                    }
                    @Override public boolean shouldOverrideUrlLoading(WebView v,
                            WebResourceRequest request) { return route(request.getUrl()); }
                    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        return route(Uri.parse(url));
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(temp); result.sendToTarget();
                return true;
            }
        });
        webView.setDownloadListener((url, agent, disposition, mime, length) -> {
            Uri download = Uri.parse(url == null ? "" : url);
            // Files under the photo prefix are never handed to the download manager.
            if (trusted(download) && !download.getPath().startsWith(PHOTO_PREFIX)) {
                download(download, disposition, mime);
                // After the hand-off the current page is marked ready again, the bar hidden and
                // the ready event re-sent, so page features gated on pageReady keep working.
                if (webView != null && trusted(Uri.parse(webView.getUrl() != null
                        ? webView.getUrl() : ""))) {
                    pageReady = true; progress.setVisibility(View.GONE);
                    webView.evaluateJavascript("window.dispatchEvent(new Event('cfc-native-app-ready'));", null);
                }
            } else toast("Chỉ tải tệp từ ERP qua HTTPS.");
        });
        // Without listener support neither bridge exists, and onPageFinished then clears
        // nativeBusy itself.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            if ("production".equals(BuildConfig.FLAVOR)) WebViewCompat.addWebMessageListener(webView, BRIDGE,
                    Collections.singleton(ORIGIN), (view, message, source, mainFrame, reply) -> {
                // Only main-frame string messages whose source passes trusted() are accepted, on
                // top of the origin rule given to the listener.
                if (!mainFrame || !trusted(source) || message.getType() != WebMessageCompat.TYPE_STRING) return;
                String data = message.getData();
                // The 4096 limit is checked on both characters and UTF-8 bytes; 2000 characters
                // that each take three bytes give 6000 bytes and are dropped.
                if (data == null || data.length() > 4096 || data.getBytes(StandardCharsets.UTF_8).length > 4096) return;
                runOnUiThread(() -> handleBridge(view, data));
            });
            // Recorded only when the production listener was actually added.
            bridgeInstalled = "production".equals(BuildConfig.FLAVOR);
            // The generic bridge carries file payloads, so it allows up to 400000 characters and
            // bytes.
            WebViewCompat.addWebMessageListener(webView, "CfcAndroid",
                    Collections.singleton(ORIGIN), (view, message, source, mainFrame, reply) -> {
                if (!mainFrame || !trusted(source) || message.getType() != WebMessageCompat.TYPE_STRING) return;
                String data = message.getData();
                if (data == null || data.length() > 400000 || data.getBytes(StandardCharsets.UTF_8).length > 400000) return;
                runOnUiThread(() -> handleAppBridge(view, data));
            });
            genericBridgeInstalled = true;
        }
    }

    private void loadHome() {
        String homeUrl = ORIGIN + "/mobile/management";
        // Guards against a home URL that would fail trusted() and be refused by the page filters.
        if (!trusted(Uri.parse(homeUrl)))
            throw new IllegalStateException("App home must use the ERP HTTPS origin");
        webView.loadUrl(homeUrl);
    }

    /**
     * Shared gate for the helpers and the updater: activity alive and resumed, WebView present,
     * page finished, and current URL passing trusted().
     */
    private boolean trustedActivePage() {
        return !destroyed && appResumed && webView != null && pageReady
                && trusted(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()));
    }

    /**
     * Routes generic messages: "app.state" with a boolean busy updates nativeBusy and pokes the
     * updater, small "app.settings" messages go to handleBridge, and any "file." type goes to
     * blobDownloads.
     */
    private void handleAppBridge(WebView source, String messageData) {
        if (source != webView || !trustedActivePage()) return;
        try {
            JSONObject message = new JSONObject(messageData);
            // optString gives an empty string when type is missing, so startsWith below never sees
            // null.
            String type = message.optString("type");
            if ("app.state".equals(type) && message.opt("busy") instanceof Boolean
                    && messageData.length() < 4096) {
                nativeBusy = message.getBoolean("busy");
                if (updater != null) updater.onSafePageAvailable();
            } else if ("app.settings".equals(type)
                    && messageData.length() < 4096) handleBridge(source, messageData);
            else if (type.startsWith("file.")) blobDownloads.handle(message);
        } catch (JSONException ignored) {}
    }

    private void emitFile(JSONObject detail) {
        if (!trustedActivePage()) return;
        // U+2028 and U+2029 are escaped because older JavaScript engines treat them as line breaks
        // inside the injected script, which would break the string.
        String json = detail.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('cfc-native-app-file',{detail:" + json + "}));", null);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Permission results are forwarded so the media helper can answer its pending web request.
        if (mediaPermissions != null) mediaPermissions.onRequestPermissionsResult(request, permissions, results);
    }

    private void handleBridge(WebView source, String messageData) {
        // Unlike handleAppBridge, this path does not require pageReady or a resumed activity, only
        // the current WebView on a URL passing trusted().
        if (destroyed || source != webView || !trusted(Uri.parse(source.getUrl() == null ? "" : source.getUrl()))) return;
        try {
            JSONObject message = new JSONObject(messageData);
            Object rawRequestId = message.opt("requestId");
            Object rawAction = message.opt("type");
            if ("app.settings".equals(rawAction) && isAppPage(source.getUrl())) {
                // skipUpdateResume is set before launching so the return counts as internal; it is
                // reset if no settings screen exists.
                try { skipUpdateResume = true; startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null))); }
                catch (ActivityNotFoundException ignored) { skipUpdateResume = false; toast("Chưa mở được cài đặt ứng dụng."); }
                return;
            }
            // Capture needs a scanner page, a string requestId that is a UUID, and the type
            // "ticket.capture"; anything else is ignored silently.
            if (!isScanner(source.getUrl()) || !(rawRequestId instanceof String)
                    || !validUuid((String) rawRequestId) || !"ticket.capture".equals(rawAction)) return;
            // A missing mode means camera; a present mode that is null or not "camera" or
            // "library", for example "video", gets an error event.
            String id = (String) rawRequestId; Object rawMode = message.has("mode") ? message.opt("mode") : "camera";
            if (!(rawMode instanceof String) || (!"camera".equals(rawMode) && !"library".equals(rawMode))) {
                emit(new Delivery(id, "error", null, false, "Cách chọn ảnh chưa hợp lệ.")); return;
            }
            // A stale pending capture, older than TTL or started in the future after a clock
            // change, is retired into the finished set.
            if (pendingRequest != null && (System.currentTimeMillis() - pendingStarted >= PHOTO_TTL
                    || System.currentTimeMillis() < pendingStarted)) { rememberCompleted(pendingRequest); clearPending(); }
            // One capture at a time: a repeat of the same id is ignored, a different id gets an
            // error while one is open.
            if (pendingRequest != null) {
                if (!pendingRequest.equals(id)) emit(new Delivery(id, "error", null, false, "Một phiếu đang mở camera hoặc thư viện ảnh."));
                return;
            }
            // A finished id cannot be replayed.
            if (completedRequests.contains(id)) {
                emit(new Delivery(id, "error", null, false, "Yêu cầu đã kết thúc. Hãy chọn chụp phiếu mới.")); return;
            }
            // Starting a capture deletes earlier photos and records the page, which sameScanner
            // later compares before delivering.
            clearPhotos(); pendingRequest = id; pendingPage = source.getUrl(); pendingStarted = System.currentTimeMillis();
            Intent camera = createTicketCameraIntent();
            // With the default createTicketCameraIntent the request ends at once with an error
            // result.
            if (camera == null) {
                finishRequest(new Delivery(id, "error", null, false, "?ng d?ng n?y ch?a c? c?ng ?o?n qu?t phi?u s?n xu?t."));
                return;
            }
            // The id travels with the intent so the returned result can be matched to this
            // request.
            camera.putExtra("native.ticket.requestId", id); camera.putExtra("native.ticket.mode", (String) rawMode);
            try { skipUpdateResume = true; startActivityForResult(camera, CAMERA_REQUEST); }
            catch (ActivityNotFoundException | SecurityException ignored) {
                skipUpdateResume = false;
                finishRequest(new Delivery(id, "error", null, false, "Chưa mở được camera. Hãy thử lại."));
            }
        } catch (JSONException ignored) {}
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Result codes are offered first to the updater, then to the file chooser; a result the
        // updater takes also marks the resume as internal.
        if (updater != null && updater.onActivityResult(request, result, data)) {
            skipUpdateResume = true; return;
        }
        if (fileChooser != null && fileChooser.onActivityResult(request, result, data)) return;
        if (request != CAMERA_REQUEST) return;
        // With no capture in flight any returned photo file is deleted.
        String id = pendingRequest; if (id == null) { discardReturnedFile(data); return; }
        String requested = data == null ? null : data.getStringExtra("native.ticket.requestId");
        // A result echoing a different id is discarded while the current capture stays pending.
        if (requested != null && !id.equals(requested)) { discardReturnedFile(data); return; }
        // If the page left the scanner page the capture started on, the file and the pending state
        // are both dropped.
        if (webView == null || !sameScanner(pendingPage, webView.getUrl())) {
            discardReturnedFile(data); clearPending(); return;
        }
        // Cancellation is reported even without an echoed id; a successful result must echo it,
        // checked next.
        if (result != RESULT_OK) { finishRequest(new Delivery(id, "cancelled", null, false, "Đã hủy chọn ảnh phiếu.")); return; }
        try {
            if (!id.equals(requested)) throw new IOException("Unbound camera result");
            // The returned path must pass validPhoto, otherwise the photo is rejected as invalid.
            File file = validPhoto(data == null ? null : data.getStringExtra("native.ticket.path"));
            if (file == null) throw new IOException("Invalid native photo");
            // Registration makes the file available to nativePhoto.
            photos.put(file.getName(), new Photo(file));
            String reason = data.getStringExtra("native.ticket.reason");
            if (reason == null) reason = "";
            // Reason text is cut to at most 300 characters.
            reason = reason.substring(0, Math.min(300, reason.length()));
            // The URL is a path under the reserved prefix, so the page fetches it from its own
            // origin and shouldInterceptRequest serves it.
            finishRequest(new Delivery(id, "photo", PHOTO_PREFIX + file.getName(), data.getBooleanExtra("native.ticket.cropped", false), reason));
        } catch (IOException | RuntimeException ignored) {
            discardReturnedFile(data);
            finishRequest(new Delivery(id, "error", null, false, "Chưa nhận được ảnh phiếu hợp lệ. Hãy chụp lại."));
        }
    }

    /**
     * Results for an id that is no longer pending are dropped.
     */
    private void finishRequest(Delivery result) {
        if (!result.id.equals(pendingRequest)) return;
        delivery = result; dispatchPending();
    }

    private void dispatchPending() {
        // Waits until the page is ready; onResume and onPageFinished call this again later.
        if (delivery == null || !pageReady || webView == null) return;
        // If the id changed or the WebView left the original scanner page, the result is
        // discarded.
        if (!delivery.id.equals(pendingRequest) || !sameScanner(pendingPage, webView.getUrl())) {
            clearPending(); return;
        }
        // State is cleared and the id remembered before emitting, so a replay of the same request
        // is refused.
        Delivery result = delivery; clearPending(); rememberCompleted(result.id); emit(result);
    }

    private void emit(Delivery result) {
        // Events go only to a scanner page; otherwise they are silently lost.
        if (destroyed || isFinishing() || webView == null || !validUuid(result.id) || !isScanner(webView.getUrl())) return;
        try {
            JSONObject detail = new JSONObject(); detail.put("requestId", result.id); detail.put("status", result.status);
            detail.put("cropped", result.cropped); detail.put("reason", result.reason);
            // url is present only for photo results.
            if (result.url != null) detail.put("url", result.url);
            String json = detail.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('cfc-native-ticket',{detail:" + json + "}));", null);
        } catch (JSONException ignored) {}
    }

    /**
     * Serves a registered photo to the scanner page. Example path:
     * "/__cfc_native_ticket__/ticket-<uuid>.jpg", whose tail must be a known photo name.
     */
    private WebResourceResponse nativePhoto(Uri uri, String method) {
        String path = uri.getPath(); String name = path.substring(PHOTO_PREFIX.length());
        // Only a plain GET while a scanner page is active; a query, a fragment or any
        // percent-encoding in the path gives 404.
        if (!"GET".equals(method) || !scannerActive || uri.getEncodedQuery() != null || uri.getEncodedFragment() != null
                || !path.equals(uri.getEncodedPath()) || !validPhotoName(name))
            return response(404, "Not Found", "text/plain", null);
        Photo photo = photos.get(name); if (photo == null) return response(404, "Not Found", "text/plain", null);
        try {
            // A photo expires TTL after registration on the monotonic clock, and is revalidated on
            // disk each time; failures delete it.
            if (SystemClock.elapsedRealtime() >= photo.expires || validPhoto(photo.file.getPath()) == null) {
                photos.remove(name); photo.file.delete(); return response(404, "Not Found", "text/plain", null);
            }
            // The open stream is handed to the WebView, which reads the body from it.
            return response(200, "OK", "image/jpeg", new FileInputStream(photo.file));
        } catch (IOException error) { return response(404, "Not Found", "text/plain", null); }
    }

    /**
     * Every local response forbids caching and sniffing; text responses declare UTF-8, JPEG
     * responses no charset, and a missing stream becomes an empty body.
     */
    private WebResourceResponse response(int status, String reason, String type, FileInputStream stream) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store, private, max-age=0"); headers.put("Pragma", "no-cache");
        headers.put("Expires", "0"); headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(type, "image/jpeg".equals(type) ? null : "UTF-8", status, reason, headers,
                stream == null ? new ByteArrayInputStream(new byte[0]) : stream);
    }

    private File validPhoto(String path) throws IOException {
        // Canonical paths resolve links and dot segments, so the file must sit directly in
        // cache/native-tickets.
        if (path == null) return null; File directory = new File(getCacheDir(), "native-tickets").getCanonicalFile();
        File candidate = new File(path).getCanonicalFile();
        // Age uses wall-clock modification time: up to 60 s in the future is tolerated, older than
        // TTL is rejected. A file written 300000 ms ago passes.
        long age = System.currentTimeMillis() - candidate.lastModified();
        if (!directory.equals(candidate.getParentFile()) || !validPhotoName(candidate.getName()) || !candidate.isFile()
                || candidate.length() <= 2 || candidate.length() > MAX_PHOTO_BYTES
                || age < -60000L || age > PHOTO_TTL) return null;
        try (FileInputStream stream = new FileInputStream(candidate)) {
            // The first two bytes must be the JPEG start-of-image marker.
            if (stream.read() != 0xff || stream.read() != 0xd8) return null; } return candidate;
    }

    private void discardReturnedFile(Intent data) {
        // Deletes only a file that passes validPhoto; any error is ignored.
        try { File file = validPhoto(data == null ? null : data.getStringExtra("native.ticket.path")); if (file != null) file.delete(); }
        catch (IOException | RuntimeException ignored) {}
    }

    private void cleanOldFiles() {
        // listFiles returns null when the directory is missing, so nothing is deleted.
        File[] files = new File(getCacheDir(), "native-tickets").listFiles(); if (files == null) return;
        // Only files named like photos and older than TTL are deleted.
        for (File file : files) if (validPhotoName(file.getName()) && System.currentTimeMillis() - file.lastModified() > PHOTO_TTL) file.delete();
    }

    private void clearPhotos() {
        // Deletes every registered photo, then any stale leftovers on disk.
        for (Photo photo : photos.values()) photo.file.delete(); photos.clear(); cleanOldFiles();
    }

    private void clearPending() { pendingRequest = pendingPage = null; pendingStarted = 0L; delivery = null; restoredPending = false; }
    /**
     * Keeps at most 32 ids; adding a 33rd removes the oldest.
     */
    private void rememberCompleted(String id) { completedRequests.add(id); while (completedRequests.size() > 32) completedRequests.remove(completedRequests.iterator().next()); }

    private void cancelFileChooser() { if (fileChooser != null) fileChooser.cancel(); }

    private void addContentUri(ArrayList<Uri> uris, Uri uri) {
        // Only content URIs are accepted, up to 20 per list.
        if (uri != null && "content".equals(uri.getScheme()) && uris.size() < 20) uris.add(uri);
    }

    /**
     * Requires https, the exact host ignoring case, no user info and the default port; a URL on
     * port 8443 or with "user@" fails.
     */
    static boolean trusted(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Scanner pages exist only in the production flavor, under either path with or without the
     * /use prefix.
     */
    private static boolean isScanner(String url) {
        if (url == null) return false; Uri uri = Uri.parse(url); String path = uri.getPath();
        // Path must equal its encoded form, so any percent-encoded path is rejected.
        return "production".equals(BuildConfig.FLAVOR) && trusted(uri) && path != null && path.equals(uri.getEncodedPath())
                && ("/mobile/production/scan".equals(path) || "/use/mobile/production/scan".equals(path));
    }

    private static boolean isAppPage(String url) {
        if (url == null) return false; Uri uri = Uri.parse(url); String path = uri.getPath();
        if (!trusted(uri) || path == null || !path.equals(uri.getEncodedPath())) return false;
        // Strips the /use prefix; "/use/mobile/management/x" becomes "/mobile/management/x" and
        // matches, "/mobile/managementx" does not.
        if (path.startsWith("/use/")) path = path.substring(4);
        return path.equals("/mobile/management") || path.startsWith("/mobile/management/");
    }

    private static boolean sameScanner(String left, String right) {
        if (!isScanner(left) || !isScanner(right)) return false;
        // Fragments are ignored but the query must match; "?a=1#x" and "?a=1#y" count as the same
        // scanner.
        return Uri.parse(left).buildUpon().fragment(null).build().equals(Uri.parse(right).buildUpon().fragment(null).build());
    }

    /**
     * The updater may show only when the page is active and idle, with no capture, file choice,
     * permission prompt or blob download pending, on an allowed location.
     */
    private boolean canShowUpdater() {
        return trustedActivePage() && !nativeBusy && pendingRequest == null && !fileChooser.isPending()
                && !mediaPermissions.hasPending() && !blobDownloads.hasPending()
                && isSafeUpdateLocation(webView.getUrl());
    }

    static boolean isSafeUpdateLocation(String url) {
        if (url == null) return false; Uri uri = Uri.parse(url); if (!trusted(uri)) return false;
        String path = uri.getPath(); if (path == null || !path.equals(uri.getEncodedPath())) return false;
        if (path.startsWith("/use/")) path = path.substring(4);
        // A repeated view parameter, such as view=a&view=b, rejects the location.
        List<String> views = uri.getQueryParameters("view"); if (views.size() > 1) return false;
        String view = views.isEmpty() ? "" : views.get(0);
        // Production allows the home page and lookup pages with no view or view=lookup;
        // "/use/mobile/management/lookup?view=lookup" passes.
        if ("production".equals(BuildConfig.FLAVOR))
            return (view.isEmpty() || "lookup".equals(view)) && (path.equals("/mobile/management")
                    || path.equals("/mobile/management/lookup") || path.startsWith("/mobile/management/lookup/"));
        // Warehouse allows the home, wood and iron pages with no view, stock or history.
        if ("warehouse".equals(BuildConfig.FLAVOR))
            return (view.isEmpty() || "stock".equals(view) || "history".equals(view))
                    && (path.equals("/mobile/management") || path.equals("/mobile/management/wood")
                    || path.equals("/mobile/management/iron"));
        // Other flavors allow the home page; the wood and iron pages are added only for the
        // management flavor.
        return (view.isEmpty() || "lookup".equals(view)) && (path.equals("/mobile/management")
                || "management".equals(BuildConfig.FLAVOR) && (path.equals("/mobile/management/wood")
                || path.equals("/mobile/management/iron")));
    }

    private static boolean validUuid(String value) {
        // The pattern matches any case, and parsing back to a UUID must give the same text
        // ignoring case.
        return value != null && value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                && UUID.fromString(value).toString().equalsIgnoreCase(value);
    }

    private static boolean validPhotoName(String value) {
        // The part between the 7-character prefix and the 4-character suffix must be a UUID.
        return value != null && value.startsWith("ticket-") && value.endsWith(".jpg") && validUuid(value.substring(7, value.length() - 4));
    }

    private void openExternal(Uri uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme())) return;
        // BROWSABLE limits the handler to apps that accept links opened from a browser.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException ignored) { toast("Thiết bị chưa có trình duyệt để mở đường dẫn này."); }
    }

    private void download(Uri uri, String disposition, String mime) {
        // Both the file URL and the current page must pass trusted().
        if (webView == null || !trusted(uri) || !trusted(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) return;
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) { toast("Thiết bị chưa có trình quản lý tải về."); return; }
        // Path separators, reserved and control characters become "_" and leading dots are
        // removed; a guessed name "../a.pdf" would become "_a.pdf".
        String filename = URLUtil.guessFileName(uri.toString(), disposition, mime)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^\\.+", "");
        // An empty name falls back to a default; longer than 120 characters keeps the last 120 so
        // the extension survives.
        if (filename.isEmpty()) filename = "erp-download"; if (filename.length() > 120)
            filename = filename.substring(filename.length() - 120);
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The download runs outside the WebView, so its session cookie and user agent are
            // copied onto the request.
            String cookie = CookieManager.getInstance().getCookie(uri.toString());
            if (cookie != null && !cookie.isEmpty()) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
            // The MIME type is passed on only in plain type/subtype form.
            if (mime != null && mime.matches("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+")) request.setMimeType(mime);
            request.setTitle(filename).setDescription("Tệp xuất từ ERP");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // A random UUID prefix keeps repeated downloads from overwriting one another in the
            // app's external Downloads folder.
            request.setAllowedOverRoaming(false); request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, UUID.randomUUID() + "-" + filename);
            manager.enqueue(request); toast("Đã bắt đầu tải tệp ERP.");
        } catch (RuntimeException error) { toast("Chưa tải được tệp. Hãy kiểm tra mạng và thử lại."); }
    }

    private void showError(String message) {
        // Clearing pageReady and scannerActive stops bridge gates and photo serving until a page
        // finishes again.
        pageReady = false; scannerActive = false; progress.setVisibility(View.GONE); errorText.setText(message); errorPanel.setVisibility(View.VISIBLE);
    }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * With density 2.75, dp(3) is round(8.25), which is 8 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override protected void onSaveInstanceState(Bundle state) {
        // WebView history is saved only when the current URL passes trusted(), matching the check
        // on restore.
        if (webView != null && trusted(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
            Bundle webState = new Bundle(); webView.saveState(webState);
            state.putBundle("production.webview", webState); state.putString("production.url", webView.getUrl());
        }
        if (pendingRequest != null) {
            state.putString("ticket.pending.id", pendingRequest);
            state.putString("ticket.pending.page", pendingPage); state.putLong("ticket.pending.started", pendingStarted);
        }
        state.putStringArrayList("ticket.completed", new ArrayList<>(completedRequests));
        // Same internal-step test as onResume, saved so a recreated activity still treats its
        // first resume as internal.
        boolean internalReturn = skipUpdateResume || pendingRequest != null
                || (fileChooser != null && fileChooser.isPending())
                || (mediaPermissions != null && mediaPermissions.hasPending())
                || (updater != null && updater.isExternalStep());
        state.putBoolean("production.update.internalReturn", internalReturn);
        super.onSaveInstanceState(state);
    }

    @Override protected void onResume() {
        // Evaluated before super.onResume and before skipUpdateResume is reset at the end.
        boolean internalReturn = skipUpdateResume || pendingRequest != null
                || (fileChooser != null && fileChooser.isPending())
                || (mediaPermissions != null && mediaPermissions.hasPending())
                || (updater != null && updater.isExternalStep());
        super.onResume(); appResumed = true; if (webView != null) webView.onResume();
        // Delivers a result that arrived while paused.
        dispatchPending();
        if (updater != null) {
            // Exactly one updater call per resume: internal return, first resume after a real
            // stop, or a resume within the same foreground.
            if (internalReturn) {
                updateForegroundPending = false; updater.onResumeInternal();
            } else if (updateForegroundPending) {
                updateForegroundPending = false; updater.onForeground();
            } else updater.onResumeSameForeground();
        } skipUpdateResume = false;
    }
    /**
     * Cookies are flushed to storage on every pause.
     */
    @Override protected void onPause() { appResumed = false; if (updater != null) updater.onPause(); if (webView != null) webView.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onStop() {
        // While an internal step is under way the stop is not a leave, so the flag is kept for the
        // matching resume; a real stop outside a configuration change arms the foreground call.
        if (skipUpdateResume || pendingRequest != null || (fileChooser != null && fileChooser.isPending())
                || (mediaPermissions != null && mediaPermissions.hasPending())
                || (updater != null && updater.isExternalStep())) skipUpdateResume = true;
        else if (!isChangingConfigurations()) updateForegroundPending = true; super.onStop();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (updater != null) updater.onWindowFocusChanged(focused);
    }

    /**
     * Goes back in WebView history first, and finishes the activity only when there is none.
     */
    @Override public void onBackPressed() { if (webView != null && webView.canGoBack()) webView.goBack(); else finish(); }

    @Override protected void onDestroy() {
        // destroyed is set first so gated callbacks that still arrive do nothing.
        destroyed = true; cancelFileChooser(); clearPhotos(); clearPending();
        if (mediaPermissions != null) mediaPermissions.destroy();
        if (fileChooser != null) fileChooser.destroy();
        if (blobDownloads != null) blobDownloads.destroy();
        if (updater != null) { updater.destroy(); updater = null; }
        if (webView != null) {
            if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                WebViewCompat.removeWebMessageListener(webView, BRIDGE);
            if (genericBridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                WebViewCompat.removeWebMessageListener(webView, "CfcAndroid");
            // The WebView is detached before destroy, then the field is cleared so later checks
            // see no view.
            root.removeView(webView); webView.destroy(); webView = null;
        } super.onDestroy();
    }

    /** Subclasses may supply the ticket camera intent; none by default. */
    protected Intent createTicketCameraIntent() {
        return null;
    }

    /**
     * Keeps the WebView on the origin and answers the reserved photo path locally.
     */
    private final class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // URLs passing trusted() load in place, except the photo path; anything else is
            // blocked and opened externally only for a main-frame https link from a gesture.
            Uri uri = request.getUrl(); if (trusted(uri) && !uri.getPath().startsWith(PHOTO_PREFIX)) return false;
            if (request.isForMainFrame() && request.hasGesture() && "https".equalsIgnoreCase(uri.getScheme())) openExternal(uri); return true;
        }
        @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The legacy overload only checks trusted().
            return !trusted(Uri.parse(url));
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Sub-frame or resource requests off the origin load normally for https, data and
            // blob; other schemes, and any main frame off the origin, get a 403.
            if (!trusted(uri)) {
                String scheme = uri.getScheme();
                if (!request.isForMainFrame() && ("https".equalsIgnoreCase(scheme)
                        || "data".equalsIgnoreCase(scheme)
                        || "blob".equalsIgnoreCase(scheme))) return null;
                return response(403, "Blocked", "text/plain", null);
            }
            // Requests under the photo prefix are answered by nativePhoto; all others load from
            // the network.
            return uri.getPath().startsWith(PHOTO_PREFIX)
                    ? nativePhoto(uri, request.getMethod()) : null;
        }
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Each new page clears readiness and busy state and cancels helper requests before any
            // check.
            pageReady = false; nativeBusy = true; scannerActive = isScanner(url); mediaPermissions.cancel(); fileChooser.cancel(); blobDownloads.cancel();
            // A main page failing trusted() is stopped and replaced by the error panel.
            if (!trusted(Uri.parse(url))) { view.stopLoading(); showError("Không mở đường dẫn ngoài ERP trong ứng dụng."); return; }
            // Returning to the scanner page a capture began on keeps the capture and its photos;
            // any other page clears them.
            errorPanel.setVisibility(View.GONE); if (scannerActive && (pendingRequest == null || sameScanner(pendingPage, url))) return;
            clearPending(); clearPhotos();
        }
        @Override public void onPageFinished(WebView view, String url) {
            // Ignored for an old WebView, a URL failing trusted(), or an intermediate URL after a
            // redirect.
            if (webView != view || !trusted(Uri.parse(url)) || !url.equals(view.getUrl())) return;
            // Without the generic bridge the page cannot report busy, so busy is cleared here.
            pageReady = true; scannerActive = isScanner(url); if (!genericBridgeInstalled) nativeBusy = false;
            view.evaluateJavascript("window.dispatchEvent(new Event('cfc-native-app-ready'));", null);
            // A restored capture with no result by first load is retired so it cannot be delivered
            // late or replayed.
            if (restoredPending && delivery == null) { if (pendingRequest != null) rememberCompleted(pendingRequest); clearPending(); }
            dispatchPending(); if (updater != null) updater.onSafePageAvailable();
        }
        @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Same-document navigations also give the updater a chance to check the new location.
            if (pageReady && view == webView && updater != null) updater.onSafePageAvailable();
        }
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load.
            handler.cancel(); showError("Chưa xác minh được kết nối HTTPS của ERP. Hãy kiểm tra mạng và ngày giờ thiết bị.");
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures replace the page; failed resources are ignored.
            if (request.isForMainFrame()) showError("Chưa kết nối được ERP. Hãy kiểm tra mạng rồi thử lại.");
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame() && response.getStatusCode() >= 400) showError("ERP chưa mở được trang này. Hãy thử lại.");
        }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Renderer loss cancels all native work, then the dead view is removed; returning true
            // keeps the app running, and Retry builds a new WebView.
            mediaPermissions.cancel(); fileChooser.cancel(); blobDownloads.cancel(); clearPending(); clearPhotos(); scannerActive = false; pageReady = false;
            root.removeView(view); view.destroy(); if (webView == view) webView = null;
            showError("Trang ERP đã tạm dừng. Nhấn Thử lại để mở lại."); return true;
        }
    }

    /**
     * Expiry uses elapsedRealtime so wall-clock changes cannot extend or cut short how long a
     * photo is served.
     */
    private static final class Photo { final File file; final long expires; Photo(File file) { this.file = file; expires = SystemClock.elapsedRealtime() + PHOTO_TTL; } }
    /**
     * status is "photo", "cancelled" or "error"; url is null except for a photo result.
     */
    private static final class Delivery { final String id, status, url, reason; final boolean cropped; Delivery(String id, String status, String url, boolean cropped, String reason) { this.id=id; this.status=status; this.url=url; this.cropped=cropped; this.reason=reason; } }
}
