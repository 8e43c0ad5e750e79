package com.melrivio.carshare.ble.a;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Ints;
import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.b.FrameCommand;

import java.nio.charset.StandardCharsets;

/**
 * Opens the session: the trip key and sequence go to the box, which accepts them or answers an
 * error code. Acceptance makes the connection ready for the other requests.
 */
public class TripStartAction extends VuboxAction<Object> {

    private final long tripSequence;

    public TripStartAction(ActionCallback<Object> callback, VuboxBleConnection connection, String tripKey, long tripSequence) {
        // The data is the UTF-8 trip key, then the sequence as four big-endian bytes. Only the low
        // 32 bits of the sequence are sent: key "ab" with sequence 5 gives 61 62 00 00 00 05.
        super(callback, connection, FrameCommand.TRIP_START,
              Bytes.concat(tripKey.getBytes(StandardCharsets.UTF_8), Ints.toByteArray((int) tripSequence)));
        this.tripSequence = tripSequence;
    }

    @Override
    protected void onDone() {
        // Set before the callback runs, so the callback can make requests at once.
        connection.ready = true;
        callback.onSuccess(tripSequence);
    }
}
