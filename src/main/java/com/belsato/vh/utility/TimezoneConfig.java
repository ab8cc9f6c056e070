/*
 * Takes the timezone and the allowed clock drift from a device's sensor configuration entries,
 * matched by key, and leaves the defaults in place for any key that is missing.
 */
package com.belsato.vh.utility;

import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.device.model.SensorConfig;

import java.util.HashSet;

public final class TimezoneConfig {
  public final String getTimezone() {
    return timezone;
  }

  public final int getAllowedTimeDrift() {
    return allowedTimeDrift;
  }

  public static TimezoneConfig fromDevice(final MedicalDevice device) {
    TimezoneConfig timeConfig = new TimezoneConfig();

    try {
      HashSet<SensorConfig> set = device.getSensorConfig();
      if (set != null) {
        for (SensorConfig config : set) {
          if (TIMEZONE_KEY.equals(config.getKey())) {
            timeConfig.timezone = config.getValueAsString();
          } else if (DRIFT_KEY.equals(config.getKey())) {
            // A drift value that is not a whole number throws here; the catch sits outside the
            // loop, so any entries not yet reached are skipped too.
            timeConfig.allowedTimeDrift = Integer.valueOf(config.getValueAsString());
          }
        }
      }
    } catch (NumberFormatException formatException) {
      Logger.w(TAG,
          "value of either Timezone or allowedTimeDrift is not in expected format-"
              + formatException.getLocalizedMessage());
    }
    Logger.i(TAG,
        " Timezone = " + timeConfig.timezone
            + " and allowedTimeDrift = " + timeConfig.allowedTimeDrift);
    return timeConfig;
  }

  private String timezone = null;
  /**
   * The defaults null and -1 remain when the matching key is absent.
   */
  private int allowedTimeDrift = -1;
  private static String TIMEZONE_KEY = "timezone";
  private static String DRIFT_KEY = "allowedDriftInSeconds";
  private static String TAG = "TimezoneConfig";

}
