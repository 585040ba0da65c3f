/*
 * Activity base that owns a LifecycleRegistry, an OnBackPressedDispatcher and a
 * FragmentController, and wires them together in onCreate. Each platform lifecycle callback moves
 * the registry, and that decides which back callbacks sit on the dispatcher's stack: a callback
 * joins at STARTED and leaves when the activity drops below it. Back presses from Activity and
 * from the API 33+ platform dispatcher both end in the same dispatcher, whose fallback is
 * Activity's own back handling.
 */
package androidx.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.LifecycleRegistry;

import cn.sylevik.lexnexus.support.FragmentController;
import cn.sylevik.lexnexus.support.Lifecycle;
import cn.sylevik.lexnexus.support.LifecycleOwner;
import cn.sylevik.lexnexus.support.LifecycleState;

/**
 * The activity base: a lifecycle, the back-press dispatcher and a fragment controller, joined in
 * onCreate.
 */
public class ComponentActivity extends Activity implements LifecycleOwner {
    /** The lifecycle that back callbacks follow. */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();
    /** The back-press dispatcher; with nothing enabled it falls back to Activity's back, which finishes. */
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(super::onBackPressed);
    /** The fragment controller, whose back callback joins the dispatcher. */
    private final FragmentController fragmentController = new FragmentController();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /** The back-press dispatcher. */
    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // getOnBackInvokedDispatcher exists only from API 33; once it is attached here, later
            // flips of hasEnabledCallbacks can register or unregister the platform callback, and
            // the next line matches the current flag.
            onBackPressedDispatcher.invokedDispatcher = getOnBackInvokedDispatcher();
            onBackPressedDispatcher.updateBackInvokedCallbackState(onBackPressedDispatcher.hasEnabledCallbacks);
        }
        // Set before the callback joins, because the fragment branch of onBackPressed calls
        // backHandler.dispatch() directly.
        fragmentController.backHandler = onBackPressedDispatcher::onBackPressed;
        onBackPressedDispatcher.addCallback(this, fragmentController.backCallback);
        lifecycleRegistry.setCurrentState(LifecycleState.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.setCurrentState(LifecycleState.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.setCurrentState(LifecycleState.RESUMED);
    }

    @Override
    protected void onPause() {
        // Downward moves update the registry before the superclass call, and upward moves update
        // it after.
        lifecycleRegistry.setCurrentState(LifecycleState.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dropping to CREATED takes every callback off the stack, so a back press while stopped
        // reaches the fallback.
        lifecycleRegistry.setCurrentState(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.setCurrentState(LifecycleState.DESTROYED);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Routes Activity's back press through the dispatcher. The fallback is bound to
        // super::onBackPressed, so reaching it does not re-enter this override.
        onBackPressedDispatcher.onBackPressed();
    }
}
