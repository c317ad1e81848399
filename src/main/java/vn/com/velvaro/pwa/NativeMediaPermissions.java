/*
 * Routes WebView camera and microphone requests, and native camera requests, through Android
 * runtime permissions, one request at a time. An incoming request is mapped to Android permissions
 * and stored in the pending fields. requestMissing then either completes at once, shows an
 * explanation dialog, or calls ask to start the system prompt. The host activity must forward
 * onRequestPermissionsResult, which settles the request through finishAfterResume and complete.
 * The generation counter is bumped on each new request and each completion, so stale dialog clicks
 * and delayed retries can tell they belong to an earlier request and do nothing.
 */
package vn.com.velvaro.pwa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

/**
 * Native Android bridge for WebView media-permission requests and native camera requests.
 * Handles requests for the current Activity, one pending request at a time.
 */
final class NativeMediaPermissions {
    /**
     * The activity receives permission results and must pass them to onRequestPermissionsResult,
     * which claims only results carrying this code.
     */
    static final int REQUEST_CODE = 8245;

    private final Activity activity;
    private final BooleanSupplier trustedPage;
    private final Runnable internalStep;
    /**
     * Records each permission already sent to the system prompt; together with a false rationale
     * flag, this marks a permission the system will no longer prompt for.
     */
    private final SharedPreferences asked;
    private final Handler main = new Handler(Looper.getMainLooper());

    private PermissionRequest webRequest;
    private String[] resources;
    private String[] required;
    private Runnable cameraGranted;
    private Runnable cameraDenied;
    private AlertDialog explanation;
    /**
     * Volatile, so a read from another thread sees the latest main-thread write.
     */
    private volatile boolean pending;
    /**
     * True from the moment the system prompt starts until its result arrives; it blocks new
     * requests even after the pending request has been completed.
     */
    private boolean runtimeOutstanding;
    /**
     * Copies of this value taken by dialogs and retries become stale once it changes;
     * runtimeGeneration ties a system prompt to the request that started it.
     */
    private long generation;
    private long runtimeGeneration;
    private boolean destroyed;

    NativeMediaPermissions(
        Activity activity,
        BooleanSupplier trustedPage,
        Runnable internalStep
    ) {
        this.activity = activity;
        this.trustedPage = trustedPage;
        this.internalStep = internalStep;
        asked = activity.getSharedPreferences("native-media-permissions", Activity.MODE_PRIVATE);
    }

