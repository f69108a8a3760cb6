/*
 * Encrypts or decrypts whole byte arrays with AES in one doFinal call; any failure is rethrown as
 * a CipherException without its cause.
 */
package com.pritetix.freebookdiscovery.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    public static byte[] decrypt(String key, byte[] data) throws CipherException {
        return crypt(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] crypt(int mode, String key, byte[] data) throws CipherException {
        try {
            // The key string's default-charset bytes are the raw key, so they must number 16, 24
            // or 32.
            SecretKeySpec skc = new SecretKeySpec(key.getBytes(),"AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, skc);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CipherException();
        }
    }

    public static byte[] encrypt(String key, byte[] data) throws CipherException {
        return crypt(Cipher.ENCRYPT_MODE, key, data);
    }
}
