package com.melrivio.carshare.ble.a;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.b.CommandRouter;
import com.melrivio.carshare.ble.b.FrameCommand;
import com.melrivio.carshare.ble.c.ResponseCommand;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.protocol.Frame;

import java.util.Collections;

/**
 * One request to the Vubox, run by the ActionExecutor: it sends its frame and settles on the
 * response to its own request id, with the messages that come before the response handed to
 * onMessage.
 */
public abstract class VuboxAction<T> implements CommandRouter.CommandListener {

    protected final ActionCallback<T> callback;
    protected final VuboxBleConnection connection;
    private final byte requestId;
    private final byte[] data;

    protected VuboxAction(ActionCallback<T> callback, VuboxBleConnection connection, byte requestId, byte[] data) {
        this.callback = callback;
        this.connection = connection;
        this.requestId = requestId;
        this.data = data;
    }

    /** Called with result 0: answers the callback's onSuccess. */
    protected abstract void onDone();

    protected void onMessage(BleCommand command) {
    }

    void start() {
        CommandRouter router = CommandRouter.getInstance();
        FrameCommand command;
        try {
            command = new FrameCommand(new Frame(FrameCommand.CATEGORY_REQUEST, requestId, (byte) 0, data), router.getCipher());
        } catch (Exception e) {
            // no usable session cipher: the request cannot go out
            settle(VlgErrorsEnum.CODE_2001.getValue());
            return;
        }
        // Registered before the write, so even a fast response reaches this action.
        router.registerListenerForReceivedCommand(this);
        connection.writeCommand(command);
    }

    void cancel() {
        CommandRouter.getInstance().unregisterListenerForReceivedCommand(this);
    }

    @Override
    public void onCommandReceived(BleCommand command) {
        // Responses to other request ids are treated as messages, not as this action's outcome.
        if (command instanceof ResponseCommand && ((ResponseCommand) command).getRequestId() == requestId) {
            settle(((ResponseCommand) command).getResult());
        } else {
            onMessage(command);
        }
    }

    private void settle(int result) {
        // Unregistered before the callback, so nothing received afterwards reaches this action.
        cancel();
        if (result == 0) {
            onDone();
        } else {
            callback.onFailure(Collections.singletonList(toError(result)));
        }
        // Comes last, so the next action starts only after this callback has returned.
        ActionExecutor.getInstance().onFinished(this);
    }

    /** The constant that holds the result code, CODE_9999 when none does. */
    static VlgErrorsEnum toError(int result) {
        // Returns the first match in declaration order.
        for (VlgErrorsEnum error : VlgErrorsEnum.values()) {
            if (error.getValue() == result) {
                return error;
            }
        }
        return VlgErrorsEnum.CODE_9999;
    }
}
