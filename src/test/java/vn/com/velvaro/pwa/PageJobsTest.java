/*
 * Tests the activity's page handling by calling its WebView clients directly with hand-built
 * requests and reading the results from Robolectric shadows. It covers link routing and blocked
 * requests, pop-up windows folded back into the main view, the error panel and retry, recovery
 * after a renderer crash, back navigation, recreation, ERP downloads through DownloadManager, and
 * the file chooser with its document picker and camera. Each test starts on the ERP home page
 * after it has finished loading, and keeps the controller so one test can recreate the activity.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.Manifest;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import vn.com.velvaro.pwa.stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * The home page the activity loads; ERP links in these tests extend this prefix.
     */
    private static final String HOME = "https://erp-cfc.io.vn/mobile/management";
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView view;
    private WebViewClient client;

    @Before
    public void startOnTheErpPage() throws Exception {
        controller = Launcher.launch();
        activity = controller.get();
        view = Launcher.webView(activity);
        Launcher.finishPage(view);
        // The main view's client is captured once; a pop-up view has a client of its own, read
        // separately.
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * Only the URL, main-frame flag and gesture flag vary. Every request is a GET with no headers
     * and is never a redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void navigationLoadsErpLinksInPlaceAndRoutesTheRest() throws Exception {
        // An https ERP link below home returns false, so the WebView loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(view, request(HOME + "/wood", true, true)));

        // A link to another site returns true and is handed to a browsable ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/help", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/help", browser.getDataString());
        // Plain http to the ERP host is also taken over, but nothing is started: the link is
        // neither loaded nor sent out.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://erp-cfc.io.vn/x", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A main-frame request to another site without a gesture gets a 403 with an empty body;
        // read() returning -1 shows the body has no bytes.
        WebResourceResponse blocked = client.shouldInterceptRequest(view,
                request("https://example.org/", true, false));
        assertEquals(403, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());
        // A sub-resource from another host returns null, which lets the WebView fetch it normally.
        assertNull(client.shouldInterceptRequest(view, request("https://cdn.example.org/a.js", false, false)));

        // The transport and message stand for the renderer asking for a new window; onCreateWindow
        // must put a pop-up view into the transport.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message result = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, result));
        WebView popup = transport.getWebView();
        // The pop-up's first navigation is taken over and loaded in the main view, and the
        // activity keeps the same main view.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,
                request(HOME + "/iron", true, true)));
        assertEquals(HOME + "/iron", view.getUrl());
        assertEquals(view, Launcher.webView(activity));
    }

    @Test
    public void errorsShowThePanelAndRetryLoadsThePageAgain() {
        // A host-lookup failure on the main frame shows the connection panel with its message.
        client.onReceivedError(view, request(HOME, true, false), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals("Chưa kết nối được ERP. Hãy kiểm tra mạng rồi thử lại.", Launcher.errorShown(activity));

        // Runs the shadow's successful page-load callbacks before the retry button is pressed.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        Launcher.retryButton(activity).performClick();
        Launcher.idle();
        assertEquals(HOME, view.getUrl());
        assertNull(Launcher.errorShown(activity));

        // Returning true tells the WebView the app handled the crash. The app then drops its view
        // (webView becomes null) and shows the paused-page panel.
        assertTrue(client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals("Trang ERP đã tạm dừng. Nhấn Thử lại để mở lại.", Launcher.errorShown(activity));
        assertNull(Launcher.webView(activity));
        // Retry after a crash builds a new WebView rather than reusing the dead one, and loads
        // home in it.
        Launcher.retryButton(activity).performClick();
        WebView fresh = Launcher.webView(activity);
        assertNotSame(view, fresh);
        assertEquals(HOME, fresh.getUrl());
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        // With history, back calls goBack once and the activity stays open.
        shadowOf(view).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history, back finishes the activity.
        shadowOf(view).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheErpPage() {
        // The renderer's part: a link in the page moved it to another ERP page.
        shadowOf(view).pushEntryToHistory(HOME);
        // The pushed entries make the wood page current; after recreate, the new activity's view
        // opens that page, not home.
        shadowOf(view).pushEntryToHistory(HOME + "/wood");
        controller.recreate();
        assertEquals(HOME + "/wood", Launcher.webView(controller.get()).getUrl());
    }

    @Test
    public void erpDownloadsGoToDownloadManagerAndOthersAreRefused() {
        // A cookie set for the ERP host must be copied into the DownloadManager request, along
        // with the view's user agent.
        CookieManager.getInstance().setCookie("https://erp-cfc.io.vn", "session=abc");
        // The content-disposition name has a colon. The title becomes "bao cao_12.csv", and the
        // destination path ends with "-" plus that cleaned name.
        shadowOf(view).getDownloadListener().onDownloadStart(HOME + "/export", "agent",
                "attachment; filename=\"bao cao:12.csv\"", "text/csv", 12);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request enqueued = downloads.getRequest(0);
        List<Pair<String, String>> headers = shadowOf(enqueued).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", view.getSettings().getUserAgentString())));
        assertEquals("bao cao_12.csv", shadowOf(enqueued).getTitle().toString());
        assertTrue(shadowOf(enqueued).getDestination().getPath().endsWith("-bao cao_12.csv"));

        // A download from another site enqueues nothing more and shows a toast instead.
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.org/a.csv", "agent",
                null, "text/csv", 12);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Chỉ tải tệp từ ERP qua HTTPS.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the page's file input and returns the box its result lands in. */
    private Uri[][] choose(int mode, String... accept) {
        // A one-element array lets the lambda store the result; it stays null until the callback
        // fires.
        Uri[][] chosen = {null};
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // createIntent returns null and the title and filename hint are null, so the app's answer
        // depends only on the mode and accept types.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        return chosen;
    }

    @Test
    public void chooserReturnsPickedDocumentsButNotTheAppsOwnFiles() {
        // Item 1 of the chooser dialog is the document picker; the next test uses item 0 for the
        // camera.
        Uri[][] chosen = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".pdf");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri first = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        Uri second = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        ClipData clip = ClipData.newRawUri("", first);
        // URIs from the app's own photos and updates providers sit between the two foreign
        // documents; the result drops them and keeps the others in order.
        clip.addItem(new ClipData.Item(Uri.parse("content://vn.com.velvaro.pwa.management.photos/app_photos/a.jpg")));
        clip.addItem(new ClipData.Item(Uri.parse("content://vn.com.velvaro.pwa.management.updates/app_updates/b.apk")));
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        Launcher.idle();

        assertArrayEquals(new Uri[]{first, second}, chosen[0]);
    }

    @Test
    public void chooserTakesAPhotoWithTheCamera() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A camera activity is registered so the capture intent resolves, and the camera
        // permission is granted so no prompt comes first.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Uri[][] chosen = choose(WebChromeClient.FileChooserParams.MODE_OPEN, "image/jpeg");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture's target URI comes from the app's photos provider.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("vn.com.velvaro.pwa.management.photos", output.getAuthority());

        // Bytes are written where the camera would save its picture, under cache "app-photos" with
        // the URI's last segment as the name. The result intent carries no data, so the chooser
        // returns the output URI itself.
        File photo = new File(activity.getCacheDir(), "app-photos/" + output.getLastPathSegment());
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Launcher.idle();

        assertArrayEquals(new Uri[]{output}, chosen[0]);
    }
}
