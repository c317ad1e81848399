/*
 * Tests how the app answers the page's camera and microphone permission requests. A fake
 * PermissionRequest records whether it was granted or denied; it is handed straight to the
 * installed WebChromeClient, then the main looper is idled so any answer given later is delivered.
 * A camera permission the app already holds grants exactly the requested resource. A missing
 * microphone permission triggers a runtime request, and a denial there denies the page and shows a
 * toast. Look-alike hosts, plain http, another port and unsupported resources are denied at once
 * without asking the user.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import vn.com.velvaro.pwa.stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class MediaPermissionsTest {
    private Activity activity;
    private WebView view;

    /** A page's getUserMedia request as the renderer hands it over. */
    static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Before
    public void startOnTheErpPage() throws Exception {
        activity = Launcher.launch().get();
        view = Launcher.webView(activity);
        Launcher.finishPage(view);
    }

    private Request ask(Request request) {
        // Calls the chrome client the activity installed, the same way the renderer would.
        shadowOf(view).getWebChromeClient().onPermissionRequest(request);
        // Runs any work the activity posted, so an answer given later is recorded before the
        // assertions.
        Launcher.idle();
        return request;
    }

    @Test
    public void cameraAlreadyGrantedIsGrantedWithExactlyTheRequestedResource() {
        // The permission is granted at application level, so the app's check passes without a
        // runtime prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This origin has a trailing slash and is still accepted; the next test uses the bare
        // form.
        Request request = ask(new Request("https://erp-cfc.io.vn/",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE));

        // The page gets back exactly the resource it asked for, nothing more.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
        assertFalse(request.denied);
    }

    @Test
    public void missingMicrophoneIsAskedForAndADenialDeniesThePageWithAToast() {
        // No microphone permission is granted here, so the app must ask for RECORD_AUDIO.
        Request request = ask(new Request("https://erp-cfc.io.vn",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // The page's request is left unanswered while the system dialog is open.
        assertFalse(request.denied);

        // Replays the user's denial with the same request code, so the activity can match it to
        // the pending page request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Launcher.idle();

        assertTrue(request.denied);
        assertNull(request.granted);
        assertEquals("Chưa cấp quyền micro. Bạn có thể thử lại hoặc mở Cài đặt ứng dụng.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherOriginsAndOtherResourcesAreDeniedAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera is held, yet each request is refused: a host with an extra suffix, http, port
        // 8443, the protected-media resource, and a mix where MIDI sysex comes with video. One
        // unsupported resource denies the whole request.
        Request[] requests = {
            ask(new Request("https://erp-cfc.io.vn.evil.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)),
            ask(new Request("http://erp-cfc.io.vn", PermissionRequest.RESOURCE_VIDEO_CAPTURE)),
            ask(new Request("https://erp-cfc.io.vn:8443", PermissionRequest.RESOURCE_VIDEO_CAPTURE)),
            ask(new Request("https://erp-cfc.io.vn", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)),
            ask(new Request("https://erp-cfc.io.vn", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_MIDI_SYSEX)),
        };
        for (Request request : requests) {
            assertTrue(request.origin.toString(), request.denied);
            assertNull(request.granted);
        }
        // None of these requests led to a runtime permission prompt.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
