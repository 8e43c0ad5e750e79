package com.melrivio.carshare.ble.utils;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Ints;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.List;

/**
 * Byte helpers of the Vubox protocol. Every number is unsigned and big-endian.
 */
public final class CommonUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte SESSION_REPORT_V2 = 0x02;

    private CommonUtil() {
    }

    /** Upper-case hexadecimal, no separators. */
    public static String byteToHex(byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }

    public static byte[] toTwoByteArray(int value) {
        // Keeps the low 16 bits: 300 gives 01 2C, and 70000 wraps to 11 70.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static int fromTwoByteArray(byte[] bytes) {
        // Reads the first two bytes only: 01 2C gives 300.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    public static long fromFourByteArray(byte[] bytes) {
        // Reads the first four bytes and needs at least four. FF FF FF FF gives 4294967295, not
        // -1.
        return Integer.toUnsignedLong(Ints.fromByteArray(bytes));
    }

    public static byte[] generateRandomByteTab(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor. */
    public static int computeCrc16(byte[] data) {
        // Check value: "123456789" in ASCII gives 0x29B1.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Version byte 0x02, the TRL with its two-byte length (length 0 when null), the number of
     * signatures, then each signature with its two-byte length.
     */
    public static byte[] buildSessionReportV2Buffer(byte[] trl, List<byte[]> signatures) {
        byte[] report = trl == null ? new byte[0] : trl;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(SESSION_REPORT_V2);
        buffer.write(toTwoByteArray(report.length), 0, 2);
        buffer.write(report, 0, report.length);
        // The count is written as one byte, so more than 255 signatures wrap. A 3-byte TRL with
        // one 2-byte signature gives 02 00 03 t t t 01 00 02 s s, 11 bytes in all.
        buffer.write(signatures.size());
        for (byte[] signature : signatures) {
            buffer.write(toTwoByteArray(signature.length), 0, 2);
            buffer.write(signature, 0, signature.length);
        }
        return buffer.toByteArray();
    }

    public static void dispose(Disposable... disposables) {
        for (Disposable disposable : disposables) {
            // Null and already disposed entries are skipped.
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }
}
