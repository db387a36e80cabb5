/*
 * Connects a Unity app to one BLE peripheral and moves bytes both ways with a counter handshake,
 * and also offers Wi-Fi helpers and a native audio call. Unity calls startScan, connectDevice and
 * transmitData, and scan and GATT results come back through the PluginCallback given to
 * setCallback. After connecting, the code discovers services and subscribes to the notifying
 * characteristics, then reads TXFLAG and writes RXFLAG. Outgoing bytes wait in txBuffer and leave
 * one block at a time: sendNext writes a block and clears canSend, and a changed TXFLAG byte from
 * the peer sets it again and sends the next. Each RXDATA notification advances rxCounter, which is
 * echoed to RXFLAG.
 */
package com.velvirex.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

//Unity 插件 Activity：蓝牙 BLE 通信、WiFi 设置及音频压缩
@SuppressLint("NewApi")
public class PluginActivity extends UnityPlayerActivity {
	
	static {  
        // Loaded when the class is initialized, so the native raw2ogg used by compressAudio is
        // bound before any instance can call it.
        System.loadLibrary("audio-jni");  
    }
  
	
	
	/**
	 * Shared halves for the UUIDs built by newUUID; MOST_SIG_BASE fits in the low 32 bits, which
	 * newUUID leaves free for its argument.
	 */
	private static final long MOST_SIG_BASE = 2012299615L;
	private static final long LEAST_SIG_BASE = -7161134476021456318L;
	
	private static final UUID FILTER_UUID = new UUID(-5826682137627238010L, 2254578047884057025L);
	/**
	 * SERVICE_UUID selects the service in onServicesDiscovered; the four characteristic UUIDs
	 * below differ only in their upper 32 bits.
	 */
	private static final UUID SERVICE_UUID = newUUID(-1431655766);
	private static final UUID RXDATA_UUID = newUUID(-1442840576);
	private static final UUID TXDATA_UUID = newUUID(-1442840574);
	private static final UUID RXFLAG_UUID = newUUID(-1442840575);
	private static final UUID TXFLAG_UUID = newUUID(-1442840573);
	
	private static final int REQUEST_LOCATION = 2; //定位请求
	private static final int REQUEST_BLUETOOTH = 1; //蓝牙请求
	
	/**
	 * Written to RXFLAG after every RXDATA notification and once after subscription; connectDevice
	 * resets it to 0.
	 */
	private byte rxCounter; //接收计数器
	/**
	 * Payload bytes sent so far, reported through onDataTransmitted and cut to its remainder
	 * modulo 256 once the buffer drains.
	 */
	private int txCounter; //发送计数器
	/**
	 * sendNext always takes from index 0 and shifts the rest down. The array is also the lock for
	 * the buffer, blockLength and longMessageEnabled.
	 */
	private byte[] txBuffer = new byte[1024 * 16]; //发送buffer,大小1024*16=16384
	/**
	 * Cleared after each block write and set again when TXFLAG changes, so the next block waits
	 * for the peer's acknowledgement.
	 */
	private boolean canSend = false; //是否可以发送
	private int txBufferPointer; //发送buffer的指针
	/**
	 * Last TXFLAG byte seen; starting at -1 makes a first read value other than 0xFF count as a
	 * change and open sending.
	 */
	private int txFlag = -1;
	
	/**
	 * While set, bit 5 of each header is raised; it stays set from the first oversized chunk until
	 * txBufferPointer reaches 0.
	 */
	private boolean longMessage = false; //长消息
	private boolean longMessageEnabled = false;  //长消息启动
	/**
	 * Used only when long messages are off: each entry is 1 to 19 bytes, and sendNext consumes
	 * them from the head.
	 */
	private LinkedList<Integer> blockLength = new LinkedList<>(); //待发送各块的长度
	
