/*
 * Bridges JavaScript calls from a Cordova app to the BluetoothMgr singleton. execute stores the
 * call's CallbackContext and action name in shared fields. It then either answers at once from
 * cached state or starts a BluetoothMgr request whose answer arrives later through one of the
 * callback fields. Those callbacks and the Bluetooth status listener read the same shared fields
 * to decide which call to answer and with what, so each new execute call takes over from any call
 * still pending. Listeners are subscribed on initialization and resume and released on pause;
 * permissions are checked on resume and before every action, and the manager is destroyed with the
 * plugin.
 */
package cordova.plugins.Melrivio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.melrivio.carshare.ble.BluetoothMgr;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;
import com.melrivio.carshare.ble.utils.CommonUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class Melrivio extends CordovaPlugin {
  protected final static String LOG_TAG = "Melrivio";

  /**
   * Passed to requestPermissions and matched in onRequestPermissionsResult to tell this plugin's
   * request apart from others.
   */
  private final static int PERMISSION_REQUEST_CODE = 1234;
  /**
   * Requested on Android 12 (API level S) and later; older versions request the location
   * permission below instead.
   */
  private static final String[] BLUETOOTH_PERMISSIONS = {
    "android.permission.BLUETOOTH_SCAN",
    "android.permission.BLUETOOTH_CONNECT"
  };
  private static final String[] BLUETOOTH_PERMISSIONS_LEGACY = {
    "android.permission.ACCESS_FINE_LOCATION"
  };

  /**
   * Statuses in which a connection attempt is already under way. performConnection starts no new
   * attempt while in one of these, and a drop from any of them to DISCONNECTED fails a pending
   * connection.
   */
  private static final BluetoothMgr.BluetoothStatus[] BLE_CONNECTING_STATUSES = {
    BluetoothMgr.BluetoothStatus.SCANNING,
    BluetoothMgr.BluetoothStatus.CONNECTING,
    BluetoothMgr.BluetoothStatus.CONNECTED
  };

  /**
   * Statuses in which Bluetooth cannot be used. enableBluetooth acts only while in one of them,
   * and disableBluetooth acts only when in neither.
   */
  private static final BluetoothMgr.BluetoothStatus[] BLE_NOT_AVAILABLE_STATUSES = {
    BluetoothMgr.BluetoothStatus.NOT_AVAILABLE,
    BluetoothMgr.BluetoothStatus.NOT_ENABLED
  };

  /**
   * Set on the first MISSING_PERMISSION status and never reset, so that status triggers at most
   * one permission request per plugin instance.
   */
  private boolean permissionsRequested = false;
  private boolean pauseOrResumeRetried = false;
  /**
   * Holds the status from before the latest event; the listener compares it with the new status to
   * detect transitions.
   */
  private BluetoothMgr.BluetoothStatus lastBluetoothStatus = BluetoothMgr.BluetoothStatus.NOT_AVAILABLE;
  /**
   * Decides which answer the callbacks build and which status events may settle the call;
   * requestToggleTrip overwrites it with the action it actually sends.
   */
  private String lastRequestedAction;
  private Disposable bluetoothStatusListener;
  private Disposable vuboxStatusListener;
  /**
   * Only one JavaScript call is followed at a time: each execute replaces this field.
   */
  private CallbackContext currentCallbackContext;

  /**
   * Answers requestBoxStatus with the box state's name. On failure, it returns the error text
   * together with the current lock state and box state as a JSON-like string.
   */
  private final ActionCallback<VlgVuboxStatus> vuboxStatusCallback = new ActionCallback<VlgVuboxStatus>() {
    public void onSuccess(VlgVuboxStatus response) {
      // dont' call callback context if null
      if (currentCallbackContext == null) {
        return;
      }

      LOG.d(LOG_TAG, "requestBoxStatus callback success, status " + response.getStatus().name() + ", response: " + response);
      currentCallbackContext.success(response.getStatus().name());
    }

    public void onFailure(List<VlgErrorsEnum> errorList) {
      if (currentCallbackContext == null) {
        return;
      }

      String errorText = ConvertListOfVlgErrorsEnumToString(errorList);
      // The error report reads the manager's current box status, not anything carried by the
      // failure.
      VlgVuboxStatus currentVuboxStatus = BluetoothMgr.getInstance().getCurrentVuboxStatus();
      String serializedStatus = getSerializedStatus(errorText, currentVuboxStatus);
      LOG.e(LOG_TAG, "requestBoxStatus callback error " + errorText + ", box status " + serializedStatus);
      currentCallbackContext.error(serializedStatus);
    }
  };

  /**
   * Answers the trip actions with the door state implied by the action, then a semicolon, then the
   * box's response; a successful requestPauseTrip therefore answers "closed;" followed by the
   * response.
   */
  private final ActionCallback<String> vuboxActionCallback = new ActionCallback<String>() {
    public void onSuccess(String response) {
      // dont' call callback context if null
      if (currentCallbackContext == null) {
        return;
      }

      String doorsStatus;
      // requestCancelTrip is the only other action routed through this callback, and it gets
      // "undefined".
      if (lastRequestedAction.equals("requestPauseTrip") || lastRequestedAction.equals("requestEndTrip")) {
        doorsStatus = "closed";
      }
      else if (lastRequestedAction.equals("requestResumeTrip") || lastRequestedAction.equals("requestStartTrip")) {
        doorsStatus = "opened";
      }
      else {
        doorsStatus = "undefined";
      }

      LOG.d(LOG_TAG, "action " + lastRequestedAction + " callback success, doors status " + doorsStatus + ", response: " + response);
      currentCallbackContext.success(doorsStatus + ";" + response);
    }

    public void onFailure(List<VlgErrorsEnum> errorList) {
      if (currentCallbackContext == null) {
        return;
      }

      String errorText = ConvertListOfVlgErrorsEnumToString(errorList);
      VlgVuboxStatus currentVuboxStatus = BluetoothMgr.getInstance().getCurrentVuboxStatus();
      String serializedStatus = getSerializedStatus(errorText, currentVuboxStatus);
      LOG.e(LOG_TAG, "action " + lastRequestedAction + " callback error " + errorText + ", box status " + serializedStatus);
      currentCallbackContext.error(serializedStatus);
    }
  };

  private final BluetoothMgr.BluetoothConnectionCallback bleConnectionCallback = new BluetoothMgr.BluetoothConnectionCallback() {
    @Override
    public void connectionSuccess() {
      LOG.d(LOG_TAG, "BLE connection success callback raised, last status: " + lastBluetoothStatus.name());
      // Both this callback and the status listener can settle the same performConnection call, so
      // whichever comes second must not answer an already finished context, nor a later call.
      if (currentCallbackContext == null || currentCallbackContext.isFinished() || !"performConnection".equals(lastRequestedAction)) {
        return;
      }

      currentCallbackContext.success();
    }

    @Override
    public void connectionFailure(VlgErrorsEnum vlgErrorsEnum) {
      LOG.e(LOG_TAG, "BLE connection error callback raised with error: " + vlgErrorsEnum.name() + ", last status: " + lastBluetoothStatus.name());
      if (currentCallbackContext == null || currentCallbackContext.isFinished() || !"performConnection".equals(lastRequestedAction)) {
        return;
      }

      // Answers with the error enum's name, whereas the status listener reports CODE_2001 for a
      // failed connection.
      currentCallbackContext.error(vlgErrorsEnum.name());
    }
  };

  @Override
  public void pluginInitialize() {
    LOG.d(LOG_TAG, "pluginInitialize");
    super.pluginInitialize();

    // The manager is set up with the application context rather than the activity, before
    // initListeners subscribes to it.
    BluetoothMgr.getInstance().init(cordova.getActivity().getApplicationContext());
    initListeners();
  }

  @Override
  public void onPause(boolean multitasking) {
    LOG.d(LOG_TAG, "onPause");
    super.onPause(multitasking);
    // No status events reach this plugin while it is paused; onResume subscribes again and reloads
    // lastBluetoothStatus.
    releaseListeners();
  }

  @Override
  public void onResume(boolean multitasking) {
    LOG.d(LOG_TAG, "onResume");
    super.onResume(multitasking);

    // Requests again any permission found missing on resume, such as one revoked while the app was
    // in the background.
    checkBluetoothPermisions();

    initListeners();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    String permissionsText = "[" + String.join(";", permissions) + "]";
    LOG.d(LOG_TAG, "onRequestPermissionsResult: " + permissionsText + grantResults.toString());
    // Only results of this plugin's own request ask the manager to refresh its status; the grant
    // results themselves are not inspected.
    if (requestCode == PERMISSION_REQUEST_CODE) {
      BluetoothMgr.getInstance().refreshStatus();
    }
  }

  @Override
  public void onDestroy() {
    LOG.d(LOG_TAG, "onDestroy");
    // The manager is torn down before the base class cleanup runs.
    BluetoothMgr.getInstance().destroy();
    super.onDestroy();
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // From here on, answers go only to this call's context: forThisCall drops replies meant for
    // older calls, and the other callbacks read these fields.
    currentCallbackContext = callbackContext;
    lastRequestedAction = action;
    pauseOrResumeRetried = false;
    // Cached snapshot used by the immediate answers below and by the enable, disable and
    // performConnection decisions.
    lastBluetoothStatus = BluetoothMgr.getInstance().getCurrentStatus();
    VlgVuboxStatus currentVuboxStatus = BluetoothMgr.getInstance().getCurrentVuboxStatus();
    // requestLockStatus answers with this cached value; the box is not queried.
    String lockStatus = currentVuboxStatus.isLocked() ? "locked" : "unlocked";
    LOG.d(LOG_TAG, "Vubox action: " + action + " -> " + args.join(" / "));
    LOG.d(LOG_TAG, "Vubox bluetoothStatus: " + lastBluetoothStatus.name());
    LOG.d(LOG_TAG, "Vubox status: " + currentVuboxStatus.getStatus().name());
    LOG.d(LOG_TAG, "Vubox lock status: " + lockStatus);

    checkBluetoothPermisions();

    if (action.equals("coolMethod")) {
      this.coolMethod(args.getString(0), callbackContext);

      return true;
    }

    if (action.equals("enableBluetooth")) {
      this.enableBluetooth(callbackContext);

      return true;
    }

    if (action.equals("disableBluetooth")) {
      this.disableBluetooth(callbackContext);

      return true;
    }

    if (action.equals("performConnection")) {
      // Expects device name, session key and token as strings and a timeout in seconds at indices
      // 0 to 3; a missing argument throws JSONException.
      this.performConnection(args.getString(0), args.getString(1), args.getString(2), args.getInt(3), callbackContext);

      return true;
    }

    if (action.equals("requestBluetoothStatus")) {
      currentCallbackContext.success(lastBluetoothStatus.name());

      return true;
    }

    if (action.equals("requestLockStatus")) {
      currentCallbackContext.success(lockStatus);

      return true;
    }

    if (action.equals("requestBoxStatus")) {
      BluetoothMgr.getInstance().requestVuboxStatus(forThisCall(callbackContext, vuboxStatusCallback));

      return true;
    }

    if (action.equals("requestStartTrip")) {
      BluetoothMgr.getInstance().requestStartSession(forThisCall(callbackContext, vuboxActionCallback));

      return true;
    }

    if (action.equals("requestPauseTrip")) {
      BluetoothMgr.getInstance().requestPauseSession(forThisCall(callbackContext, vuboxActionCallback));

      return true;
    }

    if (action.equals("requestResumeTrip")) {
      BluetoothMgr.getInstance().requestResumeSession(forThisCall(callbackContext, vuboxActionCallback));

      return true;
    }

    if (action.equals("requestToggleTrip")) {
      // Resumes when the cached box status is STATE_WAITING_CLIENT_AFTER_PAUSE and pauses in every
      // other state. lastRequestedAction is rewritten so vuboxActionCallback reports the door
      // state of the action actually sent.
      if (currentVuboxStatus.getStatus() == VlgVuboxStatus.VuboxStatusEnum.STATE_WAITING_CLIENT_AFTER_PAUSE) {
        lastRequestedAction = "requestResumeTrip";
        BluetoothMgr.getInstance().requestResumeSession(forThisCall(callbackContext, vuboxActionCallback));
      }
      else {
        lastRequestedAction = "requestPauseTrip";
        BluetoothMgr.getInstance().requestPauseSession(forThisCall(callbackContext, vuboxActionCallback));
      }

      return true;
    }

    if (action.equals("requestCancelTrip")) {
      BluetoothMgr.getInstance().requestCancelSession(forThisCall(callbackContext, vuboxActionCallback));

      return true;
    }

    if (action.equals("requestEndTrip")) {
      BluetoothMgr.getInstance().requestEndSession(forThisCall(callbackContext, vuboxActionCallback));

      return true;
    }

    // Returning false tells Cordova that the action is unknown.
    return false;
  }

  /**
   * The box answers a request after any later call may have replaced currentCallbackContext: the
   * answer is handed on only while the request's own call is still the one followed.
   */
  private <T> ActionCallback<T> forThisCall(CallbackContext callbackContext, ActionCallback<T> callback) {
    // The check compares by reference: once execute stores a newer context, replies to this
    // request are discarded without answering anyone.
    return new ActionCallback<T>() {
      public void onSuccess(T response) {
        if (currentCallbackContext == callbackContext) {
          callback.onSuccess(response);
        }
      }

      public void onFailure(List<VlgErrorsEnum> errorList) {
        if (currentCallbackContext == callbackContext) {
          callback.onFailure(errorList);
        }
      }
    };
  }

  private String ConvertListOfVlgErrorsEnumToString(List<VlgErrorsEnum> errorList)
  {
    // Prefixes every error name with a semicolon, then cuts the first character, so errors A and B
    // give "A;B".
    String result = new String();

    for (VlgErrorsEnum item: errorList)
    {
      result = result.concat(";" + item.name());
    }

    return result.substring(1);
  }

  private void coolMethod(String message, CallbackContext callbackContext) {
    // Echoes the first argument back; a null or empty argument gets an error.
    if (message != null && message.length() > 0) {
      callbackContext.success(message);
    }
    else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  private void disableBluetooth(CallbackContext callbackContext) {
    // While Bluetooth is still usable, the call stays open here and the status listener answers it
    // on NOT_ENABLED; otherwise it succeeds at once.
    if (!Arrays.asList(BLE_NOT_AVAILABLE_STATUSES).contains(lastBluetoothStatus)) {
      BluetoothMgr.getInstance().disableBluetooth();
    }
    else {
      callbackContext.success();
    }
  }

  private void enableBluetooth(CallbackContext callbackContext) {
    // While Bluetooth is unavailable, the call stays open until the status listener sees
    // DISCONNECTED; in any other status it succeeds at once.
    if (Arrays.asList(BLE_NOT_AVAILABLE_STATUSES).contains(lastBluetoothStatus)) {
      BluetoothMgr.getInstance().enableBluetooth();
    }
    else {
      callbackContext.success();
    }
  }

  private void performConnection(String device_name, String session_key, String token, int timeoutSeconds, CallbackContext callbackContext) {
    LOG.d(LOG_TAG, "performConnection");
    LOG.d(LOG_TAG, "device_name: " + device_name);
    LOG.d(LOG_TAG, "session_key: " + (session_key == null ? "null" : "***"));
    LOG.d(LOG_TAG, "token: " + (token == null ? "null" : "***"));
    LOG.d(LOG_TAG, "timeoutSeconds: " + timeoutSeconds);
    LOG.d(LOG_TAG, "Current bluetooth status: " + lastBluetoothStatus.name());

    // Already connected and ready: succeeds without calling the manager.
    if (lastBluetoothStatus == BluetoothMgr.BluetoothStatus.CONNECTED_AND_READY) {
      callbackContext.success();
      return;
    }

    // if already scanning or connecting, do nothing
    if (Arrays.asList(BLE_CONNECTING_STATUSES).contains(lastBluetoothStatus)) {
      return;
    }

    // Passes the current time in whole epoch seconds and the timeout in milliseconds, so 30
    // seconds becomes 30000. The result comes back through bleConnectionCallback or the status
    // listener, whichever answers first.
    BluetoothMgr.getInstance().performConnection(device_name, session_key, token, System.currentTimeMillis() / 1000, timeoutSeconds * 1000, bleConnectionCallback);
  }

  private void checkBluetoothPermisions() {
    Activity activity = cordova.getActivity();
    // Android 12 and later check the scan and connect permissions, and earlier versions check fine
    // location; requestPermissions answers later through onRequestPermissionsResult.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      boolean missingPermission = Stream.of(Melrivio.BLUETOOTH_PERMISSIONS).anyMatch(permission ->
        activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
      );

      if (missingPermission) {
        activity.requestPermissions(Melrivio.BLUETOOTH_PERMISSIONS, PERMISSION_REQUEST_CODE);
      }
    }
    else {
      boolean missingPermission = Stream.of(Melrivio.BLUETOOTH_PERMISSIONS_LEGACY).anyMatch(permission ->
        activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
      );

      if (missingPermission) {
        activity.requestPermissions(Melrivio.BLUETOOTH_PERMISSIONS_LEGACY, PERMISSION_REQUEST_CODE);
      }
    }
  }

  // region listeners and callbacks

  private void initListeners() {
    // onResume also follows pluginInitialize: without this the first pair would stay subscribed.
    releaseListeners();

    // Reloaded so the first event after subscribing is compared with the manager's current status,
    // not one from before a pause.
    lastBluetoothStatus = BluetoothMgr.getInstance().getCurrentStatus();

    bluetoothStatusListener = BluetoothMgr.getInstance().listenForBluetoothStatus((bluetoothStatus) -> {
      LOG.d(LOG_TAG, "Connection Status changed: " + bluetoothStatus.name());

      // Only the first MISSING_PERMISSION event triggers a request.
      if (bluetoothStatus.equals(BluetoothMgr.BluetoothStatus.MISSING_PERMISSION) && !permissionsRequested) {
        permissionsRequested = true;
        checkBluetoothPermisions();
      }

      // no action requested yet, only remember the status
      if (lastRequestedAction == null || currentCallbackContext == null) {
        lastBluetoothStatus = bluetoothStatus;
        return;
      }

      // a status change may also settle the pending callback of the last requested action
      if (lastRequestedAction.equals("enableBluetooth") && bluetoothStatus.equals(BluetoothMgr.BluetoothStatus.DISCONNECTED) && !currentCallbackContext.isFinished()) {
        // The isFinished checks keep a second status event from answering a context that is
        // already settled.
        currentCallbackContext.success();
      }
      else if (lastRequestedAction.equals("disableBluetooth") && bluetoothStatus.equals(BluetoothMgr.BluetoothStatus.NOT_ENABLED) && !currentCallbackContext.isFinished()) {
        currentCallbackContext.success();
      }
      else if (lastRequestedAction.equals("performConnection") && !currentCallbackContext.isFinished()) {
        // Reaching CONNECTED_AND_READY is success. Leaving the usable statuses fails with
        // CODE_2001, and so does dropping from a connecting status to DISCONNECTED, such as
        // CONNECTING followed by DISCONNECTED. Any other transition leaves the call open.
        if (bluetoothStatus.equals(BluetoothMgr.BluetoothStatus.CONNECTED_AND_READY)) {
          LOG.d(LOG_TAG, lastRequestedAction + " success !" );
          currentCallbackContext.success();
        }

        else if (!Arrays.asList(Melrivio.BLE_NOT_AVAILABLE_STATUSES).contains(lastBluetoothStatus)
                && Arrays.asList(Melrivio.BLE_NOT_AVAILABLE_STATUSES).contains(bluetoothStatus)) {
          LOG.e(LOG_TAG,  lastRequestedAction + " error !");
          currentCallbackContext.error("CODE_2001");
        }

        else if (Arrays.asList(Melrivio.BLE_CONNECTING_STATUSES).contains(lastBluetoothStatus) &&
                bluetoothStatus.equals(BluetoothMgr.BluetoothStatus.DISCONNECTED)) {
          LOG.e(LOG_TAG,  lastRequestedAction + " error !");
          currentCallbackContext.error("CODE_2001");
        }
      }
      else if (!currentCallbackContext.isFinished()) {
        // For any other action with an open call, this only logs a warning, and the call stays
        // open.
        LOG.w(LOG_TAG,  "Not implemented !");
      }

      // Updated last, so every check above compares against the previous status.
      lastBluetoothStatus = bluetoothStatus;
    });

    // Box state changes are only logged here; the failure callbacks read the state from the
    // manager when they need it.
    vuboxStatusListener = BluetoothMgr.getInstance().listenForVuboxStatus(new Consumer<VlgVuboxStatus>() {
      @Override
      public void accept(VlgVuboxStatus vuboxStatus) {
        LOG.d(LOG_TAG, "Vubox state changed: " + vuboxStatus.getStatus().name());
      }
    });
  }

  private void releaseListeners() {
    CommonUtil.dispose(bluetoothStatusListener, vuboxStatusListener);
  }

  private String getSerializedStatus(String errorText, VlgVuboxStatus boxStatus) {
    // Builds the JSON text by concatenation: for example, code A;B, locked true and state S give {
    // "code": "A;B", "isLocked": true, "status": "S" }.
    return "{ \"code\": \"" + errorText + "\", " +
            "\"isLocked\": " + boxStatus.isLocked() + ", " +
            "\"status\": \"" + boxStatus.getStatus().name() + "\" }";
  }

  // endregion
}