    void onPermissionRequest(PermissionRequest request) {
        onMain(() -> {
            // A new web request is refused while another request or system prompt is in flight, or
            // when the activity, page or origin check fails.
            if (!active() || !trustedOrigin(request.getOrigin()) || pending || runtimeOutstanding) {
                deny(request);
                return;
            }
            // Linked sets drop duplicate resources while keeping the requested order.
            LinkedHashSet<String> webResources = new LinkedHashSet<>();
            LinkedHashSet<String> androidPermissions = new LinkedHashSet<>();
            String[] requested = request.getResources();
            if (requested == null) {
                deny(request);
                return;
            }
            for (String resource : requested) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    androidPermissions.add(Manifest.permission.CAMERA);
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    androidPermissions.add(Manifest.permission.RECORD_AUDIO);
                } else {
                    deny(request);
                    return;
                }
                webResources.add(resource);
            }

            // An empty resource array passes the loop untouched, so it is denied here.
            if (webResources.isEmpty()) {
                deny(request);
                return;
            }

            // From here on this object owns the request, and every path must end in complete.
            generation++;
            pending = true;
            webRequest = request;
            resources = webResources.toArray(new String[0]);
            required = androidPermissions.toArray(new String[0]);
            requestMissing();
        });
    }

    void onPermissionRequestCanceled(PermissionRequest request) {
        onMain(() -> {
            if (webRequest == request) {
                cancel();
            }
        });
    }

    /** Requests only the camera permission for native callers. */
    void requestCamera(Runnable granted, Runnable denied) {
        onMain(() -> {
            // Native callers learn of a refusal through denied, which runs on the main thread.
            if (!active() || pending || runtimeOutstanding) {
                denied.run();
                return;
            }
            generation++;
            pending = true;
            cameraGranted = granted;
            cameraDenied = denied;
            required = new String[]{Manifest.permission.CAMERA};
            // Null resources marks a native request, so complete skips the WebView grant and uses
            // the callbacks.
            resources = null;
            requestMissing();
        });
    }

    boolean hasPending() {
        return pending || runtimeOutstanding;
    }

    private void requestMissing() {
        ArrayList<String> missing = new ArrayList<>();
        boolean showRationale = false;
        boolean permanentlyDenied = false;
        for (String permission : required) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                boolean rationale = activity.shouldShowRequestPermissionRationale(permission);
                showRationale |= rationale;
                // A permission asked before with no rationale now would be refused by the system
                // without a prompt, so the settings dialog is offered instead.
                permanentlyDenied |= asked.getBoolean(permission, false) && !rationale;
            }
        }

        // When every permission is already held, the request resolves with no UI.
        if (missing.isEmpty()) {
            complete(true);
            return;
        }
        String[] missingPermissions = missing.toArray(new String[0]);
        if (permanentlyDenied) {
            // Captured so that handlers of an old dialog ignore clicks once this request has ended
            // or been replaced.
            long requestGeneration = generation;
            explanation = new AlertDialog.Builder(activity)
                .setTitle("Cài đặt quyền ứng dụng")
                .setMessage("Android chưa cho ứng dụng dùng "
                    + featureNames()
                    + ". Bạn có thể bật quyền trong Cài đặt hoặc thử cấp quyền lại.")
                .setPositiveButton("Mở cài đặt", (dialog, which) -> {
                    if (requestGeneration != generation) {
                        return;
                    }
                    // Completes as a denial before leaving for Settings; the request does not wait
                    // for the user to come back.
                    complete(false);
                    try {
                        internalStep.run();
                        activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)
                        ));
                    } catch (RuntimeException ignored) {
                        toast("Chưa mở được cài đặt. Bạn vẫn có thể chọn tệp có sẵn.");
                    }
                })
                .setNeutralButton("Thử cấp quyền", (dialog, which) -> {
                    if (requestGeneration == generation) {
                        ask(missingPermissions);
                    }
                })
                .setNegativeButton("Hủy", (dialog, which) -> {
                    if (requestGeneration == generation) {
                        complete(false);
                    }
                })
                .create();
            // Dismissing the dialog by back press or outside tap counts as a refusal.
            explanation.setOnCancelListener(dialog -> {
                if (requestGeneration == generation) {
                    complete(false);
                }
            });
            explanation.show();
            return;
        }
        if (showRationale) {
            long requestGeneration = generation;
            explanation = new AlertDialog.Builder(activity)
                .setTitle("Cho phép " + featureNames())
                .setMessage("Quyền này chỉ dùng khi bạn mở chức năng chụp ảnh hoặc gọi có âm thanh/hình ảnh.")
                .setPositiveButton("Cho phép", (dialog, which) -> {
                    if (requestGeneration == generation) {
                        ask(missingPermissions);
                    }
                })
                .setNegativeButton("Hủy", (dialog, which) -> {
                    if (requestGeneration == generation) {
                        complete(false);
                    }
                })
                .create();
            explanation.setOnCancelListener(dialog -> {
                if (requestGeneration == generation) {
                    complete(false);
                }
            });
            explanation.show();
            return;
        }
        ask(missingPermissions);
    }

    private void ask(String[] missing) {
        // Any dialog that led here is closed first, and the state is checked again because the
        // activity or page may have changed while it was shown.
        dismissExplanation();
        if (!active() || !pending || runtimeOutstanding) {
            complete(false);
            return;
        }
        // Marked before the prompt so that a later denial without rationale is read as permanent.
        SharedPreferences.Editor editor = asked.edit();
        for (String permission : missing) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        runtimeOutstanding = true;
        runtimeGeneration = generation;
        try {
            activity.requestPermissions(missing, REQUEST_CODE);
        } catch (RuntimeException ignored) {
            runtimeOutstanding = false;
            complete(false);
        }
    }

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        onMain(() -> {
            // Cleared even for stale results, so a prompt from a cancelled request stops blocking
            // new ones.
            runtimeOutstanding = false;
            // A result for a request that has already ended is otherwise ignored.
            if (pending && runtimeGeneration == generation) {
                finishAfterResume(generation, 0);
            }
        });
        return true;
    }

    private void finishAfterResume(long requestGeneration, int attempt) {
        if (requestGeneration != generation || !pending || destroyed) {
            return;
        }
        // A result can arrive before the activity or page reports active again, so this retries
        // every 100 ms up to 10 times, about one second, and then settles with whatever active()
        // says.
        if (!active() && !activity.isFinishing() && !activity.isDestroyed() && attempt < 10) {
            main.postDelayed(() -> finishAfterResume(requestGeneration, attempt + 1), 100L);
            return;
        }
        // Starts false when inactive, so a result arriving after the activity ended is a denial;
        // otherwise every required permission must now be held.
        boolean granted = active();
        if (required != null) {
            for (String permission : required) {
                granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (!granted && active()) {
            toast("Chưa cấp quyền " + featureNames() + ". Bạn có thể thử lại hoặc mở Cài đặt ứng dụng.");
        }
        complete(granted);
    }

    /**
     * When required is null or holds only RECORD_AUDIO, this yields the microphone label; callers
     * must use it before complete clears required.
     */
    private String featureNames() {
        boolean camera = false;
        boolean audio = false;
        if (required != null) {
            for (String permission : required) {
                camera |= Manifest.permission.CAMERA.equals(permission);
                audio |= Manifest.permission.RECORD_AUDIO.equals(permission);
            }
        }
        if (camera && audio) {
            return "camera và micro";
        }
        return camera ? "camera" : "micro";
    }

    private void complete(boolean grant) {
        // Fields are copied and cleared before any callback runs, so a callback can start a new
        // request without having it wiped.
        PermissionRequest request = webRequest;
        String[] requestResources = resources;
        Runnable onGrant = cameraGranted;
        Runnable onDeny = cameraDenied;
        webRequest = null;
        resources = null;
        required = null;
        cameraGranted = null;
        cameraDenied = null;
        pending = false;
        generation++;
        dismissExplanation();
        // The activity check here and the origin check below are repeated, so a grant never
        // reaches a page that changed during the prompt.
        grant = grant && active();
        if (request != null) {
            try {
                if (grant && trustedOrigin(request.getOrigin())) {
                    request.grant(requestResources);
                } else {
                    request.deny();
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (grant && onGrant != null) {
            onGrant.run();
        } else if (onDeny != null) {
            onDeny.run();
        }
    }

    void cancel() {
        onMain(() -> {
            generation++;
            complete(false);
        });
    }

    void destroy() {
        onMain(() -> {
            // Set before cancel so that active() turns false, the completion becomes a denial, and
            // pending retries stop.
            destroyed = true;
            cancel();
        });
    }

    private void dismissExplanation() {
        AlertDialog current = explanation;
        explanation = null;
        if (current != null) {
            current.dismiss();
        }
    }

    /**
     * Any exception from the page check counts as inactive.
     */
    private boolean active() {
        try {
            return !destroyed
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && trustedPage.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Requires HTTPS, an exact host match ignoring case, no user info, and either the default port
     * or 443.
     */
    private static boolean trustedOrigin(Uri origin) {
        return origin != null
            && "https".equalsIgnoreCase(origin.getScheme())
            && "erp-cfc.io.vn".equalsIgnoreCase(origin.getHost())
            && origin.getUserInfo() == null
            && (origin.getPort() == -1 || origin.getPort() == 443);
    }

    private static void deny(PermissionRequest request) {
        try {
            request.deny();
        } catch (RuntimeException ignored) {
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void onMain(Runnable action) {
        // Runs inline when already on the main thread, so callers there see the state change
        // before the call returns; otherwise the action is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }
}
