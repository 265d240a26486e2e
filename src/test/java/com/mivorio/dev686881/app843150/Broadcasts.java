/*
 * Test helper that records local broadcasts of chosen actions in arrival order, and lets a test
 * spin the main looper until one arrives while services work on other threads.
 */
package com.mivorio.dev686881.app843150;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, and waits for them while services work. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Tests read this list directly and sometimes clear it between steps.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter passes an intent only if it lists each of the intent's categories, so
        // broadcasts carrying the default category are recorded as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with the application's LocalBroadcastManager, which delivers on the main
        // looper; await idles it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and returns the latest one. */
    Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of idling, then sleeping 10 ms, so about 10 seconds in all before
        // failing. The sleep gives background threads time to send.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans from the end, so the newest matching broadcast wins.
            for (int j = received.size() - 1; j >= 0; j--) {
                if (received.get(j).getAction().equals(action)) {
                    return received.get(j);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + actions());
    }

    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the part after the last dot, for example "DOWNLOADED" from a broadcast's full
            // action name.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
