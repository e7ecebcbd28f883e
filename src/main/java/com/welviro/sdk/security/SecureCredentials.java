package com.welviro.sdk.security;

import android.util.Log;
import android.util.Pair;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.SdkSettings;
import com.welviro.sdk.util.CryptUtils;
import com.welviro.sdk.util.JsonModel;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The credentials of the last successful login, kept for fingerprint login. Both values are stored
 * AES-encrypted in the SDK settings (the app's private preferences). The AES key is derived with
 * CryptUtils' HMAC from a random secret made once per installation.
 */
@JsonModel
public class SecureCredentials {
    private static final String SECRET_KEY = "com.welviro.sdk:CredentialSecret";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private String username;
    private String password;

    /**
     * Null when no login has stored credentials yet.
     */
    public static SecureCredentials getCachedCredentials() {
        return NovoSdk.getSessionStore().loadObject(SecureCredentials.class);
    }

    public static void updateCachedCredentials(String username, String password) {
        try {
            SecureCredentials credentials = new SecureCredentials();
            credentials.username = encrypt(username);
            credentials.password = encrypt(password);
            NovoSdk.getSessionStore().cacheObject(credentials);
        } catch (Exception e) {
            Log.e("SecureCredentials", "Could not store the credentials", e);
        }
    }

    /**
     * The username and password in clear; both null when they cannot be decrypted.
     */
    @JsonIgnore
    public Pair<String, String> getDecryptedCredentials() {
        try {
            return Pair.create(decrypt(username), decrypt(password));
        } catch (Exception e) {
            Log.e("SecureCredentials", "Could not read the stored credentials", e);
            return Pair.create(null, null);
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Hex of a random IV followed by hex of the AES/CBC cipher text.
     */
    private static String encrypt(String value) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        return CryptUtils.bytesToHex(iv) + CryptUtils.bytesToHex(cipher.doFinal(value.getBytes(UTF8)));
    }

    private static String decrypt(String value) throws Exception {
        byte[] data = hexToBytes(value);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
    }

    /**
     * First 128 bits of HMAC-SHA1(installation secret, "credentials").
     */
    private static SecretKeySpec key() throws Exception {
        SdkSettings settings = NovoSdk.getSessionStore();
        String secret = settings.getString(SECRET_KEY);
        if (secret == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            secret = CryptUtils.bytesToHex(random);
            settings.putString(SECRET_KEY, secret);
        }
        byte[] mac = hexToBytes(CryptUtils.genHMac(secret, "credentials"));
        return new SecretKeySpec(mac, 0, 16, "AES");
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
