/*
 * Runs the FCM messaging service on Robolectric and checks what each message leaves behind: the
 * chat notification and its tap intent, the group summary and channel sound, and the message
 * handed to PushNotificationsPlugin. A last test checks that a new token reaches a page listener.
 * JUnit builds a fresh instance for each test, so each test gets its own service, while the shadow
 * notification manager keeps every posted notification by id for reading back.
 */
package com.jalsatia.maintelligence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;
import com.jalsatia.maintelligence.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AGMessagingServiceTest {

    private final AGMessagingService service = Robolectric.setupService(AGMessagingService.class);
    private final NotificationManager manager =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void appNotRunning() {
        // These static fields outlive a single test, so both are cleared to keep an earlier test's
        // message from satisfying the assertSame checks below.
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
    }

    private static RemoteMessage message(Map<String, String> data) {
        // The builder needs a destination address, and the data map is the only payload, so every
        // field the service shows comes from it.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    private static Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void dataMessagePostsRichChatNotificationAndReachesThePlugin() {
        // Resolving the MESSAGING_EVENT action inside the app's package proves that the manifest
        // routes FCM deliveries to this service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.jalsatia.maintelligence");
        assertEquals(AGMessagingService.class.getName(),
            service.getPackageManager().resolveService(event, 0).serviceInfo.name);

        RemoteMessage message = message(Map.of("senderName", "Asha", "preview", "Lunch at 1?",
            "type", "private_chat", "messageId", "m-17", "fromUserId", "u42"));
        service.onMessageReceived(message);

        // The service posts each chat under the String.hashCode of its messageId, so a repeated
        // messageId replaces the earlier notification.
        Notification chat = notifications.getNotification("m-17".hashCode());
        assertEquals("agm_chat", chat.getChannelId());
        assertEquals("💬 NEW MESSAGE • Private", chat.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        Spanned text = (Spanned) chat.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertEquals("Asha: Lunch at 1?", text.toString());
        // Only the sender name is bold: the span ends at 4, the length of "Asha", so ": Lunch at
        // 1?" stays plain.
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(4, text.getSpanEnd(bold));
        assertNotNull(chat.getLargeIcon());

        // The tap opens MainActivity with type, fromUserId and senderName as extras, which
        // MainActivity later passes to the page.
        Intent tap = tapIntent(chat);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("private_chat", tap.getStringExtra(MainActivity.EXTRA_NOTIF_TYPE));
        assertEquals("u42", tap.getStringExtra(MainActivity.EXTRA_NOTIF_FROM_USER_ID));
        assertEquals("Asha", tap.getStringExtra(MainActivity.EXTRA_NOTIF_SENDER_NAME));

        // Chats are also gathered under a summary with the fixed id 9000, which shares the chat's
        // group key.
        Notification summary = notifications.getNotification(9000);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(chat.getGroup(), summary.getGroup());
        assertEquals(Uri.parse("android.resource://com.jalsatia.maintelligence/raw/notification"),
            manager.getNotificationChannel("agm_chat").getSound());
        // Besides notifying, the service hands this same RemoteMessage object to the
        // push-notifications plugin.
        assertSame(message, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void anyOtherTypeIsAGroupChatWithFallbackTexts() {
        // With no type, senderName or preview, the service uses body for the text, "Someone" as
        // the sender, "chat" as the tap's type and an empty sender extra.
        service.onMessageReceived(message(Map.of("body", "Shift swapped", "messageId", "m-18")));

        Notification chat = notifications.getNotification("m-18".hashCode());
        assertEquals("👥 NEW MESSAGE • Group", chat.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Someone: Shift swapped", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("chat", tapIntent(chat).getStringExtra(MainActivity.EXTRA_NOTIF_TYPE));
        assertEquals("", tapIntent(chat).getStringExtra(MainActivity.EXTRA_NOTIF_SENDER_NAME));
    }

    @Test
    public void messageWithoutDataPostsNothingButReachesThePlugin() {
        RemoteMessage message = message(Map.of());
        // An empty data map posts nothing, neither a chat nor a summary, yet the plugin still gets
        // the message.
        service.onMessageReceived(message);

        assertEquals(0, notifications.size());
        assertSame(message, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void newTokenReachesTheWebLayer() throws Exception {
        MainActivity activity = WebLayer.launch(Launcher.launchIntent());
        // Launching the app and adding a registration listener, as the page does, gives the token
        // somewhere to go.
        WebLayer.call(activity, "PushNotifications", "addListener", new JSObject().put("eventName", "registration"));

        service.onNewToken("token-3f9");

        // The token arrives as the event's value in the script that the WebView ran.
        assertTrue(WebLayer.lastScript(activity).contains("\"data\":{\"value\":\"token-3f9\"}"));
    }
}
