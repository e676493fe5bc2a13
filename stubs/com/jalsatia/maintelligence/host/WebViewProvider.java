package com.jalsatia.maintelligence.host;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric's WebView lacks: the two host
 * parts that Capacitor's Bridge asks for while it loads the web layer. Registered for the tests
 * and the start in robolectric.properties.
 */
public final class WebViewProvider {

    private WebViewProvider() {}

    /** Robolectric's WebView, reporting an installed WebView package for the Bridge's version check. */
    @Implements(WebView.class)
    public static class CurrentWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0.0.0";
            return info;
        }
    }

    /** A ServiceWorkerController for a host on which no service worker runs. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {}
            };
        }
    }
}
