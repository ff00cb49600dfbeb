/*
 * Wraps the device list under a devices root element. The getter hands out the live list itself,
 * so callers append to it directly before writing.
 */
package gpio.deviceinfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of deviceinformationdata.xml: the devices that have been added.
 */
@XmlRootElement(name = "devices")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceNameModel {

    /**
     * Without this name, each entry would be written under the field's name.
     */
    @XmlElement(name = "device")
    private List<DeviceName> mappingEntryBySerialNumber = new ArrayList<DeviceName>();

    public List<DeviceName> getMappingEntryBySerialNumber() {
        return mappingEntryBySerialNumber;
    }

}
