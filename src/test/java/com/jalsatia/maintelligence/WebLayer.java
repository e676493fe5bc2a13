package com.jalsatia.maintelligence;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;

/** Plays the launcher and the web layer in tests: starts the app and calls its plugins. */
final class WebLayer {

    private WebLayer() {}

    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The script that the app last ran in its WebView. */
    static String lastScript(MainActivity activity) {
        idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Calls a plugin method as the page does; returns the script that carries its answer back. */
    static String call(MainActivity activity, String pluginId, String method, JSObject options)
            throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        activity.getBridge().getPlugin(pluginId).invoke(method, new PluginCall(handler, pluginId, "7", method, options));
        return lastScript(activity);
    }
}
