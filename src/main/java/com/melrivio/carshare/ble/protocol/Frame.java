/*
 * Builds and parses protocol frames laid out as one byte each of category, frame id and flags, a
 * two-byte data length, the data, then padding. The four-argument constructor prepares an outgoing
 * frame with random padding sized by computePaddingLength. getRawBytes joins the parts in that
 * same order. The byte-array constructor splits a received payload back into those parts, taking
 * the data length from the header.
 */
package com.melrivio.carshare.ble.protocol;

import com.google.common.primitives.Bytes;
import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.utils.CommonUtil;

import java.util.Arrays;

public class Frame {

    public final byte[] categoryId;
    public final byte[] frameId;
    public final byte[] flags;
    public final byte[] dataLength;
    public final byte[] data;
    public final byte[] padding;

    public Frame(byte categoryId, byte frameId, byte flags, byte[] data) {
        this.categoryId = new byte[] { categoryId };
        this.frameId = new byte[] { frameId };
        this.flags = new byte[] { flags };
        this.dataLength = CommonUtil.toTwoByteArray(data.length);
        this.data = data;
        this.padding = CommonUtil.generateRandomByteTab(computePaddingLength());
    }

    /**
     * Needs at least 5 bytes. Everything after the declared data is kept as padding, so a payload
     * without padding gives an empty padding array.
     */
    public Frame(byte[] payload) {
        this.categoryId = new byte[] { payload[0] };
        this.frameId = new byte[] { payload[1] };
        this.flags = new byte[] { payload[2] };
        this.dataLength = Arrays.copyOfRange(payload, 3, 5);
        int dataLength = CommonUtil.fromTwoByteArray(this.dataLength);
        this.data = Arrays.copyOfRange(payload, 5, dataLength + 5);
        this.padding = Arrays.copyOfRange(payload, dataLength + 5, payload.length);
    }

    public byte getCategoryId() {
        return this.categoryId[0];
    }

    public byte[] getData() {
        return this.data;
    }

    public int getDataLength() {
        return CommonUtil.fromTwoByteArray(this.dataLength);
    }

    public byte getFrameId() {
        return this.frameId[0];
    }

    // Number of bytes needed to fill the frame up to one byte short of a multiple of PAYLOAD_FRAME_SIZE.
    public final int computePaddingLength() {
        // The fixed header is 5 bytes, so size is 5 plus the data length. When size already equals
        // a multiple of PAYLOAD_FRAME_SIZE minus one, no padding is added.
        int size = this.categoryId.length + this.frameId.length + this.flags.length + this.dataLength.length + this.data.length;
        int paddingSize;
        for (paddingSize = VuboxBleConnection.PAYLOAD_FRAME_SIZE - 1; paddingSize < size; paddingSize += VuboxBleConnection.PAYLOAD_FRAME_SIZE) {}
        return paddingSize - size;
    }

    public byte[] getRawBytes() {
        return Bytes.concat(this.categoryId, this.frameId, this.flags, this.dataLength, this.data, this.padding);
    }
}
