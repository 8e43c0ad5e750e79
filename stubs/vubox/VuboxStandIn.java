// Stand-in for the Vubox, the car-sharing box (a device, not rebuilt): it plays the box on Robolectric's Bluetooth shadows.
package vubox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.b.CommandRouter;
import com.melrivio.carshare.ble.b.FrameCommand;
import com.melrivio.carshare.ble.crypto.AesCipher;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus.VuboxStatusEnum;
import com.melrivio.carshare.ble.protocol.BleFrame;
import com.melrivio.carshare.ble.protocol.Frame;
import com.melrivio.carshare.ble.utils.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Given its name, session key and token, the box shows up in LE scans, accepts the GATT connection,
 * offers the two services, and answers each request written on the secondary characteristic with
 * notifications of the primary one, encrypted and cut into frames as the app does.
 */
public class VuboxStandIn extends CommandRouter {

	private final String token;
	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic primary = new BluetoothGattCharacteristic(
			VuboxBleConnection.PRIMARY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattCharacteristic secondary = new BluetoothGattCharacteristic(
			VuboxBleConnection.SECONDARY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattService primaryService = new BluetoothGattService(VuboxBleConnection.PRIMARY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService secondaryService = new BluetoothGattService(VuboxBleConnection.SECONDARY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private VuboxStatusEnum state = VuboxStatusEnum.STATE_WAITING_CLIENT;
	private boolean locked = true;
	private long tripSequence;
	private int requestsDone;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean notifying;

	/** The radio must be on: the box registers with the phone's LE scanner. */
	public VuboxStandIn(String name, String sessionKey, String token) {
		this.token = token;
		setCipher(new AesCipher(sessionKey, name));
		primary.addDescriptor(new BluetoothGattDescriptor(VuboxBleConnection.NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		primaryService.addCharacteristic(primary);
		secondaryService.addCharacteristic(secondary);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", name.length(), name.hashCode() & 0xFF));
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		// advertising data: one "complete local name" record
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] advertising = Bytes.concat(new byte[] {(byte) (nameBytes.length + 1), 0x09}, nameBytes);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertising), -60, 0));
	}

	private void accept(BluetoothGatt newGatt) {
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		gatt = newGatt;
		app = shadow.getGattCallback();
		notifying = false;
		shadow.setGattCallback(new Link());
		shadow.addDiscoverableService(primaryService);
		shadow.addDiscoverableService(secondaryService);
		handler.post(() -> shadow.notifyConnection(device.getAddress()));
	}

	/** What the phone's stack hands to the app passes here, so that the box sees what is written. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			app.onMtuChanged(gatt, mtu, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (characteristic.getUuid().equals(VuboxBleConnection.SECONDARY_CHARACTERISTIC_UUID)) {
				onFrameReceived(characteristic.getValue());
			}
			app.onCharacteristicWrite(gatt, characteristic, status);
		}
	}

	@Override
	protected void onMessage(Frame request) {
		if (request.getCategoryId() != FrameCommand.CATEGORY_REQUEST) {
			return;
		}
		byte id = request.getFrameId();
		switch (id) {
			case FrameCommand.TRIP_START:
				byte[] data = request.getData();
				String tripKey = new String(data, 0, data.length - 4, StandardCharsets.UTF_8);
				if (!tripKey.equals(token)) {
					respond(id, VlgErrorsEnum.CODE_2230.getValue());
					return;
				}
				tripSequence = CommonUtil.fromFourByteArray(Arrays.copyOfRange(data, data.length - 4, data.length));
				done(id);
				return;
			case FrameCommand.BOX_STATUS:
				sendStatus();
				done(id);
				return;
			case FrameCommand.START_SESSION:
				move(id, state == VuboxStatusEnum.STATE_WAITING_CLIENT, VuboxStatusEnum.STATE_TRIP_EXECUTE, false);
				return;
			case FrameCommand.PAUSE_SESSION:
				move(id, state == VuboxStatusEnum.STATE_TRIP_EXECUTE, VuboxStatusEnum.STATE_WAITING_CLIENT_AFTER_PAUSE, true);
				return;
			case FrameCommand.RESUME_SESSION:
				move(id, state == VuboxStatusEnum.STATE_WAITING_CLIENT_AFTER_PAUSE, VuboxStatusEnum.STATE_TRIP_EXECUTE, false);
				return;
			case FrameCommand.CANCEL_SESSION:
				move(id, state == VuboxStatusEnum.STATE_WAITING_CLIENT, VuboxStatusEnum.STATE_WAITING_ORDER, true);
				return;
			case FrameCommand.END_SESSION:
				if (inTrip()) {
					byte[] trl = tripReport();
					send(BleCommand.TRIP_REPORT, trl);
					send(BleCommand.TRIP_SIGNATURE, CommonUtil.toTwoByteArray(CommonUtil.computeCrc16(trl)));
				}
				move(id, inTrip(), VuboxStatusEnum.STATE_WAITING_ORDER, true);
				return;
			default:
		}
	}

	private boolean inTrip() {
		return state == VuboxStatusEnum.STATE_TRIP_EXECUTE || state == VuboxStatusEnum.STATE_WAITING_CLIENT_AFTER_PAUSE;
	}

	private void move(byte id, boolean allowed, VuboxStatusEnum next, boolean lock) {
		if (!allowed) {
			respond(id, VlgErrorsEnum.CODE_2240.getValue());
			return;
		}
		state = next;
		locked = lock;
		sendStatus();
		done(id);
	}

	private void done(byte id) {
		requestsDone++;
		respond(id, 0);
	}

	private void respond(byte id, int result) {
		send(BleCommand.RESPONSE, Bytes.concat(new byte[] {id}, CommonUtil.toTwoByteArray(result)));
	}

	/** tripSequence on four bytes, then the count of requests done on two. */
	private byte[] tripReport() {
		return Bytes.concat(Ints.toByteArray((int) tripSequence), CommonUtil.toTwoByteArray(requestsDone));
	}

	/** The nine bytes that VlgVuboxStatus reads. */
	private void sendStatus() {
		byte flags = (byte) ((locked ? 0xC0 : 0) | (state.getId() & 0x1F));
		byte[] status = new byte[] {flags, 0, 0, (byte) (inTrip() ? 0x40 : 0), 0, 0, 0};
		send(BleCommand.VUBOX_STATUS, Bytes.concat(status, CommonUtil.toTwoByteArray(CommonUtil.computeCrc16(tripReport()))));
	}

	private void send(byte id, byte[] data) {
		try {
			for (BleFrame frame : new FrameCommand(new Frame(BleCommand.CATEGORY_VUBOX, id, (byte) 0, data), getCipher()).getFrames()) {
				handler.post(() -> notifyApp(frame.getRawBytes()));
			}
		} catch (Exception e) {
			throw new IllegalStateException("the box cannot encrypt with its session key", e);
		}
	}

	private void notifyApp(byte[] value) {
		if (notifying && !shadowOf(gatt).isClosed()) {
			primary.setValue(value);
			app.onCharacteristicChanged(gatt, primary);
		}
	}
}
