/*
 * Status message from the box; each getVuboxStatus call builds a new VlgVuboxStatus from the
 * decrypted message data.
 */
package com.melrivio.carshare.ble.c;

import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;
import com.melrivio.carshare.ble.protocol.Frame;

public class VuboxStatusCommand extends BleCommand {

    public VuboxStatusCommand(Frame frame) {
        super(frame);
    }

    public VlgVuboxStatus getVuboxStatus() {
        return new VlgVuboxStatus(data);
    }
}
