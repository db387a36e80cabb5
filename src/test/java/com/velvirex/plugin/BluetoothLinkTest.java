/*
 * Drives PluginActivity's BLE link against a Robot on Robolectric's Bluetooth shadows and checks
 * what reaches each side. Every test starts from scan(), which switches the adapter on, installs a
 * callback that turns each PluginCallback call into a string in events, and starts a scan that has
 * already seen the robot. The robot posts its completions and notifications to the main looper, so
 * each step runs the looper (idleMainLooper or idleFor) before asserting. connect() runs the
 * looper and then clears events, so later assertions see only what follows the handshake. Robot's
 * headers, received and rxFlag record what the phone wrote.
 */
package com.velvirex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import robot.Robot;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * One string per callback, such as "state 2" or "received 250", in call order; the tests
     * compare whole lists, so the order matters.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothManager manager;
    private PluginActivity plugin;
    private Robot robot;

    /** Bluetooth on, PluginActivity launched with a recording callback, scanning, the robot advertising. */
    @Before
    public void scan() {
        manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        plugin = Robolectric.buildActivity(PluginActivity.class).setup().get();
        plugin.setCallback(new PluginCallback() {
            public void onDeviceDiscovered(String identifier, String name) { events.add("device " + identifier + " " + name); }
            public void onConnectionStateChanged(int newState) { events.add("state " + newState); }
            public void onServicesDiscovered() { events.add("services"); }
            public void onCharacteristicsDiscovered() { events.add("characteristics"); }
            public void onDataReceived(ByteArray data) { events.add("received " + data.array.length); }
            public void onDataTransmitted(int txCounter) { events.add("transmitted " + txCounter); }
        });
        plugin.startScan();
        robot = new Robot(ADDRESS, "Robot");
        robot.advertise();
        // Delivers the scan result the robot posted, so the discovery event is already in events
        // when each test begins.
        ShadowLooper.idleMainLooper();
    }

    private void connect() {
        plugin.connectDevice(ADDRESS);
        ShadowLooper.idleMainLooper();
        // Drops the handshake events, so a test's assertions start from an empty list.
        events.clear();
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    private boolean closed() {
        // robot.gatt is set only once the phone opens a connection, so this needs a prior connect.
        return shadowOf(robot.gatt).isClosed();
    }

    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        // Bytes count up from 0 and wrap past 127 to negative values, so a payload compared with
        // assertArrayEquals also shows the order of its blocks.
        for (int i = 0; i < count; i++) data[i] = (byte) i;
        return data;
    }

    @Test
    public void scanReportsEveryDeviceWithItsNameOrEmpty() {
        new Robot("00:11:22:33:44:66", null).advertise();
        ShadowLooper.idleMainLooper();
        // The setup's discovery comes first; the second robot has a null name, which is reported
        // as an empty string after the space.
        assertEquals(List.of("device " + ADDRESS + " Robot", "device 00:11:22:33:44:66 "), events);
    }

    @Test
    public void stopScanStopsTheScan() {
        plugin.stopScan();
        assertTrue(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectRunsTheHandshake() {
        events.clear();
        plugin.connectDevice(ADDRESS);
        ShadowLooper.idleMainLooper();
        // A connection yields state 2 (connected), then services, characteristics and a
        // transmitted count of 0; the handshake also writes RXFLAG as 0.
        assertEquals(List.of("state 2", "services", "characteristics", "transmitted 0"), events);
        assertEquals(0, robot.rxFlag);

        // Feeds a disconnecting state into the callback the robot installed, which reposts it to
        // the phone; the test expects the plug-in to report it as 0.
        shadowOf(robot.gatt).getGattCallback().onConnectionStateChange(robot.gatt, 0, BluetoothProfile.STATE_DISCONNECTING);
        ShadowLooper.idleMainLooper();
        assertEquals("state 0", lastEvent());
    }

    @Test
    public void aServiceWithoutTheRobotsUuidIsDisconnected() {
        // Changed before connecting, so the served service no longer carries the UUID the plug-in
        // looks for.
        robot.serviceUuid = UUID.randomUUID();
        events.clear();
        plugin.connectDevice(ADDRESS);
        ShadowLooper.idleMainLooper();
        // The plug-in reports the connection and then drops it, with no services event.
        assertEquals(List.of("state 2", "state 0"), events);
    }

    @Test
    public void receivedBytesAreReportedAndCountedInRxflagModulo256() {
        connect();
        robot.send(bytes(250));
        robot.send(bytes(10));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("received 250", "received 10"), events);
        // RXFLAG counts received bytes modulo 256: 250 + 10 = 260, and 260 - 256 = 4.
        assertEquals(4, robot.rxFlag);
    }

    @Test
    public void shortWritesMadeWhileABlockIsUnacknowledgedMergeIntoBlocksOfAtMost19() {
        connect();
        // transmitData returns the running total of bytes taken: 1, then 1 + 5 = 6, 6 + 8 = 14 and
        // 14 + 10 = 24.
        assertEquals(1, plugin.transmitData(bytes(1), 1));
        assertEquals(6, plugin.transmitData(bytes(5), 5));
        assertEquals(14, plugin.transmitData(bytes(8), 8));
        assertEquals(24, plugin.transmitData(bytes(10), 10));
        // Only the first block has gone out; the rest waits for the robot's TXFLAG change, which
        // still sits on the looper.
        assertEquals(List.of(1), robot.headers);
        ShadowLooper.idleMainLooper();
        // The 23 waiting bytes leave as 5 + 8 = 13 (0x0d) and then 10 (0x0a), because 13 + 10 = 23
        // would pass 19.
        assertEquals(List.of(1, 0x0d, 0x0a), robot.headers);
        assertEquals(24, robot.received.size());
        assertEquals("transmitted 24", lastEvent());
    }

    @Test
    public void aWriteLongerThan19IsSplitInto19ByteBlocks() {
        connect();
        plugin.transmitData(bytes(40), 40);
        ShadowLooper.idleMainLooper();
        // 40 bytes split as 19 + 19 + 2, each header holding only the length.
        assertEquals(List.of(19, 19, 2), robot.headers);
        assertArrayEquals(bytes(40), robot.received.toByteArray());
    }

    @Test
    public void overflowReturnsTxCounterAndDisconnects() throws InterruptedException {
        connect();
        plugin.transmitData(bytes(1), 1);
        // 1 + 16384 = 16385 bytes taken so far.
        assertEquals(16385, plugin.transmitData(new byte[16384], 16384));
        // Unity calls in on a thread of its own, which has no Looper.
        int[] returned = new int[1];
        // The call must return on a thread with no Looper; the test expects 1 from it.
        Thread unity = new Thread(() -> returned[0] = plugin.transmitData(bytes(1), 1));
        unity.start();
        unity.join();
        assertEquals(1, returned[0]);
        // Two seconds of looper time let the plug-in finish closing the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(closed());
    }

    @Test
    public void longMessagesGoIn19ByteChunksFlaggedWith0x20() {
        connect();
        plugin.enableLongMessage();
        plugin.transmitData(bytes(45), 45);
        ShadowLooper.idleMainLooper();
        // 0x33 is 0x20 | 19 and 0x27 is 0x20 | 7: 19 + 19 + 7 = 45, with every block flagged.
        assertEquals(List.of(0x33, 0x33, 0x27), robot.headers);
        assertArrayEquals(bytes(45), robot.received.toByteArray());
    }

    @Test
    public void disconnectIsImmediateWhenIdle() {
        connect();
        plugin.disconnectDevice();
        // With no block waiting for acknowledgement, the connection closes during the call itself;
        // the state event follows on the looper.
        assertTrue(closed());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("state 0"), events);
    }

    @Test
    public void disconnectWaitsForTheTxflagChange() {
        connect();
        plugin.transmitData(bytes(1), 1);
        plugin.disconnectDevice();
        // One block is still unacknowledged, so the close waits until the robot's TXFLAG
        // notification runs off the looper.
        assertFalse(closed());
        ShadowLooper.idleMainLooper();
        assertTrue(closed());
    }

    @Test
    public void disconnectGivesUpWaitingAfterTwoSeconds() {
        connect();
        // The robot stops notifying TXFLAG, so only the timeout can close the link.
        robot.acknowledges = false;
        plugin.transmitData(bytes(1), 1);
        plugin.disconnectDevice();
        // At 1999 ms the wait is still on; one more millisecond reaches the two-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(closed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(closed());
    }

    @Test
    public void aRefusedRequestClosesTheConnectionAndTheQueueMovesOn() {
        connect();
        // Writes now fail at request time, and the plug-in closes the connection before
        // transmitData returns.
        shadowOf(robot.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        plugin.transmitData(bytes(1), 1);
        assertTrue(closed());

        shadowOf(robot.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        BluetoothGattCharacteristic txData = robot.gatt.getService(robot.serviceUuid)
                .getCharacteristic(ReflectionHelpers.getStaticField(PluginActivity.class, "TXDATA_UUID"));
        txData.setValue(new byte[] { 1, 42 });
        // A write sent straight through BluetoothCommand still goes out, so the failed request did
        // not block the queue; the failed write recorded no header.
        BluetoothCommand.write(robot.gatt, txData);
        assertEquals(List.of(1), robot.headers);
    }

    @Test
    public void bytesToHexIsLowerCase() {
        // 0, 127, -128 and -1 map to 00, 7f, 80 and ff: each byte becomes two lower-case digits of
        // its unsigned value.
        assertEquals("007f80ff", PluginActivity.bytesToHex(new byte[] { 0, 127, -128, -1 }));
    }
}
