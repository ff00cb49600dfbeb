/*
 * Keeps the device list file in the user's home folder up to date. getInstance hands out one
 * shared instance. Each add reads the whole file if it exists, appends one entry and rewrites the
 * file, so earlier devices survive.
 */
package gpio.devicesdb;

import basedonostypehomepath.OSPath;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceName;
import gpio.deviceinfo.DeviceNameModel;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public class DeviceDB {

    private static DeviceDB deviceDB;

    private DeviceDB() {
    }

    public static DeviceDB getInstance() {

        if (deviceDB == null) {

            deviceDB = new DeviceDB();
        }

        return deviceDB;

    }

    /**
     * Appends one device to deviceinformationdata.xml, keeping the devices already in it.
     */
    public void addDeviceNameSerialMapping(DeviceInfo deviceInfo, String devicename, String pid, String friendlyname, String portname, String serialnumber, int uniqueID, String username, String password) {

        // The path is built from user.home at each call, so changing that property, as the test
        // does, moves the file.
        File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml");
        try {
            JAXBContext context = JAXBContext.newInstance(DeviceNameModel.class);
            // A missing file starts an empty list, so the first add creates the file.
            DeviceNameModel deviceNameMapper = DeviceNameMapppingsFile.exists()
                    ? (DeviceNameModel) context.createUnmarshaller().unmarshal(DeviceNameMapppingsFile)
                    : new DeviceNameModel();
            deviceNameMapper.getMappingEntryBySerialNumber().add(new DeviceName(devicename, pid, friendlyname, portname, serialnumber, uniqueID, username, password));
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(deviceNameMapper, DeviceNameMapppingsFile);
        }
        catch (Exception e) {
            // Any failure to read or write is only printed, and the caller gets no signal of it.
            e.printStackTrace();
        }

    }

}
