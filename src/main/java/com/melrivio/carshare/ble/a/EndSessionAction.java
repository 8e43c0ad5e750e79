package com.melrivio.carshare.ble.a;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.b.FrameCommand;
import com.melrivio.carshare.ble.c.TripReportCommand;
import com.melrivio.carshare.ble.c.TripSignatureCommand;

/**
 * Ends the session. The trip report and its signatures come before the response and are kept by
 * the connection; the result is the Base64 session report buffer.
 */
public class EndSessionAction extends VuboxAction<String> {

    public EndSessionAction(ActionCallback<String> callback, VuboxBleConnection connection) {
        super(callback, connection, FrameCommand.END_SESSION, new byte[0]);
    }

    @Override
    protected void onMessage(BleCommand command) {
        // A later report replaces the earlier one. Signatures are added in the order they arrive.
        if (command instanceof TripReportCommand) {
            connection.updateTripReport(((TripReportCommand) command).getReport());
        } else if (command instanceof TripSignatureCommand) {
            connection.addTripSignature(((TripSignatureCommand) command).getSignature());
        }
    }

    @Override
    protected void onDone() {
        // Read after the response, so the buffer holds everything that came before it.
        callback.onSuccess(connection.getCurrentSessionReports().getTRLReportBuffer());
    }
}
