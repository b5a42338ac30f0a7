/*
 * Gives the current time in epoch seconds and formats countdowns to a deadline.
 */
package com.elretra.gatepass.util;

import java.time.Instant;

public final class TimeUtil {
    private TimeUtil() {
    }

    public static long nowSeconds() {
        return Instant.now().getEpochSecond();
    }

    public static String secondsRemaining(long untilEpochSeconds) {
        // Past deadlines clamp to zero: a deadline 5 seconds ago yields "0".
        long seconds = Math.max(0L, untilEpochSeconds - nowSeconds());
        return Long.toString(seconds);
    }
}
