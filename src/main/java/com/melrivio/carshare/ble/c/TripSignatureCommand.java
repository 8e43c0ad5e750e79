package com.melrivio.carshare.ble.c;

import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.protocol.Frame;

/**
 * One signature of the trip report, sent after the report itself.
 */
public class TripSignatureCommand extends BleCommand {

    public TripSignatureCommand(Frame frame) {
        super(frame);
    }

    /**
     * The frame data itself is returned, not a copy.
     */
    public byte[] getSignature() {
        return data;
    }
}
