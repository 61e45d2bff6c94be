package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets a run wait as the device would: the main looper turns, at about the pace of the clock, while worker threads answer. */
public final class Run {
    private Run() {
    }

    /** Turns the main looper until the condition holds; false after the time-out (in the looper's time). */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Turns the main looper for this long. */
    public static void idle(long ms) {
        until(() -> false, ms);
    }
}
