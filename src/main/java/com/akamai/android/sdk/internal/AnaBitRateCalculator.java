package com.akamai.android.sdk.internal;

import android.content.Context;

import java.util.ArrayDeque;

/**
 * Process-wide rolling average of the bit rate and round-trip time seen by finished requests.
 * Only the latest MAX_SAMPLES samples count. Bit rates are in bits per ms, RTTs in ms; both
 * averages are 0 when there is no sample.
 */
public class AnaBitRateCalculator {

    private static final int MAX_SAMPLES = 20;

    private static AnaBitRateCalculator instance;

    /**
     * Each sample is {bits, durationMs, rttMs}, oldest first.
     */
    private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>(MAX_SAMPLES);
    private long totalBits;
    private long totalDurationMs;
    private long totalRttMs;

    private AnaBitRateCalculator() {
    }

    public static synchronized AnaBitRateCalculator getInstance(Context context) {
        if (instance == null) {
            instance = new AnaBitRateCalculator();
        }
        return instance;
    }

    /**
     * @param bits       bits transferred
     * @param durationMs time the transfer took
     * @param rttMs      round-trip time of the request
     */
    public synchronized void addBitRate(long bits, long durationMs, long rttMs) {
        // Non-positive samples are dropped, so the totals hold only real transfers.
        if (bits <= 0 || durationMs <= 0 || rttMs <= 0) {
            return;
        }
        // When the window is full, the oldest sample comes out of the totals, so the totals always
        // equal the sums of the held samples.
        if (samples.size() == MAX_SAMPLES) {
            long[] oldest = samples.removeFirst();
            totalBits -= oldest[0];
            totalDurationMs -= oldest[1];
            totalRttMs -= oldest[2];
        }
        samples.addLast(new long[]{bits, durationMs, rttMs});
        totalBits += bits;
        totalDurationMs += durationMs;
        totalRttMs += rttMs;
    }

    public synchronized void clear() {
        samples.clear();
        totalBits = 0;
        totalDurationMs = 0;
        totalRttMs = 0;
    }

    public synchronized long getAverageBitRate() {
        // The average is weighted by duration. For example, 8000 bits in 10 ms and 2000 bits in 90
        // ms give 10000/100 = 100. Integer division truncates.
        return totalDurationMs > 0 ? totalBits / totalDurationMs : 0;
    }

    public synchronized long getAverageRTT() {
        return samples.isEmpty() ? 0 : totalRttMs / samples.size();
    }
}
