package com.melrivio.carshare.ble.b;

import androidx.annotation.Nullable;

import com.melrivio.carshare.ble.c.ResponseCommand;
import com.melrivio.carshare.ble.c.TripReportCommand;
import com.melrivio.carshare.ble.c.TripSignatureCommand;
import com.melrivio.carshare.ble.c.VuboxStatusCommand;
import com.melrivio.carshare.ble.crypto.AesCipher;
import com.melrivio.carshare.ble.protocol.BleFrame;
import com.melrivio.carshare.ble.protocol.Frame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gathers the BleFrames of one message, decrypts it with the session cipher and hands the command
 * it carries to every registered listener.
 */
public class CommandRouter {

    public interface CommandListener {
        void onCommandReceived(BleCommand command);
    }

    private static final CommandRouter INSTANCE = new CommandRouter();

    /**
     * Copy-on-write, because listeners unregister while they are being notified;
     * VuboxAction.settle does so during dispatch.
     */
    private final List<CommandListener> listeners = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    // Length of the ciphertext being gathered, from the header of its first frame; -1 when none.
    private int expectedLength = -1;
    @Nullable private AesCipher cipher;

    protected CommandRouter() {
    }

    public static CommandRouter getInstance() {
        return INSTANCE;
    }

    @Nullable
    public AesCipher getCipher() {
        return cipher;
    }

    public void setCipher(@Nullable AesCipher cipher) {
        this.cipher = cipher;
    }

    public void registerListenerForReceivedCommand(CommandListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListenerForReceivedCommand(CommandListener listener) {
        listeners.remove(listener);
    }

    /**
     * The message ends when the chunks hold the ciphertext length of the header, whatever the frame
     * sizes of this side: the MTU change alters them on one side only.
     */
    public synchronized void onFrameReceived(byte[] data) {
        BleFrame frame = new BleFrame(data);
        // Index 0 starts a new message and drops any partial one.
        if (frame.getIndex() == 0) {
            received.reset();
            expectedLength = frame.getCipherLength();
        }
        // Frames that come before any first frame are ignored.
        if (expectedLength < 0) {
            return;
        }
        byte[] chunk = frame.getChunk();
        received.write(chunk, 0, chunk.length);
        if (received.size() < expectedLength) {
            return;
        }
        // Chunks beyond the header's length are cut off. With a length of 40 and chunks of 18
        // bytes, three chunks give 54 bytes and the first 40 are kept.
        byte[] cipherText = Arrays.copyOf(received.toByteArray(), expectedLength);
        received.reset();
        expectedLength = -1;

        Frame message;
        try {
            // A null cipher throws here and is caught like a failed decryption.
            message = new Frame(cipher.decrypt(cipherText));
        } catch (Exception e) {
            // no session cipher, wrong key or broken message: dropped
            return;
        }
        onMessage(message);
    }

    /**
     * Protected, so a subclass can feed in decrypted messages directly.
     */
    protected void onMessage(Frame message) {
        BleCommand command = toCommand(message);
        if (command == null) {
            return;
        }
        for (CommandListener listener : listeners) {
            listener.onCommandReceived(command);
        }
    }

    @Nullable
    private static BleCommand toCommand(Frame message) {
        // Messages of any other category, or with an unknown id, are dropped.
        if (message.getCategoryId() != BleCommand.CATEGORY_VUBOX) {
            return null;
        }
        switch (message.getFrameId()) {
            case BleCommand.RESPONSE:
                return new ResponseCommand(message);
            case BleCommand.VUBOX_STATUS:
                return new VuboxStatusCommand(message);
            case BleCommand.TRIP_REPORT:
                return new TripReportCommand(message);
            case BleCommand.TRIP_SIGNATURE:
                return new TripSignatureCommand(message);
            default:
                return null;
        }
    }
}
