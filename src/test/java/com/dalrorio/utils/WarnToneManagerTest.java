/*
 * Drives WarnToneManager with a Robolectric SoundPool, counting plays of one loaded sound and
 * advancing the main looper's clock to trigger repeats. playSound repeats every period, and a
 * period of 0 plays once. With true it plays at once and restarts any repeat; with false it leaves
 * a running repeat of that sound alone, as the traces below show.
 */
package com.dalrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;

import org.robolectric.RobolectricTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WarnToneManagerTest {
    private SoundPool mPool;
    private int mWarn;
    private WarnToneManager mManager;

    @Before
    public void setUp() {
        mPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        mWarn = mPool.load("/warn.ogg", 1);
        mManager = new WarnToneManager(mPool);
    }

    private int plays() {
        return shadowOf(mPool).getPathPlaybacks("/warn.ogg").size();
    }

    /**
     * An int argument picks this method over Object.wait(long); it only advances the looper clock.
     */
    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void repeatsEveryPeriodUntilCancelled() {
        // Plays at 0 s, then at 5 s and 10 s, giving counts 1, 2 and 3.
        mManager.playSound(mWarn, 5000, true);
        assertEquals(1, plays());
        wait(5);
        assertEquals(2, plays());
        wait(5);
        assertEquals(3, plays());

        mManager.cancel(mWarn);
        wait(20);
        assertEquals(3, plays());

        // With no repeat running, this plays at once and, with a period of 0, never repeats.
        mManager.playSound(mWarn, 0, false);
        wait(20);
        assertEquals(4, plays());

        // Plays at once (count 5); after the pool is released and cancelAll runs, no repeat
        // follows.
        mManager.playSound(mWarn, 5000, true);
        mPool.release();
        mManager.cancelAll();
        wait(20);
        assertEquals(5, plays());
    }

    @Test
    public void onlyCancelPreviousRestartsARunningRepeat() {
        // Plays at 0 s (count 1). The false call at 6 s leaves that repeat as it is, so the next
        // play still comes at 10 s (count 2).
        mManager.playSound(mWarn, 10000, true);
        wait(6);
        mManager.playSound(mWarn, 10000, false);
        assertEquals(1, plays());
        wait(4);
        assertEquals(2, plays());

        wait(6);
        // At 16 s, true restarts the repeat: it plays at once (3), nothing plays at 20 s, and the
        // next play comes at 26 s (4).
        mManager.playSound(mWarn, 10000, true);
        assertEquals(3, plays());
        wait(4);
        assertEquals(3, plays());
        wait(6);
        assertEquals(4, plays());
    }

    @Test
    public void pauseHoldsRepeatsAndResumePlaysThemAgain() {
        mManager.playSound(mWarn, 3000, true);
        // Paused right after the first play, so nothing plays for 10 s. resume plays at once
        // (count 2) and restarts the 3 s period (count 3).
        mManager.pause();
        wait(10);
        assertEquals(1, plays());

        mManager.resume();
        assertEquals(2, plays());
        wait(3);
        assertEquals(3, plays());
    }
}
