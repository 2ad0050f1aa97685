package com.valvilia.mesmaint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and speaks to its Capacitor bridge as the web app does:
 * JSON messages in, the JavaScript that the bridge evaluates out. Callers need
 * {@code @Config(shadows = {ShadowServiceWorkerController.class, BridgeHarness.RecordingWebView.class})}.
 */
public final class BridgeHarness {
    /** Every script the web view evaluates, in order: Robolectric's own shadow keeps only the last. */
    static final List<String> scripts = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Record the script before handing it on, so it is captured even if the shadow's own
            // handling throws.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private BridgeHarness() {}

    public static ActivityController<MainActivity> launch(Intent intent) {
        scripts.clear();
        // Host gap: a device always has a WebView package, and the bridge checks its version.
        PackageInfo webView = new PackageInfo();
        // The bridge reads the installed WebView package and its version at start, and Robolectric
        // reports none unless one is set.
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The web app's call {@code MesReport.<method>(options)}, with its callback id. */
    public static void call(MainActivity activity, String callbackId, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The message is built by string concatenation. callbackId and method must not contain
        // quotes, and options must already be JSON text.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"MesReport\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
    }

    /** The bridge's answer to a call, as the JavaScript it evaluates in the web view. */
    public static String answer(String callbackId) {
        // The closing quote is part of the match, so id "1" does not also match "10".
        return script("\"callbackId\":\"" + callbackId + "\"");
    }

    /** The last evaluated script that contains the text, once it comes. */
    public static String script(String text) {
        return await(() -> {
            // Searched newest first, so an event that was fired twice returns its latest script.
            for (int i = scripts.size() - 1; i >= 0; i--) {
                if (scripts.get(i).contains(text)) {
                    return scripts.get(i);
                }
            }
            return null;
        });
    }

    /** Idles the main looper until the value comes, for at most five seconds. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The bridge posts its work to the main looper; without idling, nothing would ever be
            // evaluated.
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
        // fail throws, so the return below is never reached.
        fail("timed out");
        return null;
    }
}
