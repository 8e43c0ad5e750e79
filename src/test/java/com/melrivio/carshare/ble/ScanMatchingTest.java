package com.melrivio.carshare.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.google.common.primitives.Bytes;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanMatchingTest {

	private final VuboxBleConnection connection = new VuboxBleConnection(RuntimeEnvironment.getApplication());

	private void scan(String advertisedName) {
		byte[] name = advertisedName.getBytes();
		ScanRecord record = ScanRecord.parseFromBytes(Bytes.concat(new byte[] {(byte) (name.length + 1), 0x09}, name));
		ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), record, -60, 0);
		connection.handleScanResults(Collections.singletonList(result));
	}

	private boolean timeoutPending() {
		return connection.mainHandler.hasCallbacks(connection.connectTimeoutTask);
	}

	@Test
	public void anIdInsideALongerNameMatchesOnceCaseApart() {
		connection.vuboxId = "vbx-0042";
		connection.mainHandler.postDelayed(connection.connectTimeoutTask, 10_000);
		scan("VBX-0099");
		assertFalse(connection.deviceFound);
		assertFalse(timeoutPending());

		scan("Car VBX-0042 front");
		assertTrue(connection.deviceFound);

		connection.mainHandler.postDelayed(connection.connectTimeoutTask, 10_000);
		scan("VBX-0042");
		assertTrue(timeoutPending());
	}
}
