/*
 * Encrypts a private key under a password into a Keystore v3 JSON string. PBKDF2 derives 32 bytes:
 * the first 16 are the AES-CTR key, and the other 16 are hashed with the ciphertext to form the
 * mac. All parameters are written into nested JSONObjects. Each call draws a fresh salt, IV and
 * id, so exporting the same key and password twice gives different output.
 */
package com.galtelin.app;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * KeystoreExporter —— 把私钥导出为以太坊 Keystore v3 JSON。
 *
 * 算法
 * -----------------------------------------
 * 1. KDF：PBKDF2-HMAC-SHA256（iterations = 262144，dklen = 32，salt = 32 字节随机）。
 * 2. 加密：AES-128-CTR（derivedKey[0:16]，iv = 16 字节随机），明文是 32 字节私钥。
 * 3. MAC：keccak256(derivedKey[16:32] ++ ciphertext)。
 * 4. JSON 字段：version=3、id、address、crypto.cipher、crypto.cipherparams.iv 等。
 */
public final class KeystoreExporter {

    /**
     * Serves as the derived key length, the salt length and the fixed private key width used by
     * fixed32.
     */
    private static final int DKLEN = 32;
    private static final int ROUNDS = 262144;

    private KeystoreExporter() {}

    /**
     * 把私钥加密导出为 Keystore v3 JSON 字符串。
     *
     * @param privateKey 私钥（内部会自动左填充或截取到 32 字节）
     * @param address    所属地址（仅用于 keystore.address 字段，可带 0x）
     * @param password   用户为这个 keystore 文件设置的解锁密码
     * @return Keystore v3 JSON
     */
    public static String export(BigInteger privateKey, String address, String password)
            throws Exception {
        byte[] salt = random(DKLEN);
        byte[] iv   = random(16);

        // Bytes 0–15 become the AES key and bytes 16–31 the MAC key, so both halves must come from
        // this single derivation.
        byte[] derived = pbkdf2(password.toCharArray(), salt, ROUNDS, DKLEN);

        byte[] privBytes = fixed32(privateKey);
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, 16, "AES"),
                new IvParameterSpec(iv));
        // CTR with NoPadding yields ciphertext the same length as its input, here always 32 bytes.
        byte[] ct = aes.doFinal(privBytes);

        // Layout is derived[16..31] followed by the ciphertext, 48 bytes in total;
        // KeystoreImporter rebuilds the same layout to verify the mac.
        byte[] macInput = new byte[ct.length + 16];
        System.arraycopy(derived, 16, macInput, 0, 16);
        System.arraycopy(ct, 0, macInput, 16, ct.length);
        byte[] mac = WalletCrypto.keccak256(macInput);

        JSONObject crypto = new JSONObject();
        crypto.put("cipher", "aes-128-ctr");

        JSONObject cipherparams = new JSONObject();
        cipherparams.put("iv", WalletCrypto.toHex(iv));
        crypto.put("cipherparams", cipherparams);

        crypto.put("ciphertext", WalletCrypto.toHex(ct));
        crypto.put("kdf", "pbkdf2");

        JSONObject kdfparams = new JSONObject();
        kdfparams.put("dklen", DKLEN);
        kdfparams.put("salt", WalletCrypto.toHex(salt));
        kdfparams.put("n", 1);
        kdfparams.put("r", 8);
        kdfparams.put("p", 1);
        kdfparams.put("c", ROUNDS);
        kdfparams.put("prf", "hmac-sha256");
        crypto.put("kdfparams", kdfparams);

        crypto.put("mac", WalletCrypto.toHex(mac));

        JSONObject keystore = new JSONObject();
        keystore.put("version", 3);
        keystore.put("id", UUID.randomUUID().toString());
        // Stored without a 0x prefix and in lowercase; a null address becomes an empty string.
        keystore.put("address", strip0x(address).toLowerCase());
        keystore.put("crypto", crypto);

        return keystore.toString(2);
    }

    private static byte[] pbkdf2(char[] chars, byte[] salt, int iter, int len) throws Exception {
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // The key length is given in bits, so 32 bytes becomes 256.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iter, len * 8);
        try {
            return skf.generateSecret(spec).getEncoded();
        } finally {
            // Runs in finally so the spec's password is cleared even when derivation throws.
            spec.clearPassword();
        }
    }

    /**
     * toByteArray is two's complement. A key with its top bit set gives 33 bytes with a leading
     * 0x00 sign byte, and keeping the last 32 drops it. A key that fits in 30 bytes gets two
     * leading zero bytes instead.
     */
    private static byte[] fixed32(BigInteger v) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[DKLEN];
        if (raw.length >= DKLEN) {
            System.arraycopy(raw, raw.length - DKLEN, out, 0, DKLEN);
        } else {
            System.arraycopy(raw, 0, out, DKLEN - raw.length, raw.length);
        }
        return out;
    }

    private static String strip0x(String s) {
        if (s == null) return "";
        return (s.startsWith("0x") || s.startsWith("0X")) ? s.substring(2) : s;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }
}
