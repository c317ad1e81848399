/*
 * Robolectric tests for the JSON message channel between the page and the app. Each test starts
 * the activity on the loaded ERP page and posts messages on the "CfcAndroid" channel. The app's
 * answer is read back from the last script the WebView evaluated. A file export runs as begin,
 * numbered chunks, then end, all under one request id. The tests check the saved bytes, the end of
 * a session after an out-of-order chunk, the settings shortcut, and how
 * NativeBlobDownloads.safeName cleans export names.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.com.velvaro.pwa.stubs.DownloadsProvider;
import vn.com.velvaro.pwa.stubs.Launcher;
import vn.com.velvaro.pwa.stubs.WebMessageShadows;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * One request id is used for every message in a test, so begin, chunks and end all belong to
     * the same export session.
     */
    private static final String ID = "3f2b8c1e-5d4a-4b6c-9e7f-0a1b2c3d4e5f";
    private Activity activity;
    private WebView view;

    @Before
    public void startOnTheErpPage() throws Exception {
        // Registered before the activity starts; the export test later reads the saved file back
        // from DownloadsProvider.folder().
        DownloadsProvider.register();
        activity = Launcher.launch().get();
        view = Launcher.webView(activity);
        // Messages are posted only after the first page has finished loading.
        Launcher.finishPage(view);
    }

    /** Posts the page's message and waits for the app's cfc-native-app-file answer. */
    private JSONObject send(JSONObject message) throws Exception {
        // Snapshot of the last evaluated script. The wait below compares by reference, so any
        // newly evaluated script string counts as the answer, even if its text repeats the
        // previous one.
        String before = shadowOf(view).getLastEvaluatedJavascript();
        // If the post is not delivered there is no answer to wait for, so a failed post fails the
        // test here.
        assertTrue(WebMessageShadows.post(view, "CfcAndroid", message.toString()));
        assertTrue(Launcher.await(() -> shadowOf(view).getLastEvaluatedJavascript() != before));
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('cfc-native-app-file',{detail:"));
        // Keeps only the detail object. It skips past the 8 characters of "{detail:" and drops the
        // last 4 characters, which assumes the script closes with exactly four characters after
        // the detail JSON, such as "}));".
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.length() - 4));
    }

    private static JSONObject file(String type, Object sequence) throws Exception {
        // putOpt leaves out a null value, so file("file.begin", null) sends no sequence key, while
        // chunks and end carry their number.
        return new JSONObject().put("type", type).put("requestId", ID).putOpt("sequence", sequence);
    }

    private static String chunk(String text) {
        // NO_WRAP keeps the base64 on one line, so no newline ends up inside the JSON string
        // value.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void fileExportSavesTheSentBytesIntoDownloads() throws Exception {
        // The declared size of 12 equals the two chunks' UTF-8 bytes, 7 for "id;qty\n" plus 5 for
        // "7;42\n". The name's "../" prefix and its colon are checked again below.
        JSONObject ready = send(file("file.begin", null).put("name", "../Báo cáo:12.csv")
                .put("mime", "text/csv").put("size", 12));
        assertEquals("ready", ready.getString("status"));
        JSONObject first = send(file("file.chunk", 0).put("data", chunk("id;qty\n")));
        // Each chunk is acknowledged with status "chunk" and its own sequence number; joining the
        // two lets one assertion check both.
        assertEquals("chunk 0", first.getString("status") + " " + first.getInt("sequence"));
        JSONObject second = send(file("file.chunk", 1).put("data", chunk("7;42\n")));
        assertEquals("chunk 1", second.getString("status") + " " + second.getInt("sequence"));
        // End carries sequence 2, the number after the last chunk (1).
        JSONObject saved = send(file("file.end", 2));
        assertEquals("saved", saved.getString("status"));
        assertEquals(ID, saved.getString("requestId"));

        // The expected name shows "../" reduced to "_" and the colon replaced by "_", with
        // accented letters and the space kept.
        File exported = new File(DownloadsProvider.folder(), "_Báo cáo_12.csv");
        assertArrayEquals("id;qty\n7;42\n".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(exported.toPath()));
    }

    @Test
    public void aPartOutOfSequenceEndsTheSessionAndItsIdCannotBeginAgain() throws Exception {
        // This begin message is kept so the same id can be tried again after the error.
        JSONObject begin = file("file.begin", null).put("name", "a.txt").put("mime", "text/plain")
                .put("size", 4);
        assertEquals("ready", send(begin).getString("status"));
        // The first chunk is numbered 1 instead of 0, so the app answers with an error and ends
        // the session.
        JSONObject refused = send(file("file.chunk", 1).put("data", chunk("abcd")));
        assertEquals("error", refused.getString("status"));
        assertEquals("Thứ tự hoặc kích thước tệp chưa đúng. Hãy tải lại.", refused.getString("reason"));

        // Beginning again with the spent id is refused with a different reason: an ended request
        // id cannot start a new session.
        JSONObject again = send(begin);
        assertEquals("error", again.getString("status"));
        assertEquals("Một tệp đang xử lý hoặc yêu cầu đã kết thúc.", again.getString("reason"));
        File exports = new File(activity.getCacheDir(), "native-exports");
        // The partial export in the cache "native-exports" folder is removed in the background, so
        // the test waits for the folder to empty; nothing reaches Downloads.
        assertTrue(Launcher.await(() -> exports.list().length == 0));
        assertFalse(new File(DownloadsProvider.folder(), "a.txt").exists());
    }

    @Test
    public void appSettingsOpensTheApplicationDetails() throws Exception {
        // Sent as raw JSON text. No answer script is awaited here, only the activity it starts.
        WebMessageShadows.post(view, "CfcAndroid", "{\"type\":\"app.settings\"}");
        Launcher.idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings screen is opened for the app's own package through a "package:" URI.
        assertEquals(Uri.fromParts("package", "vn.com.velvaro.pwa.management", null), opened.getData());
    }

    @Test
    public void safeNameCleansExportNames() {
        // Path separators and the colon each become "_". In "../a.PDF " the leading dots are
        // dropped, the slash becomes "_" and the trailing space is trimmed. Leading dots alone, as
        // in "...hidden.pdf", are simply removed, and a tab becomes "_".
        assertEquals("a_b_c_d.txt", NativeBlobDownloads.safeName("a/b\\c:d.txt"));
        assertEquals("_a.PDF", NativeBlobDownloads.safeName("../a.PDF "));
        assertEquals("hidden.pdf", NativeBlobDownloads.safeName("...hidden.pdf"));
        assertEquals("tab_x", NativeBlobDownloads.safeName("tab\tx"));
        String accented = "é".repeat(200);
        // 200 é's keep only 80 before the extension, which is kept. 41 emoji (82 UTF-16 units)
        // keep 40 whole emoji, so no surrogate pair is split.
        assertEquals("é".repeat(80) + ".xlsx", NativeBlobDownloads.safeName(accented + ".xlsx"));
        String faces = "\uD83D\uDE00".repeat(41);
        assertEquals("\uD83D\uDE00".repeat(40), NativeBlobDownloads.safeName(faces));
        // A name that is empty after trimming spaces and dots falls back to "tep-ERP", as does the
        // empty string.
        assertEquals("tep-ERP", NativeBlobDownloads.safeName(" . "));
        assertEquals("tep-ERP", NativeBlobDownloads.safeName(""));
    }
}
