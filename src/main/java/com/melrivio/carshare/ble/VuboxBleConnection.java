/*
 * Keeps one Bluetooth LE link to a vehicle box and publishes its state through Rx subjects. A scan
 * result whose name contains vuboxId leads to connect(), and the GATT callbacks then run a fixed
 * chain: connected, MTU request, service discovery, a notification descriptor write, and a
 * TripStartAction whose result publishes CONNECTED_AND_READY or disconnects. Incoming
 * notifications go to the CommandRouter singleton, and outgoing FrameCommands are queued and
 * written to the secondary characteristic one frame every 200 ms. Every failure path ends in
 * disconnect(), which clears the per-connection fields and publishes a status chosen from
 * permissions and adapter state.
 */
package com.melrivio.carshare.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melrivio.carshare.ble.a.ActionExecutor;
import com.melrivio.carshare.ble.a.TripStartAction;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.b.CommandRouter;
import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.b.FrameCommand;
import com.melrivio.carshare.ble.c.VuboxStatusCommand;
import com.melrivio.carshare.ble.protocol.BleFrame;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgSessionReports;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements CommandListener so decoded commands from CommandRouter reach onCommandReceived;
 * disconnect() removes this listener.
 */
public class VuboxBleConnection implements CommandRouter.CommandListener {

	/**
	 * Collects trip signatures and the lite trip report; disconnect() resets it.
	 */
	@NonNull public final VlgSessionReports sessionReports = new VlgSessionReports();
	@NonNull public final Context context;
	@Nullable public final BluetoothAdapter bluetoothAdapter;
	@Nullable public final BluetoothManager bluetoothManager;
	/**
	 * BehaviorSubjects replay their latest value to each new subscriber, so late observers still
	 * see the current connection status, box status or error.
	 */
	@NonNull public final BehaviorSubject<BluetoothMgr.BluetoothStatus> statusSubject = BehaviorSubject.create();
	@NonNull public final BehaviorSubject<VlgVuboxStatus> vuboxStatusSubject = BehaviorSubject.create();
	@NonNull public final BehaviorSubject<VlgErrorsEnum> errorSubject = BehaviorSubject.create();
	@Nullable
	public ScanCallback scanCallback = null;
	/**
	 * Matched case-insensitively as a substring of scanned names; while null or empty,
	 * handleScanResults ignores every result.
	 */
	@Nullable public String vuboxId = null;
	/**
	 * Passed with tripSequence to TripStartAction once notifications are enabled.
	 */
	@Nullable public String tripKey = null;
	public long tripSequence = 0L;
	@Nullable public BluetoothGatt gatt = null;
	@Nullable public BluetoothGattService primaryService = null;
	@Nullable public BluetoothGattService secondaryService = null;
	@Nullable public BluetoothGattCharacteristic primaryCharacteristic = null;
	@Nullable public BluetoothGattCharacteristic secondaryCharacteristic = null;
	/**
	 * Latches after the first matching scan result so later results are ignored; any connection
	 * state change and disconnect() set it back to false.
	 */
	public boolean deviceFound = false;
	public boolean ready = false;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Runs onConnectTimeout; handleScanResults and stopScanning remove it from mainHandler.
	 */
	public final Runnable connectTimeoutTask;
	public static final int ENCRYPTION_OFFSET = 1;

	/**
	 * These flags and frame sizes are static, so every instance shares them and onMtuChanged
	 * changes them for all. The defaults 20 and 16 differ by FRAME_HEADER_SIZE, and 20 is the
	 * default ATT MTU of 23 minus its 3-byte header.
	 */
	public static boolean IS_DIRECT_COMMAND = false;
	public static boolean IS_FULL_TRIP_BLE = true;
	public static int FULL_MAX_FRAME_SIZE = 20;
	public static int FULL_FRAME_SIZE = 20;
	public static int PAYLOAD_MAX_FRAME_SIZE = 16;
	public static int PAYLOAD_FRAME_SIZE = 16;
	public static final int FRAME_HEADER_SIZE = 4;

