/*
 * Builds a pair of AES/CBC/PKCS5Padding ciphers, one for encryption and one for decryption, that
 * share one key parsed from a hex string and one 16-byte IV derived from a user id string. Setup
 * happens once, in the constructor. Afterwards encrypt and decrypt each run a single doFinal. Both
 * throw when setup was skipped or failed, because either case leaves the cipher fields null.
 */
package com.melrivio.carshare.ble.crypto;

import android.text.TextUtils;

import com.google.common.primitives.Bytes;
import com.melrivio.carshare.ble.utils.CommonUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Both fields stay null when either constructor argument is empty or when any setup step
     * throws.
     */
    public Cipher decryptCipher;
    public Cipher encryptCipher;

    public AesCipher(String userKey, String userIdHex) {

        if(!TextUtils.isEmpty(userKey) && !TextUtils.isEmpty(userIdHex)) {
            // The IV is the id string's own bytes followed by zero bytes up to 16 in total. That
            // array is turned into hex text by CommonUtil.byteToHex and then parsed by hexToBytes.
            byte[] userIdHexArr = userIdHex.getBytes();
            byte[] userIdCompInit = new byte[16 - userIdHex.length()];
            for (int i = 0; i < userIdCompInit.length; i++) {
                userIdCompInit[i] = 0x00;
            }
            String userIdComp = CommonUtil.byteToHex(Bytes.concat(userIdHexArr, userIdCompInit));

            try {
                SecretKeySpec secretKey = new SecretKeySpec(hexToBytes(userKey), "AES");
                IvParameterSpec algorithmParameterSpec = new IvParameterSpec(hexToBytes(userIdComp));
                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec);
                encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, algorithmParameterSpec);
            } catch (Exception e) {
                decryptCipher = null;
                encryptCipher = null;
            }
        }
    }

    /**
     * Reads two hex digits per output byte, high digit first. So "1F" gives (1 << 4) + 15 = 31,
     * and a 32-digit key gives 16 bytes.
     */
    public final byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i+1), 16));
        }
        return bytes;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        if(decryptCipher == null) {
            throw new Exception("Cryptographic module not correctly initialized");
        }
        // doFinal returns the cipher to its initialised state, so every call starts again from the
        // same IV; encrypt behaves the same way.
        return decryptCipher.doFinal(data);
    }

    public byte[] encrypt(byte[] data) throws Exception {
        if(encryptCipher == null) {
            throw new Exception("Cryptographic module not correctly initialized");
        }
        return encryptCipher.doFinal(data);
    }
}
