/*
 * Calls the FileDownloader plugin's saveBase64 the way the page does, then checks where the
 * decoded bytes land, what the call answers and which download notification follows. It covers
 * MediaStore from Android 10, a file in Downloads on older versions once storage permission is
 * granted, and rejections for refused permission or bad input. Tests for older Android lower
 * SDK_INT by reflection, and the @After step puts the saved value back because that static field
 * would otherwise stay changed for later tests.
 */
package com.jalsatia.maintelligence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.jalsatia.maintelligence.host.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderPluginTest {

    private static final byte[] CONTENT = "id,shift\n1,night\n".getBytes(StandardCharsets.UTF_8);
    private final int sdk = Build.VERSION.SDK_INT;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Robolectric's MimeTypeMap starts without this mapping, and the first test needs it to
        // turn the .PDF extension into application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        activity = WebLayer.launch(Launcher.launchIntent());
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private String save(JSObject options) throws Exception {
        // The answer is the script the bridge ran to resolve or reject the call, so tests search
        // it for JSON fragments.
        return WebLayer.call(activity, "FileDownloader", "saveBase64", options);
    }

    private static JSObject file(String data, String filename) {
        return new JSObject().put("data", data).put("filename", filename);
    }

    private Notification downloadNotification() {
        // The plugin posts its download notification under id 9001, and null here means none was
        // posted.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9001);
    }

    @Test
    public void savesThroughMediaStoreFromAndroid10() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri uri = Uri.parse("content://media/external/downloads/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the plugin writes to this URI collect in written, and the answer below shows that
        // the MediaStore insert returned this URI.
        resolver.registerOutputStream(uri, written);
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // The generic octet-stream type is passed on purpose: the insert shows the plugin stored
        // application/pdf instead, taken from the upper-case .PDF extension.
        String answer = save(file(Base64.encodeToString(CONTENT, Base64.DEFAULT), "Report.PDF")
            .put("mimeType", "application/octet-stream"));

        assertTrue(answer, answer.contains("\"data\":{\"success\":true,\"uri\":\"content:\\/\\/media\\/external\\/downloads\\/1\"}"));
        assertArrayEquals(CONTENT, written.toByteArray());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("Report.PDF", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // RELATIVE_PATH places the entry in the Downloads folder, and the later update that sets
        // IS_PENDING to 0 makes the finished file visible to other apps.
        assertEquals("Download/", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        Notification done = downloadNotification();
        assertEquals("agm_downloads", done.getChannelId());
        // The notification text names the file, and a tap views the saved URI with the mapped
        // type.
        assertEquals("Report.PDF — tap to open", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(uri, open.getData());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void savesToDownloadsFolderBelowAndroid10WithStoragePermission() throws Exception {
        // API 28 sends the plugin down its pre-Android-10 path, which needs
        // WRITE_EXTERNAL_STORAGE, so that permission is granted here for the save to go ahead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, Downloads lies in the external storage that the FileProvider shares.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());

        String answer = save(file(Base64.encodeToString(CONTENT, Base64.DEFAULT), "rota.csv"));

        File saved = new File(downloads, "rota.csv");
        assertArrayEquals(CONTENT, Files.readAllBytes(saved.toPath()));
        // The answer carries a FileProvider content URI under the downloads path rather than the
        // file's absolute path.
        assertTrue(answer, answer.contains("\"uri\":\"content:\\/\\/com.jalsatia.maintelligence.fileprovider\\/downloads\\/rota.csv\""));
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        // The file is also registered with DownloadManager as a completed download at its absolute
        // path.
        assertEquals(saved.getAbsolutePath(), dm.getCompletedDownload(0).getPath());
        assertEquals("Download complete", downloadNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void refusedStoragePermissionRejectsBelowAndroid10() throws Exception {
        // With no permission granted, the plugin asks for it, and the test reads the request code
        // back and answers with a denial, as the system dialog would.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        save(file("aGk=", "rota.csv"));

        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

        // The call had already returned before the denial, so the rejection reaches the page in a
        // later script, and no notification is posted.
        assertTrue(WebLayer.lastScript(activity).contains(
            "\"message\":\"Storage permission is required to save files on this Android version.\""));
        assertNull(downloadNotification());
    }

    @Test
    public void missingOrMalformedDataRejects() throws Exception {
        // Without data, the call is rejected before any decoding and no notification appears.
        String missing = save(new JSObject().put("filename", "a.pdf"));
        assertTrue(missing, missing.contains("\"message\":\"data and filename are required\""));
        assertNull(downloadNotification());

        String malformed = save(file("@@not base64@@", "a.pdf"));
        // A decoding failure rejects with the error appended to "Download failed: " and also posts
        // a notification that names the file and the error.
        assertTrue(malformed, malformed.contains("\"message\":\"Download failed: bad base-64\""));
        assertEquals("a.pdf: bad base-64", downloadNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
