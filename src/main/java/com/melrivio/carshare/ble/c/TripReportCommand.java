package com.melrivio.carshare.ble.c;

import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.protocol.Frame;

/**
 * The trip report lite (TRL) that the box sends before it ends a session.
 */
public class TripReportCommand extends BleCommand {

    public TripReportCommand(Frame frame) {
        super(frame);
    }

    /**
     * The frame data itself is returned, not a copy.
     */
    public byte[] getReport() {
        return data;
    }
}
