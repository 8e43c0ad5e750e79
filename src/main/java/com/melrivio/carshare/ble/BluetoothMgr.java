/*
 * Single shared manager that wraps one VuboxBleConnection, created by init, and routes the app's
 * calls to it. init subscribes to the connection's status and error streams, which pass readiness
 * and failures to the one stored connection callback, and it listens for the radio being switched
 * on or off, each of which disconnects. performConnection loads the trip data into the connection
 * and the session cipher into the shared CommandRouter, then connects to an already connected
 * device or scans with a timeout. The request methods queue actions on the shared ActionExecutor,
 * but only once the connection is ready. init must run before every other method, and destroy
 * undoes it.
 */
package com.melrivio.carshare.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrivio.carshare.ble.a.ActionExecutor;
import com.melrivio.carshare.ble.a.EndSessionAction;
import com.melrivio.carshare.ble.a.SessionAction;
import com.melrivio.carshare.ble.a.VuboxAction;
import com.melrivio.carshare.ble.a.VuboxStatusAction;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.b.CommandRouter;
import com.melrivio.carshare.ble.b.FrameCommand;
import com.melrivio.carshare.ble.crypto.AesCipher;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Entry point of the library: the Bluetooth status, the connection to one Vubox and the requests
 * made to it.
 */
public class BluetoothMgr {

	/**
	 * Values published by the connection's status stream; the last four form CONNECTION_STATUSES,
	 * which refreshStatus leaves untouched.
	 */
	public enum BluetoothStatus {
		NOT_AVAILABLE,
		NOT_ENABLED,
		MISSING_PERMISSION,
		DISCONNECTED,
		SCANNING,
		CONNECTING,
		CONNECTED,
		CONNECTED_AND_READY
	}

	public interface BluetoothConnectionCallback {
		void connectionSuccess();

		void connectionFailure(VlgErrorsEnum vlgErrorsEnum);
	}

	/**
	 * Eager singleton holding all state; connection stays null until init runs.
	 */
	private static final BluetoothMgr INSTANCE = new BluetoothMgr();
	private static final List<BluetoothStatus> CONNECTION_STATUSES = Arrays.asList(BluetoothStatus.SCANNING,
	                                                                               BluetoothStatus.CONNECTING,
	                                                                               BluetoothStatus.CONNECTED,
	                                                                               BluetoothStatus.CONNECTED_AND_READY);

	/**
	 * Holds the two subscriptions made in init, so that destroy can drop them together.
	 */
	private final CompositeDisposable connectionListeners = new CompositeDisposable();
	@Nullable private Context context;
	@Nullable private VuboxBleConnection connection;
	/**
	 * Only one callback at a time: each accepted performConnection replaces it, so an earlier
	 * caller stops hearing outcomes.
	 */
	@Nullable private BluetoothConnectionCallback connectionCallback;

