package com.valvilia.mesmaint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and speaks to its Capacitor bridge as the web app does:
 * JSON messages in, the bridge's evaluated JavaScript out. Needs
 * {@code @Config(shadows = ShadowServiceWorkerController.class)} on the caller.
 */
public final class BridgeHarness {
    private BridgeHarness() {}

    public static ActivityController<MainActivity> launch(Intent intent) {
        // Host gap: a device always has a WebView package, and the bridge checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The web app's call {@code MesReport.<method>(options)}, with its callback id. */
    public static void call(MainActivity activity, String callbackId, String method, String options) {
        MessageHandler handler =
                (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"MesReport\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
    }

    /** The bridge's answer to a call, as the JavaScript it evaluates in the web view. */
    public static String answer(MainActivity activity, String callbackId) {
        return await(() -> {
            String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"") ? js : null;
        });
    }

    /** Idles the main looper until the value comes, for at most five seconds. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out");
        return null;
    }
}
