/*
 * Works on hex strings throughout. aes turns hex into bytes, runs one AES/ECB/NoPadding pass with
 * a key made by hash, and returns uppercase hex, while xor combines two hex strings nibble by
 * nibble. encrypt, decrypt and verifyChecksum read the pwdAuth preference on every call, so it
 * must be set before each use; the seeded methods get seed, key and sequence number from the
 * caller. encryptWithSeed and decryptWithSeed are the same operation, because XOR with the same
 * keystream undoes itself.
 */
package unnamed;

import android.content.Context;

import com.fentetro.bapp.MyApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session crypto of the vending-machine protocol, hex text in and out.
 * Key exchange: AES/ECB/NoPadding over 16-byte blocks, keyed by the first 16 bytes of SHA-256 of the
 * machine password (pref pwdAuth, set by VendBluetooth before each exchange).
 * Session messages: a keystream XORed nibble by nibble, so the length is kept; block i of the stream is
 * AES(SHA-256(key + seed)[0:16]) of (seq, i), seq being the message sequence number.
 */
public class CogesCrypto {

    public final Context context;

    public CogesCrypto(Context context) {
        this.context = context;
    }

    public String encrypt(String hex) {
        return aes(Cipher.ENCRYPT_MODE, hash(((MyApplication) context.getApplicationContext()).getEncryptedPreferences().getString("pwdAuth", "")), hex);
    }

    public String decrypt(String hex) {
        return aes(Cipher.DECRYPT_MODE, hash(((MyApplication) context.getApplicationContext()).getEncryptedPreferences().getString("pwdAuth", "")), hex);
    }

    /** The seed masked with the key, then with the key reversed: the machine recovers the seed and checks it. */
    public String mixHexStrings(String seed, String key) {
        // The output is twice the seed length: seed "A5" with key "3C" gives "99", then "A5" with
        // "C3" gives "66", so the result is "9966".
        return xor(seed, key) + xor(seed, new StringBuilder(key).reverse().toString());
    }

    /** The machine proves it recovered the seed by sending it encrypted with the password key. */
    public boolean verifyChecksum(String proof, String seed) {
        // Compared without regard to case, because toHex always emits uppercase while the proof
        // may arrive in either case.
        return encrypt(seed).equalsIgnoreCase(proof);
    }

    public String encryptWithSeed(String hex, String seed, String key, int seq) {
        return xor(hex, keystream(seed, key, seq, hex.length()));
    }

    public String decryptWithSeed(String hex, String seed, String key, int seq) {
        return xor(hex, keystream(seed, key, seq, hex.length()));
    }

    public static String keystream(String seed, String key, int seq, int length) {
        StringBuilder stream = new StringBuilder();
        for (int block = 0; stream.length() < length; block++) {
            // Each input block is 16 bytes: seq and block as big-endian ints, then eight zero
            // bytes. So seq 3, block 1 encrypts 00000003 00000001 followed by 16 zero digits, and
            // each block adds 32 hex digits to the stream.
            stream.append(aes(Cipher.ENCRYPT_MODE, hash(key + seed), toHex(ByteBuffer.allocate(16).putInt(seq).putInt(block).array())));
        }
        // Cut to the message length: a 40-digit message uses blocks 0 and 1, 64 digits in all, and
        // keeps the first 40.
        return stream.substring(0, length);
    }

    public static String aes(int mode, byte[] key, String hex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            // Two hex digits make one byte, and an odd trailing digit is dropped. With NoPadding
            // the byte count must be a multiple of 16; otherwise doFinal throws and the method
            // returns an empty string.
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return toHex(cipher.doFinal(data));
        } catch (GeneralSecurityException | NumberFormatException ex) {
            return "";
        }
    }

    public static byte[] hash(String text) {
        try {
            // Only the first 16 of SHA-256's 32 bytes are kept, which gives a 128-bit AES key.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static String xor(String hex, String pad) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            // Digits past the end of pad are left unmasked, so the output always has the same
            // length as hex.
            int mask = i < pad.length() ? Character.digit(pad.charAt(i), 16) : 0;
            // The output is uppercase, matching toHex.
            out.append(Character.toUpperCase(Character.forDigit(Character.digit(hex.charAt(i), 16) ^ mask, 16)));
        }
        return out.toString();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints each signed byte as two uppercase digits, so -1 becomes FF.
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }
}
