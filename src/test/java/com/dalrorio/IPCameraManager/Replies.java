package com.dalrorio.IPCameraManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Test support: takes a camera commander's answers, and waits for them while the main looper runs
 * about as fast as the clock on the wall.
 */
public class Replies implements CameraCommandMessage.Callback {
    private final Map<Integer, Object[]> mAnswers = new ConcurrentHashMap<>();

    @Override
    public void onResponse(int cmd, int result, Object extra) {
        mAnswers.put(cmd, new Object[] {result, extra});
    }

    /** The object of the answer to cmd, which must come with the given result. */
    public Object await(int cmd, int result) {
        waitFor(() -> mAnswers.containsKey(cmd));
        Object[] answer = mAnswers.remove(cmd);
        assertNotNull("no answer to " + cmd, answer);
        assertEquals("result of " + cmd, result, answer[0]);
        return answer[1];
    }

    /** Runs the main looper until done holds, for 15 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
