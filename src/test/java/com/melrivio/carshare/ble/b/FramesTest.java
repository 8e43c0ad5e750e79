package com.melrivio.carshare.ble.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.os.SystemClock;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.c.TripReportCommand;
import com.melrivio.carshare.ble.crypto.AesCipher;
import com.melrivio.carshare.ble.protocol.BleFrame;
import com.melrivio.carshare.ble.protocol.Frame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Messages cut into BleFrames, gathered and decrypted again; and the session cipher itself. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
	private static final String KEY = "00112233445566778899AABBCCDDEEFF";

	private final CommandRouter router = CommandRouter.getInstance();
	private final List<BleCommand> received = new ArrayList<>();
	private final CommandRouter.CommandListener listener = received::add;

	@Before
	public void listen() {
		VuboxBleConnection.FULL_FRAME_SIZE = 20;
		VuboxBleConnection.PAYLOAD_FRAME_SIZE = 16;
		router.setCipher(new AesCipher(KEY, "VBX-1"));
		router.registerListenerForReceivedCommand(listener);
	}

	@After
	public void stopListening() {
		router.unregisterListenerForReceivedCommand(listener);
	}

	private List<BleFrame> report(byte[] data, AesCipher cipher) throws Exception {
		return new FrameCommand(new Frame(BleCommand.CATEGORY_VUBOX, BleCommand.TRIP_REPORT, (byte) 0, data), cipher).getFrames();
	}

	private void assertCrosses(byte[] data, List<BleFrame> frames, int frameSize) {
		received.clear();
		assertTrue(frames.size() > 1);
		for (int i = 0; i < frames.size(); i++) {
			assertEquals(frameSize, frames.get(i).getRawBytes().length);
			assertEquals(i, frames.get(i).getIndex());
			router.onFrameReceived(frames.get(i).getRawBytes());
			assertEquals(i == frames.size() - 1 ? 1 : 0, received.size());
		}
		assertArrayEquals(data, ((TripReportCommand) received.get(0)).getReport());
	}

	@Test
	public void aLongMessageCrossesInFramesBeforeAndAfterTheMtuChange() throws Exception {
		byte[] data = new byte[70];
		Arrays.fill(data, (byte) 0x5A);
		assertCrosses(data, report(data, router.getCipher()), 20);

		VuboxBleConnection connection = new VuboxBleConnection(RuntimeEnvironment.getApplication());
		BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		connection.gattCallback.onMtuChanged(gatt, 64, BluetoothGatt.GATT_SUCCESS);
		List<BleFrame> frames = report(data, router.getCipher());
		// the MTU changed on the sending side only
		VuboxBleConnection.PAYLOAD_FRAME_SIZE = 16;
		assertCrosses(data, frames, 52);
	}

	@Test
	public void framesOfTwoCommandsLeaveOneAtATime() throws Exception {
		VuboxBleConnection connection = new VuboxBleConnection(RuntimeEnvironment.getApplication());
		connection.gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		connection.secondaryCharacteristic = new BluetoothGattCharacteristic(VuboxBleConnection.SECONDARY_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		new BluetoothGattService(VuboxBleConnection.SECONDARY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(connection.secondaryCharacteristic);
		List<Long> writes = new ArrayList<>();
		shadowOf(connection.gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				writes.add(SystemClock.uptimeMillis());
			}
		});
		FrameCommand command = new FrameCommand(new Frame(FrameCommand.CATEGORY_REQUEST, FrameCommand.TRIP_START, (byte) 0, new byte[40]), router.getCipher());
		int count = command.getFrames().size();
		connection.writeCommand(command);
		// the next command comes while the last frame of the first is still on its way
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200 * (count - 1)));
		connection.writeCommand(command);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2 * count, writes.size());
		for (int i = 1; i < writes.size(); i++) {
			assertTrue(writes.toString(), writes.get(i) - writes.get(i - 1) >= 200);
		}
	}

	@Test
	public void aMessageThatDoesNotDecryptIsDropped() throws Exception {
		for (BleFrame frame : report(new byte[] {1, 2, 3}, new AesCipher("FFEEDDCCBBAA99887766554433221100", "VBX-1"))) {
			router.onFrameReceived(frame.getRawBytes());
		}
		assertEquals(0, received.size());
	}

	@Test
	public void cipherRoundTripsAndNeedsAKey() throws Exception {
		AesCipher cipher = router.getCipher();
		byte[] plain = "trip-7f3a".getBytes();
		assertArrayEquals(plain, cipher.decrypt(cipher.encrypt(plain)));
		try {
			new AesCipher(null, "VBX-1").encrypt(plain);
			fail("a cipher without key encrypts");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not correctly initialized"));
		}
	}
}
