package vn.com.velvaro.pwa.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the device's launcher under Robolectric: it resolves the package's MAIN/LAUNCHER intent
 * through the package manager, starts that activity, plays the renderer's "page finished" for the
 * URL that the WebView was given, and prints what the app then shows. The stand-ins for web
 * messages (listed in robolectric.properties), MediaStore Downloads and the update server
 * (holding no release) are in place.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the launcher activity of this package as a device's launcher would. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The WebView that the activity shows. */
    public static WebView webView(Activity activity) {
        return (WebView) find(activity.getWindow().getDecorView(), view -> view instanceof WebView);
    }

    /** Plays the renderer: the page at the WebView's URL has started, loaded and finished. */
    public static void finishPage(WebView view) {
        String url = view.getUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as background work posts back. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** The first view in the tree that passes the test, or null. */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The error panel's "Thử lại" button. */
    public static Button retryButton(Activity activity) {
        return (Button) find(activity.getWindow().getDecorView(),
                view -> view instanceof Button && "Thử lại".contentEquals(((Button) view).getText()));
    }

    /** The error panel's message, or null while the panel is hidden. */
    public static String errorShown(Activity activity) {
        ViewGroup panel = (ViewGroup) retryButton(activity).getParent();
        return panel.isShown() ? ((TextView) panel.getChildAt(0)).getText().toString() : null;
    }

    @Test
    public void start() throws Exception {
        DownloadsProvider.register();
        try (ErpUpdateServer server = new ErpUpdateServer()) {
            ActivityController<? extends Activity> controller = launch();
            Activity activity = controller.get();
            WebView view = webView(activity);
            finishPage(view);
            controller.windowFocusChanged(true);
            // The page's part: the ERP page reports that it is idle.
            WebMessageShadows.post(view, "CfcAndroid", "{\"type\":\"app.state\",\"busy\":false}");
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            System.out.println("Activity:    " + activity.getClass().getName());
            System.out.println("WebView URL: " + view.getUrl());
            System.out.println("User agent:  " + view.getSettings().getUserAgentString());
            String error = errorShown(activity);
            System.out.println("Error panel: " + (error == null ? "hidden" : "shown: " + error));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog:      " + (dialog != null && dialog.isShowing()
                    ? shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() : "none"));
            String toast = ShadowToast.getTextOfLatestToast();
            System.out.println("Toast:       " + (toast == null ? "none" : toast));
        }
    }
}
