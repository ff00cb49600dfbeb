/*
 * Exercises the Add Device dialog through TestFX. Each test points user.home at a fresh temporary
 * folder and opens the dialog on the FX thread, as the start class does. It then picks items,
 * types and clicks, and checks the dialog's controls, its warnings and the device file written
 * into that folder. The FX toolkit starts once for the class, and every window is hidden after
 * each test, so each test begins with a newly opened dialog.
 */
package gpio.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gpio.deviceinfo.DeviceInfo;
import gpio.devicesdb.DeviceDB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Drives the Add Device dialog as the start class opens it, with the home folder in a temp folder. */
class AddDeviceTest extends FxRobot {

    /**
     * JUnit gives each test a new empty folder, so the device file never carries over between
     * tests.
     */
    @TempDir
    Path home;
    Path data;
    /**
     * The tests read the dialog's controls directly from this object's fields.
     */
    AddDevice addDevice = AddDevice.getInstance();
    ComboBox<String> connectionTypeBox;
    Window dialog;

    @BeforeAll
    static void startToolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
        // Keeps the FX runtime alive when the last window is hidden after a test; otherwise later
        // tests could not open the dialog.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void open() {
        // Must be set before the dialog opens and before any DeviceDB call, because the file path
        // is built from user.home on each add.
        System.setProperty("user.home", home.toString());
        data = home.resolve("deviceinformationdata.xml");
        // The dialog is built on the FX thread, and waitForFxEvents blocks until that work has
        // run, so the window and combo box lookups can find it.
        Platform.runLater(() -> {
            addDevice.setDeviceInfo(DeviceInfo.getInstance());
            addDevice.addDevice();
        });
        WaitForAsyncUtils.waitForFxEvents();
        dialog = window("Add Device");
        // Takes the first combo box found, which the tests treat as the interface selector.
        connectionTypeBox = lookup(".combo-box").query();
    }

    @AfterEach
    void close() {
        // Copies the window list first, since hiding a window removes it from the live list being
        // iterated.
        interact(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /**
     * Selects through the selection model on the FX thread instead of by clicking, so the box's
     * listeners fire without opening its popup.
     */
    void choose(ComboBox box, String item) {
        interact(() -> box.getSelectionModel().select(item));
    }

    /**
     * Clicks ADD, reads the text of the alert that appears, and closes the alert with OK so the
     * dialog can be used again.
     */
    String warningAfterAdd() {
        clickOn("ADD");
        String text = lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        clickOn("OK");
        return text;
    }

    /**
     * Checks raw substrings of the written XML, so element order and other entries do not matter;
     * each value doubles as its own failure message.
     */
    void assertFileHolds(String... values) throws Exception {
        String xml = Files.readString(data);
        for (String value : values) {
            assertTrue(xml.contains(value), value);
        }
    }

    @Test
    void interfaceFillsDeviceTypeAndPortBox() {
        // For each interface, the device list must be non-empty and hold only entries naming that
        // interface, and the label reads IP Address for the two network types.
        for (String type : List.of("USB", "Ethernet", "Wifi")) {
            choose(connectionTypeBox, type);
            assertFalse(addDevice.devicenameBox.getItems().isEmpty());
            assertTrue(addDevice.devicenameBox.getItems().stream().allMatch(item -> item.toString().contains(type)));
            assertEquals(type.equals("USB") ? "Port Name" : "IP Address", addDevice.portnameLabel.getText());
        }
        // With Wifi still chosen, a full IP address is kept, 256 does not survive as typed, and
        // letters leave the field empty.
        clickOn(addDevice.portnameText).write("192.168.5.146");
        assertEquals("192.168.5.146", addDevice.portnameText.getText());
        interact(addDevice.portnameText::clear);
        write("256");
        assertNotEquals("256", addDevice.portnameText.getText());
        interact(addDevice.portnameText::clear);
        write("ab");
        assertEquals("", addDevice.portnameText.getText());
    }

    @Test
    void usbAfterEthernetTakesPortName() {
        // Switching back from Ethernet to USB must lift the address filter, so a device path can
        // be typed.
        choose(connectionTypeBox, "Ethernet");
        choose(connectionTypeBox, "USB");
        clickOn(addDevice.portnameText).write("/dev/ttyACM0");
        assertEquals("/dev/ttyACM0", addDevice.portnameText.getText());
    }

    @Test
    void deviceTypeFillsFriendlyName() {
        choose(connectionTypeBox, "USB");
        choose(addDevice.devicenameBox, "4 Channel USB Relay Module");
        assertEquals("4 Channel USB Relay Module", addDevice.frendlynameText.getText());
    }

    @Test
    void addWritesDeviceAndCloses() throws Exception {
        // With no file yet, the 8 channel USB type is expected to store pid 0800 and take id 1,
        // and the dialog must close after the add.
        choose(connectionTypeBox, "USB");
        choose(addDevice.devicenameBox, "8 Channel USB GPIO Module");
        clickOn(addDevice.portnameText).write("/dev/ttyACM0");
        interact(() -> addDevice.frendlynameText.setText("Bench"));
        clickOn("ADD");
        assertFalse(dialog.isShowing());
        assertFileHolds("<pid>0800</pid>", "<portname>/dev/ttyACM0</portname>", "<friendlyname>Bench</friendlyname>", "<uniqueID>1</uniqueID>");
    }

    @Test
    void addTakesLowestFreeIdAndKeepsOthers() throws Exception {
        // Seeds ids 1 and 3 through DeviceDB directly. The new device should then take the gap, id
        // 2, and both seeded entries must remain. The seeds carry pid 0C00, so the empty pid can
        // only come from the Ethernet device.
        DeviceDB.getInstance().addDeviceNameSerialMapping(null, "a", "0C00", "a", "", "", 1, "admin", "admin");
        DeviceDB.getInstance().addDeviceNameSerialMapping(null, "b", "0C00", "b", "", "", 3, "admin", "admin");
        choose(connectionTypeBox, "Ethernet");
        choose(addDevice.devicenameBox, "16 Channel Ethernet GPIO Module");
        clickOn(addDevice.portnameText).write("192.168.5.146");
        clickOn("ADD");
        assertFileHolds("<uniqueID>1</uniqueID>", "<uniqueID>3</uniqueID>", "<pid></pid>", "<portname>192.168.5.146</portname>", "<uniqueID>2</uniqueID>");
    }

    @Test
    void addWarnsUntilInterfaceAndDeviceTypeAreChosen() {
        // With nothing chosen, the interface warning comes first; after USB is chosen, the device
        // type warning follows, the dialog stays open and no file is written.
        assertEquals("Please select interface.", warningAfterAdd());
        choose(connectionTypeBox, "USB");
        assertEquals("Please select device type.", warningAfterAdd());
        assertTrue(dialog.isShowing());
        assertFalse(Files.exists(data));
    }

    @Test
    void cancelAndEscapeClose() {
        // Cancel and Escape must each close the dialog, and neither writes the file; open is
        // called again to get a second dialog within the same test.
        clickOn("CANCEL");
        assertFalse(dialog.isShowing());
        open();
        push(KeyCode.ESCAPE);
        assertFalse(dialog.isShowing());
        assertFalse(Files.exists(data));
    }

    @Test
    void dragMovesAndCornerDragResizes() {
        double x = dialog.getX(), y = dialog.getY();
        // Dragging the Interface label must move the window by the drag distance, to within one
        // pixel.
        drag("Interface").moveBy(40, 30).drop();
        assertEquals(x + 40, dialog.getX(), 1);
        assertEquals(y + 30, dialog.getY(), 1);
        // A press at 545 by 295 inside the window acts as the resize corner. After a 30 by 20
        // drag, the size must exceed 560 by 310 while the left edge stays put.
        drag(dialog.getX() + 545, dialog.getY() + 295).moveBy(30, 20).drop();
        assertTrue(dialog.getWidth() > 560 && dialog.getHeight() > 310);
        assertEquals(x + 40, dialog.getX(), 1);
    }

}
