/*
 * Tests the in-app updater. Setup gives the installed package a signer and publishes a newer
 * release through ErpUpdateServer, with the SHA-256 of the archive and of the signer certificate.
 * After launch and window focus, an "app.state" message with busy false lets the offer dialog
 * appear. Accepting the offer downloads the archive into the cache "app-updates" folder, under a
 * name built from the version code and hash, and checks it against what the package manager
 * parses. The app then opens the installer or the unknown-sources settings. Other tests call
 * NativeAppUpdater.parseRelease, validDownloadUrl and validateArchiveInfo directly.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import vn.com.velvaro.pwa.stubs.ErpUpdateServer;
import vn.com.velvaro.pwa.stubs.Launcher;
import vn.com.velvaro.pwa.stubs.WebMessageShadows;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String PACKAGE = "vn.com.velvaro.pwa.management";
    private static final Signature SIGNER = new Signature(new byte[]{1, 2, 3, 4});
    private ErpUpdateServer server;
    private ShadowPackageManager packages;
    private String sha256;
    private Activity activity;
    private WebView view;

    @Before
    public void publishANewerRelease() throws Exception {
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed package gets this signer before launch, so it can be compared with the
        // archive's signer.
        packages.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[]{SIGNER};
        // 4096 bytes, above the 1023 bytes that parseRelease refuses as size_bytes.
        byte[] apk = new byte[4096];
        Arrays.fill(apk, (byte) 7);
        File file = File.createTempFile("release", ".apk");
        Files.write(file.toPath(), apk);
        // Lowercase hex, the same form the expected cache file name uses.
        sha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk));
        server = new ErpUpdateServer();
        server.publish("management", file, 3, "1.3.0", 26,
                hex(MessageDigest.getInstance("SHA-256").digest(SIGNER.toByteArray())), "Sửa lỗi xuất tệp.");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void startFocused() throws Exception {
        ActivityController<? extends Activity> controller = Launcher.launch();
        activity = controller.get();
        view = Launcher.webView(activity);
        Launcher.finishPage(view);
        // The offer is exercised with the window focused.
        controller.windowFocusChanged(true);
    }

    private void pageState(boolean busy) {
        // Builds the message by string concatenation, so busy appears as a bare JSON true or
        // false.
        WebMessageShadows.post(view, "CfcAndroid", "{\"type\":\"app.state\",\"busy\":" + busy + "}");
        Launcher.idle();
    }

    private AlertDialog offer() throws Exception {
        pageState(false);
        // The dialog appears asynchronously after the idle state, so the test waits for it.
        assertTrue(Launcher.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The device's part: what the package manager parses from the downloaded archive. */
    private void archive(Signature signer) {
        // Gives the package manager archive info for the exact path the app downloads to; a
        // different path or name would leave the downloaded archive without this parsed info.
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(),
                "app-updates/app-3-" + sha256 + ".apk").getAbsolutePath(), info(PACKAGE, 3, "1.3.0", signer));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns negative bytes into two hex digits instead of sign-extended
        // text.
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    @Test
    public void theOfferDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        startFocused();
        archive(SIGNER);
        // With install permission, accepting the offer goes straight to the installer.
        packages.setCanRequestPackageInstalls(true);
        AlertDialog dialog = offer();
        assertEquals("Có phiên bản mới", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // The message includes the new version name and ends with the release notes.
        assertTrue(message, message.contains(" 1.3.0 đã sẵn sàng.") && message.endsWith("Sửa lỗi xuất tệp."));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Launcher.await(() -> shadow.peekNextStartedActivityForResult() != null));
        Intent install = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apk = install.getData();
        // The archive is shared through the ".updates" authority of UpdateFileProvider, named
        // after its version code and hash.
        assertEquals(PACKAGE + ".updates", apk.getAuthority());
        assertEquals("app-3-" + sha256 + ".apk", apk.getLastPathSegment());
    }

    @Test
    public void withoutTheInstallPermissionUpdateOpensUnknownSources() throws Exception {
        startFocused();
        archive(SIGNER);
        // Without install permission, the app opens the unknown-sources settings for its own
        // package instead.
        packages.setCanRequestPackageInstalls(false);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Launcher.await(() -> shadow.peekNextStartedActivityForResult() != null));
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.fromParts("package", PACKAGE, null), settings.getData());
    }

    @Test
    public void anArchiveFromAnotherSignerIsDeletedAndNotInstalled() throws Exception {
        startFocused();
        // An archive signed by another certificate is refused: a toast, no installer, and the
        // "app-updates" folder left empty.
        archive(new Signature(new byte[]{9, 9}));
        packages.setCanRequestPackageInstalls(true);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String expected = "Chưa tải hoặc xác minh được bản cập nhật. Hãy thử lại khi mở ứng dụng lần sau.";
        assertTrue(Launcher.await(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, new File(activity.getCacheDir(), "app-updates").list().length);
    }

    @Test
    public void aBusyPageHoldsTheOfferUntilItIsIdle() throws Exception {
        startFocused();
        pageState(true);
        // While the page reports busy, no offer appears; the wait is expected to end with false.
        assertFalse(Launcher.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        pageState(false);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static JSONObject manifest() throws Exception {
        // The hash is uppercase "AB" and parsing yields lowercase. Notes are absent and come back
        // as "". The URL's version_code matches version_code 3.
        return new JSONObject().put("available", true).put("ok", true).put("package_name", PACKAGE)
                .put("version_name", "1.3.0").put("version_code", 3).put("size_bytes", 4096)
                .put("min_android", 26).put("sha256", "AB".repeat(32)).put("signer_sha256", "cd".repeat(32))
                .put("apk_url", "https://erp.example/mobile/management/android/download?version_code=3");
    }

    @Test
    public void parseReleaseChecksEveryField() throws Exception {
        NativeAppUpdater.Release release = NativeAppUpdater.parseRelease(manifest(), PACKAGE, 2, 35);
        assertEquals(3, release.code);
        assertEquals("ab".repeat(32), release.sha256);
        assertEquals("", release.notes);
        // null means no offer: "ok" alone, a release that is not newer than installed code 3, or
        // min_android 36 above the device's 35.
        assertNull(NativeAppUpdater.parseRelease(new JSONObject().put("ok", true), PACKAGE, 2, 35));
        assertNull(NativeAppUpdater.parseRelease(manifest(), PACKAGE, 3, 35));
        assertNull(NativeAppUpdater.parseRelease(manifest().put("min_android", 36), PACKAGE, 2, 35));
        // A signer hash written as colon-separated byte pairs is still accepted.
        assertNotNull(NativeAppUpdater.parseRelease(manifest().put("signer_sha256",
                String.join(":", "cd".repeat(32).split("(?<=\\G..)"))), PACKAGE, 2, 35));
        // Each of these throws: "ok" given as a string, another package, version name "1", code 0,
        // a code of 2,100,000,000, the code as a string, a size of 1023 or one over MAX_APK,
        // min_android 25 or 101, a 31-byte hash, a non-hex signer hash, and a URL naming another
        // version code.
        JSONObject[] refused = {
            manifest().put("ok", "true"),
            manifest().put("package_name", "vn.com.velvaro.pwa.director"),
            manifest().put("version_name", "1"),
            manifest().put("version_code", 0),
            manifest().put("version_code", 2_100_000_000L),
            manifest().put("version_code", "3"),
            manifest().put("size_bytes", 1023),
            manifest().put("size_bytes", NativeAppUpdater.MAX_APK + 1),
            manifest().put("min_android", 25),
            manifest().put("min_android", 101),
            manifest().put("sha256", "ab".repeat(31)),
            manifest().put("signer_sha256", "zz".repeat(32)),
            manifest().put("apk_url", "https://erp.example/mobile/management/android/download?version_code=4"),
        };
        for (JSONObject bad : refused) {
            assertThrows(bad.toString(), Exception.class,
                    () -> NativeAppUpdater.parseRelease(bad, PACKAGE, 2, 35));
        }
    }

    @Test
    public void validDownloadUrlAcceptsOnlyTheReleaseDownload() {
        String path = "/mobile/management/android/download";
        assertTrue(NativeAppUpdater.validDownloadUrl("https://erp.example" + path + "?version_code=3", 3));
        // An explicit default port 443 is accepted like the bare host.
        assertTrue(NativeAppUpdater.validDownloadUrl("https://erp.example:443" + path + "?version_code=3", 3));
        // Each is refused: http, port 8443, user info, another host, another app's path, an extra
        // or repeated query parameter, a fragment, and a percent-encoded path segment.
        String[] refused = {
            "http://erp.example" + path + "?version_code=3",
            "https://erp.example:8443" + path + "?version_code=3",
            "https://user@erp.example" + path + "?version_code=3",
            "https://erp-cfc.io.vn" + path + "?version_code=3",
            "https://erp.example/mobile/director/android/download?version_code=3",
            "https://erp.example" + path + "?version_code=3&x=1",
            "https://erp.example" + path + "?version_code=3&version_code=3",
            "https://erp.example" + path + "?version_code=3#top",
            "https://erp.example/mobile/management/android/%64ownload?version_code=3",
        };
        for (String url : refused) assertFalse(url, NativeAppUpdater.validDownloadUrl(url, 3));
    }

    @Test
    public void validateArchiveInfoRefusesMismatches() throws Exception {
        NativeAppUpdater.Release release = new NativeAppUpdater.Release(PACKAGE, "1.3.0", 3, "", "",
                4096, 26, hex(MessageDigest.getInstance("SHA-256").digest(SIGNER.toByteArray())), "");
        PackageInfo installed = info(PACKAGE, 2, "1.2.0", SIGNER);
        // An archive that matches in package, code, name and signer passes without throwing.
        NativeAppUpdater.validateArchiveInfo(installed, info(PACKAGE, 3, "1.3.0", SIGNER), release, PACKAGE, 35);
        // A missing archive, another signer, code 4 instead of 3, name 1.3.1 or another package
        // each throw SecurityException.
        PackageInfo[] refused = {
            null,
            info(PACKAGE, 3, "1.3.0", new Signature(new byte[]{9})),
            info(PACKAGE, 4, "1.3.0", SIGNER),
            info(PACKAGE, 3, "1.3.1", SIGNER),
            info("vn.com.velvaro.pwa.director", 3, "1.3.0", SIGNER),
        };
        for (PackageInfo archive : refused) {
            assertThrows(SecurityException.class, () -> NativeAppUpdater.validateArchiveInfo(installed,
                    archive, release, PACKAGE, 35));
        }
    }

    /**
     * Every built info has minSdkVersion 26 and exactly one signature.
     */
    private static PackageInfo info(String name, long code, String version, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(code);
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = 26;
        info.signatures = new Signature[]{signer};
        return info;
    }
}