	// The radio was switched on or off: the connection, if any, is gone and the status is published again.
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extra reads as ERROR; the TURNING_ON and TURNING_OFF states are ignored, so
			// one switch of the radio disconnects once, not twice.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
				connection.disconnect();
			}
		}
	};

	public static BluetoothMgr getInstance() {
		return INSTANCE;
	}

	public void init(@NonNull Context context) {
		this.context = context;
		connection = new VuboxBleConnection(context);
		connectionListeners.add(connection.statusSubject.subscribe(status -> {
			// Success is reported only at CONNECTED_AND_READY, not at CONNECTED.
			if (status == BluetoothStatus.CONNECTED_AND_READY && connectionCallback != null) {
				connectionCallback.connectionSuccess();
			}
		}));
		connectionListeners.add(connection.errorSubject.subscribe(error -> {
			if (connectionCallback != null) {
				connectionCallback.connectionFailure(error);
			}
		}));
		// Registered on the context given to init; destroy unregisters it from that same stored
		// context.
		context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Publishes the starting status at once, the same one refreshStatus would give.
		connection.disconnect();
	}

	public void destroy() {
		connection.disconnect();
		context.unregisterReceiver(bluetoothStateReceiver);
		// clear disposes both subscriptions yet keeps the container usable, so init can subscribe
		// again later.
		connectionListeners.clear();
		connectionCallback = null;
	}

	/**
	 * Unless a connection is under way or ready, publishes the status that disconnect() gives.
	 */
	public void refreshStatus() {
		// Example: while SCANNING nothing happens; while NOT_ENABLED or DISCONNECTED, disconnect
		// runs and the status is published again.
		if (!CONNECTION_STATUSES.contains(getCurrentStatus())) {
			connection.disconnect();
		}
	}

	public BluetoothStatus getCurrentStatus() {
		return connection.statusSubject.getValue();
	}

	@NonNull
	public VlgVuboxStatus getCurrentVuboxStatus() {
		VlgVuboxStatus status = connection.vuboxStatusSubject.getValue();
		// Before any status message has come, callers get an empty VlgVuboxStatus rather than
		// null.
		return status == null ? new VlgVuboxStatus() : status;
	}

	/**
	 * The caller owns the returned Disposable; destroy does not dispose it.
	 */
	public Disposable listenForBluetoothStatus(Consumer<BluetoothStatus> consumer) {
		return connection.statusSubject.subscribe(consumer);
	}

	public Disposable listenForVuboxStatus(Consumer<VlgVuboxStatus> consumer) {
		return connection.vuboxStatusSubject.subscribe(consumer);
	}

	@SuppressLint("MissingPermission")
	public void enableBluetooth() {
		// Does nothing when the connection holds no adapter.
		if (connection.bluetoothAdapter != null) {
			connection.bluetoothAdapter.enable();
		}
	}

	@SuppressLint("MissingPermission")
	public void disableBluetooth() {
		if (connection.bluetoothAdapter != null) {
			connection.bluetoothAdapter.disable();
		}
	}

	/**
	 * Connects at once to a box already connected under that name, else scans for it until
	 * timeoutMs. The VuboxBleConnection then negotiates the link and starts the trip.
	 */
	@SuppressLint("MissingPermission")
	public void performConnection(@NonNull String vuboxId, String sessionKey, String token, long tripSequence, int timeoutMs,
	                              @NonNull BluetoothConnectionCallback callback) {
		// Fails before touching any state, so the previous callback, trip data and cipher stay as
		// they were.
		if (!connection.isBluetoothEnabled()) {
			callback.connectionFailure(VlgErrorsEnum.CODE_2001);
			return;
		}
		connectionCallback = callback;
		connection.vuboxId = vuboxId;
		connection.tripKey = token;
		connection.tripSequence = tripSequence;
		// The cipher is built from the session key and box id and replaces any earlier one on the
		// shared router; the connection is registered next so it hears decrypted messages, and a
		// repeat registration is ignored.
		CommandRouter.getInstance().setCipher(new AesCipher(sessionKey, vuboxId));
		CommandRouter.getInstance().registerListenerForReceivedCommand(connection);

		// An already connected device skips both the scan and the timeout task.
		BluetoothDevice device = connection.findConnectedDevice(vuboxId);
		if (device != null) {
			connection.connect(device);
			return;
		}
		// SCANNING is published before the scan starts; the timeout task runs on the main handler
		// after timeoutMs unless something removes it first.
		connection.statusSubject.onNext(BluetoothStatus.SCANNING);
		connection.bluetoothAdapter.getBluetoothLeScanner().startScan(connection.scanCallback);
		connection.mainHandler.postDelayed(connection.connectTimeoutTask, timeoutMs);
	}

	public void requestVuboxStatus(ActionCallback<VlgVuboxStatus> callback) {
		request(new VuboxStatusAction(callback, connection), callback);
	}

	public void requestStartSession(ActionCallback<String> callback) {
		request(new SessionAction(callback, connection, FrameCommand.START_SESSION), callback);
	}

	public void requestPauseSession(ActionCallback<String> callback) {
		request(new SessionAction(callback, connection, FrameCommand.PAUSE_SESSION), callback);
	}

	public void requestResumeSession(ActionCallback<String> callback) {
		request(new SessionAction(callback, connection, FrameCommand.RESUME_SESSION), callback);
	}

	public void requestCancelSession(ActionCallback<String> callback) {
		request(new SessionAction(callback, connection, FrameCommand.CANCEL_SESSION), callback);
	}

	public void requestEndSession(ActionCallback<String> callback) {
		request(new EndSessionAction(callback, connection), callback);
	}

	/**
	 * ready is set when TripStartAction's request is accepted; until then the callback fails at
	 * once with a single CODE_2001 and nothing is queued.
	 */
	private void request(VuboxAction<?> action, ActionCallback<?> callback) {
		if (connection.ready) {
			ActionExecutor.getInstance().perform(action);
		} else {
			callback.onFailure(Collections.singletonList(VlgErrorsEnum.CODE_2001));
		}
	}
}
