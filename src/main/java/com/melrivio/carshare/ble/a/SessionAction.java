package com.melrivio.carshare.ble.a;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.action.ActionCallback;

/**
 * Start, pause, resume or cancel of the session, chosen by the request id: "OK" when done.
 */
public class SessionAction extends VuboxAction<String> {

    /**
     * requestId is one of FrameCommand's session ids; no data is sent.
     */
    public SessionAction(ActionCallback<String> callback, VuboxBleConnection connection, byte requestId) {
        super(callback, connection, requestId, new byte[0]);
    }

    @Override
    protected void onDone() {
        callback.onSuccess("OK");
    }
}
