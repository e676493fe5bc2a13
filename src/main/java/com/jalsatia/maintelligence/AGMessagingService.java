package com.jalsatia.maintelligence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * AGMessagingService
 *
 * Handles FCM messages app-side so we can build rich chat
 * notifications from the data payload.
 *
 * Notification layout (two-line body):
 *   Line 1 (contextual title): "👥 NEW MESSAGE • Group"  or  "💬 NEW MESSAGE • Private"
 *   Line 2 (body — bold sender): "Sender Name: message preview"
 *
 * Uses BigTextStyle so the full two-line block is visible when expanded.
 *
 * Taps are routed through MainActivity with the chat details as extras.
 */
public class AGMessagingService extends FirebaseMessagingService {

    /**
     * Channel settings are fixed once the channel exists, because ensureChannel returns early when
     * it finds this ID. Changing importance, lights or sound below does not reach existing
     * installs unless this ID changes.
     */
    private static final String CHANNEL_ID     = "agm_chat";
    private static final String GROUP_KEY      = "agm_chat_messages";
    /**
     * Fixed ID, so each new message replaces the previous summary rather than adding one. It must
     * not equal any per-message ID from the messageId hash.
     */
    private static final int    SUMMARY_NOTIF_ID = 9000;

    // ── Incoming message ─────────────────────────────────────────────────────

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Build our own rich notification from the data payload, if any.
        Map<String, String> data = remoteMessage.getData();
        // A message with no data payload gets no local notification here and is only forwarded to
        // the plugin.
        if (!data.isEmpty()) {
            try {
                showRichNotification(data);
            } catch (Exception e) {
                // A failed notification must not stop delivery to the plugin below
            }
        }
        // Runs after the local notification attempt, whether it succeeded, failed or was skipped,
        // so the plugin always gets the message.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    // ── Rich notification builder ─────────────────────────────────────────────

    private void showRichNotification(Map<String, String> data) {
        String senderName = data.getOrDefault("senderName", "");
        // Falls back from "preview" to "body", then to "New message".
        String preview    = data.getOrDefault("preview",    data.getOrDefault("body", "New message"));
        String type       = data.getOrDefault("type",       "chat");
        String messageId  = data.getOrDefault("messageId",  "");
        String fromUserId = data.get("fromUserId");

        // Any type other than "private_chat" counts as group, including the default "chat" and
        // unknown types.
        boolean isGroup = !"private_chat".equals(type);

        ensureChannel();

        Context ctx = getApplicationContext();
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Fetch large icon
        Bitmap largeIcon = BitmapFactory.decodeResource(
                getResources(), R.mipmap.ic_launcher);

        // Used for display only. The tap intent receives the raw senderName, which may be empty.
        String safeName   = senderName.isEmpty() ? "Someone" : senderName;
        String groupLabel = isGroup ? "👥 NEW MESSAGE • Group" : "💬 NEW MESSAGE • Private";

        // Collapsed line: "Sender Name: message preview"
        SpannableStringBuilder collapsedText = boldName(safeName, preview);

        // Expanded (BigTextStyle): groupLabel on its own line, then the bold name: message
        SpannableStringBuilder expandedText = new SpannableStringBuilder(groupLabel)
                .append("\n")
                .append(boldName(safeName, preview));

        // Route taps through MainActivity
        PendingIntent pi = buildTapIntent(ctx, type, fromUserId, senderName);

        // ── Individual message notification ──────────────────────────────────
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(largeIcon)
                .setColor(0xFFE85D04)
                .setContentTitle("AG MAINTELLIGENCE")
                .setContentText(collapsedText)
                .setSubText(groupLabel)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(expandedText))
                // Ensure visible as a banner/heads-up in most foreground cases
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setGroup(GROUP_KEY)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        // The same messageId always gives the same ID, so a redelivered message replaces its
        // notification instead of duplicating it. Without one, the millisecond clock is cast to
        // int, which wraps but differs between messages a millisecond apart.
        int notifId = !messageId.isEmpty() ? messageId.hashCode() : (int) System.currentTimeMillis();
        nm.notify(notifId, builder.build());

        // ── Group summary ────────────────────────────────────────────────────
        NotificationCompat.Builder summary = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(0xFFE85D04)
                .setContentTitle("AG MAINTELLIGENCE")
                .setContentText(collapsedText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(expandedText))
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        // Uses the latest message's text and the same tap intent as that message.
        nm.notify(SUMMARY_NOTIF_ID, summary.build());
    }

    /** Returns a SpannableStringBuilder with senderName in bold, then ": ", then preview. */
    private SpannableStringBuilder boldName(String senderName, String preview) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int start = sb.length();
        sb.append(senderName);
        // EXCLUSIVE_EXCLUSIVE keeps the ": preview" appended next from inheriting the bold span.
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(": ").append(preview);
        return sb;
    }

    private PendingIntent buildTapIntent(Context ctx, String type, String fromUserId, String senderName) {
        Intent intent = new Intent(ctx, MainActivity.class);
        // Taps reach MainActivity either as its launch intent or through onNewIntent, and both
        // paths read these extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.EXTRA_NOTIF_TYPE,         type);
        intent.putExtra(MainActivity.EXTRA_NOTIF_FROM_USER_ID, fromUserId);
        intent.putExtra(MainActivity.EXTRA_NOTIF_SENDER_NAME,  senderName);
        // Messages from the same sender, or of the same type when there is no fromUserId, share
        // one PendingIntent. FLAG_UPDATE_CURRENT makes the latest message's extras win for all of
        // them.
        int reqCode = (fromUserId != null ? fromUserId : type).hashCode();
        return PendingIntent.getActivity(ctx, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ── Channel bootstrap ─────────────────────────────────────────────────────

    private void ensureChannel() {
        // Channels only exist from Android 8. Older versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (nm.getNotificationChannel(CHANNEL_ID) != null) return; // already exists

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Chat Messages",
                NotificationManager.IMPORTANCE_HIGH  // heads-up enabled
        );
        channel.setDescription("Group & private chat notifications");
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(0xFFE85D04);

        // Use the bundled notification sound for the notification channel
        try {
            // Resolves res/raw/notification by name, so that resource name must stay as it is.
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/notification");
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(soundUri, audioAttrs);
        } catch (Exception e) {
            // keep the default sound if this fails
        }

        nm.createNotificationChannel(channel);
    }
}
