/*
 * Plays one full session the way Unity would, against a Robot, and prints every PluginCallback
 * call so the output shows the plug-in's order of events. The steps run in order: launch with
 * location on, grant location and Bluetooth so the scan starts, and let the robot be discovered.
 * The session then connects to the address the discovery callback stored, sends a short and then a
 * long message, has the robot echo back all it received, disconnects and stops scanning. It ends
 * with the WiFi helpers and with compressAudio, whose output goes to a file. The message and the
 * SSID come from system properties.
 */
package com.velvirex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import robot.Robot;

/**
 * The start: Unity's part of one session, with the robot stand-in on the other end. Android
 * launches PluginActivity, Unity hands in a callback and calls the plug-in; this class does the
 * same and prints every callback. Run it with
 *   mvn -q test -Dtest=UnityHostExample -Dmessage="forward 10" -Dssid=Workshop
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Set by onDeviceDiscovered to the last identifier seen, and used by connectDevice; it stays
     * null if the scan found nothing.
     */
    private String address;

    @Test
    public void session() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        PluginActivity plugin = Robolectric.buildActivity(PluginActivity.class).setup().get();
        plugin.setCallback(new PluginCallback() {
            public void onDeviceDiscovered(String identifier, String name) {
                System.out.println("onDeviceDiscovered " + identifier + " \"" + name + "\"");
                address = identifier;
            }
            public void onConnectionStateChanged(int newState) { System.out.println("onConnectionStateChanged " + newState); }
            public void onServicesDiscovered() { System.out.println("onServicesDiscovered"); }
            public void onCharacteristicsDiscovered() { System.out.println("onCharacteristicsDiscovered"); }
            public void onDataReceived(ByteArray data) {
                System.out.println("onDataReceived " + new String(data.array, StandardCharsets.UTF_8));
            }
            public void onDataTransmitted(int txCounter) { System.out.println("onDataTransmitted " + txCounter); }
        });

        // Unity asks for a scan; Bluetooth is off, so the plug-in asks the user to enable it.
        plugin.startScan();
        // The user grants location and Bluetooth; the scan then starts by itself.
        ShadowActivity activity = shadowOf(plugin);
        // The location request was made when the activity launched; it is answered before the
        // Bluetooth result.
        ShadowActivity.PermissionsRequest location = activity.getLastRequestedPermission();
        plugin.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        activity.receiveResult(enable.intent, Activity.RESULT_OK, null);

        Robot robot = new Robot("00:11:22:33:44:55", "Robot");
        robot.advertise();
        // Runs the posted scan result, which fills in address.
        ShadowLooper.idleMainLooper();

        plugin.connectDevice(address);
        ShadowLooper.idleMainLooper();
        byte[] message = System.getProperty("message", "forward 10").getBytes(StandardCharsets.UTF_8);
        // Prints the running count of bytes taken.
        System.out.println("transmitData returns " + plugin.transmitData(message, message.length));
        ShadowLooper.idleMainLooper();
        // Only the second message goes in 0x20-flagged chunks; the first one used plain length
        // headers.
        plugin.enableLongMessage();
        byte[] longMessage = "a long message of more than nineteen bytes".getBytes(StandardCharsets.UTF_8);
        System.out.println("transmitData returns " + plugin.transmitData(longMessage, longMessage.length));
        ShadowLooper.idleMainLooper();

        // The robot echoes every payload byte it got, from both messages, as one RXDATA
        // notification.
        robot.send(robot.received.toByteArray());
        ShadowLooper.idleMainLooper();
        plugin.disconnectDevice();
        // Two seconds of looper time cover the plug-in's wait for TXFLAG, so the link is closed
        // before scanning stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        plugin.stopScan();
        System.out.println("the robot received: " + robot.received.toString(StandardCharsets.UTF_8));

        // The phone is on a WiFi network, as Android would report it.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(network);
        System.out.println("getWiFiSSID " + plugin.getWiFiSSID());
        String ssid = System.getProperty("ssid");
        // connectToWiFi runs only when -Dssid is given; the configured SSID then prints with its
        // quotes.
        if (ssid != null) {
            plugin.connectToWiFi(ssid);
            System.out.println("connectToWiFi: configured " + wifi.getConfiguredNetworks().get(0).SSID
                    + ", enabled " + shadowOf(wifi).getLastEnabledNetwork());
        }
        plugin.openWiFiSettings();
        // Prints the action of the intent the plug-in started, the WiFi settings screen.
        System.out.println("openWiFiSettings started " + activity.getNextStartedActivity().getAction());

        // One second of a 440 Hz tone, as Unity records it at 16 kHz.
        float[] tone = new float[16000];
        for (int i = 0; i < tone.length; i++) tone[i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / 16000));
        byte[] ogg = plugin.compressAudio(tone).array;
        // Writes into target relative to the working directory; Files.write fails if that
        // directory does not exist.
        Files.write(Paths.get("target", "example.ogg"), ogg);
        System.out.println("compressAudio: " + ogg.length + " bytes written to target/example.ogg");
    }
}
