package com.jalsatia.maintelligence;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hands the web layer the notification tap that MainActivity kept at a cold start.
 */
@CapacitorPlugin(name = "NotificationRouter")
public class NotificationRouterPlugin extends Plugin {

    // Resolves with type, fromUserId and senderName once, and with an empty object when no tap
    // is pending.
    @PluginMethod
    public void consumePendingChatData(PluginCall call) {
        JSObject data = MainActivity.consumePendingChatData();
        call.resolve(data != null ? data : new JSObject());
    }
}
