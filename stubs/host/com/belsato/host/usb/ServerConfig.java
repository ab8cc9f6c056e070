// Stand-in for the server's side of configuration: builds the Config the server sends (an
// activation window and the hub's sensors) and hands it to the hub the way the hub applies a
// received config (ConfigManager.applyConfig).
package com.belsato.host.usb;

import android.content.Context;

import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;

public final class ServerConfig {

    private ServerConfig() {
    }

    public static Sensor sensor(int id, String address, String deviceClassName, SensorInterfaceType type) {
        Sensor sensor = new Sensor();
        sensor.setId(id);
        sensor.setAddress(address);
        sensor.setSerialNumber(address);
        sensor.setDeviceClassName(deviceClassName);
        sensor.setSensorInterfaceType(type);
        return sensor;
    }

    public static Sensor usbSensor(int id, String address, String deviceClassName) {
        return sensor(id, address, deviceClassName, SensorInterfaceType.USB);
    }

    /** Activation from startSec to endSec (seconds since the epoch) with the given sensors. */
    public static void apply(Context context, long startSec, long endSec, Sensor... sensors) {
        Config config = new Config();
        config.setActivationStart(startSec);
        config.setActivationEnd(endSec);
        for (Sensor sensor : sensors) {
            config.addSensor(sensor);
        }
        new ConfigManager(context).applyConfig(config, new DeviceManager(context));
    }

    /** Active from an hour ago to an hour from now. */
    public static void applyActive(Context context, Sensor... sensors) {
        long now = System.currentTimeMillis() / 1000;
        apply(context, now - 3600, now + 3600, sensors);
    }
}
