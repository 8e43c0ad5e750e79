// The host's part (a stand-in for the phone and for Cordova): runs the real Melrivio plug-in under Robolectric.
package cordova.plugins.Melrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import vubox.VuboxStandIn;

/**
 * Starts the box stand-in, then plays each line of the calls file (an action name, then its JSON
 * argument array) as the app's JavaScript would, and prints every result the plug-in gives.
 * Run it with: mvn test -Dtest=MelrivioExample [-Dcalls=FILE] [-Dbox.name=..] [-Dbox.key=..] [-Dbox.token=..]
 */
@RunWith(RobolectricTestRunner.class)
public class MelrivioExample {

	@Test
	public void run() throws Exception {
		// Robolectric's log output and Cordova's debug logging go to the console, so the plug-in's
		// own log lines appear between the calls and their results.
		ShadowLog.stream = System.out;
		LOG.setLogLevel(LOG.DEBUG);
		String name = System.getProperty("box.name", "VBX-0042");
		String key = System.getProperty("box.key", "00112233445566778899AABBCCDDEEFF");
		String token = System.getProperty("box.token", "trip-7f3a");

		Host host = new Host();
		new VuboxStandIn(name, key, token);
		host.startPlugin();
		// This must come after startPlugin: it answers the last permission request made while the
		// plug-in started, if there was one.
		host.grantRequestedPermissions();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Splits at the first run of whitespace only, so the JSON array may hold spaces. For
			// example, "status [1, 2]" gives the action "status" and the arguments "[1, 2]".
			String[] call = line.split("\\s+", 2);
			// A line with only an action name is sent the empty array.
			String args = call.length < 2 ? "[]" : call[1].replace("${box.name}", name).replace("${box.key}", key).replace("${box.token}", token);
			System.out.println("-> " + call[0] + " " + args);
			// A call that never settles is reported, and the next line is still played.
			if (host.execute(call[0], args) == null) {
				System.out.println("<- " + call[0] + ": never settled within " + Host.BOUND_MS / 1000 + " s");
			}
		}
		host.plugin.onDestroy();
	}

	/** The phone and Cordova around one Melrivio plug-in. */
	public static class Host {
		/**
		 * Each call waits at most 60000 / 50 = 1200 idle steps of simulated time.
		 */
		public static final long BOUND_MS = 60_000;
		private static final long STEP_MS = 50;

		public final Application application = RuntimeEnvironment.getApplication();
		public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		public final Melrivio plugin = new Melrivio();
		/**
		 * Keyed by callback id; a later result for the same id replaces the earlier one.
		 */
		private final Map<String, PluginResult> results = new HashMap<>();
		// Cordova's web view: here it only takes the plug-in's results back to "JavaScript".
		private final CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
				CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class}, (proxy, method, arguments) -> {
					if (method.getName().equals("sendPluginResult")) {
						PluginResult result = (PluginResult) arguments[0];
						results.put((String) arguments[1], result);
						// String messages are printed bare; the others are printed in their
						// encoded form.
						String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
						// The status int indexes PluginResult.Status in declaration order.
						System.out.println("<- " + arguments[1] + ": " + PluginResult.Status.values()[result.getStatus()] + " " + message);
					}
					// Every other web-view method does nothing and returns null.
					return null;
				});
		private int calls;
		private int radioState;

		/** As the phone: Bluetooth LE is there and the radio is on. */
		public Host() {
			shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			shadowOf(adapter).setEnabled(true);
			// The state seen now is the baseline; idle broadcasts only changes from it.
			radioState = adapter.getState();
		}

		/** As Cordova: creates the plug-in, then resumes it with its activity. */
		public void startPlugin() {
			plugin.privateInitialize("Melrivio", new CordovaInterfaceImpl(activity), webView, new CordovaPreferences());
			plugin.onResume(false);
		}

		/** As the user: grants what the plug-in asked for; as the activity: hands the result to the plug-in. */
		public void grantRequestedPermissions() throws JSONException {
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null) {
				// The grant is recorded on the application, so later permission checks pass, and
				// the plug-in is also told of it.
				shadowOf(application).grantPermissions(request.requestedPermissions);
				int[] grants = new int[request.requestedPermissions.length];
				Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
				plugin.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
			}
		}

		/**
		 * As Cordova's PluginManager: one call of cordova.exec. Returns its first result, or null
		 * when none came within BOUND_MS of simulated time.
		 */
		public PluginResult execute(String action, String rawArgs) {
			CallbackContext callbackContext = send(action, rawArgs);
			// Stops as soon as the context is finished; otherwise simulated time passes in STEP_MS
			// steps until BOUND_MS.
			for (long waited = 0; !callbackContext.isFinished() && waited < BOUND_MS; waited += STEP_MS) {
				idle(STEP_MS);
			}
			return results.get(callbackContext.getCallbackId());
		}

		/** The call alone, with no time passing: its results come while the host idles. */
		public CallbackContext send(String action, String rawArgs) {
			// Ids are the action name plus a running count, for example "status1" then "status2",
			// so the results of separate calls stay apart.
			CallbackContext callbackContext = new CallbackContext(action + (++calls), webView);
			try {
				// Answers false and a JSONException as Cordova's PluginManager would, so every
				// call gets a result.
				if (!plugin.execute(action, rawArgs, callbackContext)) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				}
			} catch (JSONException e) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
			}
			return callbackContext;
		}

		/** Lets simulated time pass; as the phone's system, broadcasts each change of the radio's state. */
		public void idle(long millis) {
			// The state is polled once per step, so when it changes several times within one step
			// only the latest state is broadcast.
			if (adapter.getState() != radioState) {
				radioState = adapter.getState();
				application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, radioState));
			}
			// Runs the main-looper tasks that fall due within millis, delayed posts included.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		}
	}
}
