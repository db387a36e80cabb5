/*
 * Serializes Bluetooth LE GATT reads, characteristic writes and descriptor writes through one
 * static FIFO queue shared by all connections, so only the head command is started at a time. The
 * static helpers wrap each request in a command and enqueue it, and the new command starts at once
 * only if the queue was empty. removeLast drops the finished head and starts the next, so it must
 * be called once per completed operation to keep the queue moving. When the platform refuses to
 * start an operation, run reports GATT_FAILURE through the static callback, or advances the queue
 * itself when no callback is set, then closes the connection.
 */
package com.velvirex.plugin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;

public class BluetoothCommand {
    private static final String LOG_TAG = "RoboPlugin";

    /**
     * Receives the GATT_FAILURE result when a command cannot start; when it is null, run advances
     * the queue itself instead.
     */
    public static BluetoothGattCallback callback;
    private BluetoothGatt gatt;
    private Object object;
    private  Action action;
    /**
     * The head is the command in flight; every access is guarded by this queue's own monitor.
     */
    private static Queue<BluetoothCommand> commands = new ArrayDeque<>();

    // only created through the static helpers below
    private BluetoothCommand(BluetoothGatt g, Object o, Action a) {
        gatt = g;
        object = o;
        action = a;
    }

    /**
     * A false return from the platform call means the operation never began, so no completion
     * arrives for it.
     */
    private void run() {
        boolean result;
        switch (action) {
            case Read:
                result = gatt.readCharacteristic((BluetoothGattCharacteristic)object);
                if (!result) {
                    Log.d(LOG_TAG, "readCharacteristic failed!");
                    if (callback == null) {
                        removeLast();
                    }
                    else {
                        callback.onCharacteristicRead(gatt, (BluetoothGattCharacteristic)object, BluetoothGatt.GATT_FAILURE);
                    }

                    gatt.close();
                    gatt.disconnect();
                }
                break;
            case Write:
                result = gatt.writeCharacteristic((BluetoothGattCharacteristic)object);
                if (!result) {
                    Log.d(LOG_TAG, "writeCharacteristic failed!");
                    if (callback == null) {
                        removeLast();
                    }
                    else {
                        callback.onCharacteristicWrite(gatt, (BluetoothGattCharacteristic)object, BluetoothGatt.GATT_FAILURE);
                    }

                    gatt.close();
                    gatt.disconnect();
                }
                break;
            case WriteDescriptor:
                result = gatt.writeDescriptor((BluetoothGattDescriptor)object);
                if (!result) {
                    Log.d(LOG_TAG, "writeDescriptor failed!");
                    if (callback == null) {
                        removeLast();
                    }
                    else {
                        callback.onDescriptorWrite(gatt, (BluetoothGattDescriptor)object, BluetoothGatt.GATT_FAILURE);
                    }

                    gatt.close();
                    gatt.disconnect();
                }
                break;
        }
    }

    public static void read(BluetoothGatt gatt, BluetoothGattCharacteristic object) {
        BluetoothCommand.addCommand(new BluetoothCommand(gatt, object, Action.Read));
    }

    public static void write(BluetoothGatt gatt, BluetoothGattCharacteristic object) {
        BluetoothCommand.addCommand(new BluetoothCommand(gatt, object, Action.Write));
    }

    public static void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor object) {
        BluetoothCommand.addCommand(new BluetoothCommand(gatt, object, Action.WriteDescriptor));
    }

    public static void resetQueue() {
        synchronized (commands) {
            commands.clear();
        }
    }

    private static void addCommand(BluetoothCommand command) {
        boolean isEmpty;

        synchronized (commands) {
            isEmpty = commands.isEmpty();
            commands.offer(command);
        }

        // Runs outside the lock so a failing run can call removeLast; a caller that found the
        // queue non-empty leaves its command for a later removeLast to start.
        if (isEmpty) {
            command.run();
        }
    }

    public static void removeLast() {
        BluetoothCommand command;

        synchronized (commands) {
            // The head is taken as finished; polling an empty queue is harmless, and peek then
            // yields null so nothing runs.
            commands.poll();
            command = commands.peek();
        }

        if (command != null) {
            command.run();
        }
    }

    public enum Action {
        Read,
        Write,
        WriteDescriptor
    }
}
