/*
 * Minimal fragment manager that the back dispatcher drives. Queued operations in pendingOps are
 * committed by executePending as one Record on backStack, and each fragment is recorded by name in
 * fragmentStore. A back press pops the newest Record through hasPendingOps and processOps, which
 * null out its names. cleanupFinished runs after each change, keeps backCallback enabled exactly
 * while backStack is non-empty, and tells the dispatcher through the callback's cancelListener.
 */
package cn.sylevik.lexnexus.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity's fragment manager, as far as back handling reaches it.
 */
public final class FragmentController {
    public interface BackHandler {
        void dispatch();
    }

    public static final class Record {
        public final ArrayList<PendingOperation> records = new ArrayList<>();
    }

    public static final class FragmentStore {
        public final Map<String, Object> fragments = new HashMap<>();
    }

    /**
     * Starts disabled, since there is nothing to pop until the first commit.
     */
    public final BackPressCallback backCallback = new BackPressCallback(0, this, false);
    public BackHandler backHandler;
    public final ArrayList<PendingOperation> pendingOps = new ArrayList<>();
    public final ArrayList<Record> backStack = new ArrayList<>();
    /**
     * Record taken off backStack at gesture start; onBackPressed either finishes it, or
     * BackPressCallback.handle returns it.
     */
    public Record backStackRecord;
    /**
     * Scratch lists kept parallel index by index and emptied by finishOps.
     */
    public final ArrayList<Record> tmpRecords = new ArrayList<>();
    public final ArrayList<Boolean> tmpIsPop = new ArrayList<>();
    public boolean executingActions;
    public boolean performingTransactions;
    public final FragmentStore fragmentStore = new FragmentStore();

    /**
     * Runs the queued operations as one record pushed on the back stack.
     */
    public boolean executePending(boolean allowStateLoss) {
        // An empty queue leaves the back stack and the callback untouched.
        if (pendingOps.isEmpty()) return false;
        Record record = new Record();
        record.records.addAll(pendingOps);
        pendingOps.clear();
        // Later operations with the same name overwrite earlier ones in the map.
        for (PendingOperation op : record.records) fragmentStore.fragments.put(op.name, op.fragment);
        backStack.add(record);
        cleanupFinished();
        return true;
    }

    public void updateStates(boolean allowStateLoss) {
        if (performingTransactions) throw new IllegalStateException("FragmentManager is already executing transactions");
    }

    /**
     * Moves the newest back-stack record into records as a pop.
     */
    public boolean hasPendingOps(ArrayList<Record> records, ArrayList<Boolean> isPop) {
        if (backStack.isEmpty()) return false;
        // Example: backStack [r1, r2] becomes [r1], records gains r2 and isPop gains true.
        records.add(backStack.remove(backStack.size() - 1));
        isPop.add(true);
        return true;
    }

    public void processOps(ArrayList<Record> records, ArrayList<Boolean> isPop) {
        for (int i = 0; i < records.size(); i++) {
            for (PendingOperation op : records.get(i).records) {
                // Example: popping a record with operation x maps x to null, while a non-pop entry
                // would map x to its fragment.
                fragmentStore.fragments.put(op.name, isPop.get(i) ? null : op.fragment);
            }
        }
    }

    public void finishOps() {
        tmpRecords.clear();
        tmpIsPop.clear();
        // Clears the flag that updateStates checks, so the next press can run transactions again.
        performingTransactions = false;
    }

    /**
     * Enables the back callback while the back stack holds a record, and tells the dispatcher.
     */
    public void cleanupFinished() {
        backCallback.enabled = !backStack.isEmpty();
        // Lets the dispatcher recount after the flag changes; this is skipped until addCallback
        // installs the listener.
        if (backCallback.cancelListener != null) backCallback.cancelListener.cancel();
    }

    public static List<Object> collectFragments(Record record) {
        List<Object> fragments = new ArrayList<>();
        // Keeps operation order and includes null fragments as they are.
        for (PendingOperation op : record.records) fragments.add(op.fragment);
        return fragments;
    }

    /**
     * This app makes no FragmentOperation, so there is none to find.
     */
    public static Collection<FragmentOperation> collectOperations(ArrayList<Record> records, int from, int to) {
        return Collections.emptyList();
    }
}
