package com.melrivio.carshare.ble.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CommonUtilTest {

	@Test
	public void crc16HasTheCcittFalseCheckValue() {
		assertEquals(0x29B1, CommonUtil.computeCrc16("123456789".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void sessionReportV2BufferWithAndWithoutTrl() {
		byte[] trl = {0x0A, 0x0B, 0x0C};
		assertArrayEquals(new byte[] {2, 0, 3, 0x0A, 0x0B, 0x0C, 2, 0, 2, 0x11, 0x22, 0, 1, 0x33},
		                  CommonUtil.buildSessionReportV2Buffer(trl, Arrays.asList(new byte[] {0x11, 0x22}, new byte[] {0x33})));
		assertArrayEquals(new byte[] {2, 0, 0, 1, 0, 1, 0x33},
		                  CommonUtil.buildSessionReportV2Buffer(null, Collections.singletonList(new byte[] {0x33})));
	}

	@Test
	public void numbersAreReadUnsignedBigEndian() {
		assertEquals(0xFEDC, CommonUtil.fromTwoByteArray(new byte[] {(byte) 0xFE, (byte) 0xDC}));
		assertEquals(0xFEDCBA98L, CommonUtil.fromFourByteArray(new byte[] {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98}));
		assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xDC}, CommonUtil.toTwoByteArray(0xFEDC));
		assertEquals("00FF10", CommonUtil.byteToHex(new byte[] {0, (byte) 0xFF, 0x10}));
	}
}
