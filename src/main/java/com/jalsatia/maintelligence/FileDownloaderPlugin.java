/*
 * Saves a base64 payload sent from the web layer as a file in the public Downloads folder and
 * reports progress, success or failure through a notification. The entry is saveBase64: on Android
 * versions below 10 without the storage grant it first asks for permission and resumes in
 * storagePermsCallback, and otherwise goes straight to doSave. doSave writes through MediaStore on
 * Android 10+, or writes the file directly and registers it with DownloadManager on older
 * versions. It then resolves the call with the file's URI. All three notifications share one
 * channel and one id.
 */
package com.jalsatia.maintelligence;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The "storage" alias is the name that saveBase64 and storagePermsCallback use to query this
 * permission.
 */
@CapacitorPlugin(
    name = "FileDownloader",
    permissions = {
        @Permission(alias = "storage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class FileDownloaderPlugin extends Plugin {

    private static final String DOWNLOAD_CHANNEL_ID = "agm_downloads";
    // Progress, success and failure notifications all post under this id, so each one replaces the
    // previous. Two overlapping saves therefore overwrite each other's notification.
    private static final int    NOTIF_ID            = 9001;

    @PluginMethod
    public void saveBase64(PluginCall call) {
        // On API < 29 we need WRITE_EXTERNAL_STORAGE; on 29+ MediaStore handles it
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && getPermissionState("storage") != PermissionState.GRANTED) {
            // Capacitor keeps the call and invokes the callback by this method name once the user
            // answers, so the string must match storagePermsCallback exactly.
            requestPermissionForAlias("storage", call, "storagePermsCallback");
        } else {
            doSave(call);
        }
    }

    @PermissionCallback
    private void storagePermsCallback(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            doSave(call);
        } else {
            call.reject("Storage permission is required to save files on this Android version.");
        }
    }

    private void doSave(PluginCall call) {
        String base64Data = call.getString("data");
        String filename   = call.getString("filename");
        // resolveMime runs before the null check and accepts a null filename. It then falls back
        // to the provided type or "application/octet-stream".
        String mime       = resolveMime(call.getString("mimeType"), filename);

        // Missing inputs are rejected before any notification is posted, so no progress
        // notification is left behind.
        if (base64Data == null || filename == null) {
            call.reject("data and filename are required");
            return;
        }

        Context ctx = getContext();

        // Ensure notification channel exists (Android 8+)
        ensureDownloadChannel(ctx);

        // Show a starting-download notification
        notifyProgress(ctx, filename);

        // Any exception in this block, including one from decoding malformed base64, replaces the
        // progress notification with a failure notice and rejects the call.
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

            File outFile;
            Uri fileUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // ── Android 10+ : write via MediaStore (no storage permission needed) ──
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator);
                // IS_PENDING = 1 keeps the new entry hidden from other apps until the bytes are
                // written. The update below clears it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                ContentResolver resolver = ctx.getContentResolver();
                fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // Throwing here sends control to the catch block.
                if (fileUri == null) {
                    throw new IllegalStateException("Could not create file in Downloads.");
                }

                try (OutputStream os = resolver.openOutputStream(fileUri)) {
                    if (os == null) throw new IllegalStateException("Could not open output stream.");
                    os.write(bytes);
                }

                // Clearing the values first makes the update change only IS_PENDING and leaves the
                // name, type and path as inserted.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(fileUri, values, null, null);

            } else {
                // ── Android 9 and below : write directly + use DownloadManager ──
                File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    downloadsDir.mkdirs();
                }
                // FileOutputStream truncates an existing file of the same name, so a repeated
                // filename overwrites the earlier file.
                outFile = new File(downloadsDir, filename);

                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bytes);
                }

                // Register with DownloadManager so system Downloads app can see it
                DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                // The title and description are both the file name. The file is marked scannable,
                // with bytes.length as its size. The final false suppresses DownloadManager's own
                // notification, because notifySuccess reports completion instead.
                dm.addCompletedDownload(
                    outFile.getName(),
                    outFile.getName(),
                    true,
                    mime,
                    outFile.getAbsolutePath(),
                    bytes.length,
                    false
                );

                // getUriForFile throws IllegalArgumentException if outFile lies outside the
                // provider's configured paths. That exception lands in the catch after the file
                // has already been written.
                fileUri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", outFile);
            }

            // Update notification to success
            notifySuccess(ctx, filename, fileUri, mime);

            JSObject result = new JSObject();
            result.put("success", true);
            // The value is a content URI on both branches.
            result.put("uri", fileUri.toString());
            call.resolve(result);

        } catch (Exception e) {
            notifyFailure(ctx, filename, e.getMessage());
            call.reject("Download failed: " + e.getMessage(), e);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private String resolveMime(String provided, String filename) {
        // An explicit type wins unless it is the generic octet-stream. For example, a provided
        // "application/octet-stream" with "report.PDF" yields "application/pdf".
        if (provided != null && !provided.isEmpty() && !"application/octet-stream".equals(provided)) {
            return provided;
        }
        if (filename != null && filename.contains(".")) {
            // The extension after the last dot is lowercased before lookup, so "report.PDF" is
            // looked up as "pdf".
            String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
            String detected = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (detected != null) return detected;
        }
        // If nothing is detected, for example with "notes" and no type given, the result is the
        // provided type when non-empty, otherwise "application/octet-stream".
        return provided != null && !provided.isEmpty() ? provided : "application/octet-stream";
    }

    private void ensureDownloadChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once. Importance set here does not change for a channel that
        // already exists on the device.
        if (nm.getNotificationChannel(DOWNLOAD_CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            DOWNLOAD_CHANNEL_ID,
            "Downloads",
            NotificationManager.IMPORTANCE_LOW  // silent, no heads-up
        );
        ch.setDescription("Export and file download progress");
        nm.createNotificationChannel(ch);
    }

    private void notifyProgress(Context ctx, String filename) {
        // The notification is ongoing so it cannot be swiped away mid-write. setProgress(0, 0,
        // true) shows an indeterminate bar because the write reports no byte counts.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Downloading " + filename)
            .setProgress(0, 0, true)   // indeterminate progress bar
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_LOW);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, b.build());
    }

    private void notifySuccess(Context ctx, String filename, Uri fileUri, String mime) {
        PendingIntent pi = buildOpenFileIntent(ctx, fileUri, mime);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Download complete")
            .setContentText(filename + " — tap to open")
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // When no app can open the type, pi is null and the success notice is shown without a tap
        // action.
        if (pi != null) b.setContentIntent(pi);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, b.build());
    }

    private PendingIntent buildOpenFileIntent(Context ctx, Uri fileUri, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(fileUri, mime);
            // The read-URI grant lets the chosen viewer open the content URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (i.resolveActivity(ctx.getPackageManager()) == null) return null;
            // The request code comes from the URI hash, so different files get separate
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes one whose code matches.
            return PendingIntent.getActivity(ctx, fileUri.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            return null;
        }
    }

    private void notifyFailure(Context ctx, String filename, String reason) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Download failed")
            .setContentText(filename + (reason != null ? ": " + reason : ""))
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, b.build());
    }
}