	public static final UUID PRIMARY_SERVICE_UUID = UUID.fromString("00001911-0000-1000-8000-00805F9B34FB");
	public static final UUID SECONDARY_SERVICE_UUID = UUID.fromString("00002011-0000-1000-8000-00805F9B34FB");

	public static final UUID PRIMARY_CHARACTERISTIC_UUID = UUID.fromString("00001921-0000-1000-8000-00805F9B34FB");
	public static final UUID SECONDARY_CHARACTERISTIC_UUID = UUID.fromString("00002021-0000-1000-8000-00805F9B34FB");

	/**
	 * 0x2902 is the standard Client Characteristic Configuration Descriptor, written to make the
	 * box send notifications.
	 */
	public static final UUID NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	@NonNull public final LocationManager locationManager;

	@Nullable
	public final BluetoothDevice findConnectedDevice(@NonNull String name) {
		if (bluetoothManager != null) {
			@SuppressLint("MissingPermission") List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice device : connectedDevices) {
				if (!TextUtils.isEmpty(device.getName()) && device.getName().equalsIgnoreCase(name)) {
					return device;
				}
			}
		}
		return null;
	}

	@SuppressLint("MissingPermission")
	public final synchronized void connect(@NonNull final BluetoothDevice device) {
		if (!isBluetoothEnabled()) {
			return;
		}
		stopScanning();

		statusSubject.onNext(BluetoothMgr.BluetoothStatus.CONNECTING);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			gatt = device.connectGatt(context, false, gattCallback);
		}
	}

	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@SuppressLint("MissingPermission")
		@Override
		public void onConnectionStateChange(@NonNull BluetoothGatt gatt, int status, int newState) {
			deviceFound = false;

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				statusSubject.onNext(BluetoothMgr.BluetoothStatus.CONNECTED);
				stopScanning();
				// Request a larger MTU; services are discovered once it is negotiated
				if (!gatt.requestMtu(64)) {
					// MTU request could not be sent, discover services directly
					mainHandler.postDelayed(gatt::discoverServices, 100);
				}
			} else {
				// Intermediate states such as connecting or disconnecting are ignored.
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					disconnect();
				}
			}
		}

		@SuppressLint("MissingPermission")
		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			// Reaching here means the box has accepted the notification setting, which is the step
			// that lets the trip-start exchange receive replies.
			super.onDescriptorWrite(gatt, descriptor, status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				disconnect();
				return;
			}
			// The action gets this connection, the trip key and the sequence; its success marks
			// the link ready, and any error list tears the link down.
			ActionExecutor.getInstance()
			              .perform(new TripStartAction(new ActionCallback<Object>() {
				              @Override
				              public void onSuccess(Object object) {
					              statusSubject.onNext(BluetoothMgr.BluetoothStatus.CONNECTED_AND_READY);
				              }

				              @Override
				              public void onFailure(List<VlgErrorsEnum> errors) {
					              disconnect();
				              }
			              }, VuboxBleConnection.this, tripKey, tripSequence));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Raw notification bytes go to the CommandRouter singleton, which decodes them and
			// notifies listeners such as onCommandReceived.
			CommandRouter.getInstance().onFrameReceived(characteristic.getValue());
		}

		@SuppressLint("MissingPermission")
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				primaryService = gatt.getService(PRIMARY_SERVICE_UUID);
				secondaryService = gatt.getService(SECONDARY_SERVICE_UUID);
				// Both services are required; a box lacking either is dropped.
				if (primaryService == null || secondaryService == null) {
					disconnect();
					return;
				}

				primaryCharacteristic = primaryService.getCharacteristic(PRIMARY_CHARACTERISTIC_UUID);
				secondaryCharacteristic = secondaryService.getCharacteristic(SECONDARY_CHARACTERISTIC_UUID);
				// setCharacteristicNotification only enables delivery on the phone side; the
				// descriptor write tells the box itself, and its completion continues the chain in
				// onDescriptorWrite.
				gatt.setCharacteristicNotification(primaryCharacteristic, true);
				BluetoothGattDescriptor descriptor = primaryCharacteristic.getDescriptor(NOTIFICATION_DESCRIPTOR_UUID);
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);

				// High priority asks for a short connection interval, so frames are exchanged
				// faster.
				gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
			} else {
				disconnect();
			}
		}

		@SuppressLint("MissingPermission")
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Larger frames are used only when the MTU is at least 55. Example: mtu 64 gives
				// FULL_FRAME_SIZE 52, PAYLOAD_FRAME_SIZE 48, FULL_MAX_FRAME_SIZE 61 and
				// PAYLOAD_MAX_FRAME_SIZE 57; a smaller MTU or a failed request leaves the static
				// values as they were.
				if (mtu >= 23 + 32) {
					FULL_FRAME_SIZE = 20 + 32;
					PAYLOAD_FRAME_SIZE = 16 + 32;
					FULL_MAX_FRAME_SIZE = mtu - 3;
					PAYLOAD_MAX_FRAME_SIZE = FULL_MAX_FRAME_SIZE - FRAME_HEADER_SIZE;
				}
			}

			// Discovery starts whatever the MTU outcome, 100 ms later on the main thread.
			mainHandler.postDelayed(gatt::discoverServices, 100);
		}
	};

	public VuboxBleConnection(@NonNull Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		this.connectTimeoutTask = () -> onConnectTimeout();
		// Without the BLE feature, manager and adapter stay null, so isBluetoothSupported() and
		// isBluetoothEnabled() return false and connect() does nothing.
		if (!context.getPackageManager()
		            .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			bluetoothManager = null;
			bluetoothAdapter = null;
		} else {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				// A single result is wrapped in a list so single and batch results share
				// handleScanResults.
				List<ScanResult> list = new ArrayList<>();
				list.add(result);
				handleScanResults(list);
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				handleScanResults(results);
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				// A failed scan ends in disconnect(), which publishes the current status.
				disconnect();
			}
		};
	}

	private void connectScanResult(ScanResult result) {
		connect(result.getDevice());
	}

	/**
	 * Synchronized with connect() so deviceFound is checked and set atomically. Any batch that is
	 * not ignored cancels the connect timeout, even when it holds no match. A match on either the
	 * advertised name or the device name counts: with vuboxId "ab12", a name "VBX-AB12-0" matches.
	 * The connect is posted 100 ms later, and deviceFound is set at once so results arriving in
	 * between are dropped.
	 */
	public final synchronized void handleScanResults(@Nullable List<ScanResult> results) {
		if (deviceFound || results == null || TextUtils.isEmpty(vuboxId)) {
			return;
		}

		mainHandler.removeCallbacks(connectTimeoutTask);
		for (int i = 0; i < results.size(); i++) {
			final ScanResult result = results.get(i);
			String scanRecordName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
			String deviceName = result.getDevice() == null ? null : result.getDevice().getName();

			if ((!TextUtils.isEmpty(scanRecordName) && scanRecordName.toLowerCase().contains(vuboxId.toLowerCase())) ||
					(!TextUtils.isEmpty(deviceName) && deviceName.toLowerCase().contains(vuboxId.toLowerCase()))) {

				mainHandler.postDelayed(() -> connectScanResult(result), 100);
				deviceFound = true;
				break;
			}
		}
	}

	@SuppressLint("MissingPermission")
	private void onConnectTimeout() {
		errorSubject.onNext(VlgErrorsEnum.CODE_2007);
		disconnect();
	}

	public boolean isBluetoothSupported() {
		return bluetoothAdapter != null;
	}

	public void addTripSignature(byte[] signature) {
		sessionReports.addSignatures(signature);
	}

	@SuppressLint("MissingPermission")
	public final void stopScanning() {
		// stopScan needs the same callback instance that started the scan, which is why
		// scanCallback is kept in a field.
		if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
			bluetoothAdapter.getBluetoothLeScanner()
			                .stopScan(scanCallback);
		}
		mainHandler.removeCallbacks(connectTimeoutTask);
	}

	public boolean isConnected() {
		// Asks BluetoothManager for the live state of the gatt's device instead of trusting local
		// fields; missing permissions report not connected.
		return bluetoothManager != null && gatt != null && !hasMissingPermission() && bluetoothManager.getConnectionState(gatt.getDevice(),
		                                                                                                                  BluetoothProfile.GATT) ==
				BluetoothProfile.STATE_CONNECTED;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	public boolean hasMissingPermission() {
		// API 23–30 needs fine location, API 31+ needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT,
		// and below API 23 this always returns false.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context,
		                                                                                                                                              Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(context,
		                                                                                                                                                                                                                                                                                                                  Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context,
		                                                                                                                                                                                                                                                                                                                                                                                                                               Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED));
	}

	/**
	 * Can run with nothing connected, since each step checks for null. It closes the GATT client,
	 * clears the per-connection fields and resets the shared ActionExecutor and CommandRouter
	 * registration. The status is chosen in order: MISSING_PERMISSION, then DISCONNECTED if the
	 * adapter is on, NOT_AVAILABLE if there is no adapter, otherwise NOT_ENABLED.
	 */
	public void disconnect() {
		stopScanning();

		if (gatt != null) {
			gatt.close();
			gatt = null;
		}

		vuboxId = null;
		tripKey = null;
		primaryService = null;
		secondaryService = null;
		primaryCharacteristic = null;
		secondaryCharacteristic = null;
		deviceFound = false;
		ready = false;

		sessionReports.reset();
		ActionExecutor.getInstance()
		              .reset();
		CommandRouter.getInstance()
		             .unregisterListenerForReceivedCommand(VuboxBleConnection.this);

		if (hasMissingPermission()) {
			statusSubject.onNext(BluetoothMgr.BluetoothStatus.MISSING_PERMISSION);
		} else {
			if (isBluetoothEnabled()) {
				statusSubject.onNext(BluetoothMgr.BluetoothStatus.DISCONNECTED);
			} else {
				if (!isBluetoothSupported()) {
					statusSubject.onNext(BluetoothMgr.BluetoothStatus.NOT_AVAILABLE);
				} else {
					statusSubject.onNext(BluetoothMgr.BluetoothStatus.NOT_ENABLED);
				}
			}
		}
	}

	@NonNull
	public VlgSessionReports getCurrentSessionReports() {
		return sessionReports;
	}

	@Nullable
	public String getVuboxId() {
		return vuboxId;
	}

	@Override
	public void onCommandReceived(BleCommand command) {
		// Only status commands are forwarded; other command types are ignored here.
		if (command instanceof VuboxStatusCommand) {
			vuboxStatusSubject.onNext(((VuboxStatusCommand) command).getVuboxStatus());
		}
	}

	/**
	 * Update current trip report lite
	 */
	public void updateTripReport(byte[] report) {
		sessionReports.updateTripReportLite(report);
	}

	/**
	 * FIFO of frames to write; sendingFrames is true while the timed send chain is running.
	 */
	public List<BleFrame> pendingFrames = new ArrayList<>();
	public boolean sendingFrames = false;

	@SuppressLint("MissingPermission")
	public void writeCommand(FrameCommand command) {
		pendingFrames.addAll(command.getFrames());
		// While a frame is on its way, the running chain sends these frames after it
		if (!sendingFrames) {
			sendNextFrame();
		}
	}

	@SuppressLint("MissingPermission")
	public final void sendNextFrame() {
		// An empty queue ends the chain by setting sendingFrames to false, so the next
		// writeCommand starts a new chain.
		sendingFrames = !pendingFrames.isEmpty();
		if (!sendingFrames) {
			return;
		}
		byte[] frame = pendingFrames.remove(0)
		                            .getRawBytes();
		// The frame is removed before this check, so without a gatt or characteristic it is
		// dropped, not kept for later.
		if (gatt != null && secondaryCharacteristic != null) {
			secondaryCharacteristic.setValue(frame);
			gatt.writeCharacteristic(secondaryCharacteristic);
		}
		// Keep draining the queue, one frame every 200 ms
		mainHandler.postDelayed(this::resumeFrameSending, 200);
	}

	private void resumeFrameSending() {
		sendNextFrame();
	}
}
