package gpio;

import gpio.deviceinfo.DeviceInfo;
import gpio.devices.AddDevice;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Opens the Add Device dialog; the program ends when it closes.
 */
public class Main extends Application {

    @Override
    public void start(Stage primaryStage) {

        AddDevice.getInstance().setDeviceInfo(DeviceInfo.getInstance());
        AddDevice.getInstance().addDevice();

    }

    public static void main(String[] args) {
        launch(args);
    }

}
