/*
 * Mutable holder that keeps the given byte array reference without copying it.
 */
package com.velvirex.plugin;

public class ByteArray {
    public byte[] array;

    public ByteArray(byte[] array) {
        this.array = array;
    }
}
