/*
 * One entry on the dispatcher's stack. enabled decides whether a scan picks it, and kind picks the
 * branch in onBackPressed and says how owner is cast. cancellables hold its lifecycle links, and
 * cancelListener is called after enabled changes so the dispatcher recounts.
 */
package cn.sylevik.lexnexus.support;

import cn.sylevik.lexnexus.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A back-press callback. Kind 0 belongs to a FragmentController, kind 1 to a MainActivity.
 */
public final class BackPressCallback {
    public boolean enabled;
    public final List<CancelListener> cancellables = new ArrayList<>();
    public CancelListener cancelListener;
    public final int kind;
    public final Object owner;

    public BackPressCallback(MainActivity activity) {
        // Activity callbacks start enabled with kind 1.
        this(1, activity, true);
    }

    public BackPressCallback(int kind, Object owner, boolean enabled) {
        this.kind = kind;
        this.owner = owner;
        this.enabled = enabled;
    }

    /**
     * Undoes what a started back gesture took: kind 0 puts the controller's taken record back on
     * its back stack.
     */
    public void handle() {
        if (kind == 0) {
            FragmentController controller = (FragmentController) owner;
            // Nothing to restore when no gesture took a record.
            if (controller.backStackRecord != null) {
                controller.backStack.add(controller.backStackRecord);
                controller.backStackRecord = null;
            }
        }
    }
}
