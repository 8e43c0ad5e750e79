package cordova.plugins.Melrivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.util.Base64;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.melrivio.carshare.ble.BluetoothMgr;
import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import vubox.VuboxStandIn;

/** Each job through Melrivio.execute, as Cordova calls it, with the box stand-in at the other end. */
@RunWith(RobolectricTestRunner.class)
public class MelrivioTest {
	private static final String NAME = "VBX-0042";
	private static final String KEY = "00112233445566778899AABBCCDDEEFF";
	private static final String TOKEN = "trip-7f3a";
	private static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

	private final MelrivioExample.Host host = new MelrivioExample.Host();

	@Before
	public void start() throws JSONException {
		new VuboxStandIn(NAME, KEY, TOKEN);
		host.startPlugin();
		host.grantRequestedPermissions();
	}

	@After
	public void stop() {
		host.plugin.onDestroy();
	}

	private PluginResult call(String action, String args) {
		PluginResult result = host.execute(action, args);
		assertTrue(action + " settles", result != null);
		return result;
	}

	private String ok(String action) {
		return ok(action, "[]");
	}

	private String ok(String action, String args) {
		PluginResult result = call(action, args);
		assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		return result.getStrMessage();
	}

	private String error(String action, String args) {
		PluginResult result = call(action, args);
		assertEquals(result.getStrMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
		return result.getStrMessage();
	}

	private static String connection(String name, String token, int timeoutSeconds) {
		return "[\"" + name + "\", \"" + KEY + "\", \"" + token + "\", " + timeoutSeconds + "]";
	}

	private static String boxError(String code, boolean locked, String state) {
		return "{ \"code\": \"" + code + "\", \"isLocked\": " + locked + ", \"status\": \"" + state + "\" }";
	}

	@Test
	public void coolMethodEchoesANonEmptyString() {
		assertEquals("Hello", ok("coolMethod", "[\"Hello\"]"));
		assertEquals("Expected one non-empty string argument.", error("coolMethod", "[\"\"]"));
	}

	@Test
	public void bluetoothSwitchesSettleOnTheRadioBroadcast() {
		ok("disableBluetooth");
		assertFalse(host.adapter.isEnabled());
		assertEquals(BluetoothMgr.BluetoothStatus.NOT_ENABLED, BluetoothMgr.getInstance().getCurrentStatus());
		ok("enableBluetooth");
		assertTrue(host.adapter.isEnabled());
		assertEquals(BluetoothMgr.BluetoothStatus.DISCONNECTED, BluetoothMgr.getInstance().getCurrentStatus());
	}

	@Test
	public void performConnectionSettlesOnceTheTripStartIsAccepted() {
		assertEquals("OK", ok("performConnection", connection(NAME, TOKEN, 10)));
		assertEquals(BluetoothMgr.BluetoothStatus.CONNECTED_AND_READY, BluetoothMgr.getInstance().getCurrentStatus());
	}

	@Test
	public void performConnectionFailsWithoutTheBoxOrWithARefusedToken() {
		long start = SystemClock.uptimeMillis();
		assertEquals("CODE_2007", error("performConnection", connection("VBX-0099", TOKEN, 3)));
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		assertEquals("CODE_2001", error("performConnection", connection(NAME, "stolen-token", 3)));
		assertEquals(BluetoothMgr.BluetoothStatus.DISCONNECTED, BluetoothMgr.getInstance().getCurrentStatus());
	}

	@Test
	public void aConnectionThatTimesOutLeavesALaterCallAlone() {
		host.send("performConnection", connection("VBX-0099", TOKEN, 3));
		host.idle(50);
		CallbackContext disable = host.send("disableBluetooth", "[]");
		// as Android 13 and later do for apps that target them, the phone leaves the radio on
		shadowOf(host.adapter).setEnabled(true);
		host.idle(4000);
		assertEquals(BluetoothMgr.BluetoothStatus.DISCONNECTED, BluetoothMgr.getInstance().getCurrentStatus());
		assertFalse(disable.isFinished());
	}

	@Test
	public void statusAndLockAnswerFromTheCache() {
		// the permissions were granted at the start
		assertEquals("DISCONNECTED", ok("requestBluetoothStatus"));
		ok("performConnection", connection(NAME, TOKEN, 10));
		ok("requestStartTrip");
		assertEquals("CONNECTED_AND_READY", ok("requestBluetoothStatus"));
		assertEquals("unlocked", ok("requestLockStatus"));
	}

	@Test
	public void boxStatusNeedsAReadyConnection() {
		assertEquals(boxError("CODE_2001", false, "UNKNOWN"), error("requestBoxStatus", "[]"));
		ok("performConnection", connection(NAME, TOKEN, 10));
		assertEquals("STATE_WAITING_CLIENT", ok("requestBoxStatus"));
	}

	@Test
	public void aTripRunsToItsReport() {
		long connecting = System.currentTimeMillis() / 1000;
		ok("performConnection", connection(NAME, TOKEN, 10));
		long connected = System.currentTimeMillis() / 1000;
		assertEquals("opened;OK", ok("requestStartTrip"));
		assertEquals("closed;OK", ok("requestToggleTrip"));
		assertEquals("opened;OK", ok("requestToggleTrip"));
		assertEquals("closed;OK", ok("requestPauseTrip"));
		assertEquals("opened;OK", ok("requestResumeTrip"));
		String end = ok("requestEndTrip");

		assertTrue(end, end.startsWith("closed;"));
		byte[] report = Base64.decode(end.substring("closed;".length()), Base64.DEFAULT);
		long tripSequence = CommonUtil.fromFourByteArray(Arrays.copyOfRange(report, 3, 7));
		assertTrue(connecting <= tripSequence && tripSequence <= connected);
		// the box's TRL: trip sequence, then the 6 requests done before the end
		byte[] trl = Bytes.concat(Ints.toByteArray((int) tripSequence), new byte[] {0, 6});
		byte[] signature = CommonUtil.toTwoByteArray(CommonUtil.computeCrc16(trl));
		assertArrayEquals(Bytes.concat(new byte[] {2, 0, 6}, trl, new byte[] {1, 0, 2}, signature), report);
	}

	@Test
	public void aFreshBookingCancelsThenRefusesTheTrip() {
		ok("performConnection", connection(NAME, TOKEN, 10));
		assertEquals("undefined;OK", ok("requestCancelTrip"));
		assertEquals(boxError("CODE_2240", true, "STATE_WAITING_ORDER"), error("requestStartTrip", "[]"));
		// a request sent before the one before it settled still gets its own result
		host.send("requestBoxStatus", "[]");
		assertEquals(boxError("CODE_2240", true, "STATE_WAITING_ORDER"), error("requestStartTrip", "[]"));
	}

	@Test
	public void aPausedPluginHearsNoStatusAndAsksForPermissionsOnResume() {
		ShadowActivity.PermissionsRequest firstRequest = shadowOf(host.activity).getLastRequestedPermission();
		host.plugin.onPause(false);
		CallbackContext disable = host.send("disableBluetooth", "[]");
		host.idle(1000);
		assertEquals(BluetoothMgr.BluetoothStatus.NOT_ENABLED, BluetoothMgr.getInstance().getCurrentStatus());
		assertFalse(disable.isFinished());

		shadowOf(host.application).denyPermissions(PERMISSIONS);
		host.plugin.onResume(false);
		host.idle(50);
		assertTrue(disable.isFinished());
		ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		assertNotSame(firstRequest, request);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
	}
}
