/*
 * Starts a local SignInBackend and points the app at it through the lexnexus.backend property,
 * then builds MainActivity. It prints what the activity wired up: the loaded page, the plugin's
 * class, whether WeChat counts as installed, each back callback's kind and enabled flag, and
 * whether the platform back callback is registered. It asserts nothing, so the output is only for
 * reading.
 */
package cn.sylevik.lexnexus;

import static org.robolectric.Shadows.shadowOf;

import androidx.activity.OnBackPressedDispatcher;

import backend.SignInBackend;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity launched in Robolectric, as the launcher starts it, with the
 * sign-in backend stand-in on this machine. Run with -Dtest=StartApp; the default test run leaves
 * it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SignInBackend backend = new SignInBackend();
        // The app reads its backend origin from this property, so sign-in requests go to the local
        // server on its free port.
        System.setProperty("lexnexus.backend", backend.origin());
        System.out.println("sign-in backend stand-in: " + backend.origin());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        OnBackPressedDispatcher dispatcher = activity.getOnBackPressedDispatcher();
        System.out.println("page loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("plugin loaded: " + bridge.getPlugin("WeChatAppPlugin").getClass().getName());
        // With no com.tencent.mm package in Robolectric's package manager this prints false, as
        // the first check in WeChatAppPluginTest shows.
        System.out.println("WeChat installed: " + WeChatManager.getInstance(activity).isInstalled());
        for (int i = 0; i < dispatcher.onBackPressedCallbacks.size(); i++) {
            System.out.println("back callback " + i + ": kind " + dispatcher.onBackPressedCallbacks.get(i).kind + ", enabled " + dispatcher.onBackPressedCallbacks.get(i).enabled);
        }
        System.out.println("platform back callback registered: " + dispatcher.backInvokedCallbackRegistered);
        backend.stop();
    }
}
