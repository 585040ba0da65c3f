/*
 * Robolectric tests of how MainActivity handles back, whether it arrives as a key press, through
 * the androidx OnBackPressedDispatcher, or as a platform gesture taken from the window's
 * WindowOnBackInvokedDispatcher. Each test starts with two pages in the WebView's history, so the
 * first back empties the page history. The dispatcher's list holds the fragment controller's
 * callback at index 0 and the activity's at index 1. Tests read the dispatcher, controller and
 * callbacks through their fields to check enabled flags, the in-progress callback, the back stack
 * and platform registration.
 */
package cn.sylevik.lexnexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.activity.OnBackPressedDispatcher;

import cn.sylevik.lexnexus.support.BackPressCallback;
import cn.sylevik.lexnexus.support.FragmentController;
import cn.sylevik.lexnexus.support.PendingOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {
    /**
     * Any gesture event will do, since it is only passed on to onBackStarted and onBackProgressed,
     * so its touch point and progress are all zero.
     */
    private static final BackEvent EVENT = new BackEvent(0, 0, 0, BackEvent.EDGE_LEFT);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OnBackPressedDispatcher dispatcher;
    private WebView webView;

    @Before
    public void start() {
        // The app's opt-in to platform back callbacks (android:enableOnBackInvokedCallback), an
        // attribute that Debian's aapt cannot compile into the manifest.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // setup() runs create through resume, so both back callbacks are added and the platform
        // callback is registered before any test step runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dispatcher = activity.getOnBackPressedDispatcher();
        webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        // The current page is /words, so one back lands on / and the next back finds no page
        // history.
        shadowOf(webView).pushEntryToHistory("https://localhost/words");
    }

    /**
     * The window's own dispatcher holds what the system would call on a back gesture; tests
     * compare its top callback with the androidx dispatcher's onBackInvokedCallback.
     */
    private WindowOnBackInvokedDispatcher platform() {
        return activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
    }

    @Test
    public void backKeyGoesBackInThePageThenFinishes() {
        activity.onBackPressed();
        assertEquals("https://localhost/", webView.getUrl());
        assertFalse(activity.isFinishing());
        // No page history is left, so this press turns the activity's callback off and finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(dispatcher.onBackPressedCallbacks.get(1).enabled);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void platformBackIsRegisteredWhileEnabledAndDispatches() {
        List<OnBackInvokedCallback> registered = platform().mOnBackInvokedCallbacks.get(OnBackInvokedDispatcher.PRIORITY_DEFAULT);
        // A frequency of 1 checks that the callback is registered at default priority exactly
        // once, neither missing nor doubled.
        assertEquals(1, Collections.frequency(registered, dispatcher.onBackInvokedCallback));
        // The cast fails unless the registered callback also takes gesture progress, which the
        // steps below need.
        OnBackAnimationCallback callback = (OnBackAnimationCallback) platform().getTopCallback();
        callback.onBackStarted(EVENT);
        assertSame(dispatcher.onBackPressedCallbacks.get(1), dispatcher.inProgressCallback);
        callback.onBackProgressed(EVENT);
        callback.onBackCancelled();
        // Cancelling clears the in-progress callback without going back, so the page stays on
        // /words.
        assertNull(dispatcher.inProgressCallback);
        assertEquals("https://localhost/words", webView.getUrl());
        callback.onBackInvoked();
        assertEquals("https://localhost/", webView.getUrl());
        callback.onBackInvoked();
        assertTrue(activity.isFinishing());
        // After the activity finishes with nothing enabled, the dispatcher's callback is no longer
        // on top of the platform list.
        assertNotSame(dispatcher.onBackInvokedCallback, platform().getTopCallback());
    }

    @Test
    public void fragmentBackStackTakesBackWhileItHoldsARecord() {
        FragmentController fragments = (FragmentController) dispatcher.onBackPressedCallbacks.get(0).owner;
        // The callback is disabled while the back stack is empty, so back goes on to other
        // callbacks.
        assertFalse(fragments.backCallback.enabled);
        Object words = new Object();
        fragments.pendingOps.add(new PendingOperation("words", words));
        fragments.executePending(false);
        assertTrue(fragments.backCallback.enabled);
        // The newest enabled callback, MainActivity's, takes the first press.
        dispatcher.onBackPressed();
        assertSame(words, fragments.fragmentStore.fragments.get("words"));
        // By this press the page has no history left, yet the activity stays: the press reaches
        // the fragment callback, which pops "words" and disables itself once the stack is empty.
        dispatcher.onBackPressed();
        assertFalse(fragments.fragmentStore.fragments.containsKey("words"));
        assertFalse(fragments.backCallback.enabled);
        assertFalse(activity.isFinishing());

        fragments.pendingOps.add(new PendingOperation("list", new Object()));
        fragments.executePending(false);
        OnBackAnimationCallback callback = (OnBackAnimationCallback) platform().getTopCallback();
        callback.onBackStarted(EVENT);
        // Starting a gesture already takes the record off backStack, and cancelling puts it back,
        // so a cancelled gesture changes nothing.
        assertTrue(fragments.backStack.isEmpty());
        callback.onBackCancelled();
        assertEquals(1, fragments.backStack.size());
        callback.onBackStarted(EVENT);
        callback.onBackInvoked();
        // Invoking completes the gesture: no record is left in progress, the callback disables
        // itself with the stack empty, and the activity keeps running.
        assertNull(fragments.backStackRecord);
        assertTrue(fragments.backStack.isEmpty());
        assertFalse(fragments.backCallback.enabled);
        assertFalse(activity.isFinishing());

        // Preselected while disabled: handed on to backHandler, which dispatches afresh.
        dispatcher.inProgressCallback = fragments.backCallback;
        dispatcher.onBackPressed();
        // Nothing is enabled any more, so the fresh dispatch ends with the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callbacksFollowTheOwnersLifecycle() {
        BackPressCallback callback = dispatcher.onBackPressedCallbacks.get(1);
        controller.pause().stop();
        // Stopping removes both callbacks from the dispatcher, leaves none enabled and drops the
        // platform registration.
        assertTrue(dispatcher.onBackPressedCallbacks.isEmpty());
        assertFalse(dispatcher.hasEnabledCallbacks);
        assertNotSame(dispatcher.onBackInvokedCallback, platform().getTopCallback());
        controller.start();
        // Starting again re-adds the same instance rather than a new one, and registers with the
        // platform again.
        assertSame(callback, dispatcher.onBackPressedCallbacks.get(1));
        assertTrue(dispatcher.backInvokedCallbackRegistered);
        controller.pause().stop().destroy();
        // Destroying clears the callback's cancellables.
        assertTrue(callback.cancellables.isEmpty());
        BackPressCallback late = new BackPressCallback(activity);
        // The owner is already destroyed, so addCallback adds nothing: the callback gets no
        // cancellable and no cancel listener.
        dispatcher.addCallback(activity, late);
        assertTrue(late.cancellables.isEmpty());
        assertNull(late.cancelListener);
    }

    @Test
    public void platformCallbackChangesOnlyWhenTheStateDoes() {
        List<String> calls = new ArrayList<>();
        // A recording dispatcher replaces the window's, so every register and unregister call can
        // be counted.
        dispatcher.invokedDispatcher = new OnBackInvokedDispatcher() {
            @Override
            public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
                calls.add("register");
            }

            @Override
            public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
                calls.add("unregister");
            }
        };
        dispatcher.updateBackInvokedCallbackState(true);
        dispatcher.updateBackInvokedCallbackState(false);
        dispatcher.updateBackInvokedCallbackState(false);
        dispatcher.updateBackInvokedCallbackState(true);
        dispatcher.updateBackInvokedCallbackState(true);
        // Setup left the callback registered, so the calls go: true does nothing, false
        // unregisters, false again does nothing, true registers, true again does nothing, which
        // gives exactly these two calls.
        assertEquals(List.of("unregister", "register"), calls);
    }
}
