package vn.com.velvaro.pwa.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the WebView provider's web messages (androidx.webkit WEB_MESSAGE_LISTENER), which
 * Robolectric's WebView reports unsupported. These shadows keep each listener that the app adds,
 * by WebView and name, so that a run or a test can post the page's messages to it.
 */
public final class WebMessageShadows {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> LISTENERS =
            new HashMap<>();

    private WebMessageShadows() {}

    /** Posts a string message from the ERP page's main frame to the listener named bridge. */
    public static boolean post(WebView view, String bridge, String json) {
        Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(view);
        WebViewCompat.WebMessageListener listener = named == null ? null : named.get(bridge);
        if (listener == null) return false;
        listener.onPostMessage(view, new WebMessageCompat(json), Uri.parse("https://erp-cfc.io.vn"),
                true, null);
        return true;
    }

    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            LISTENERS.computeIfAbsent(view, key -> new HashMap<>()).put(name, listener);
        }

        @Implementation
        public static void removeWebMessageListener(WebView view, String name) {
            Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(view);
            if (named != null) named.remove(name);
        }

        @Resetter
        public static void reset() {
            LISTENERS.clear();
        }
    }
}
