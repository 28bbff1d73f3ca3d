/*
 * Records what the SDK's print and search callbacks report: print results as "state|taskid|msg"
 * strings, found devices in order, and the list passed when a search ends. The lists are
 * copy-on-write, so the test thread can read them while other threads add to them. await and
 * result poll these fields while running the main looper, so callbacks posted to it are delivered.
 */
package com.zalvobex.printsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.SearchCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records what the SDK reports to an app, and runs the main looper while a test waits. */
public class Recorder implements PrintCallback, SearchCallback {
    public final List<String> results = new CopyOnWriteArrayList<>();
    public final List<DeviceInfo> found = new CopyOnWriteArrayList<>();
    /**
     * Stays null until stopDevices is called; tests read null as "the search is still running".
     */
    public List<DeviceInfo> stopped;

    @Override
    public void printResult(int state, String taskid, String msg) {
        // String concatenation writes a null task id as "null", giving "100|null|...", and an
        // empty one as nothing, giving "1||...".
        results.add(state + "|" + taskid + "|" + msg);
    }

    @Override
    public void startDevices() {
    }

    @Override
    public void findDevices(DeviceInfo device) {
        found.add(device);
    }

    @Override
    public void stopDevices(List<DeviceInfo> devices) {
        stopped = devices;
    }

    /** Waits for the n-th result and returns it. */
    public String result(int n) {
        // n counts from 1, so result(1) returns results.get(0), after waiting up to 20 s for it.
        await(() -> results.size() >= n, 20000);
        return results.get(n - 1);
    }

    /**
     * Polls every 20 ms until timeoutMillis of wall-clock time have passed, running the main
     * looper's due tasks before each check, and fails the test if the condition never holds.
     */
    public static void await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and polling then continues to the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in " + timeoutMillis + " ms");
    }
}
