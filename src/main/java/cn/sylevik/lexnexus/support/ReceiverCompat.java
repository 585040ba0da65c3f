/*
 * Registers a broadcast receiver with the RECEIVER_EXPORTED flag, since newer Android releases
 * make receivers registered from code state whether they are exported; the private constructor
 * keeps the class static-only.
 */
package cn.sylevik.lexnexus.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class ReceiverCompat {
    private ReceiverCompat() {}

    /**
     * Exported, since the broadcast comes from WeChat, another app.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
