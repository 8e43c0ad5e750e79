/*
 * Encrypts a whole request frame once, then cuts the ciphertext into chunks of at most
 * PAYLOAD_FRAME_SIZE bytes. Each chunk gets a header with its index, the chunk count and the full
 * ciphertext length, which the receiver needs in order to reassemble the message.
 */
package com.melrivio.carshare.ble.b;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.crypto.AesCipher;
import com.melrivio.carshare.ble.protocol.BleFrame;
import com.melrivio.carshare.ble.protocol.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message ready to be sent: the frame encrypted whole, then cut into PAYLOAD_FRAME_SIZE chunks.
 */
public class FrameCommand {

    /** Category of the app's requests, and their ids. */
    public static final byte CATEGORY_REQUEST = 0x01;
    /**
     * Request ids; the box echoes the id in its response, and VuboxAction matches on it.
     */
    public static final byte TRIP_START = 0x01;
    public static final byte BOX_STATUS = 0x02;
    public static final byte START_SESSION = 0x03;
    public static final byte PAUSE_SESSION = 0x04;
    public static final byte RESUME_SESSION = 0x05;
    public static final byte CANCEL_SESSION = 0x06;
    public static final byte END_SESSION = 0x07;

    private final byte[] cipherText;

    public FrameCommand(Frame frame, AesCipher cipher) throws Exception {
        this.cipherText = cipher.encrypt(frame.getRawBytes());
    }

    public List<BleFrame> getFrames() {
        int size = VuboxBleConnection.PAYLOAD_FRAME_SIZE;
        // Ceiling division: with a size of 16 and 40 bytes, count is (40+15)/16 = 3, giving chunks
        // of 16, 16 and 8 bytes; an empty ciphertext gives no frames.
        int count = (cipherText.length + size - 1) / size;
        List<BleFrame> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] chunk = Arrays.copyOfRange(cipherText, i * size, Math.min(cipherText.length, (i + 1) * size));
            frames.add(new BleFrame(i, count, cipherText.length, chunk));
        }
        return frames;
    }
}
