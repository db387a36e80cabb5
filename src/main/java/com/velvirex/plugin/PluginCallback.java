/*
 * Events that PluginActivity raises for Unity: scan results, connection states, discovery
 * progress, received data and transmitted byte counts.
 */
package com.velvirex.plugin;

public interface PluginCallback {
	public void onDeviceDiscovered(String identifier, String name);
	public void onConnectionStateChanged(int newState);
	public void onServicesDiscovered();
	public void onCharacteristicsDiscovered();
	public void onDataReceived(ByteArray data);
	public void onDataTransmitted(int txCounter);
}
