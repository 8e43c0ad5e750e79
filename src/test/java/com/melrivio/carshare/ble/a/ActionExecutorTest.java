package com.melrivio.carshare.ble.a;

import static org.junit.Assert.assertEquals;

import com.melrivio.carshare.ble.VuboxBleConnection;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.b.BleCommand;
import com.melrivio.carshare.ble.b.CommandRouter;
import com.melrivio.carshare.ble.b.FrameCommand;
import com.melrivio.carshare.ble.crypto.AesCipher;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.protocol.BleFrame;
import com.melrivio.carshare.ble.protocol.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionExecutorTest {

	private final List<FrameCommand> written = new ArrayList<>();
	private final List<String> results = new ArrayList<>();
	private final VuboxBleConnection connection = new VuboxBleConnection(RuntimeEnvironment.getApplication()) {
		@Override
		public void writeCommand(FrameCommand command) {
			written.add(command);
		}
	};
	private final ActionCallback<String> callback = new ActionCallback<String>() {
		@Override
		public void onSuccess(String response) {
			results.add(response);
		}

		@Override
		public void onFailure(List<VlgErrorsEnum> errors) {
			results.add(errors.toString());
		}
	};

	private void boxAnswers(byte requestId, int result) throws Exception {
		byte[] data = {requestId, (byte) (result >> 8), (byte) result};
		Frame response = new Frame(BleCommand.CATEGORY_VUBOX, BleCommand.RESPONSE, (byte) 0, data);
		for (BleFrame frame : new FrameCommand(response, CommandRouter.getInstance().getCipher()).getFrames()) {
			CommandRouter.getInstance().onFrameReceived(frame.getRawBytes());
		}
	}

	@Test
	public void aRequestWaitsForTheOneBeforeAndResetDropsTheQueue() throws Exception {
		CommandRouter.getInstance().setCipher(new AesCipher("00112233445566778899AABBCCDDEEFF", "VBX-1"));
		ActionExecutor executor = ActionExecutor.getInstance();
		executor.perform(new SessionAction(callback, connection, FrameCommand.START_SESSION));
		executor.perform(new SessionAction(callback, connection, FrameCommand.PAUSE_SESSION));
		assertEquals(1, written.size());
		boxAnswers(FrameCommand.PAUSE_SESSION, 0);
		assertEquals(0, results.size());
		boxAnswers(FrameCommand.START_SESSION, 0);
		assertEquals(Arrays.asList("OK"), results);
		assertEquals(2, written.size());
		// a code that no constant holds
		boxAnswers(FrameCommand.PAUSE_SESSION, 1234);
		assertEquals(Arrays.asList("OK", "[CODE_9999]"), results);

		executor.perform(new SessionAction(callback, connection, FrameCommand.RESUME_SESSION));
		executor.perform(new SessionAction(callback, connection, FrameCommand.CANCEL_SESSION));
		executor.reset();
		boxAnswers(FrameCommand.RESUME_SESSION, 0);
		assertEquals(2, results.size());
		executor.perform(new SessionAction(callback, connection, FrameCommand.END_SESSION));
		boxAnswers(FrameCommand.END_SESSION, 0);
		assertEquals(Arrays.asList("OK", "[CODE_9999]", "OK"), results);
	}
}
