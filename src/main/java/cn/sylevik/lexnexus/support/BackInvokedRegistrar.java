/*
 * Thin wrappers that register a platform back callback at PRIORITY_DEFAULT and unregister it.
 * OnBackPressedDispatcher's registered flag decides when each is called.
 */
package cn.sylevik.lexnexus.support;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class BackInvokedRegistrar {
    private BackInvokedRegistrar() {}

    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void unregister(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