	private boolean permissionLocation = false; //定位权限
	private boolean bluetoothEnabled = false; //蓝牙启动
	private BluetoothAdapter bluetoothAdapter; //蓝牙适配器
	private BluetoothLeScanner bluetoothLeScanner; //蓝牙扫描
	private ScanCallback scanCallback = null; //扫描回调
	private BluetoothAdapter.LeScanCallback leScanCallback = null; //蓝牙扫描回调
	/**
	 * Keyed by address, so a device seen again replaces its entry; connectDevice looks identifiers
	 * up here.
	 */
	private Map<String, BluetoothDevice> devices = new HashMap<>(); //蓝牙设备们
	private PluginCallback callback; //回调
	
	private BluetoothGatt bluetoothGatt; //GATT
 	private BluetoothGattService service = null; //服务

	/**
	 * Set when a close was deferred; the delayed retry and each acknowledgement check it, and a
	 * real close or a new connection clears it.
	 */
	private boolean wantToDisconnect = false; //是否想断开连接
	/**
	 * Guards canSend; sendNext takes it before the txBuffer lock, and transmitData releases
	 * txBuffer before calling sendNext, so the two are never taken in reverse order.
	 */
	private Object sendLock = new Object(); //锁
	/**
	 * Serializes disconnectDevice between Unity's thread, GATT callbacks and the delayed
	 * main-thread retry.
	 */
	private Object disconnectLock = new Object(); //锁

	//GATT 回调
	private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

