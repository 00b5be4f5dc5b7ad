/*
 * Test helpers that poll from the test thread while draining Robolectric's paused main looper, so
 * main-thread callbacks from background work get run. until and value share one poll loop. until
 * turns a timeout or an interruption into false, while value fails the test through assertNotNull.
 */
package com.common.android;

import static org.junit.Assert.assertNotNull;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Waiting in tests. Pool threads work in real time before they post to the main looper, so the
 * waits idle the main looper and ask again every 20 ms until the answer comes or the time is up.
 */
public final class Await {
    private Await() {
    }

    /** True once condition holds, false when millis have passed first. */
    public static boolean until(BooleanSupplier condition, long millis) {
        return until(condition, millis, 0);
    }

    /** As {@link #until(BooleanSupplier, long)}, moving the main looper's clock on by clockMs each round. */
    public static boolean until(BooleanSupplier condition, long millis, long clockMs) {
        try {
            // A condition that holds comes back as Boolean.TRUE, which is non-null. A timeout
            // gives null, so non-null here means the condition held.
            return poll(condition::getAsBoolean, millis, clockMs) != null;
        } catch (InterruptedException e) {
            return false;
        } catch (Exception e) {
            throw (RuntimeException) e; // a BooleanSupplier throws no checked exception
        }
    }

    /** The first answer of probe other than null and false; fails the test when millis have passed first. */
    public static <T> T value(Callable<T> probe, long millis) throws Exception {
        T value = poll(probe, millis, 0);
        assertNotNull("timed out", value);
        return value;
    }

    private static <T> T poll(Callable<T> probe, long millis, long clockMs) throws Exception {
        // The deadline is wall-clock time, not the looper's clock. With millis 6000 and 20 ms
        // sleeps there are at most about 300 rounds, and each round moves the looper clock on by
        // clockMs.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idling before the first probe runs tasks already due, so a value they set is seen in
            // the very first round.
            idle(clockMs);
            T value = probe.call();
            // Boolean.FALSE counts as no answer so that Boolean probes work. Any other non-null
            // value, 0 included, ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs the main looper's tasks due within the next ms of its clock, and moves the clock on by ms. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
