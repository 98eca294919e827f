package io.github.dorrovio.mibandoplusbridge.fly.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The keys one authentication gives: K = HMAC-SHA256(phoneNonce‖watchNonce, authKey), then
 * T1‖T2 with Ti = HMAC-SHA256(K, Ti−1‖"miwear-auth"‖i): decKey 0–15, encKey 16–31, decNonce
 * 32–35, encNonce 36–39. V2 payloads use AES/CTR (key = IV); V1 payloads AES-CCM with a 4-byte tag.
 */
public final class SppDiagnosticClient$Session {
    public final byte[] decKey;
    public final byte[] encKey;
    public final byte[] decNonce;
    public final byte[] encNonce;
    /** The last V1 counter used for an outgoing payload; 0 is the auth's device info. */
    public int counter;

    public SppDiagnosticClient$Session(byte[] authKey, byte[] phoneNonce, byte[] watchNonce) {
        byte[] k = hmac(concat(phoneNonce, watchNonce), authKey);
        byte[] info = "miwear-auth".getBytes(StandardCharsets.UTF_8);
        byte[] t1 = hmac(k, concat(info, new byte[] {1}));
        byte[] t2 = hmac(k, concat(t1, info, new byte[] {2}));
        decKey = Arrays.copyOfRange(t1, 0, 16);
        encKey = Arrays.copyOfRange(t1, 16, 32);
        decNonce = Arrays.copyOfRange(t2, 0, 4);
        encNonce = Arrays.copyOfRange(t2, 4, 8);
    }

    public byte[] encryptV2(byte[] plain) {
        return ctr(Cipher.ENCRYPT_MODE, encKey, plain);
    }

    public byte[] decryptV2(byte[] data) {
        return ctr(Cipher.DECRYPT_MODE, decKey, data);
    }

    /** The next counter as u16 LE, then the payload sealed under encNonce‖0000‖counter (u32 LE). */
    public synchronized byte[] encryptV1(byte[] plain) {
        int next = ++counter;
        byte[] sealed = sealV1(next, plain);
        return concat(new byte[] {(byte) next, (byte) (next >> 8)}, sealed);
    }

    public byte[] sealV1(int count, byte[] plain) {
        byte[] nonce = concat(encNonce, new byte[4],
                new byte[] {(byte) count, (byte) (count >> 8), (byte) (count >> 16), (byte) (count >> 24)});
        return ccm(true, encKey, nonce, plain);
    }

    /** Incoming V1 payloads are sealed under decNonce and eight zero bytes. */
    public byte[] decryptV1(byte[] data) {
        return ccm(false, decKey, concat(decNonce, new byte[8]), data);
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        byte[] out = new byte[size];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    private static byte[] ctr(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ccm(boolean encrypt, byte[] key, byte[] nonce, byte[] data) {
        CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 32, nonce));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            cipher.doFinal(out, n);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("V1 payload fails its tag", e);
        }
        return out;
    }
}