		// Descriptor writes still awaited; set from the notifying characteristics found and
		// counted down in onDescriptorWrite.
		private int subs = 0;
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { 
			Log.d("RoboPlugin", "onConnectionStateChange: " + newState);
			// discoverServices is issued from the main thread, and only while service is still
			// null.
			runOnUiThread(new Runnable() { //run推到UI线程的队列上面
				@Override
				public void run() {
					switch (newState) {
						case BluetoothProfile.STATE_CONNECTED: //連接device
							if (service == null) {
								gatt.discoverServices(); //发现服务
							}
							break;
						case BluetoothProfile.STATE_DISCONNECTING: //正在断开与device的连接
						case BluetoothProfile.STATE_DISCONNECTED: //断开连接
						case BluetoothProfile.STATE_CONNECTING: //正在連接device
							break;
					}
				}			
			});
			int state = newState;
			if (state == BluetoothProfile.STATE_DISCONNECTING) state = BluetoothProfile.STATE_DISCONNECTED; //正在断开按已断开上报
			callback.onConnectionStateChanged(state); //通知回调，回调由 setCallback 设置
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) { 
			Log.d("RoboPlugin", "onServicesDiscovered: " + status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// A failed discovery ends the link, and the resulting state change reaches Unity
				// through onConnectionStateChanged.
				bluetoothGatt.disconnect();
			} else {
				service = null;
				//查找目标服务
				List<BluetoothGattService> services = gatt.getServices();
				// If several services share SERVICE_UUID, the last one listed is kept.
				for (BluetoothGattService s : services) {
					UUID uuid = s.getUuid();
					Log.d("RoboPlugin", "service: " + uuid); 
					if (uuid.equals(SERVICE_UUID)) { //找到对应的SERVICE UUID
						service = s;
					}
				}
				if (service == null) {
					Log.d("RoboPlugin", "service not found, disconnecting!");
					bluetoothGatt.disconnect();
				} else { //订阅所有支持通知的特征
                    
					// Each subscription queues one descriptor write, and subs counts them so
					// onDescriptorWrite can tell when the last completes.
					subs = 0;
					for (BluetoothGattCharacteristic c : service.getCharacteristics()) { //loop service's all characteristics
						if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
							subscribeCharacteristic(c);
							subs++;
						}
					}
					// With no notifying characteristic neither data nor acknowledgements could
					// arrive, so the link is dropped.
					if (subs == 0) {
						Log.d("RoboPlugin", "no characteristics to subscribe, disconnecting!");
						bluetoothGatt.disconnect();
					} else {
						callback.onServicesDiscovered(); 
					}
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { 
			// Each write, read and descriptor completion calls BluetoothCommand.removeLast,
			// pairing with the operations queued through BluetoothCommand.
			BluetoothCommand.removeLast();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothCommand.removeLast();
			Log.d("RoboPlugin", "onCharacteristicRead: " + status);
			// Only a successful read is processed; exceptions from it are logged instead of being
			// thrown back into the GATT callback.
			if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    refreshCharacteristic(gatt, characteristic);
                } catch (Exception e) { 
                    Log.d("RoboPlugin", "exception: " + e.toString());
                }
            }
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { 
			// Notifications share the read handler, so the first TXFLAG read and later TXFLAG
			// changes take one path.
			refreshCharacteristic(gatt, characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BluetoothCommand.removeLast();
			Log.d("RoboPlugin", "onDescriptorWrite: " + status + " subs: " + subs); 
			subs--;
			// After the last subscription, the TXFLAG read seeds txFlag and the RXFLAG write sends
			// the current receive count, 0 on a fresh connection.
			if (subs == 0) { //所有订阅完成后读取TXFLAG并写入RXFLAG
				readCharacteristic(service, TXFLAG_UUID, false);
				byte[] data = { rxCounter };
				writeCharacteristic(service, RXFLAG_UUID, data);
				callback.onCharacteristicsDiscovered();
			}
		}

		// Synchronized on the callback object, so a read result and a notification are never
		// handled at the same time.
		private synchronized void refreshCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			UUID uuid = characteristic.getUuid();
			if (uuid.equals(RXDATA_UUID)) {
				byte[] value = characteristic.getValue();
				// Byte arithmetic makes this modulo 256: a count of 250 plus 10 new bytes gives 4.
				rxCounter += value.length; //接收计数器+新数据的长度
				byte[] data = { rxCounter };
				writeCharacteristic(service, RXFLAG_UUID, data); //写入RXFLAG_UUID
				Log.d("RoboPlugin", "receiving length=" + value.length + " data=" + bytesToHex(value));
				Log.d("RoboPlugin", "changing rxflag=" + rxCounter);
				callback.onDataReceived(new ByteArray(value));
			}
			if (uuid.equals(TXFLAG_UUID)) {
				byte[] value = characteristic.getValue();
				int length = value.length;
				if (value != null && length > 0) {
					int cur = value[0];
					Log.d("RoboPlugin", "txflag changed cur=" + cur + " prev=" + txFlag);
					// A value that differs from the last one means the peer took the previous
					// block; a repeated value only reports progress again.
					if (txFlag != cur) { //TXFLAG变化表示上一块已被接收
                        
						synchronized (sendLock) {
							Log.d("RoboPlugin", "all ok, we can send data");
							canSend = true;
						}
                        Log.d("RoboPluginStuck", "STUCK POINT: 1");
						// A deferred disconnect is retried on each acknowledgement, but it closes
						// only once the buffer has drained.
						if (wantToDisconnect) disconnectDevice();
                        Log.d("RoboPluginStuck", "STUCK POINT: 2");
					}
					callback.onDataTransmitted(txCounter); //通知已发送的字节数
					// Reduce long txCounter value
					if (txBufferPointer == 0 && txCounter >= 256) txCounter = txCounter % 256; 
                    Log.d("RoboPluginStuck", "STUCK POINT: 3");
					txFlag = cur;
					// Sends only if canSend is set; otherwise nothing happens.
					sendNext(); //发送下一块
                    Log.d("RoboPluginStuck", "STUCK POINT: 4");
				} else {
					Log.d("RoboPlugin", "txflag is empty!");
				}
			}
		}
		
	};

