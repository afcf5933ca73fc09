package com.solrivo.blooddonors;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.function.BooleanSupplier;

/** Replies of background threads (Volley, Glide, Firebase) arrive as main-looper messages. */
public final class Idle {
    private Idle() {
    }

    /** Lets replies already on their way land: about a second of the main looper at work. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > end);
    }

    /** Lets the main looper run until done: 10 ms of its clock per short real sleep, so delayed posts come due. */
    public static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("not done in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
