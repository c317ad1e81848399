/*
 * Checks that the launcher opens PwaActivity on the ERP home page, with the app's marker and
 * version at the end of the WebView's user agent, and with no error panel or toast on a clean
 * start.
 */
package vn.com.velvaro.pwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vn.com.velvaro.pwa.stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheErpHomeInAFullScreenWebView() throws Exception {
        Activity activity = Launcher.launch().get();
        WebView view = Launcher.webView(activity);
        Launcher.finishPage(view);

        assertTrue(activity instanceof PwaActivity);
        assertEquals("https://erp-cfc.io.vn/mobile/management", view.getUrl());
        assertTrue(view.getSettings().getUserAgentString().endsWith(" CFC-Management-Android/1.2.0"));
        assertNull(Launcher.errorShown(activity));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
