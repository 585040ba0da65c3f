package cn.sylevik.lexnexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;

import cn.sylevik.lexnexus.support.BridgeWebChromeClient;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBridgePluginAndBackCallback() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof BridgeWebChromeClient);
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge.getPlugin("WeChatAppPlugin") instanceof WeChatAppPlugin);
        // Read by reflection, so the check sees the bridge the manager itself keeps.
        Field field = WeChatManager.class.getDeclaredField("currentBridge");
        field.setAccessible(true);
        assertSame(bridge, field.get(WeChatManager.getInstance(activity)));
        // Index 0 belongs to the fragment controller and index 1 to the activity, which is the
        // order BackNavigationTest relies on.
        assertEquals(2, activity.getOnBackPressedDispatcher().onBackPressedCallbacks.size());
        assertSame(activity, activity.getOnBackPressedDispatcher().onBackPressedCallbacks.get(1).owner);
    }
}
