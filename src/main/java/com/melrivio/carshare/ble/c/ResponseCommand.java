package com.melrivio.carshare.ble.c;

import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.protocol.Frame;
import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.Arrays;

/**
 * The box's answer to a request: the request id, then the result (0 when done, else an error code).
 */
public class ResponseCommand extends BleCommand {

    public ResponseCommand(Frame frame) {
        super(frame);
    }

    public byte getRequestId() {
        // The first data byte holds the request id being answered.
        return data[0];
    }

    public int getResult() {
        // Bytes 1 and 2 are unsigned big-endian, 0 to 65535. Data shorter than three bytes throws.
        return CommonUtil.fromTwoByteArray(Arrays.copyOfRange(data, 1, 3));
    }
}
