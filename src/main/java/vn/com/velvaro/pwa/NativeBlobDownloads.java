/*
 * Receives a file from the web page through JSON messages (begin, base64 chunks, end, or cancel),
 * writes the chunks to a temporary file in the app cache on one worker thread, and then copies the
 * file into the public Downloads area. Messages are handled on the main thread. Each accepted step
 * sets inFlight and runs on the worker; a callback posted back to the main thread then clears
 * inFlight and replies with the step's status and sequence. The page must therefore wait for each
 * reply before sending the next step. Only one session is active at a time, and idle timers,
 * cancel and destroy all clear it.
 */
package vn.com.velvaro.pwa;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeBlobDownloads {
    static final int MAX_CHUNK_BYTES = 256 * 1024;
    static final long MAX_FILE_BYTES = 64L * 1024L * 1024L;
    private static final int MAX_CHUNKS = 4096;
    /**
     * This is the base64 length of one full chunk: 262144 bytes need ceil(262144/3) = 87382 groups
     * of four characters, which is 349528 characters.
     */
    private static final int MAX_BASE64 = 349528;
    /**
     * IDLE_TIMEOUT limits the gap between steps. PUBLISH_TIMEOUT replaces it once publishing
     * starts and also caps the copy loop in copy.
     */
    private static final long IDLE_TIMEOUT = 20_000L;
    private static final long PUBLISH_TIMEOUT = 120_000L;

    private interface Work { void run() throws Exception; }
    /**
     * Holds the state of one transfer. cancelled is atomic because the main thread sets it while
     * the worker polls it through checkActive.
     */
    private static final class Session {
        final String id;
        final String name;
        final String mime;
        final long expected;
        final AtomicBoolean cancelled = new AtomicBoolean();
        File temporary;
        FileOutputStream output;
        long written;
        int sequence;
        boolean inFlight;
        boolean publishing;
        long lastActivity;
        Session(String id, String name, String mime, long expected) {
            this.id = id; this.name = name; this.mime = mime; this.expected = expected;
            lastActivity = SystemClock.elapsedRealtime();
        }
    }

    private final Activity activity;
    private final Context context;
    private final BooleanSupplier trustedActivePage;
    private final Consumer<JSONObject> emit;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Insertion order lets remember evict the oldest id first.
     */
    private final LinkedHashSet<String> finishedIds = new LinkedHashSet<>();
    /**
     * active is volatile because the worker reads it in checkActive while the main thread changes
     * it.
     */
    private volatile Session active;
    private volatile boolean destroyed;

    NativeBlobDownloads(Activity activity, BooleanSupplier trustedActivePage, Consumer<JSONObject> emit) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.trustedActivePage = trustedActivePage;
        this.emit = emit;
    }
    boolean hasPending() { return active != null; }

    void handle(JSONObject message) {
        // The message is re-posted to the main thread so that every session change, timer and
        // reply happens on one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> handle(message));
            return;
        }
        if (destroyed || !trustedActivePage.getAsBoolean()) return;
        Object rawType = message.opt("type");
        Object rawId = message.opt("requestId");
        // A message without a string type or without a UUID-shaped requestId is dropped and gets
        // no reply.
        if (!(rawType instanceof String) || !(rawId instanceof String) || !validId((String) rawId)) return;
        String id = (String) rawId;
        String type = (String) rawType;
        if ("file.begin".equals(type)) {
            // A second begin while a session is active, or a begin that reuses a recently finished
            // id, is refused.
            if (active != null || finishedIds.contains(id)) {
                reply(id, "error", 0, "Một tệp đang xử lý hoặc yêu cầu đã kết thúc.");
                return;
            }
            try {
                Object rawName = message.opt("name");
                Object rawMime = message.opt("mime");
                // The name may be up to 1000 characters. The mime must be a type/subtype pair made
                // of letters, digits and the characters . + _ - only.
                if (!(rawName instanceof String) || ((String) rawName).length() > 1000 ||
                    !(rawMime instanceof String) || ((String) rawMime).length() > 120 ||
                    !((String) rawMime).matches("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+")) throw new IllegalArgumentException();
                long expected = integer(message, "size");
                // Sizes from 0 to 64 MiB are allowed. A sequence field on begin is optional, but
                // if present it must be 0.
                if (expected < 0 || expected > MAX_FILE_BYTES || (message.has("sequence") && integer(message, "sequence") != 0)) throw new IllegalArgumentException();
                Session created = new Session(id, safeName((String) rawName), (String) rawMime, expected);
                // active is set before the worker opens the file, so a second begin is refused at
                // once. The ready reply at sequence 0 is sent only after the file is open.
                active = created;
                enqueue(created, () -> {
                    File directory = privateDirectory();
                    created.temporary = new File(directory, "export-" + UUID.randomUUID() + ".part");
                    created.output = new FileOutputStream(created.temporary);
                }, "ready", 0);
            } catch (Exception e) {
                reply(id, "error", 0, "Thông tin tệp tải về chưa hợp lệ.");
            }
            return;
        }
        Session current = active;
        // Every message other than begin must carry the id of the active session.
        if (current == null || !current.id.equals(id)) {
            reply(id, "error", 0, "Yêu cầu tải tệp không còn hiệu lực.");
            return;
        }
        if ("file.cancel".equals(type)) { cancelSession(current, true, "Đã hủy tải tệp."); return; }
        // A chunk or end that arrives before the previous step has replied cancels the whole
        // transfer instead of being queued.
        if (current.inFlight) { cancelSession(current, true, "Các phần tệp được gửi quá nhanh. Hãy tải lại."); return; }
        try {
            long rawSequence = integer(message, "sequence");
            // The worker increments sequence after each chunk it writes. For example, once chunks
            // 0 and 1 have been acknowledged, the next message must carry 2.
            if (rawSequence != current.sequence || rawSequence > MAX_CHUNKS) throw new IllegalArgumentException();
            if ("file.chunk".equals(type)) {
                Object rawData = message.opt("data");
                if (!(rawData instanceof String)) throw new IllegalArgumentException();
                String data = (String) rawData;
                // Text checks run before any decoding: the data must be non-empty, no longer than
                // MAX_BASE64, a multiple of four in length, and in the base64 alphabet with at
                // most two trailing pad characters.
                if (data.isEmpty() || data.length() > MAX_BASE64 || data.length() % 4 != 0 ||
                    !data.matches("[A-Za-z0-9+/]+={0,2}") || current.sequence >= MAX_CHUNKS) throw new IllegalArgumentException();
                // The chunk number is captured here so the reply reports this chunk's number even
                // though the work increments sequence.
                int chunkSequence = current.sequence;
                enqueue(current, () -> {
                    byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
                    // A chunk that would push written past the declared size fails on the worker,
                    // and the failure cancels the session.
                    if (decoded.length == 0 || decoded.length > MAX_CHUNK_BYTES ||
                        current.written + decoded.length > current.expected) throw new IllegalArgumentException();
                    current.output.write(decoded);
                    current.written += decoded.length;
                    current.sequence++;
                }, "chunk", chunkSequence);
            } else if ("file.end".equals(type)) {
                // end is accepted only after exactly the declared number of bytes. With size 0,
                // end may follow ready directly.
                if (current.written != current.expected) throw new IllegalArgumentException();
                // This switches timers scheduled from now on to PUBLISH_TIMEOUT.
                current.publishing = true;
                enqueue(current, () -> {
                    current.output.flush();
                    current.output.getFD().sync();
                    current.output.close();
                    current.output = null;
                    // The file is flushed, synced and closed, and its length on disk must match
                    // the declared size before it is published.
                    if (current.temporary.length() != current.expected) throw new IllegalStateException();
                    publish(current);
                }, "saved", current.sequence);
            } else throw new IllegalArgumentException();
        } catch (Exception e) {
            // Any validation failure cancels the session and replies with an error.
            cancelSession(current, true, "Thứ tự hoặc kích thước tệp chưa đúng. Hãy tải lại.");
        }
    }

    // Runs the work on the worker thread and reports the outcome to the page on the main thread.
    private void enqueue(Session session, Work work, String finishType, int sequence) {
        session.inFlight = true;
        session.lastActivity = SystemClock.elapsedRealtime();
        scheduleTimeout(session);
        worker.execute(() -> {
            try {
                checkActive(session);
                work.run();
                // The saved step skips this second check because publish calls checkActive itself
                // before marking the download complete.
                if (!"saved".equals(finishType)) checkActive(session);
                main.post(() -> {
                    // Results from a session that was cancelled or replaced while its work ran are
                    // discarded.
                    if (destroyed || active != session || session.cancelled.get()) return;
                    session.inFlight = false;
                    session.lastActivity = SystemClock.elapsedRealtime();
                    if ("saved".equals(finishType)) {
                        // Clearing active and remembering the id makes a later begin with the same
                        // requestId fail.
                        active = null;
                        remember(session.id);
                        reply(session.id, finishType, sequence, "Đã lưu tệp vào Tải về.");
                        Toast.makeText(activity, "Đã lưu: " + session.name, Toast.LENGTH_LONG).show();
                    } else {
                        reply(session.id, finishType, sequence, null);
                        // The idle timer is re-armed after each acknowledged step.
                        scheduleTimeout(session);
                    }
                });
            } catch (Exception e) {
                // The worker deletes the temporary file right away. The main thread then replies
                // with an error only if the session is still the active one.
                cleanup(session);
                main.post(() -> {
                    if (!destroyed && active == session) cancelSession(session, true, "Chưa lưu được tệp. Hãy tải lại.");
                });
            } finally {
                // On the saved step the temporary file is removed whether publishing succeeded or
                // failed.
                if ("saved".equals(finishType)) cleanup(session);
            }
        });
    }

    /**
     * On Android 10 and later, publish inserts a pending Downloads row, writes the file into it,
     * and then clears IS_PENDING; the update must change exactly one row. On earlier versions it
     * writes under the app's external Downloads folder and registers the file with
     * DownloadManager, with a notification shown. On any failure the row or file is deleted and
     * the error is rethrown.
     */
    private void publish(Session session) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, session.name);
            values.put(MediaStore.Downloads.MIME_TYPE, session.mime);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException();
            try {
                try (OutputStream output = context.getContentResolver().openOutputStream(uri, "w")) {
                    if (output == null) throw new IllegalStateException();
                    copy(session, output);
                }
                checkActive(session);
                ContentValues finish = new ContentValues();
                finish.put(MediaStore.Downloads.IS_PENDING, 0);
                if (context.getContentResolver().update(uri, finish, null, null) != 1) throw new IllegalStateException();
            } catch (Throwable e) {
                context.getContentResolver().delete(uri, null, null);
                throw e;
            }
            return;
        }
        File base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (base == null) throw new IllegalStateException();
        File directory = base.getCanonicalFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
        // The random UUID prefix keeps two files with the same name apart.
        File target = new File(directory, UUID.randomUUID() + "-" + session.name).getCanonicalFile();
        // The canonical parent must be the folder itself, so the name cannot place the file
        // anywhere else.
        if (!directory.equals(target.getParentFile())) throw new SecurityException();
        try {
            try (FileOutputStream output = new FileOutputStream(target)) {
                copy(session, output);
                output.getFD().sync();
            }
            checkActive(session);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException();
            manager.addCompletedDownload(session.name, session.name, false, session.mime, target.getAbsolutePath(), session.expected, true);
        } catch (Throwable e) {
            target.delete();
            throw e;
        }
    }

    /**
     * copy streams the file in 32 KiB reads and checks at every read that the session is still
     * active. It fails if more bytes arrive than declared or if PUBLISH_TIMEOUT passes since the
     * copy started, and at the end the total must equal the declared size.
     */
    private void copy(Session session, OutputStream output) throws Exception {
        long total = 0, publishStarted = SystemClock.elapsedRealtime();
        byte[] buffer = new byte[32 * 1024];
        try (InputStream input = new FileInputStream(session.temporary)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                checkActive(session);
                total += count;
                if (total > session.expected || SystemClock.elapsedRealtime() > publishStarted + PUBLISH_TIMEOUT) throw new IllegalStateException();
                output.write(buffer, 0, count);
            }
        }
        if (total != session.expected) throw new IllegalStateException();
        output.flush();
    }
    /**
     * The exception aborts the worker step; enqueue's handler then cleans up.
     */
    private void checkActive(Session session) { if (destroyed || session.cancelled.get() || active != session) throw new IllegalStateException(); }

    /**
     * Each enqueue and each reply posts a new timer, and older timers find a newer lastActivity
     * and do nothing. Example: a reply at 5 s means the timer posted at 0 s fires at 20 s, sees a
     * 15 s gap and does nothing; the timer posted at 5 s fires at 25 s.
     */
    private void scheduleTimeout(Session session) {
        main.postDelayed(() -> {
            if (destroyed || active != session) return;
            long limit = session.publishing ? PUBLISH_TIMEOUT : IDLE_TIMEOUT;
            if (SystemClock.elapsedRealtime() - session.lastActivity >= limit)
                cancelSession(session, true, "Tải tệp quá thời gian. Hãy thử lại.");
        }, session.publishing ? PUBLISH_TIMEOUT : IDLE_TIMEOUT);
    }

    /**
     * Does nothing unless the session is still active. The cleanup runs on the worker, so it runs
     * after any work already queued. The error reply carries the last acknowledged sequence.
     */
    private void cancelSession(Session session, boolean notify, String reason) {
        if (active != session) return;
        session.cancelled.set(true); active = null; remember(session.id);
        worker.execute(() -> cleanup(session));
        if (notify) reply(session.id, "error", session.sequence, reason);
    }

    private void cleanup(Session session) {
        // cleanup can run twice for one session; on the second run output is already null and the
        // file is already gone.
        if (session.output != null) { try { session.output.close(); } catch (Exception ignored) {} session.output = null; }
        if (session.temporary != null) session.temporary.delete();
    }

    /**
     * Returns native-exports under the canonical cache folder. The canonical form must equal the
     * plain path both before and after creation, so a link that resolves elsewhere fails with
     * SecurityException.
     */
    private File privateDirectory() throws Exception {
        File base = context.getCacheDir().getCanonicalFile();
        File selected = new File(base, "native-exports").getCanonicalFile();
        if (!selected.equals(new File(base, "native-exports").getAbsoluteFile()) ||
            !base.equals(selected.getParentFile())) throw new SecurityException();
        if (!selected.isDirectory() && !selected.mkdirs()) throw new IllegalStateException();
        if (!selected.getCanonicalFile().equals(new File(base, "native-exports").getAbsoluteFile()))
            throw new SecurityException();
        return selected;
    }
    private void reply(String id, String status, int sequence, String reason) {
        // Replies are dropped silently after destroy, when the page check fails, or when building
        // the JSON throws.
        if (destroyed || !trustedActivePage.getAsBoolean()) return;
        try {
            JSONObject result = new JSONObject().put("requestId", id).put("status", status).put("sequence", sequence);
            if (reason != null) result.put("reason", reason);
            emit.accept(result);
        } catch (Exception ignored) {}
    }
    /**
     * Keeps at most the 32 most recent finished ids.
     */
    private void remember(String id) { finishedIds.add(id); while (finishedIds.size() > 32) finishedIds.remove(finishedIds.iterator().next()); }
    /**
     * Accepts the 8-4-4-4-12 hexadecimal UUID form in either case.
     */
    static boolean validId(String value) { return value != null && value.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"); }
    private static long integer(JSONObject source, String key) throws Exception {
        // get throws when the key is missing. A double such as 1.0 or a numeric string is
        // rejected.
        Object value = source.get(key);
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        throw new IllegalArgumentException();
    }

    // Keeps a short alphanumeric extension and limits the base name to 160 UTF-8 bytes.
    static String safeName(String raw) {
        // Replaces separators, control and format characters, and reserved punctuation with an
        // underscore, then removes leading dots and trailing dots or spaces. Example: "../a.pdf"
        // becomes ".._a.pdf" and then "_a.pdf", which splits into base "_a" and suffix ".pdf".
        String name = raw.replaceAll("[\\\\/\\p{Cntrl}\\p{Cf}:*?\"<>|]", "_").trim()
            .replaceAll("^\\.+|[. ]+$", "");
        String suffix = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,10}")) {
            suffix = name.substring(dot); name = name.substring(0, dot);
        }
        StringBuilder safe = new StringBuilder();
        int bytes = 0;
        for (int index = 0; index < name.length();) {
            int cp = name.codePointAt(index);
            String part = new String(Character.toChars(cp));
            int length = part.getBytes(StandardCharsets.UTF_8).length;
            // The loop stops before a code point that would exceed 160 bytes, so a multibyte
            // character is never split.
            if (bytes + length > 160) break;
            safe.append(part); bytes += length; index += Character.charCount(cp);
        }
        // A name that ends up empty, such as "...", gets the default base name.
        return (safe.length() > 0 ? safe.toString() : "tep-ERP") + suffix;
    }
    void cancel() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::cancel); return; }
        // This cancel sends no reply to the page.
        Session current = active; if (current != null) cancelSession(current, false, "");
    }
    void destroy() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::destroy); return; }
        // destroyed is set after cancel so cancel still takes effect. After shutdown, queued tasks
        // still run, but checkActive fails them.
        if (destroyed) return; cancel(); destroyed = true; worker.shutdown();
    }
}
