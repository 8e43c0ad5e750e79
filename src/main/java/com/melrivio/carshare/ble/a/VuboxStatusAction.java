/*
 * Asks the box for its status: status messages seen before the matching response replace the held
 * status, and a zero result hands it to the callback.
 */
package com.melrivio.carshare.ble.a;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.b.FrameCommand;
import com.melrivio.carshare.ble.c.VuboxStatusCommand;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;

/**
 * Asks the box for its status, which comes in the status message before the response.
 */
public class VuboxStatusAction extends VuboxAction<VlgVuboxStatus> {

    /**
     * Starts empty, so a zero result with no status message before it yields a blank status.
     */
    private VlgVuboxStatus status = new VlgVuboxStatus();

    public VuboxStatusAction(ActionCallback<VlgVuboxStatus> callback, VuboxBleConnection connection) {
        super(callback, connection, FrameCommand.BOX_STATUS, new byte[0]);
    }

    @Override
    protected void onMessage(BleCommand command) {
        if (command instanceof VuboxStatusCommand) {
            // Any status message arriving while this action listens counts, and the last one wins.
            status = ((VuboxStatusCommand) command).getVuboxStatus();
        }
    }

    @Override
    protected void onDone() {
        callback.onSuccess(status);
    }
}
