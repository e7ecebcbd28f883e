/*
 * Hashing helpers that produce lowercase hex strings: an HMAC-SHA1 over ASCII-encoded key and
 * data, and an MD5 digest over ISO-8859-1 text. Both pass their raw bytes through bytesToHex.
 */
package com.welviro.sdk.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils
{
    private final static char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Key and data are both encoded as US-ASCII before signing, and the 20-byte SHA-1 MAC becomes
     * a 40-character hex string.
     */
    public static String genHMac (String key, String data) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
    {
        SecretKeySpec spec = new SecretKeySpec(key.getBytes("US-ASCII"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(spec);

        byte[] encryptedBytes = mac.doFinal(data.getBytes("US-ASCII"));
        return bytesToHex(encryptedBytes);
    }

    public static String genMD5Hash (String text) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The 16-byte digest becomes 32 hex characters.
        byte[] hash = digest.digest(text.getBytes(Charset.forName("ISO-8859-1")));
        return bytesToHex(hash);
    }

    public static String bytesToHex (byte[] bytes)
    {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // bit-and is required here to store only the first 8 bits of the integer (a byte in java) into an int as java doesn't have an unsigned datatype
            int n = (int)bytes[i] & 0xFF;
            // Each byte yields two characters, high nibble first. For example, byte 0x3C gives n =
            // 60, which selects hexDigits[3] and hexDigits[12] to give "3c"; byte -1 masks to 255
            // and gives "ff".
            hex[i * 2] = hexDigits[n >>> 4];
            hex[i * 2 + 1] = hexDigits[n & 0x0F];
        }
        return new String(hex);
    }
}
