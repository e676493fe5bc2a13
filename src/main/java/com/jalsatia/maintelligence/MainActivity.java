package com.jalsatia.maintelligence;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * The extra keys AGMessagingService puts on the tap intent.
     */
    static final String EXTRA_NOTIF_TYPE         = "agm_notif_type";
    static final String EXTRA_NOTIF_FROM_USER_ID = "agm_notif_from_user_id";
    static final String EXTRA_NOTIF_SENDER_NAME  = "agm_notif_sender_name";

    // Data from a notification tap, waiting to be handed to the web layer.
    private static JSObject pendingChatData = null;

    // Returns the pending tap data once and clears it.
    static JSObject consumePendingChatData() {
        JSObject d = pendingChatData;
        pendingChatData = null;
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins BEFORE super.onCreate() so the bridge loads them.
        registerPlugin(FileDownloaderPlugin.class);
        registerPlugin(NotificationRouterPlugin.class);

        super.onCreate(savedInstanceState);

        WebView webView = this.bridge.getWebView();

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimeType, long contentLength) {
                if (url == null) return;
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Only http and https go to DownloadManager. blob:, data: and others are passed
                // back to the page.
                boolean isHttp = "http".equals(scheme) || "https".equals(scheme);

                if (!isHttp) {
                    final String js = "window._agmRecoverBlobDownload && window._agmRecoverBlobDownload("
                            + JSONObject.quote(url) + ","
                            + JSONObject.quote(mimeType) + ")";
                    // The page function is optional, so the script does nothing if it is not
                    // defined. Quoting keeps the URL a single JS string.
                    webView.post(() -> webView.evaluateJavascript(js, null));
                    return;
                }

                try {
                    // Derives the name from Content-Disposition, the URL and the MIME type.
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setMimeType(mimeType);
                    // Sends the WebView's session, as the page's own requests do. Without cookies
                    // there is no header, as DownloadManager would send "Cookie: null".
                    String cookies = CookieManager.getInstance().getCookie(url);
                    if (cookies != null) request.addRequestHeader("Cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    );
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager)
                        getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(MainActivity.this,
                        "Downloading " + filename + "…", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                        "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Capture extras from the cold-start launch intent.
        captureNotificationExtras(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() passes the launch intent here too, before the page exists.
        // onCreate keeps that tap for NotificationRouter instead.
        if (intent == getIntent()) return;
        captureNotificationExtras(intent);

        // Intents without tap extras, such as ordinary relaunches, stop here.
        if (pendingChatData == null) return;

        // Take the data and the WebView now, before posting to it.
        final JSObject data = consumePendingChatData();
        final WebView webView = this.bridge != null ? this.bridge.getWebView() : null;
        // The data was already consumed above, so without a WebView this tap is dropped.
        if (webView == null) return;

        // Warm start: the WebView is already alive, so deliver the tap directly.
        final String js = "window._agmHandleNotificationTap && window._agmHandleNotificationTap("
                + data.toString() + ")";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private void captureNotificationExtras(Intent intent) {
        if (intent == null) return;
        String type = intent.getStringExtra(EXTRA_NOTIF_TYPE);
        // "type" marks an intent as a notification tap, and the other extras may be null.
        if (type == null) return;
        JSObject d = new JSObject();
        d.put("type",       type);
        d.put("fromUserId", intent.getStringExtra(EXTRA_NOTIF_FROM_USER_ID));
        d.put("senderName", intent.getStringExtra(EXTRA_NOTIF_SENDER_NAME));
        pendingChatData = d;
        intent.removeExtra(EXTRA_NOTIF_TYPE); // so the same tap isn't captured twice
    }
}
