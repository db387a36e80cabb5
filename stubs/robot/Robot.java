// Stand-in for the robot, a BLE device that is not rebuilt here. It runs on Robolectric's own
// Bluetooth shadows: it advertises to the scanner, takes the GATT connection the phone opens and
// serves the robot's service there, with the UUIDs read from PluginActivity's own fields. Like a
// radio, it hands every completion and notification to the phone later, through the main looper.
package robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.velvirex.plugin.PluginActivity;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class Robot {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The service the robot serves; another UUID makes it a device the plug-in must refuse. */
    public UUID serviceUuid = uuid("SERVICE_UUID");
    /** Every TXDATA header byte, in the order received. */
    public final List<Integer> headers = new ArrayList<>();
    /** The payload bytes of every TXDATA write, in the order received. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The last value the phone wrote to RXFLAG, or -1 before the first. */
    public int rxFlag = -1;
    /** While false, the robot takes TXDATA but never changes TXFLAG, as if it had gone quiet. */
    public boolean acknowledges = true;
    public BluetoothGatt gatt;

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic rxData, txFlag;
    private byte txFlagValue;

    public Robot(String address, String name) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    /** Advertises once: a running scan sees it now, a later scan when it starts. */
    public void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            radio.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Sends bytes to the phone as one RXDATA notification. */
    public void send(byte[] data) {
        notifyPhone(rxData, data.clone());
    }

    private void serve(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        phone = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rxData = characteristic(service, "RXDATA_UUID", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, "TXDATA_UUID", BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, "RXFLAG_UUID", BluetoothGattCharacteristic.PROPERTY_WRITE);
        txFlag = characteristic(service, "TXFLAG_UUID",
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        txFlag.setValue(new byte[] { txFlagValue });
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        shadow.addDiscoverableService(service);

        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                radio.post(() -> phone.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                radio.post(() -> phone.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                radio.post(() -> phone.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                radio.post(() -> phone.onCharacteristicRead(g, c, value, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                radio.post(() -> phone.onCharacteristicWrite(g, c, status));
                if (c.getUuid().equals(uuid("RXFLAG_UUID"))) {
                    rxFlag = value[0] & 0xFF;
                } else if (c.getUuid().equals(uuid("TXDATA_UUID"))) {
                    // The header's low five bits hold the length; 0x20 marks a long message.
                    headers.add(value[0] & 0xFF);
                    received.write(value, 1, value[0] & 0x1F);
                    if (acknowledges) notifyPhone(txFlag, new byte[] { ++txFlagValue });
                }
            }
        });
        radio.post(connection::connect);
    }

    private void notifyPhone(BluetoothGattCharacteristic c, byte[] value) {
        radio.post(() -> {
            c.setValue(value);
            phone.onCharacteristicChanged(gatt, c, value);
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String field, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(field), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private static UUID uuid(String field) {
        return ReflectionHelpers.getStaticField(PluginActivity.class, field);
    }
}
