package com.idevicesinc.sweetblue.utils;

/**
 * Replacement for SweetBlue's Interval (the library is not served here): a span of time.
 */
public final class Interval {
    public static final Interval ZERO = new Interval(0);
    public static final Interval ONE_SEC = new Interval(1000);

    private final long millis;

    private Interval(long millis) {
        this.millis = millis;
    }

    public long millis() {
        return millis;
    }
}
