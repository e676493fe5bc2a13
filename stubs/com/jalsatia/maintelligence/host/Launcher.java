package com.jalsatia.maintelligence.host;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's launcher: starts the app on Robolectric, this machine's Android host,
 * from its MAIN/LAUNCHER intent, and prints the URL that the WebView loaded and the plugins that
 * the bridge registered.
 */
public final class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's MAIN/LAUNCHER intent, as the manifest resolves it. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        @SuppressWarnings("unchecked")
        public void launch() throws Exception {
            Intent intent = launchIntent();
            Class<? extends BridgeActivity> activity = (Class<? extends BridgeActivity>)
                Class.forName(intent.getComponent().getClassName());
            Bridge bridge = Robolectric.buildActivity(activity, intent).setup().get().getBridge();
            shadowOf(Looper.getMainLooper()).idle();

            Field plugins = Bridge.class.getDeclaredField("plugins");
            plugins.setAccessible(true);
            System.out.println("Loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
            System.out.println("Plugins: " + String.join(", ", ((Map<String, ?>) plugins.get(bridge)).keySet()));
        }
    }
}
