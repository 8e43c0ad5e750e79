package com.melrivio.carshare.ble.protocol;

import com.google.common.primitives.Bytes;
import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.Arrays;

/**
 * One BLE write or notification: a FRAME_HEADER_SIZE header (chunk index, chunk count, length of
 * the whole ciphertext on two bytes) followed by one chunk of the ciphertext.
 */
public class BleFrame {

    private final byte[] rawBytes;

    public BleFrame(int index, int count, int cipherLength, byte[] chunk) {
        // The index and count keep only their low byte, and the length only its low 16 bits.
        this.rawBytes = Bytes.concat(new byte[] {(byte) index, (byte) count}, CommonUtil.toTwoByteArray(cipherLength), chunk);
    }

    public BleFrame(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public int getIndex() {
        // Unsigned, 0 to 255.
        return rawBytes[0] & 0xFF;
    }

    public int getCipherLength() {
        return CommonUtil.fromTwoByteArray(Arrays.copyOfRange(rawBytes, 2, 4));
    }

    public byte[] getChunk() {
        // FRAME_HEADER_SIZE must stay 4, the size of the header the constructor writes.
        return Arrays.copyOfRange(rawBytes, VuboxBleConnection.FRAME_HEADER_SIZE, rawBytes.length);
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }
}
