package androidx.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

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
    private final androidx.lifecycle.a g = new androidx.lifecycle.a();
    /** The back-press dispatcher; with nothing enabled it falls back to Activity's back, which finishes. */
    private final a h = new a(super::onBackPressed);
    /** The fragment controller, whose back callback joins h. */
    private final FragmentController i = new FragmentController();

    @Override
    public Lifecycle getLifecycle() {
        return g;
    }

    /** The back-press dispatcher. */
    public final a getOnBackPressedDispatcher() {
        return h;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            h.e = getOnBackInvokedDispatcher();
            h.d(h.g);
        }
        i.backHandler = h::c;
        h.a(this, i.backCallback);
        g.a(LifecycleState.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        g.a(LifecycleState.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        g.a(LifecycleState.RESUMED);
    }

    @Override
    protected void onPause() {
        g.a(LifecycleState.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        g.a(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        g.a(LifecycleState.DESTROYED);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        h.c();
    }
}
