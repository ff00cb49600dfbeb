/*
 * Builds and shows a modal, undecorated dialog that registers a new device. The user picks an
 * interface, which fills the device-type list and switches the address field between a port name
 * and a filtered IPv4 entry, then picks a device type, which pre-fills the friendly name. On ADD
 * the code loads the saved name mappings from an XML file, picks a free unique ID from them, looks
 * up the type's code string and passes everything to DeviceDB. The dialog widgets live in instance
 * fields of one shared instance obtained through getInstance, so each call to addDevice rebuilds
 * and rebinds them. Mouse handlers on the root pane move or resize the window, since it has no
 * title bar.
 */
package gpio.devices;

import basedonostypehomepath.OSPath;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceName;
import gpio.deviceinfo.DeviceNameModel;
import gpio.devicesdb.DeviceDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class AddDevice {

    /**
     * Set in the ADD handler from the selected device type and kept on the shared instance after
     * the dialog closes, so a later call still sees the last added name until it is replaced.
     */
    public String devicename;
    private DeviceInfo deviceInfo;
    public static AddDevice addDevice;
	Label portnameLabel;
	DeviceNameModel deviceNameMapper;
	TextField portnameText;
    /**
     * Starts empty and is updated whenever an interface is chosen; because the instance is shared,
     * it keeps the previous dialog's choice when addDevice runs again.
     */
    String connectionType = "";
	ComboBox devicenameBox;
	TextField frendlynameText;
	/**
	 * Reads the portnameText field when the event fires, so it acts on whichever field the latest
	 * addDevice call created. Example: typing "com3" leaves "COM3" in the field.
	 */
	ChangeListener<String> upperCaseListener = (observable, oldValue, newValue) -> {
		portnameText.setText(newValue.toUpperCase());
	};

    /**
     * True while a drag that began near the bottom-right corner resizes the window; false while a
     * drag moves it.
     */
    private Boolean resizebottom = false;
	/**
	 * Distance from the pointer to the window's right and bottom edges at the press, added back
	 * during a resize so the edge keeps its offset from the pointer.
	 */
	private double dx, dy;
	/**
	 * Scene coordinates of the press; subtracting them from the pointer's screen position during a
	 * drag keeps the grabbed point under the pointer.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

    private AddDevice() {
    }

    /**
     * Creates the shared instance on first use and returns the same one afterwards; the
     * constructor is private, so this is the only way to obtain it.
     */
    public static AddDevice getInstance() {

        if (addDevice == null) {

            addDevice = new AddDevice();
        }

        return addDevice;

    }

     /**
      * Builds the four-row form and the button bar, wires their handlers, and blocks in
      * showAndWait until the dialog closes through ADD, CANCEL or Escape. The interface handler
      * refers to devicenameBox, portnameLabel and portnameText, which are assigned further down;
      * this works because that handler first runs when the user picks an interface, after the
      * whole form exists.
      */
     @SuppressWarnings({"unchecked", "deprecation"})
    public void addDevice(){
        
        Stage stage = new Stage();
		BorderPane borderPane = new BorderPane();
		
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(20, 20, 20, 20));
        gridPane.setHgap(20);
        gridPane.setVgap(20);
        gridPane.setStyle("-fx-background-color:#35607e;");

		Label connectionTypeLabel = new Label("Interface");
		connectionTypeLabel.setFont(new Font(17));
		connectionTypeLabel.setStyle("-fx-text-fill: white;");

		ComboBox connectionTypeBox = new ComboBox();
		GridPane.setHalignment(connectionTypeBox, HPos.LEFT);
		GridPane.setHgrow(connectionTypeBox, Priority.ALWAYS);
		connectionTypeBox.setMaxSize(Double.MAX_VALUE, 5);
		connectionTypeBox.setItems(FXCollections.observableArrayList("USB", "Ethernet", "Wifi"));

		// Built once per dialog and captured by the filter below. String.matches must match the
		// whole new text, so an edit that would leave an impossible partial address is rejected by
		// returning null, and the field keeps its old text.
		String regex = makePartialIPRegex();

		UnaryOperator<TextFormatter.Change> ipAddressFilter = c -> {
			String text = c.getControlNewText();
			if (text.matches(regex)) {
				return c;
			} else {
				return null;
			}
		};

		// Accepts every change unchanged; it gives the port field a fresh formatter in place of
		// the IP filter when USB is chosen.
		UnaryOperator<TextFormatter.Change> portFilter = c -> {
			return c;

		};

		connectionTypeBox.setOnAction(new EventHandler() {

			@Override
			public void handle(Event event) {

                String osName = System.getProperty("os.name");
                if(connectionTypeBox.getValue()!=null){
                    connectionType = connectionTypeBox.getValue().toString();
                }
				// Replaces the device-type items with those of the chosen interface, so types from
				// another interface are no longer offered.
				devicenameBox.setItems(FXCollections.observableArrayList(getDeviceList(connectionType)));
				if(connectionTypeBox.getValue().toString().equals("Ethernet") || connectionTypeBox.getValue().toString().equals("Wifi")){

					portnameLabel.setText("IP Address");
					// Clears the field so text typed for the other interface does not carry over
					// into the new entry mode.
					portnameText.clear();
					portnameText.setTextFormatter(new TextFormatter<>(ipAddressFilter));
                    portnameText.setPromptText("192.168.5.146");
                    
				}else{

					portnameLabel.setText("Port Name");
					portnameText.clear();
					portnameText.setTextFormatter(new TextFormatter<>(portFilter));

					// The prompt shows a port name in the style of the running OS; any other OS
					// name leaves the previous prompt in place.
					if (osName.toLowerCase().contains("windows")) {
						portnameText.setPromptText("COM10");

						// Removing before adding keeps a single upper-case listener attached when
						// USB is chosen several times, or after the registration made while
						// building the form.
						portnameText.textProperty().removeListener(upperCaseListener);
						portnameText.textProperty().addListener(upperCaseListener);
					} else if (osName.toLowerCase().contains("linux")) {
						portnameText.setPromptText("/dev/ttyACM0");
					} else if (osName.toLowerCase().contains("mac os") || osName.toLowerCase().contains("macos") || osName.toLowerCase().contains("darwin")) {
						portnameText.setPromptText("/dev/tty.usbmodem141141");
					}
				}
			}
		});
        
        gridPane.add(connectionTypeLabel, 1, 1);
        gridPane.add(connectionTypeBox, 2, 1);
        
        Label devicenameLabel = new Label("Device Type");
		devicenameLabel.setFont(new Font(17));
		devicenameLabel.setStyle("-fx-text-fill: white;");


		devicenameBox = new ComboBox();
		GridPane.setHalignment(devicenameBox, HPos.LEFT);
		GridPane.setHgrow(devicenameBox, Priority.ALWAYS);
		devicenameBox.setMaxSize(Double.MAX_VALUE, 5);
		// While connectionType is still empty this gives an empty list; on later calls it starts
		// from the interface chosen in the previous dialog.
		devicenameBox.setItems(FXCollections.observableArrayList(getDeviceList(this.connectionType)));

		devicenameBox.setOnAction(new EventHandler() {

			@Override
			public void handle(Event event) {

				// Pre-fills the friendly name with the selected type, or empties it when there is
				// no selection.
				frendlynameText.setText(devicenameBox.getValue()!=null?devicenameBox.getValue().toString():"");

			}
		});

		gridPane.add(devicenameLabel, 1, 2);
        gridPane.add(devicenameBox, 2, 2);
		
		portnameLabel = new Label("Port Name");
		portnameLabel.setFont(new Font(17));
		portnameLabel.setStyle("-fx-text-fill: white;");

		portnameText = new TextField();
        portnameText.setMaxSize(Double.MAX_VALUE, 5);
        GridPane.setHalignment(portnameText, HPos.LEFT);
        GridPane.setHgrow(portnameText, Priority.ALWAYS);
		portnameText.setPromptText("COM10");

		// On Windows the listener is attached at once, matching the initial COM10 prompt; the
		// interface handler later removes it before re-adding.
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().contains("windows")) {
			portnameText.textProperty().addListener(upperCaseListener);
		}

        gridPane.add(portnameLabel, 1, 3);
        gridPane.add(portnameText, 2, 3);

		Label frendlynameLabel = new Label("Friendly Name");
		frendlynameLabel.setFont(new Font(17));
		frendlynameLabel.setStyle("-fx-text-fill: white;");

		frendlynameText = new TextField();
		GridPane.setHalignment(frendlynameText, HPos.LEFT);
        GridPane.setHgrow(frendlynameText, Priority.ALWAYS);
        frendlynameText.setMaxSize(Double.MAX_VALUE, 5);

        gridPane.add(frendlynameLabel, 1, 4);
        gridPane.add(frendlynameText, 2, 4);

        HBox hBox = new HBox();
        hBox.setStyle("-fx-background-color:#35607e;");
        Button addButton = new Button("ADD");

		// As the default button, ADD also fires when Enter is pressed in the dialog.
		addButton.setDefaultButton(true);
		addButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				// Checks run in order and stop at the first missing choice, focusing that box
				// after the warning so the user can fix it.
				if(connectionTypeBox.getValue()== null) {

					Alert alert = new Alert(Alert.AlertType.WARNING, "Please select interface.",ButtonType.OK);
					alert.showAndWait();
					connectionTypeBox.requestFocus();

				}else if (devicenameBox.getValue()== null ) {

					Alert alert = new Alert(Alert.AlertType.WARNING, "Please select device type.",ButtonType.OK);
					alert.showAndWait();
					devicenameBox.requestFocus();

				} else{

					// The mappings file is reloaded on every ADD, so the ID check sees devices
					// saved since the dialog opened; without a file an empty model is used. If
					// unmarshalling throws, the trace is printed and deviceNameMapper keeps
					// whatever it held before.
					File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml");
					if (DeviceNameMapppingsFile.exists()) {
						try {
							JAXBContext context = JAXBContext.newInstance(DeviceNameModel.class);
							Unmarshaller unmarshaller = context.createUnmarshaller();
							deviceNameMapper = (DeviceNameModel)unmarshaller.unmarshal(DeviceNameMapppingsFile);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						deviceNameMapper = new DeviceNameModel();
					}
					// Must follow the load above, because generateUNIQUEID reads deviceNameMapper.
					int uniqueID = generateUNIQUEID();

					if (!devicenameBox.getValue().toString().trim().equals(""))
						devicename = devicenameBox.getValue().toString();

					// USB types give a four-character code; Ethernet and Wifi types give an empty
					// string.
					String pid = getDevicePID(devicename);
					DeviceInfo.deviceinfo = null;
					deviceInfo = DeviceInfo.getInstance();
					DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, devicename, pid, frendlynameText.getText(), portnameText.getText(), "", uniqueID, "admin", "admin");

					// Closing the stage ends showAndWait, so addDevice returns only after the
					// device has been passed to DeviceDB or the dialog was dismissed.
					stage.close();

				}
			}
		});

		Button cancelButton = new Button("CANCEL");
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				stage.close();

			}
		});

		Label label = new Label();

		hBox.setSpacing(10);
        hBox.setAlignment(Pos.BOTTOM_RIGHT);
        hBox.setPadding(new Insets(15, 12, 15, 12));

		hBox.getChildren().addAll(addButton, cancelButton, label);	
		
		borderPane.setCenter(gridPane);
		borderPane.setBottom(hBox);

		// Escape closes the dialog without saving, the same as CANCEL.
		borderPane.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent t) {

				KeyCode key = t.getCode();
				if (key == KeyCode.ESCAPE) {
					stage.close();
				}
			}
		});

		// A press near the bottom-right corner starts a resize, anywhere else starts a move
		borderPane.setOnMousePressed(event -> {

			// The corner zone spans 10 pixels either side of the bottom-right corner. Example: on
			// a 550 by 300 window, a press at (545, 295) starts a resize with dx = 5 and dy = 5;
			// dragging to (600, 350) sets the size to 605 by 355.
			if ((event.getX() > stage.getWidth() - 10) && (event.getX() < stage.getWidth() + 10)
					&& (event.getY() > stage.getHeight() - 10) && (event.getY() < stage.getHeight() + 10)) {
				resizebottom = true;
				dx = stage.getWidth() - event.getX();
				dy = stage.getHeight() - event.getY();
			} else {
				resizebottom = false;
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});

		// Example for a move: pressing at scene point (100, 20) and dragging to screen point (700,
		// 420) puts the window's top-left corner at (600, 400).
		borderPane.setOnMouseDragged(event -> {
			if (!resizebottom) {
				stage.setX(event.getScreenX() - xOffset);
				stage.setY(event.getScreenY() - yOffset);
			}

			if (resizebottom) {
				stage.setWidth(event.getX() + dx);
				stage.setHeight(event.getY() + dy);
			}
		});

		// Modality and style must be set before the stage is first shown; application modality
		// blocks input to the other windows until this one closes.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.toFront();
		stage.setTitle("Add Device");
		Scene scene = new Scene(borderPane, 550, 300);
		stage.setScene(scene);
		stage.initStyle(StageStyle.UNDECORATED);
		// AddDevice.css is looked up relative to this class's package.
		scene.getStylesheets().add(this.getClass().getResource("AddDevice.css").toExternalForm());
		stage.showAndWait();
    }
    
    /**
     * The ADD handler replaces this field with DeviceInfo.getInstance(), so a value set here is
     * overwritten on the next add.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo){
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns 16 USB, 7 Ethernet or 5 Wifi types in a fixed order; any other value, including the
     * empty string, gives an empty list. The names must match getDevicePID's keys exactly, because
     * the selected name is looked up there.
     */
    private List<String> getDeviceList(String connectionType){
        List<String> devicesList = new ArrayList<String>();

        if(connectionType.equals("USB")) {
			devicesList.add("8 Channel USB GPIO Module");
			devicesList.add("16 Channel USB GPIO Module");
			devicesList.add("32 Channel USB GPIO Module");
			devicesList.add("64 Channel USB GPIO Module");

			devicesList.add("2 Channel USB Relay Module");
			devicesList.add("4 Channel USB Relay Module");
			devicesList.add("8 Channel USB Relay Module");
			devicesList.add("16 Channel USB Relay Module");
			devicesList.add("32 Channel USB Relay Module");

			devicesList.add("1 Channel USB Powered Relay Module");
			devicesList.add("2 Channel USB Powered Relay Module");
			devicesList.add("4 Channel USB Powered Relay Module");

			devicesList.add("1 Channel USB Solid State Relay Module");
			devicesList.add("2 Channel USB Solid State Relay Module");
			devicesList.add("4 Channel USB Solid State Relay Module");
			devicesList.add("8 Channel USB Solid State Relay Module");
		}

		if (connectionType.equals("Ethernet")) {

			devicesList.add("16 Channel Ethernet GPIO Module");
			devicesList.add("32 Channel Ethernet GPIO Module");

			devicesList.add("8 Channel Ethernet Relay Module");
			devicesList.add("16 Channel Ethernet Relay Module");
			devicesList.add("32 Channel Ethernet Relay Module");

			devicesList.add("4 Channel Ethernet Solid State Relay Module");
			devicesList.add("8 Channel Ethernet Solid State Relay Module");
		}

		if (connectionType.equals("Wifi")) {

			devicesList.add("16 Channel Wifi GPIO Module");
			devicesList.add("32 Channel Wifi GPIO Module");

			devicesList.add("8 Channel Wifi Relay Module");
			devicesList.add("16 Channel Wifi Relay Module");
			devicesList.add("32 Channel Wifi Relay Module");
		}

        return devicesList;

    }


    /**
     * Compares the name against each known type in turn and returns the first match's code;
     * Ethernet and Wifi types and any unknown name all yield an empty string. The name must not be
     * null, since equals is called on it.
     */
    private String getDevicePID(String devicename){

		return devicename.equals("8 Channel USB GPIO Module") ? "0800"
				: devicename.equals("16 Channel USB GPIO Module") ? "0801"
						: devicename.equals("32 Channel USB GPIO Module") ? "0802"
								: devicename.equals("64 Channel USB GPIO Module") ? "0804"

										: devicename.equals("2 Channel USB Relay Module") ? "0C00"
												: devicename.equals("4 Channel USB Relay Module") ? "0C01"
														: devicename.equals("8 Channel USB Relay Module") ? "0C02"
																: devicename.equals("16 Channel USB Relay Module") ? "0C03"
																		: devicename.equals("32 Channel USB Relay Module") ? "0C04"
																				: devicename.equals("64 Channel USB Relay Module") ? "0C0E"

																						: devicename.equals("1 Channel USB Powered Relay Module") ? "0C05"
																								: devicename.equals("2 Channel USB Powered Relay Module") ? "0C06"
																										: devicename.equals("4 Channel USB Powered Relay Module") ? "0C07"

																												: devicename.equals("1 Channel USB Solid State Relay Module") ? "0C0A"
																														: devicename.equals("2 Channel USB Solid State Relay Module") ? "0C0B"
																																: devicename.equals("4 Channel USB Solid State Relay Module") ? "0C0C"
																																		: devicename.equals("8 Channel USB Solid State Relay Module") ? "0C0D"

                                                                                                                                                    : devicename.equals("16 Channel Ethernet GPIO Module") ? ""
                                                                                                                                                            : devicename.equals("32 Channel Ethernet GPIO Module") ? ""

										: devicename.equals("8 Channel Ethernet Relay Module") ? ""
																		: devicename.equals("16 Channel Ethernet Relay Module") ? ""
                                                                                : devicename.equals("32 Channel Ethernet Relay Module") ? ""

														: devicename.equals("4 Channel Ethernet Solid State Relay Module") ? ""
                                                                : devicename.equals("8 Channel Ethernet Solid State Relay Module") ? ""

																						: devicename.equals("16 Channel Wifi GPIO Module") ? ""
					: devicename.equals("32 Channel Wifi GPIO Module") ? ""

						: devicename.equals("8 Channel Wifi Relay Module") ? ""
				: devicename.equals("16 Channel Wifi Relay Module") ? ""
					: devicename.equals("32 Channel Wifi Relay Module") ? ""

																										: "";

    }

    // Returns the lowest unique ID from 1 to 24 not yet used by a mapped device, or 1 if none is free
    private int generateUNIQUEID(){

        // The model's list of mapped devices supplies the IDs already taken.
        List<DeviceName> deviceList = deviceNameMapper.getMappingEntryBySerialNumber();
        int uniqueID = 1;
        List<Integer> uniqueIDList = new ArrayList<Integer>(); 
        if (deviceList.size() > 0) {
			for (int i = 0; i < deviceList.size(); i++) {
				uniqueIDList.add(deviceList.get(i).getUniqueID());
			}
			// Example: with taken IDs 1, 2 and 4 the scan returns 3; with an empty list the scan
			// is skipped and 1 is kept.
			for (int i = 1; i < 25; i++) {
				if (!uniqueIDList.contains(i)) {
					uniqueID = i;
					break;
				}
			}
		}
        return uniqueID;
    }


	// Matches a partially typed IPv4 address, so the field can be filled in one key at a time
	private String makePartialIPRegex() {
		// Each block is an optional 0 or 1 followed by up to two digits, or 200 to 249, or 250 to
		// 255, so empty and partly typed octets pass. Example: "192.168.5" is accepted, while
		// "256" and "300" are rejected because no branch allows them.
		String partialBlock = "(([01]?[0-9]{0,2})|(2[0-4][0-9])|(25[0-5]))";
		String subsequentPartialBlock = "(\\." + partialBlock + ")";
		// A leading block followed by at most three dot-prefixed blocks caps input at four octets,
		// so "1.2.3.4.5" is rejected.
		String ipAddress = partialBlock + "?" + subsequentPartialBlock + "{0,3}";
		return "^" + ipAddress;
	}

}
