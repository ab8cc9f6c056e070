/*
 * Reads information about the device it runs on through the Android framework. The AppPackage
 * constants look up the version name or code of one installed package each, the two telephony
 * helpers ask the TelephonyManager for identifiers, and the StorageVolume constants report the
 * size of a fixed mount path in kilobytes. Each lookup queries the system anew on every call, and
 * nothing is cached.
 */
package com.belsato.vh.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

public class DeviceUtils {

  public static final String TAG = DeviceUtils.class.getSimpleName();

  /**
   * Packages of the hub whose version can be read.
   */
  public enum AppPackage {
    PARENT_APP ("com.belsato.hub.parentapp"),
    UI_APP ("com.belsato.hub.uiapp"),
    UPDATE_APP ("com.belsato.hub.updateapp"),
    MONITOR_APP ("com.belsato.hub.monitorapp");

    private String packageName;

    AppPackage(String packageName) {
      this.packageName = packageName;
    }

    /**
     * Returns null, after logging, when no package with this name is installed.
     */
    public final String getVersionName(Context context) {
      String versionName = null;
      PackageManager pm = context.getPackageManager();
      try {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        versionName = packageInfo.versionName;
      } catch (NameNotFoundException e) {
        Logger.e(TAG, "Error reading package info for " + packageName);
      }

      return versionName;
    }

    public final String getVersionCode(Context context) {
      String versionCode = null;
      PackageManager pm = context.getPackageManager();
      try {
        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
        // The integer version code is turned into text, so 42 is returned as "42"; null still
        // means the package was not found.
        versionCode = Integer.toString(packageInfo.versionCode);
      } catch (NameNotFoundException e) {
        Logger.e(TAG, "Error reading package info for " + packageName);
      }

      return versionCode;
    }
  }

  public static String getSimSerial(Context activityContext) {
    String simSerial = null;
    // Yields null when the system gives no telephony service.
    TelephonyManager tMgr = (TelephonyManager) activityContext.getSystemService(Context.TELEPHONY_SERVICE);
    if (tMgr != null) {
      simSerial = tMgr.getSimSerialNumber();
    }

    return simSerial;
  }

  public static String getDeviceId(Context activityContext) {
    String deviceId = null;
    TelephonyManager tMgr = (TelephonyManager) activityContext.getSystemService(Context.TELEPHONY_SERVICE);
    if (tMgr != null) {
      deviceId = tMgr.getDeviceId();
    }

    return deviceId;
  }

  /**
   * File system partitions whose total and available size can be read, in kilobytes.
   */
  public enum StorageVolume {
    SYSTEM("/system"),
    DATA("/data"),
    CACHE("/cache");

    private String path;

    StorageVolume(String path) {
      this.path = path;
    }

    @TargetApi(18)
    public final int getTotalKb() {
      int totalSize = 0;
      // Below API level 18 the StatFs byte methods are not available, so the size is reported as
      // 0.
      if (Build.VERSION.SDK_INT >= 18) {
        StatFs stat = new StatFs(path);
        // Integer division drops any partial kilobyte, so 1536 bytes become 1.
        totalSize = (int) (stat.getTotalBytes() / 1024);
      }
      return totalSize;
    }

    @TargetApi(18)
    public final int getAvailableKb() {
      int availableSize = 0;
      if (Build.VERSION.SDK_INT >= 18) {
        StatFs stat = new StatFs(path);
        availableSize = (int) (stat.getAvailableBytes() / 1024);
      }
      return availableSize;
    }
  }

}