    //高32位为参数，其余部分取自MOST_SIG_BASE和LEAST_SIG_BASE
    private static final UUID newUUID(int upperBits) {
        // The int is sign-extended, but shifting by 32 pushes those bits out and leaves the low
        // half zero, so the OR keeps MOST_SIG_BASE low and the argument high.
        return new UUID(MOST_SIG_BASE | (((long)upperBits) << 32), LEAST_SIG_BASE);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            // The answer arrives in onRequestPermissionsResult; scanning then starts from there or
            // from onActivityResult, once permission and an enabled adapter are both known.
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION); //SDK版本不低于M时请求定位权限
        } else {
			permissionLocation = true;
		}
		
		// Since Android M a BLE scan also needs location turned on, so the user is offered the
		// settings screen, whose return comes back with REQUEST_LOCATION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled()) {
		    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		    dialog.setMessage("Location service is disabled");
		    dialog.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialogInterface, int i) {
		            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            startActivityForResult(intent, REQUEST_LOCATION);
		        }
		    });
		    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialogInterface, int i) {
		        }
		    });
		    dialog.show();
		}
	}
	
	private boolean isLocationEnabled() {
	    // KitKat and later report one location mode; older versions list enabled providers, and an
	    // empty or missing list means off. A failed settings read counts as disabled.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        try {
	            int locationMode = Settings.Secure.getInt(getContentResolver(),
	                Settings.Secure.LOCATION_MODE);
	            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	        } catch (Exception e) {
	            e.printStackTrace();
	            return false;
	        }
	 
	    } else {
	        String locationProviders = Settings.Secure.getString(getContentResolver(),
	            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	        return !TextUtils.isEmpty(locationProviders);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// bluetoothEnabled changes only on the enable request that startScan starts; a
		// REQUEST_LOCATION result just rechecks whether scanning can begin.
		if (requestCode == REQUEST_BLUETOOTH) {
		    bluetoothEnabled = resultCode == Activity.RESULT_OK;
		}
		Log.d("RoboPlugin", "onActivityResult " + requestCode + " " + resultCode);
		Log.d("RoboPlugin", "onActivityResult " + permissionLocation + " " + bluetoothEnabled);
		if (permissionLocation && bluetoothEnabled) {
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isLocationEnabled()) {
		        startScan();
		    }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    if (requestCode == REQUEST_LOCATION) {
	        // An empty result array, as when the request is interrupted, counts as denied.
	        permissionLocation = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	        if (permissionLocation && bluetoothEnabled && isLocationEnabled()) startScan();
	    }
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Must be set before scanning or connecting, since the GATT callbacks call it with no null
	 * check.
	 */
	public void setCallback(PluginCallback callback) { 
		this.callback = callback;
	}

	public void startScan() { //扫描
		Log.d("RoboPlugin", "startScan");
		// The scanner is fetched once; it can be null while the adapter is off, and that also
		// triggers the enable request below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothLeScanner == null) {
			bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();	
		}
		if (!bluetoothAdapter.isEnabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bluetoothLeScanner == null)) {
			Log.d("RoboPlugin", "requesting bluetooth");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (leScanCallback == null) {
					leScanCallback = new BluetoothAdapter.LeScanCallback() {
						@Override
						public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
							addDevice(bluetoothDevice); //新增蓝牙设备
						}
					};	
				}
				// A null UUID list means no filter, so every advertising device reaches addDevice.
				bluetoothAdapter.startLeScan(null, leScanCallback); //开始蓝牙设备搜索
			} else {
					//构建的过滤器未被使用，扫描不带过滤条件
					ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
					filterBuilder.setServiceUuid(new ParcelUuid(SERVICE_UUID));
					ScanFilter filter = filterBuilder.build();
					List<ScanFilter> filters = new ArrayList<>();
                    
					ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
					settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
					ScanSettings settings = settingsBuilder.build(); 
				if (scanCallback == null) {
					scanCallback = new ScanCallback() {
						@Override
						public void onScanResult(int callbackType, ScanResult result) {
							BluetoothDevice bluetoothDevice = result.getDevice();
							addDevice(bluetoothDevice);
						}
						@Override
						public void onBatchScanResults(List<ScanResult> results) { }
						@Override
						public void onScanFailed(int errorCode) { }	
					};	
				}
				// The filter list is empty, so this path also reports every device; the callback
				// object is reused so that stopScan can cancel this scan.
				bluetoothLeScanner.startScan(filters, settings, scanCallback);
			}
		}
	}

	/**
	 * Runs for every advertisement, so Unity may hear of one device many times; a null name is
	 * sent as an empty string and callback errors are only logged.
	 */
	private void addDevice(BluetoothDevice bluetoothDevice) {
		String name = bluetoothDevice.getName(); 
		String identifier = bluetoothDevice.getAddress();
		Log.d("RoboPlugin", "device: " + name + " " + identifier); 
		devices.put(identifier, bluetoothDevice);
		try {
			callback.onDeviceDiscovered(identifier, name != null ? name : ""); 
		} catch (Exception e) {
			Log.d("RoboPlugin", "exception: " + e.toString());
		}
	}

	public void stopScan() { //停止扫描
		Log.d("RoboPlugin", "stopScan");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Stopping needs the same callback object that started the scan.
			if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
		} else {
			if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(scanCallback);
		}
	}

	/**
	 * identifier must be an address reported through onDeviceDiscovered; otherwise devices.get
	 * returns null and connectGatt throws.
	 */
	public void connectDevice(String identifier) { //连接蓝牙设备
        
		txBufferPointer = 0;
		canSend = true; //使当前连接立即断开
		disconnectDevice(); //断开连接
		
		// Counters start at 0 and txFlag at -1 to match the handshake in onDescriptorWrite and
		// refreshCharacteristic.
		BluetoothCommand.resetQueue(); //初始化，数据队列等
		service = null;
		rxCounter = 0;
		txCounter = txBufferPointer = 0; //接收发送和发送缓存均为0
		canSend = false; //非能发送
		txFlag = -1;
		blockLength.clear(); //清空块长度
		wantToDisconnect = false;
		longMessage = longMessageEnabled = false;
		BluetoothCommand.callback = bluetoothGattCallback; //设置命令队列的回调
		
		if (bluetoothGatt != null) { //断开连接
			bluetoothGatt.disconnect();		
			bluetoothGatt.close();
		}
        
         //connect to another device
		BluetoothDevice device = devices.get(identifier); 
		// autoConnect is false, so this is a direct attempt, and its progress arrives in
		// bluetoothGattCallback.
		bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback); //开始连接
	}

	public void disconnectDevice() { //断开连接
		
		synchronized (disconnectLock) {
			if (bluetoothGatt != null) {
				Log.d("RoboPlugin", "disconnectDevice: bluetoothGatt != null");
				// A non-empty buffer or an unacknowledged block delays the close, giving pending
				// data up to 2000 ms to go out.
				if (txBufferPointer > 0 || !canSend) { //仍有数据待发送时延迟断开
					wantToDisconnect = true; //是否想断开
					Log.d("RoboPlugin", "disconnectDevice: handler created");
					// Bound to the main Looper, since callers such as Unity's thread or a GATT
					// binder thread have none.
					Handler handler = new Handler(Looper.getMainLooper()); 
					handler.postDelayed(new Runnable() { //推迟执行
						@Override
						public void run() {
							// If the close is still wanted, the retry discards buffered bytes and
							// sets canSend, so the nested call takes the closing branch.
							if (wantToDisconnect) { //如果想断开
								txBufferPointer = 0; //发送缓存为0
								canSend = true; //可以发送
								disconnectDevice(); //断开蓝牙连接
							}
						}
					}, 2000);
				} else {
					bluetoothGatt.disconnect();
					bluetoothGatt.close();
					bluetoothGatt = null;
					wantToDisconnect = false;
					Log.d("RoboPlugin", "Device is disconnected. I'm sorry, but I can't do anything else.");
				}			
			}
		}
		
	}

	public int transmitData(byte[] data, int length) {
		int ret = txCounter;
		synchronized (txBuffer) { 
			// A write that would overflow the 16384-byte buffer is dropped whole and a disconnect
			// is requested; the return is then the unchanged txCounter.
			if (txBufferPointer + length > txBuffer.length) { 
				disconnectDevice(); //断开蓝牙连接
				return ret;
			} else {
				System.arraycopy(data, 0, txBuffer, txBufferPointer, length); //把data复制到txBuffer末尾
				txBufferPointer = txBufferPointer + length;
				// The return is bytes sent plus bytes now buffered: with txCounter 40, 6 bytes
				// waiting and a 10-byte write, it is 56.
				ret += txBufferPointer; //返回值加上缓存中的数据长度
				// Short writes are merged into blocks of at most 19 bytes, and a longer write is
				// split into them. Writes of 5, 8 and 10 queue blocks of 13 and 10. The blocks must
				// always sum to txBufferPointer.
				if (!longMessageEnabled) {
					// The last queued block is taken off and put back merged if it still fits, so
					// small writes waiting behind an unacknowledged block share one packet.
					int lastCount = blockLength.peekLast() != null ? blockLength.pollLast() : 0; 
					if (lastCount + length <= 19) blockLength.offer(lastCount + length); 
					else {
						if (lastCount > 0) blockLength.offer(lastCount);
						// A 45-byte write onto an empty queue gives blocks of 19, 19 and 7.
						for (int rest = length; rest > 0; rest -= 19) blockLength.offer(Math.min(rest, 19));
					}
				}
			}
		}
		sendNext(); //继续发送
		return ret;
	}

    //字节数组转十六进制字符串
	public static String bytesToHex(byte[] in) {
		StringBuilder builder = new StringBuilder();
		for (byte b : in) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}
	
	/**
	 * Sends at most one block per call: it needs canSend, takes a length, prefixes a header byte,
	 * removes those bytes from txBuffer and clears canSend, then writes outside the locks.
	 */
	private void sendNext() { 
        Log.d("RoboPluginStuck", "STUCK POINT: 5");
		byte[] data;
		synchronized (sendLock) {
            Log.d("RoboPluginStuck", "STUCK POINT: 6");
			if (!canSend) return;
			Log.d("RoboPluginStuck", "STUCK POINT: 7");
			synchronized (txBuffer) {
                Log.d("RoboPluginStuck", "STUCK POINT: 8");
				int sendingLength = 0;
				if (longMessageEnabled) {
                    Log.d("RoboPluginStuck", "STUCK POINT: 9");
					if (txBufferPointer == 0) return;
                    Log.d("RoboPluginStuck", "STUCK POINT: 10");
					// Chunks here come straight from the buffer: 45 buffered bytes go out as 19,
					// 19 and 7 with headers 0x33, 0x33 and 0x27, since longMessage stays set until
					// the buffer empties.
					sendingLength = txBufferPointer;
					if (sendingLength > 19) {
						sendingLength = 19;
						longMessage = true;
					}
                    Log.d("RoboPluginStuck", "STUCK POINT: 11");
				} else {
                    Log.d("RoboPluginStuck", "STUCK POINT: 12");
					if (blockLength.peek() == null) return;
                    Log.d("RoboPluginStuck", "STUCK POINT: 13");
					sendingLength = blockLength.poll(); //从队列头部取出一个块长度
                    Log.d("RoboPluginStuck", "STUCK POINT: 14");
				}
				
				data = new byte[sendingLength + 1];
				// The length is at most 19, so it fits below bit 5 and leaves that bit free for
				// the long-message flag.
				data[0] = (byte)(sendingLength & 0xFF);
                Log.d("RoboPluginStuck", "STUCK POINT: 15");
				// Add flag for long message, if needed
				if (longMessage) data[0] |= (1 << 5); 
                Log.d("RoboPluginStuck", "STUCK POINT: 16");
                //复制待发送数据到data[1..]
				System.arraycopy(txBuffer, 0, data, 1, sendingLength);
                Log.d("RoboPluginStuck", "STUCK POINT: 17");
                //剩余数据移到缓存开头
				System.arraycopy(txBuffer, sendingLength, txBuffer, 0, txBufferPointer - sendingLength);
                Log.d("RoboPluginStuck", "STUCK POINT: 18");
				txBufferPointer -= sendingLength; //发送缓存指针减去已发送的长度
				if (txBufferPointer == 0) longMessage = false; 
                Log.d("RoboPluginStuck", "STUCK POINT: 19");
				txCounter += sendingLength; //发送计数器+发送的长度
			}
            Log.d("RoboPluginStuck", "STUCK POINT: 20");
			canSend = false;
		}
        Log.d("RoboPluginStuck", "STUCK POINT: 21");
		Log.d("RoboPlugin", "sending length=" + data.length + " data=" + bytesToHex(data));
		// Written after both locks are released; the peer's next TXFLAG change reopens canSend for
		// the following block.
		writeCharacteristic(service, TXDATA_UUID, data);
        Log.d("RoboPluginStuck", "STUCK POINT: 22");
	}
	
	/**
	 * With subscribe set, it also subscribes to notifications before reading.
	 */
	private void readCharacteristic(BluetoothGattService service, UUID uuid, boolean subscribe) {
		// A characteristic the service lacks is skipped without error.
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid); //属性 获得
		if (characteristic != null) readCharacteristic(characteristic, subscribe);
	}
	
	private void readCharacteristic(BluetoothGattCharacteristic characteristic, boolean subscribe) {
		if (subscribe) subscribeCharacteristic(characteristic);
		BluetoothCommand.read(bluetoothGatt, characteristic);
	}
	
	private void subscribeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The local setting only routes notifications to the callback; the peer starts sending
		// them after the descriptor write below turns them on.
		boolean result = bluetoothGatt.setCharacteristicNotification(characteristic, true);
		Log.d("RoboPlugin", "setCharacteristicNotification: " + result); 
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); //客户端特征配置描述符
	
		if (descriptor != null) {
            Log.d("RoboPlugin", "descriptor not null");
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			BluetoothCommand.writeDescriptor(bluetoothGatt, descriptor);
		}
	}
	
	private void writeCharacteristic(BluetoothGattService service, UUID uuid, byte[] data) {
		// service must already be set, so this works only after onServicesDiscovered; a missing
		// characteristic skips the write.
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
		if (characteristic != null) {
			characteristic.setValue(data);
			BluetoothCommand.write(bluetoothGatt, characteristic);
		}
	}

	public String getWiFiSSID() {
		try {
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			// Returns null when Wi-Fi is off, when there is no connection info, or when any call
			// throws.
			if (!wifiManager.isWifiEnabled()) return null;
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				// getSSID wraps a UTF-8 name in double quotes; those are stripped, and other forms
				// are returned as given.
				if (ssid.startsWith("\"") && ssid.endsWith("\"")){
					ssid = ssid.substring(1, ssid.length() - 1);
				}
				return ssid;
			}
		} catch (Exception e) { Log.d("RoboPlugin", e.toString()); }
		return null;
	}

    public ByteArray compressAudio(float[] audioData) {
		Log.d("RoboPlugin", "compressAudio=" + audioData + " length=" + audioData.length);
        // audioData must be non-null, since its length is logged first; the native result is
        // wrapped with no further checks.
        return new ByteArray(raw2ogg(audioData));
    }

    //native是JNI，由audio-jni库实现
    private static native byte[] raw2ogg(float[] audioData);

	public void enableLongMessage() {
		Log.d("RoboPlugin", "longMessageEnabled = true");
		synchronized (txBuffer) {
			// Set under the txBuffer lock so sendNext sees the switch between blocks, not in the
			// middle of one; queued block sizes are then ignored, and only connectDevice turns the
			// mode off.
			longMessageEnabled = true;
		}
	}

	public void connectToWiFi(String ssid) {

		WifiConfiguration conf = new WifiConfiguration();
		// WifiManager expects the SSID in double quotes, and KeyMgmt.NONE describes an open
		// network with no password.
		conf.SSID = String.format("\"%s\"", ssid); //"VisibleSSID"
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		
		Log.d("RoboPlugin", "SSID=" + conf.SSID);

		WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);

	    // addNetwork returns -1 on failure, and that value is still passed on to enableNetwork.
	    int netId = wm.addNetwork(conf);
	
	    Log.d("RoboPlugin", "netId=" + netId);
	
	    wm.disconnect();
	    // Disconnecting first and passing true asks the system to connect to this network when
	    // reconnect runs.
	    wm.enableNetwork(netId, true);
	    wm.reconnect();
    }
	
	public void openWiFiSettings() {
		// Opens the system Wi-Fi screen; nothing is returned to this activity.
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intent);
	}

}
