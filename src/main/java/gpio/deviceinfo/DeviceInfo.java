/*
 * Holds one lazily created shared instance, made by the first getInstance call and returned
 * afterwards.
 */
package gpio.deviceinfo;

public class DeviceInfo {

    public static DeviceInfo deviceinfo;

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {

        if (deviceinfo == null) {

            deviceinfo = new DeviceInfo();
        }

        return deviceinfo;

    }

}
