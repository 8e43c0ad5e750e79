package com.melrivio.carshare.ble.b;

import com.melrivio.carshare.ble.protocol.Frame;

/**
 * A message read from the Vubox, as handed to every CommandListener.
 */
public abstract class BleCommand {

    /** Category of the box's messages, and their ids. */
    public static final byte CATEGORY_VUBOX = 0x02;
    public static final byte RESPONSE = 0x01;
    public static final byte VUBOX_STATUS = 0x02;
    public static final byte TRIP_REPORT = 0x03;
    public static final byte TRIP_SIGNATURE = 0x04;

    /**
     * Subclasses hand this array out as it is, not as a copy.
     */
    protected final byte[] data;

    protected BleCommand(Frame frame) {
        this.data = frame.getData();
    }
}
