/*
 * Launches MainActivity on Robolectric and checks three jobs: loading the web layer with its
 * plugins, handling WebView downloads, and passing notification taps to the page. http and https
 * downloads go to DownloadManager with the page's cookies and user agent, while blob: URLs are
 * handed back to the page by script. A tap at cold start is kept for NotificationRouter to hand
 * out once, and a tap at warm start calls a page handler directly. The kept tap is static state,
 * so each test first consumes whatever an earlier one left.
 */
package com.jalsatia.maintelligence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.jalsatia.maintelligence.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noPendingTap() {
        MainActivity.consumePendingChatData();
    }

    @Test
    public void startsFromLauncherWithBridgeAndPlugins() {
        Bridge bridge = WebLayer.launch(Launcher.launchIntent()).getBridge();

        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("FileDownloader"));
        assertNotNull(bridge.getPlugin("NotificationRouter"));
        assertNotNull(bridge.getPlugin("PushNotifications"));
    }

    private static void download(MainActivity activity, String url, String mimeType) {
        WebView webView = activity.getBridge().getWebView();
        // Fires the download listener that the activity set on the WebView, as the WebView would
        // for a link that starts a download; 10 is the content length.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", null, mimeType, 10);
    }

    @Test
    public void httpDownloadGoesToDownloadManager() {
        MainActivity activity = WebLayer.launch(Launcher.launchIntent());
        // The cookie stored for the download's origin is sent as a Cookie header, so the request
        // carries the same session as the page.
        CookieManager.getInstance().setCookie("https://example.com", "session=s1");
        download(activity, "https://example.com/files/report.pdf", "application/pdf");

        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals("application/pdf", request.getMimeType());
        // The file goes to the public Downloads folder as report.pdf, the last segment of the URL.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS), "report.pdf")), request.getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=s1")));
        // The user agent that the WebView passed to the listener is sent as well.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
        assertEquals("Downloading report.pdf…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutCookiesSendsNoCookieHeader() {
        MainActivity activity = WebLayer.launch(Launcher.launchIntent());
        // No cookie is set for example.org, and the request then carries no Cookie header at all
        // rather than an empty one.
        download(activity, "https://example.org/a.zip", "application/zip");

        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        assertTrue(shadowOf(dm.getRequest(0)).getRequestHeaders().stream()
            .noneMatch(header -> "Cookie".equals(header.first)));
    }

    @Test
    public void downloadThatCannotBeEnqueuedToastsFailure() throws Exception {
        MainActivity activity = WebLayer.launch(Launcher.launchIntent());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Replacing the Downloads folder with a plain file makes the request fail before it is
        // enqueued, so the activity only shows a failure toast.
        assertTrue(downloads.delete() && downloads.createNewFile());

        download(activity, "http://example.com/a.zip", "application/zip");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void blobDownloadIsHandedBackToThePage() {
        MainActivity activity = WebLayer.launch(Launcher.launchIntent());
        // A blob: URL belongs to the page that made it, so it is passed back with its type, and
        // the && guard does nothing if the page lacks the handler.
        download(activity, "blob:https://localhost/1f2e", "text/csv");

        assertEquals("window._agmRecoverBlobDownload && window._agmRecoverBlobDownload("
            + "\"blob:https:\\/\\/localhost\\/1f2e\",\"text\\/csv\")", WebLayer.lastScript(activity));
    }

    private static Intent tap(Intent intent) {
        // These are the same three extras that the chat notification's tap intent carries.
        return intent.putExtra(MainActivity.EXTRA_NOTIF_TYPE, "private_chat")
            .putExtra(MainActivity.EXTRA_NOTIF_FROM_USER_ID, "u42")
            .putExtra(MainActivity.EXTRA_NOTIF_SENDER_NAME, "Asha");
    }

    @Test
    public void coldStartTapIsHandedToTheWebLayerOnce() throws Exception {
        // A cold start with tap extras keeps them, so the first consume returns them and the
        // second gets an empty object.
        MainActivity activity = WebLayer.launch(tap(Launcher.launchIntent()));

        String first = WebLayer.call(activity, "NotificationRouter", "consumePendingChatData", new JSObject());
        assertTrue(first, first.contains("\"data\":{\"type\":\"private_chat\",\"fromUserId\":\"u42\",\"senderName\":\"Asha\"}"));
        String second = WebLayer.call(activity, "NotificationRouter", "consumePendingChatData", new JSObject());
        assertTrue(second, second.contains("\"data\":{}"));
    }

    @Test
    public void warmStartTapCallsThePageHandler() {
        MainActivity activity = WebLayer.launch(Launcher.launchIntent());
        String before = WebLayer.lastScript(activity);

        // An intent without the tap extras runs no script.
        activity.onNewIntent(new Intent(activity, MainActivity.class));
        assertEquals(before, WebLayer.lastScript(activity));

        // With the extras, the page handler is called at once with the same data, and nothing is
        // kept for a later consume.
        activity.onNewIntent(tap(new Intent(activity, MainActivity.class)));
        assertEquals("window._agmHandleNotificationTap && window._agmHandleNotificationTap("
            + "{\"type\":\"private_chat\",\"fromUserId\":\"u42\",\"senderName\":\"Asha\"})", WebLayer.lastScript(activity));
        assertNull(MainActivity.consumePendingChatData());
    }
}
