/*
 * Holds one device's details as written to the device list file. With field access, JAXB binds
 * every private field below as a child element named after the field, as in pid or uniqueID.
 */
package gpio.deviceinfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One device of deviceinformationdata.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceName {

    private String devicename;
    private String pid;
    private String friendlyname;
    private String portname;
    private String serialnumber;
    private int uniqueID;
    private String username;
    private String password;

    /**
     * JAXB needs this no-argument constructor to create entries when it reads the file back.
     */
    public DeviceName() {
    }

    public DeviceName(String devicename, String pid, String friendlyname, String portname, String serialnumber, int uniqueID, String username, String password) {
        this.devicename = devicename;
        this.pid = pid;
        this.friendlyname = friendlyname;
        this.portname = portname;
        this.serialnumber = serialnumber;
        this.uniqueID = uniqueID;
        this.username = username;
        this.password = password;
    }

    public int getUniqueID() {
        return uniqueID;
    }

}
