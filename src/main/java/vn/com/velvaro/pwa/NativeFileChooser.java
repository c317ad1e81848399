/*
 * Bridges a WebView's file-chooser request to Android's camera or document picker and hands the
 * chosen URIs back through the page's ValueCallback. onShowFileChooser normalises the accepted
 * MIME types and, when images are allowed, shows a dialog offering a camera capture or a file
 * pick; otherwise it opens the document picker directly. Both paths launch an activity with
 * REQUEST_CODE, and onActivityResult later routes the result to finishResult. A generation
 * counter, bumped on every start, completion and cancel, makes stale dialog, permission and result
 * callbacks do nothing. All state changes happen on the main thread through onMain.
 */
package vn.com.velvaro.pwa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class NativeFileChooser {

    /**
     * Shared by the camera and document intents; cameraResult records which of the two is
     * outstanding.
     */
    static final int REQUEST_CODE = 8242;

    /**
     * 24 MiB, i.e. 25,165,824 bytes, the largest captured photo validCamera accepts.
     */
    private static final long MAX_PHOTO_BYTES = 24L * 1024L * 1024L;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BooleanSupplier trustedPage;
    private final NativeMediaPermissions media;
    private final Runnable internalStep;

    /**
     * Volatile so that reads from threads other than main, as in isPending, see the latest value.
     */
    private volatile ValueCallback<Uri[]> callback;
    private volatile boolean externalOutstanding;
    private boolean destroyed;

    private WebView sourceView;
    private String sourcePage;
    private String[] types;
    private boolean multiple;
    private boolean cameraResult;
    private boolean waitingPermission;

    private File cameraFile;
    private Uri cameraUri;
    private AlertDialog choice;
    /**
     * Token captured by each dialog, permission and result callback; once it differs from the
     * captured copy, that callback is stale and must not touch the current request.
     */
    private long generation;

    NativeFileChooser(
            Activity activity,
            BooleanSupplier trustedPage,
            NativeMediaPermissions media,
            Runnable internalStep) {

        this.activity = activity;
        this.trustedPage = trustedPage;
        this.media = media;
        this.internalStep = internalStep;
    }

    /**
     * Always returns true for a non-null callback, even when the callback is later answered with
     * null, because the work is deferred onto the main thread.
     */
    boolean onShowFileChooser(
            WebView view,
            ValueCallback<Uri[]> nextCallback,
            WebChromeClient.FileChooserParams params) {

        if (nextCallback == null) {
            return false;
        }

        onMain(() -> {
            // A request that arrives while a camera or picker activity is still open is refused
            // immediately rather than replacing the callback that activity will answer.
            if (!active() || externalOutstanding) {
                nextCallback.onReceiveValue(null);
                return;
            }

            // Cancelling first answers any earlier callback with null and clears leftover camera
            // files before the new callback is stored.
            cancel();
            callback = nextCallback;
            sourceView = view;
            sourcePage = view == null ? null : view.getUrl();
            // samePage needs sourceView and sourcePage set, so this check must come after they are
            // assigned.
            if (!samePage()) {
                complete(null);
                return;
            }

            generation++;
            types = mimeTypes(
                    params == null ? null : params.getAcceptTypes());

            multiple = params != null && params.getMode()
                    == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

            boolean acceptsImages = false;
            for (String type : types) {
                acceptsImages |= type.equals("*/*") || type.startsWith("image/");
            }

            if (acceptsImages) {
                chooseSource();
            } else {
                openDocuments();
            }
        });
        return true;
    }

    boolean isPending() {
        return callback != null || externalOutstanding;
    }

    private void chooseSource() {
        // Captured so a tap or cancel arriving after this request was completed or replaced is
        // ignored.
        long current = generation;
        choice = new AlertDialog.Builder(activity)
                .setTitle("Chọn ảnh hoặc tệp")
                .setItems(
                        new String[]{"Chụp ảnh", "Chọn tệp"},
                        (dialog, which) -> {
                            choice = null;
                            if (current != generation || !samePage()) {
                                complete(null);
                            } else if (which == 0) {
                                requestPhoto();
                            } else {
                                openDocuments();
                            }
                        })
                .create();

        choice.setOnCancelListener(dialog -> {
            if (current == generation) {
                complete(null);
            }
        });
        choice.show();
    }

    private void requestPhoto() {
        if (!samePage()) {
            complete(null);
        } else if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .resolveActivity(activity.getPackageManager()) == null) {
            offerLibrary();
        } else {
            long current = generation;
            // Remembered so cancel knows to call media.cancel for a prompt that is still pending.
            waitingPermission = true;
            media.requestCamera(
                    () -> {
                        waitingPermission = false;
                        if (current != generation || !samePage()) {
                            // If the generation still matches, only the page changed, so this
                            // request is answered; otherwise a newer one owns the callback and is
                            // left alone.
                            if (current == generation) {
                                complete(null);
                            }
                        } else {
                            openCamera();
                        }
                    },
                    () -> {
                        waitingPermission = false;
                        if (current == generation) {
                            complete(null);
                        }
                    });
        }
    }

    private void offerLibrary() {
        if (!samePage()) {
            complete(null);
            return;
        }

        long current = generation;
        choice = new AlertDialog.Builder(activity)
                .setTitle("Camera chưa sẵn sàng")
                .setMessage(
                        "Thiết bị chưa mở được camera. Bạn có thể chọn ảnh hoặc tệp có sẵn.")
                .setPositiveButton("Chọn tệp", (dialog, which) -> {
                    choice = null;
                    if (current == generation) {
                        openDocuments();
                    }
                })
                .setNegativeButton("Hủy", (dialog, which) -> {
                    if (current == generation) {
                        complete(null);
                    }
                })
                .create();

        choice.setOnCancelListener(dialog -> {
            if (current == generation) {
                complete(null);
            }
        });
        choice.show();
    }

    private void openCamera() {
        dismissChoice();
        if (!samePage()) {
            complete(null);
            return;
        }

        // Checked again here because the permission can be missing even after the grant callback
        // runs.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            complete(null);
            return;
        }

        try {
            File directory = photoDirectory();
            cameraFile = new File(
                    directory,
                    "photo-" + UUID.randomUUID() + ".jpg");
            // The UUID name makes a clash unlikely; if the file already exists, the IOException
            // sends the flow to the fallback dialog.
            if (!cameraFile.createNewFile()) {
                throw new IOException("Photo collision");
            }

            cameraUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".photos",
                    cameraFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Setting the URI as ClipData together with the grant flags lets the camera app
            // receive read and write access to the EXTRA_OUTPUT URI.
            intent.setClipData(ClipData.newRawUri(
                    "Ảnh đính kèm ERP",
                    cameraUri));
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The flags are set before launching so that onActivityResult, which may arrive later,
            // sees which flow is pending.
            cameraResult = true;
            externalOutstanding = true;
            internalStep.run();
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (IOException | RuntimeException exception) {
            // Undoes the flag, deletes the empty photo file and offers the document picker
            // instead.
            externalOutstanding = false;
            discardCamera();
            toast("Chưa mở được camera. Bạn có thể chọn tệp từ thư viện.");
            offerLibrary();
        }
    }

    private void openDocuments() {
        dismissChoice();
        if (!samePage()) {
            complete(null);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            cameraResult = false;
            externalOutstanding = true;
            internalStep.run();
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (RuntimeException exception) {
            externalOutstanding = false;
            complete(null);
            toast("Thiết bị chưa mở được trình chọn tệp.");
        }
    }

    /**
     * Returns true for REQUEST_CODE at once; the result is processed later on the main thread.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }

        onMain(() -> {
            // Only the first result for an outstanding launch is handled, since the flag is
            // cleared here.
            if (!externalOutstanding) {
                return;
            }
            externalOutstanding = false;
            long current = generation;
            // Posting with the current generation means a request started or cancelled before this
            // runs makes finishResult return early.
            main.post(() -> finishResult(resultCode, data, current, 0));
        });
        return true;
    }

    private void finishResult(
            int resultCode,
            Intent data,
            long current,
            int attempt) {
        if (current != generation) {
            return;
        }

        // While the activity is alive but the page is not trusted yet, retry briefly.
        if (callback != null
                && !active()
                && !destroyed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && attempt < 10) {
            // Up to 10 retries 100 ms apart, about one second; after that the samePage check below
            // fails and the callback gets null.
            main.postDelayed(
                    () -> finishResult(resultCode, data, current, attempt + 1),
                    100L);
            return;
        }

        // The page navigated away or the callback is gone, so any captured photo is deleted and
        // null is delivered.
        if (callback == null || !samePage()) {
            discardCamera();
            complete(null);
            return;
        }

        ArrayList<Uri> results = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK) {
            if (cameraResult) {
                if (validCamera()) {
                    results.add(cameraUri);
                } else {
                    toast(
                            "Chưa nhận được ảnh hợp lệ. "
                                    + "Hãy chụp lại hoặc chọn ảnh có sẵn.");
                }
            } else if (data != null) {
                LinkedHashSet<Uri> resolved = new LinkedHashSet<>();
                ClipData clip = data.getClipData();
                // At most 20 picked items when multiple selection was requested, otherwise only
                // the first; the LinkedHashSet removes duplicates and keeps their order.
                int maximum = multiple ? 20 : 1;

                if (clip != null) {
                    for (int index = 0;
                         index < Math.min(maximum, clip.getItemCount());
                         index++) {
                        addDocument(resolved, clip.getItemAt(index).getUri());
                    }
                } else {
                    addDocument(resolved, data.getData());
                }
                results.addAll(resolved);
            }
        }

        // A photo that was delivered keeps its file and only loses the camera app's grant; a
        // failed or empty capture is deleted.
        if (cameraResult) {
            if (results.isEmpty()) {
                discardCamera();
            } else {
                revokeCameraGrant();
                cameraFile = null;
                cameraUri = null;
            }
        }

        complete(results.isEmpty() ? null : results.toArray(new Uri[0]));
    }

    /**
     * Accepts only content URIs with an authority, and drops URIs from this app's own ".photos"
     * and ".updates" providers.
     */
    private void addDocument(Set<Uri> target, Uri uri) {
        if (uri == null
                || !"content".equalsIgnoreCase(uri.getScheme())
                || uri.getAuthority() == null) {
            return;
        }

        String authority = uri.getAuthority();
        if (!authority.equals(activity.getPackageName() + ".photos")
                && !authority.equals(
                activity.getPackageName() + ".updates")) {
            target.add(uri);
        }
    }

    private boolean validCamera() {
        try {
            if (cameraFile == null || cameraUri == null) {
                return false;
            }
            // Comparing the canonical file with the absolute path rejects a path that resolves
            // elsewhere, for example through a symbolic link.
            File file = cameraFile.getCanonicalFile();
            return file.getParentFile().equals(photoDirectory())
                    && file.equals(cameraFile.getAbsoluteFile())
                    && file.getName().matches(
                    "photo-[a-f0-9-]{36}\\.jpg")
                    && file.isFile()
                    && file.length() > 2
                    && file.length() <= MAX_PHOTO_BYTES
                    && jpeg(file)
                    && cameraUri.equals(FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".photos",
                    file));
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    private static boolean jpeg(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            // Requires the first two bytes to be 0xFF 0xD8; a file shorter than two bytes gives -1
            // and fails.
            return input.read() == 0xFF && input.read() == 0xD8;
        }
    }

    private File photoDirectory() throws IOException {
        File cache = activity.getCacheDir().getCanonicalFile();
        File directory = new File(cache, "app-photos")
                .getCanonicalFile();
        // Throws if "app-photos" resolves to a different location than its plain path or is not a
        // direct child of the cache directory.
        if (!directory.equals(new File(cache, "app-photos")
                .getAbsoluteFile())
                || !cache.equals(directory.getParentFile())) {
            throw new IOException("Private photo directory");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Photo directory unavailable");
        }
        return directory;
    }

    /**
     * Clears the request state and bumps the generation before calling back, so every pending
     * lambda for this request becomes stale even if the callback throws.
     */
    private void complete(Uri[] result) {
        ValueCallback<Uri[]> pending = callback;
        callback = null;
        sourceView = null;
        sourcePage = null;
        types = null;
        waitingPermission = false;
        generation++;
        dismissChoice();

        if (pending != null) {
            try {
                pending.onReceiveValue(result);
            } catch (RuntimeException ignored) {
            }
        }
    }

    void cancel() {
        onMain(() -> {
            // Read before complete, which resets waitingPermission.
            boolean hadPermission = waitingPermission;
            generation++;
            complete(null);
            discardCamera();
            if (hadPermission) {
                media.cancel();
            }
        });
    }

    void destroy() {
        onMain(() -> {
            // Set first so active() returns false from now on and later chooser requests are
            // refused.
            destroyed = true;
            cancel();
        });
    }

    private void discardCamera() {
        revokeCameraGrant();
        if (cameraFile != null) {
            cameraFile.delete();
        }
        cameraFile = null;
        cameraUri = null;
    }

    private void revokeCameraGrant() {
        if (cameraUri != null) {
            try {
                // Exceptions are swallowed so cleanup continues even if the revoke fails.
                activity.revokeUriPermission(
                        cameraUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void dismissChoice() {
        AlertDialog dialog = choice;
        choice = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Any exception from the trustedPage supplier counts as inactive.
     */
    private boolean active() {
        try {
            return !destroyed
                    && !activity.isFinishing()
                    && !activity.isDestroyed()
                    && trustedPage.getAsBoolean();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private boolean samePage() {
        if (!active() || sourceView == null || sourcePage == null) {
            return false;
        }

        // Fragments are ignored, so "/form#a" and "/form#b" match, while a different path or query
        // does not.
        String current = sourceView.getUrl();
        return current != null
                && Uri.parse(sourcePage).buildUpon().fragment(null).build()
                .equals(Uri.parse(current).buildUpon().fragment(null)
                        .build());
    }

    private static String[] mimeTypes(String[] accepted) {
        Set<String> result = new LinkedHashSet<>();
        if (accepted != null) {
            for (String value : accepted) {
                if (result.size() >= 20) {
                    break;
                }
                if (value == null) {
                    continue;
                }

                for (String candidate : value.split(",")) {
                    String type = candidate.trim().toLowerCase(Locale.ROOT);
                    if (type.startsWith(".")) {
                        type = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(type.substring(1));
                    }
                    if (type != null
                            && (type.equals("*/*")
                            || type.matches(
                            "[a-z0-9.+_-]+/[a-z0-9.*+_-]+"))) {
                        result.add(type);
                    }
                    if (result.size() >= 20) {
                        break;
                    }
                }
            }
        }

        if (result.isEmpty()) {
            result.add("*/*");
        }
        return result.toArray(new String[0]);
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Work runs inline when already on the main thread, which keeps nested calls such as cancel
     * inside onShowFileChooser in order.
     */
    private void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            main.post(work);
        }
    }
}
