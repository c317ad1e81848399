/*
 * Checks a fixed HTTPS origin for a newer build of this Android app, offers it in a dialog,
 * downloads and verifies the APK, and hands it to the system package installer. The host activity
 * drives it through lifecycle calls: onForeground starts a manifest check on one background
 * thread, and the resume, focus and page callbacks retry the offer or continue an approved
 * install. Background work posts its results to the main thread, which drops them unless the
 * updater is not destroyed and the matching token is unchanged. A Phase value on the main thread
 * tracks download, verification, the unknown-sources permission screen and the installer, and
 * onActivityResult must be forwarded to finish those external steps. Static helpers validate the
 * manifest and check the archive's size, SHA-256, package, version, minimum SDK and signer against
 * the manifest and the installed app.
 */
package vn.com.velvaro.pwa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class NativeAppUpdater {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell the
     * permission screen apart from the installer.
     */
    static final int PERMISSION_REQUEST = 8243;
    static final int INSTALL_REQUEST = 8244;
    static final String CACHE_DIRECTORY = "app-updates";
    /**
     * APP_KEY, VERSION_URL and DOWNLOAD_PATH are computed at class initialisation, so a build key
     * outside the four accepted by allowedKey makes loading the class throw.
     */
    static final String APP_KEY = allowedKey(BuildConfig.PWA_APP_KEY);
    static final String VERSION_URL = versionUrl(APP_KEY);
    static final String DOWNLOAD_PATH = downloadPath(APP_KEY);
    /**
     * 384 MiB, that is 402,653,184 bytes; used both as the manifest's size limit and as a hard
     * stop in the download loop.
     */
    static final long MAX_APK = 384L * 1024L * 1024L;
    private static final String ORIGIN = "https://erp.example";
    /**
     * 16 KiB cap on the manifest body, checked against the declared length and again while
     * reading.
     */
    private static final int MAX_JSON = 16 * 1024;
    /**
     * 15 minutes, or 900,000 ms of elapsedRealtime, for the whole APK transfer, on top of the
     * per-read timeout set in connect.
     */
    private static final long DOWNLOAD_DEADLINE = 15L * 60_000L;

    /**
     * Immutable release description built only by parseRelease after every field has been
     * range-checked; later checks compare the downloaded archive against these values.
     */
    static final class Release {
        final String packageName;
        final String versionName;
        final long code;
        final String url;
        final String sha256;
        final long size;
        final int minAndroid;
        final String signer;
        final String notes;

        Release(String name, String version, long code, String url, String digest, long size,
                int minimum, String signer, String notes) {
            packageName = name;
            versionName = version;
            this.code = code;
            this.url = url;
            this.sha256 = digest;
            this.size = size;
            this.minAndroid = minimum;
            this.signer = signer;
            this.notes = notes;
        }
    }

    private final Activity activity;
    private final Context context;
    private final BooleanSupplier mayPrompt;
    private final String appName;
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    // Tokens that let stale background results be ignored.
    private long flow;
    private volatile long foreground;
    private boolean resumed;
    private volatile boolean destroyed;
    /**
     * Newest release found by the latest manifest check, or null when none is newer or the check
     * is still running; cleared at each onForeground.
     */
    private Release available;
    /**
     * Limits the offer dialog to once per foreground session; reset only by onForeground.
     */
    private boolean prompted;
    /**
     * Normal order is IDLE, DOWNLOADING, VERIFIED, optionally PERMISSION and back to VERIFIED,
     * then VERIFYING, READY and INSTALLER; clearApproval returns to IDLE from any phase.
     */
    private enum Phase { IDLE, DOWNLOADING, VERIFIED, VERIFYING, READY, PERMISSION, INSTALLER }
    private Phase phase = Phase.IDLE;
    /**
     * approved and approvedFile stay set from the download until clearApproval, so a later resume
     * can pick up the install where it stopped.
     */
    private Release approved;
    private File approvedFile;
    private AlertDialog offerDialog;
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Cancellation flag shared with the running download task; the task also checks its own
     * captured copy, so replacing this field does not affect it.
     */
    private AtomicBoolean downloadCancelled;
    /**
     * Written by the worker and read on the main thread, hence volatile, so cancelDownload and
     * destroy can disconnect it to unblock a read in progress.
     */
    private volatile HttpsURLConnection connection;

    /**
     * The third condition compares two strings that differ only in the key, so construction
     * succeeds only when APP_KEY is "management" and the build and runtime package names are the
     * expected one for that key. Cached files are pruned here before any download starts.
     */
    NativeAppUpdater(Activity hostActivity, BooleanSupplier promptGate) {
        activity = hostActivity;
        context = hostActivity.getApplicationContext();
        mayPrompt = promptGate;
        String expectedPackage = "vn.com.velvaro.pwa." + APP_KEY;
        if (!expectedPackage.equals(BuildConfig.APPLICATION_ID)
                || !expectedPackage.equals(context.getPackageName())
                || !(ORIGIN + "/mobile/" + APP_KEY).equals(ORIGIN + "/mobile/management")) {
            throw new SecurityException("Native app configuration");
        }
        appName = activity.getString(R.string.app_name);
        removeOldCache();
    }

    /**
     * Called when the app comes to the foreground; the new token makes any earlier manifest
     * check's result be ignored. When an install is under way it only resets the offer state and
     * skips the check.
     */
    void onForeground() {
        resumed = true;
        prompted = false;
        available = null;
        long token = ++foreground;
        if (phase != Phase.IDLE) return;
        work.execute(() -> {
            try {
                // Re-checked on the worker because destroy or a newer onForeground may have
                // happened while the task was queued.
                if (destroyed || token != foreground) return;
                JSONObject manifest = readManifest();
                PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                long current = version(installed);
                // parseRelease returns null when nothing newer fits this device, so available is
                // set to null and showOffer does nothing.
                Release found = parseRelease(manifest, context.getPackageName(), current, Build.VERSION.SDK_INT);
                main.post(() -> {
                    if (!destroyed && token == foreground) {
                        available = found;
                        showOffer();
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The three callbacks below each retry continuing an approved install and showing a pending
     * offer; these run only when their own conditions hold, so repeated calls are harmless.
     */
    void onResumeInternal() {
        resumed = true;
        continueApprovedInstall();
        showOffer();
    }

    void onResumeSameForeground() {
        resumed = true;
        continueApprovedInstall();
        showOffer();
    }

    void onWindowFocusChanged(boolean focused) {
        if (focused) {
            continueApprovedInstall();
            showOffer();
        }
    }

    void onSafePageAvailable() {
        continueApprovedInstall();
        showOffer();
    }

    /**
     * Dismissing the offer leaves prompted set, so it is not shown again until the next
     * onForeground. A download or verification in progress is cancelled without a toast.
     */
    void onPause() {
        resumed = false;
        if (offerDialog != null) {
            offerDialog.dismiss();
            offerDialog = null;
        }
        if (phase == Phase.DOWNLOADING || phase == Phase.VERIFYING) {
            cancelDownload(false);
        } else if (phase == Phase.READY) {
            // Keep the downloaded APK; it is verified again before the installer opens.
            phase = Phase.VERIFIED;
        }
    }

    /**
     * True while the app is away at the permission settings screen or the installer, so the host
     * can tell these launches apart from leaving the app.
     */
    boolean isExternalStep() {
        return phase == Phase.PERMISSION || phase == Phase.INSTALLER;
    }

    boolean isBusy() {
        return phase != Phase.IDLE;
    }

    boolean hasApprovedDownload() {
        return approved != null;
    }

    /**
     * The host may also veto prompts through mayPrompt; activeHost is required to start work,
     * visible additionally needs window focus before any dialog or activity is opened.
     */
    private boolean activeHost() {
        return !destroyed && resumed && !activity.isFinishing() && !activity.isDestroyed()
                && mayPrompt.getAsBoolean();
    }

    private boolean visible() {
        return activeHost() && activity.hasWindowFocus();
    }

    /**
     * Shows at most one offer per foreground and only while idle and visible. Size is shown in MiB
     * with the Vietnamese locale's number format, e.g. 52,428,800 bytes gives 50.0 MB with that
     * locale's decimal separator.
     */
    private void showOffer() {
        if (available == null || prompted || phase != Phase.IDLE || offerDialog != null
                || !visible()) return;
        Release release = available;
        prompted = true;
        double mb = release.size / 1_048_576d;
        String message = appName + " " + release.versionName + " đã sẵn sàng.\nDung lượng "
                + String.format(Locale.forLanguageTag("vi-VN"), "%.1f MB", mb) + ".";
        if (!release.notes.isEmpty()) message += "\n\n" + release.notes;
        offerDialog = new AlertDialog.Builder(activity)
                .setTitle("Có phiên bản mới")
                .setMessage(message)
                .setPositiveButton("Cập nhật", (dialog, which) -> {
                    offerDialog = null;
                    // Posted rather than called directly so beginDownload runs after the button
                    // callback returns; it then re-checks that the host is still active and idle.
                    main.post(() -> beginDownload(release));
                })
                .setNegativeButton("Để sau", (dialog, which) -> offerDialog = null)
                .create();
        offerDialog.setOnCancelListener(dialog -> offerDialog = null);
        offerDialog.setOnDismissListener(dialog -> offerDialog = null);
        offerDialog.show();
    }

    /**
     * Starts the download on the worker thread under a new flow token, with a fresh cancellation
     * flag owned by this attempt. Success moves to VERIFIED and immediately tries to continue;
     * failure clears the approval.
     */
    private void beginDownload(Release release) {
        if (!activeHost() || phase != Phase.IDLE) return;
        approved = release;
        approvedFile = null;
        phase = Phase.DOWNLOADING;
        long token = ++flow;
        AtomicBoolean cancelled = new AtomicBoolean();
        downloadCancelled = cancelled;
        showProgress("Đang tải bản cập nhật…", false);
        work.execute(() -> {
            try {
                File verified = download(release, cancelled, token);
                main.post(() -> {
                    // Results from a cancelled or superseded attempt are discarded; the file stays
                    // in the cache and may be reused by a later download if it re-verifies.
                    if (destroyed || token != flow || cancelled.get()) return;
                    approvedFile = verified;
                    phase = Phase.VERIFIED;
                    dismissProgress();
                    continueApprovedInstall();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (destroyed || token != flow) return;
                    clearApproval();
                    dismissProgress();
                    // A cancelled attempt ends silently here, because cancelDownload already
                    // decided whether to show its own message.
                    if (resumed && !cancelled.get()) {
                        toast("Chưa tải hoặc xác minh được bản cập nhật. Hãy thử lại "
                                + "khi mở ứng dụng lần sau.");
                    }
                });
            }
        });
    }

    /**
     * From READY the installer opens directly. From VERIFIED it first asks for the unknown-sources
     * permission if needed, then re-verifies the file on the worker, because the archive may have
     * changed on disk since it was downloaded or since the app was paused.
     */
    private void continueApprovedInstall() {
        if (phase == Phase.READY && approvedFile != null) {
            launchInstaller(approvedFile);
            return;
        }
        if (phase != Phase.VERIFIED || approved == null || approvedFile == null || !visible()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Set before launching so onActivityResult accepts the result and onPause leaves this
            // phase alone.
            phase = Phase.PERMISSION;
            try {
                activity.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", activity.getPackageName(), null)), PERMISSION_REQUEST);
            } catch (RuntimeException ignored) {
                clearApproval();
                toast("Chưa mở được quyền cài bản cập nhật.");
            }
            return;
        }
        long token = flow;
        Release release = approved;
        File file = approvedFile;
        phase = Phase.VERIFYING;
        showProgress("Đang kiểm tra bộ cài…", true);
        work.execute(() -> {
            try {
                verifyArchive(context, file, release);
                main.post(() -> {
                    // phase must still be VERIFYING; onPause during verification cancels and bumps
                    // flow, which also drops this result.
                    if (destroyed || token != flow || phase != Phase.VERIFYING) return;
                    // If the host went inactive while verifying, the phase drops back to VERIFIED
                    // so the next resume verifies again; if it is active but not focused, READY
                    // waits for a focus callback to launch.
                    phase = activeHost() ? Phase.READY : Phase.VERIFIED;
                    dismissProgress();
                    if (visible()) {
                        launchInstaller(file);
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (destroyed || token != flow) return;
                    // An archive that fails re-verification is deleted so it cannot be picked up
                    // from the cache again.
                    file.delete();
                    clearApproval();
                    dismissProgress();
                    if (resumed) {
                        toast("Bộ cài không còn hợp lệ. Hãy kiểm tra bản cập nhật lại khi mở ứng dụng.");
                    }
                });
            }
        });
    }

    /**
     * Shares the file through the FileProvider authority packageName + ".updates"; the ClipData
     * together with the read-grant flag passes URI permission to the installer, and
     * EXTRA_RETURN_RESULT makes the installer report back to onActivityResult.
     */
    private void launchInstaller(File file) {
        if (phase != Phase.READY || approved == null || !visible()) return;
        try {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", file);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive");
            install.setClipData(ClipData.newRawUri(appName, uri));
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            phase = Phase.INSTALLER;
            activity.startActivityForResult(install, INSTALL_REQUEST);
        } catch (RuntimeException ignored) {
            clearApproval();
            toast("Chưa mở được trình cài đặt Android.");
        }
    }

    /**
     * Returns true when the request code belongs to this updater, even if the result is then
     * ignored, and false so the host can handle its own requests.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST) {
            if (phase != Phase.PERMISSION) return true;
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                // Only restores VERIFIED; the install continues on the next resume, focus or page
                // callback, which calls continueApprovedInstall.
                phase = Phase.VERIFIED;
            } else {
                clearApproval();
                toast("Chưa cấp quyền cài cập nhật. Ứng dụng vẫn dùng được bình thường.");
            }
            return true;
        }
        if (requestCode == INSTALL_REQUEST) {
            // Any installer outcome, success, failure or cancel, resets to IDLE; a successful
            // install restarts the app process anyway.
            clearApproval();
            return true;
        }
        return false;
    }

    /**
     * The dialog is built once and then only its text and indeterminate mode change, so the
     * download dialog is reused for the verification step. The bar's maximum of 1000 gives
     * per-mille progress.
     */
    private void showProgress(String message, boolean indeterminate) {
        if (progressDialog == null) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(24f * activity.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding / 2, padding, padding / 2);
            progressText = new TextView(activity);
            progressText.setTextSize(16);
            layout.addView(progressText);
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(1000);
            layout.addView(progressBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressDialog = new AlertDialog.Builder(activity)
                    .setTitle("Cập nhật " + appName)
                    .setView(layout)
                    .setNegativeButton("Hủy", (dialog, which) -> cancelDownload(true))
                    .create();
            // Back-button cancel and the Cancel button both abort through cancelDownload;
            // dismiss() from dismissProgress does not fire the cancel listener.
            progressDialog.setOnCancelListener(dialog -> cancelDownload(true));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        progressText.setText(message);
        progressBar.setIndeterminate(indeterminate);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            progressText = null;
            progressBar = null;
        }
    }

    /**
     * Sets the attempt's flag, disconnects the socket so a blocked read ends, and bumps flow so
     * any result already posted is discarded. explicit is true only from the progress dialog,
     * which alone shows a toast.
     */
    private void cancelDownload(boolean explicit) {
        if (downloadCancelled != null) downloadCancelled.set(true);
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
        flow++;
        clearApproval();
        dismissProgress();
        if (explicit && resumed) {
            toast("Đã hủy cập nhật. Ứng dụng vẫn dùng được bình thường.");
        }
    }

    private void clearApproval() {
        phase = Phase.IDLE;
        approved = null;
        approvedFile = null;
        downloadCancelled = null;
    }

    /**
     * Runs on the worker thread. A declared length of -1 (unknown) passes the first check, so the
     * read loop enforces the 16 KiB cap and a 45-second deadline itself.
     */
    private JSONObject readManifest() throws Exception {
        HttpsURLConnection active = connect(VERSION_URL);
        connection = active;
        try {
            if (active.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || active.getContentLengthLong() > MAX_JSON) {
                throw new IllegalStateException("Manifest response");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long deadline = SystemClock.elapsedRealtime() + 45_000L;
            try (InputStream in = active.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so a body of 16,384 bytes is accepted but one more
                    // byte throws.
                    if (out.size() + read > MAX_JSON || destroyed
                            || SystemClock.elapsedRealtime() > deadline) {
                        throw new IllegalStateException("Manifest bounds");
                    }
                    out.write(buffer, 0, read);
                }
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Only clears the shared field if it still points to this connection.
            if (connection == active) connection = null;
            active.disconnect();
        }
    }

    /**
     * Reuses a cached APK named by version code and digest when it still verifies; otherwise
     * streams to a uniquely named .part file while hashing, checks length and SHA-256, renames it
     * to the cached name and verifies the package metadata. Any exception means no usable file.
     */
    private File download(Release release, AtomicBoolean cancelled, long token) throws Exception {
        File directory = updateDirectory(context);
        File verified = new File(directory, "app-" + release.code + "-" + release.sha256 + ".apk");
        if (verified.isFile()) {
            try {
                verifyArchive(context, verified, release);
                return verified;
            } catch (Exception ignored) {
                verified.delete();
            }
        }
        // The random UUID gives 36 hex-and-dash characters, matching the pattern removeOldCache
        // uses to delete leftover partial files.
        File part = new File(directory, "app-" + UUID.randomUUID() + ".part");
        HttpsURLConnection active = connect(release.url);
        connection = active;
        try {
            if (active.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IllegalStateException("APK response");
            }
            long declared = active.getContentLengthLong();
            // An unknown length (-1) is allowed; the loop and the final comparison still require
            // exactly release.size bytes.
            if (declared >= 0 && declared != release.size) {
                throw new IllegalStateException("APK length");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0L;
            long lastUpdate = 0L;
            long deadline = SystemClock.elapsedRealtime() + DOWNLOAD_DEADLINE;
            try (InputStream in = active.getInputStream();
                    FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Counted before the checks, so the chunk that would pass release.size aborts
                    // before it is hashed or written.
                    written += read;
                    if (cancelled.get() || destroyed || written > release.size
                            || written > MAX_APK || SystemClock.elapsedRealtime() > deadline) {
                        throw new IllegalStateException("APK bounds");
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Progress posts are throttled to one per 250 ms; lastUpdate starts at 0, so
                    // the first chunk always posts.
                    if (now - lastUpdate >= 250L) {
                        lastUpdate = now;
                        long current = written;
                        main.post(() -> {
                            if (!destroyed && flow == token && phase == Phase.DOWNLOADING
                                    && progressDialog != null) {
                                // current never exceeds release.size here, so the value stays
                                // within 0..1000; e.g. 26,214,400 of 52,428,800 bytes gives 500.
                                progressBar.setProgress((int) ((current * 1000L) / release.size));
                                double mb = current / 1_048_576d;
                                progressText.setText(String.format(Locale.forLanguageTag("vi-VN"),
                                        "Đang tải %.1f / %.1f MB", mb,
                                        release.size / 1_048_576d));
                            }
                        });
                    }
                }
                // Flushes the data to storage before the file is renamed and later read back for
                // verification.
                out.getFD().sync();
            }
            if (written != release.size || !hex(digest.digest()).equals(release.sha256)
                    || cancelled.get()) {
                throw new SecurityException("APK checksum");
            }
            if (!part.renameTo(verified)) throw new IllegalStateException("APK private rename");
            try {
                verifyArchive(context, verified, release);
            } catch (Exception invalid) {
                verified.delete();
                throw invalid;
            }
            return verified;
        } finally {
            // After a successful rename the .part file no longer exists, so this delete only
            // removes leftovers from a failed attempt.
            part.delete();
            if (connection == active) connection = null;
            active.disconnect();
        }
    }

    /**
     * Rejects any URL outside the fixed origin before opening it. Redirects are not followed, so a
     * redirect arrives as a non-200 code, which both callers reject.
     */
    private static HttpsURLConnection connect(String value) throws Exception {
        Uri uri = Uri.parse(value);
        if (!trustedOrigin(uri)) throw new SecurityException("HTTPS origin");
        HttpsURLConnection active = (HttpsURLConnection) new URL(value).openConnection();
        active.setUseCaches(false);
        active.setInstanceFollowRedirects(false);
        active.setConnectTimeout(15_000);
        active.setReadTimeout(30_000);
        active.setRequestProperty("Cache-Control", "no-cache");
        active.setRequestProperty("User-Agent", "Example-Native-Android-Updater/" + BuildConfig.VERSION_NAME
                + " app=" + APP_KEY);
        return active;
    }

    /**
     * Returns null when the manifest says no update is available or the release is not newer or
     * needs a higher SDK, and throws when a release is claimed but any field is missing, mistyped
     * or out of range. Field validation happens before the version comparison, so a malformed
     * manifest throws even for an old version.
     */
    static Release parseRelease(JSONObject manifest, String packageName, long current, int sdkInt)
            throws Exception {
        // Only a JSON boolean true counts; a string "true" or a missing key means no update.
        if (!Boolean.TRUE.equals(manifest.opt("available"))) return null;
        if (!Boolean.TRUE.equals(manifest.opt("ok"))) {
            throw new SecurityException("Unsuccessful release response");
        }
        String key = keyForPackage(packageName);
        String manifestPackage = string(manifest, "package_name", 100);
        String version = string(manifest, "version_name", 40);
        long code = integer(manifest, "version_code");
        long size = integer(manifest, "size_bytes");
        long minimum = integer(manifest, "min_android");
        String digest = string(manifest, "sha256", 64).toLowerCase(Locale.ROOT);
        // Colons are stripped so "AB:CD:…" style fingerprints compare equal to the lowercase hex
        // produced by signerFingerprints.
        String signer = string(manifest, "signer_sha256", 100).replace(":", "")
                .toLowerCase(Locale.ROOT);
        String url = string(manifest, "apk_url", 1000);
        if (!packageName.equals(manifestPackage) || code <= 0 || code >= 2_100_000_000L
                || size < 1024 || size > MAX_APK || minimum < 26 || minimum > 100
                || !version.matches("[0-9]+(?:\\.[0-9]+){1,3}")
                || !digest.matches("[a-f0-9]{64}")
                || !signer.matches("[a-f0-9]{64}")
                || !validDownloadUrl(url, code, key)) {
            throw new SecurityException("Release fields");
        }
        if (code <= current || minimum > sdkInt) return null;
        Object rawNotes = manifest.opt("notes");
        String notes = rawNotes instanceof String ? (String) rawNotes : "";
        return new Release(manifestPackage, version, code, url, digest, size,
                (int) minimum, signer, notes.substring(0, Math.min(1000, notes.length())));
    }

    static boolean validDownloadUrl(String value, long code) {
        return validDownloadUrl(value, code, APP_KEY);
    }

    /**
     * Both decoded and encoded paths must equal the expected path, which rejects percent-encoded
     * variants. The query must be exactly one version_code equal to the release code, e.g. code 42
     * accepts ?version_code=42 but not ?version_code=42&x=1 or ?version_code=042.
     */
    static boolean validDownloadUrl(String value, long code, String key) {
        Uri uri = Uri.parse(value);
        String path = downloadPath(key);
        return trustedOrigin(uri) && path.equals(uri.getPath())
                && path.equals(uri.getEncodedPath()) && uri.getFragment() == null
                && uri.getQueryParameterNames().equals(Collections.singleton("version_code"))
                && uri.getQueryParameters("version_code").size() == 1
                && Long.toString(code).equals(uri.getQueryParameter("version_code"));
    }

    static String allowedKey(String key) {
        if (!"production".equals(key) && !"warehouse".equals(key)
                && !"management".equals(key) && !"director".equals(key)) {
            throw new SecurityException("Native app key");
        }
        return key;
    }

    /**
     * Maps a package name back to its key, throwing for any package outside the four known ones.
     */
    static String keyForPackage(String packageName) {
        for (String key : new String[]{"production", "warehouse", "management", "director"}) {
            if (("vn.com.velvaro.pwa." + key).equals(packageName)) return key;
        }
        throw new SecurityException("Native app package");
    }

    static String versionUrl(String key) {
        return ORIGIN + "/mobile/" + allowedKey(key) + "/android/app-version.json";
    }

    static String downloadPath(String key) {
        return "/mobile/" + allowedKey(key) + "/android/download";
    }

    /**
     * Port -1 means no explicit port in the URL; 443 is the only explicit port accepted.
     */
    private static boolean trustedOrigin(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && "erp.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * JSONObject.get throws when the key is absent, so a missing field fails just like an empty or
     * too long one.
     */
    private static String string(JSONObject json, String name, int maximum) throws Exception {
        Object value = json.get(name);
        if (!(value instanceof String) || ((String) value).isEmpty()
                || ((String) value).length() > maximum) {
            throw new SecurityException("Release string");
        }
        return (String) value;
    }

    /**
     * Only values org.json parsed as Integer or Long pass; a quoted number or a Double is
     * rejected.
     */
    private static long integer(JSONObject json, String name) throws Exception {
        Object value = json.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new SecurityException("Release integer");
        }
        return ((Number) value).longValue();
    }

    /**
     * Uses the full 64-bit version code from Android P on, otherwise the legacy int field.
     */
    static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Prefers the current signing certificates from SigningInfo on Android P and later, falling
     * back to the legacy signatures array. Each certificate becomes a lowercase hex SHA-256, and
     * the set lets installed and archive signers be compared regardless of order.
     */
    static Set<String> signerFingerprints(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : null;
        if (signatures == null || signatures.length == 0) signatures = info.signatures;
        if (signatures == null || signatures.length == 0) throw new SecurityException("Unsigned APK");
        Set<String> fingerprints = new HashSet<>();
        for (Signature signature : signatures) {
            if (signature == null) throw new SecurityException("Unsigned APK");
            fingerprints.add(hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        }
        return fingerprints;
    }

    /**
     * Byte checks come first so the package parser is only run on a file that matches the
     * manifest's size and SHA-256. Both flags are requested so signerFingerprints can use either
     * API level's data.
     */
    static void verifyArchive(Context context, File archive, Release release) throws Exception {
        if (!archive.isFile() || archive.length() != release.size
                || !fileDigest(archive).equals(release.sha256)) {
            throw new SecurityException("APK bytes");
        }
        PackageManager packages = context.getPackageManager();
        int flags = PackageManager.GET_SIGNATURES
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES : 0);
        validateArchiveInfo(packages.getPackageInfo(context.getPackageName(), flags),
                packages.getPackageArchiveInfo(archive.getAbsolutePath(), flags), release,
                context.getPackageName(), Build.VERSION.SDK_INT);
    }

    /**
     * Requires the same package across installed app, manifest and archive; an archive version
     * equal to the manifest code and above the installed one; matching version name; minimum SDK
     * equal to the manifest's and no higher than the device; and exactly one installed signer,
     * equal to the manifest signer and to the archive's signer set.
     */
    static void validateArchiveInfo(PackageInfo installed, PackageInfo archive,
            Release release, String packageName, int sdkInt) throws Exception {
        // Called for its exception: an unknown package name fails here before anything else.
        keyForPackage(packageName);
        Set<String> installedSigners = signerFingerprints(installed);
        if (archive == null || !packageName.equals(installed.packageName)
                || !packageName.equals(release.packageName)
                || !release.packageName.equals(archive.packageName)
                || version(archive) != release.code || version(archive) <= version(installed)
                || !release.versionName.equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion != release.minAndroid
                || archive.applicationInfo.minSdkVersion > sdkInt
                || !installedSigners.equals(signerFingerprints(archive))
                || installedSigners.size() != 1
                || !installedSigners.contains(release.signer)) {
            throw new SecurityException("APK identity");
        }
    }

    static String fileDigest(File input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(input)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Two lowercase digits per byte; masking with 0xff makes a negative byte such as -1 print as
     * ff.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Returns cacheDir/app-updates only if its canonical path equals its absolute path and its
     * parent is the canonical cache directory, so a symbolic link at that name is refused. The
     * check is repeated after mkdirs in case the folder was replaced while being created.
     */
    static File updateDirectory(Context context) throws Exception {
        File cache = context.getCacheDir().getCanonicalFile();
        File requested = new File(cache, CACHE_DIRECTORY);
        File canonical = requested.getCanonicalFile();
        if (!canonical.equals(requested.getAbsoluteFile())
                || !cache.equals(canonical.getParentFile())) {
            throw new SecurityException("Private update folder containment");
        }
        if (!canonical.isDirectory() && !canonical.mkdirs()) {
            throw new IllegalStateException("Private update folder");
        }
        if (!canonical.getCanonicalFile().equals(requested.getAbsoluteFile())) {
            throw new SecurityException("Private update folder changed");
        }
        return canonical;
    }

    /**
     * Deletes every partial download regardless of age and cached APKs last modified more than 24
     * hours ago. Files with other names are left alone, and any error just skips cleanup.
     */
    private void removeOldCache() {
        try {
            File directory = updateDirectory(context);
            File[] entries = directory.listFiles();
            if (entries == null) return;
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            for (File entry : entries) {
                if (!entry.isFile()) continue;
                String name = entry.getName();
                if (name.matches("app-[a-f0-9-]{36}\\.part")
                        || (name.matches("app-[0-9]+-[a-f0-9]{64}\\.apk")
                        && entry.lastModified() < cutoff)) entry.delete();
            }
        } catch (Exception ignored) {
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Bumps both tokens so posted results are dropped, stops the running transfer, closes both
     * dialogs and interrupts the worker. The updater cannot be reused afterwards, because the
     * executor is shut down.
     */
    void destroy() {
        destroyed = true;
        foreground++;
        flow++;
        if (downloadCancelled != null) downloadCancelled.set(true);
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
        if (offerDialog != null) {
            offerDialog.dismiss();
            offerDialog = null;
        }
        dismissProgress();
        clearApproval();
        work.shutdownNow();
    }
}
