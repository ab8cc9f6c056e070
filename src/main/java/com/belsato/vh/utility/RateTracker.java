package com.belsato.vh.utility;

import java.util.HashMap;

/**
 * Tracks the rate of function calls by key.
 */
public final class RateTracker {
  private static HashMap<String, IntervalStats> statsByKey;

  /**
   * Interval statistics, used by RateTracker.
   */
  public static final class IntervalStats {
    // The number of intervals in the current tracking window.
    private long windowCount = 0;
    // The sum of that number of intervals in the current tracking window.
    private long windowSum = 0;
    // The average interval from the last un-reset sum.
    private double averageInterval = 0.0;
    // The last timestamp, in milliseconds from System.currentTimeMillis().
    private long lastTimestamp = 0L;
    // A count of all trackings for this event.
    private long totalCount = 0;

    public final void resetWindowCount() {
      windowCount = 0L;
    }

    public final void resetWindowSum() {
      windowSum = 0L;
    }

    @Override
    public final String toString() {
      // Format is windowCount*windowSum*average in seconds, then "s*" and totalCount; the average
      // is kept in milliseconds.
      return "" + windowCount + '*' + windowSum + '*' + (averageInterval / 1000) + "s*"
          + totalCount;
    }
  }

  /**
   * Returns null for keys never recorded.
   */
  public static synchronized IntervalStats getStats(String eventKey) {
    return statsByKey.get(eventKey);
  }

  /**
   * The caller owns the stats object; it is stored under eventKey and replaces any earlier entry.
   * The first call only sets the timestamp.
   */
  public static synchronized void record(String eventKey, IntervalStats stats) {
    double curAverage = stats.averageInterval;
    long curTimestamp = stats.lastTimestamp;
    stats.lastTimestamp = System.currentTimeMillis();

    // No interval is recorded for the first event.
    if (curTimestamp != 0L) {
      stats.windowCount++;
      stats.windowSum += stats.lastTimestamp - curTimestamp;
      // Compute a moving avearage, weighted towards the most current changes.
      if (curAverage == 0.0) {
        // The first interval seeds the average directly.
        stats.averageInterval = stats.lastTimestamp - curTimestamp;
      } else {
        // Each new interval is averaged with the old value: an average of 1000 ms with a new 3000
        // ms interval gives 2000 ms.
        stats.averageInterval =
            ((stats.lastTimestamp - curTimestamp) + curAverage) / 2.0;
      }
    }
    stats.totalCount++;
    statsByKey.put(eventKey, stats);
  }

  static {
    statsByKey = new HashMap<String, IntervalStats>();
  }
}
