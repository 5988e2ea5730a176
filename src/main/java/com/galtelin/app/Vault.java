/*
 * Encrypts a UTF-8 string under a password into one Base64 text, decrypts it back, and checks a
 * password's strength. seal draws a fresh salt and IV, derives the AES key through key, and writes
 * a version byte, the salt and the IV in front of the GCM output. open reads the same layout back
 * and checks the length and version before it derives any key. Both methods share the static
 * SecureRandom and the layout constants, so changing a length or the iteration count makes every
 * existing blob unreadable.
 */
package com.galtelin.app;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 支付密码保险库编解码。
 * blob = Base64(版本 1 | 盐 16 字节 | IV 12 字节 | AES-256-GCM 密文+标签)，
 * 密钥 = PBKDF2-HMAC-SHA256(密码, 盐, ITERATIONS, 32 字节)。
 */
public final class Vault {
    private Vault() {}

    private static final byte VERSION = 1;
    /**
     * The blob does not store this value, so a different count derives a different key and open
     * reports WrongPassword for every older blob.
     */
    private static final int ITERATIONS = 100_000;
    private static final int SALT_LEN = 16, IV_LEN = 12, TAG_BITS = 128;
    private static final SecureRandom RNG = new SecureRandom();

    /** 密码错误（GCM 认证失败）。 */
    public static class WrongPassword extends Exception {
        public WrongPassword() { super("支付密码错误"); }
    }

    /** 用密码加密明文，返回可持久化的字符串。 */
    public static String seal(char[] pw, String plaintext) throws Exception {
        // Each call gets its own salt, so each blob has its own key, and its own IV, so a key and
        // nonce pair is never reused, which GCM requires.
        byte[] salt = new byte[SALT_LEN], iv = new byte[IV_LEN];
        RNG.nextBytes(salt);
        RNG.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(pw, salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] ct = c.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // The ciphertext is the plaintext bytes plus a 16-byte tag. A 6-byte plaintext gives 22
        // bytes, a 51-byte buffer and 68 Base64 characters.
        ByteBuffer out = ByteBuffer.allocate(1 + SALT_LEN + IV_LEN + ct.length);
        out.put(VERSION).put(salt).put(iv).put(ct);
        return Base64.getEncoder().encodeToString(out.array());
    }

    /** 解密；密码不对抛 WrongPassword，blob 格式不对抛 IllegalArgumentException。 */
    public static String open(char[] pw, String blob) throws WrongPassword {
        byte[] raw = Base64.getDecoder().decode(blob.trim());
        // 45 bytes is the blob of an empty plaintext. A shorter array cannot hold a tag. Bad
        // Base64 already throws IllegalArgumentException from the decoder.
        if (raw.length < 1 + SALT_LEN + IV_LEN + TAG_BITS / 8 || raw[0] != VERSION)
            throw new IllegalArgumentException("不支持的保险库格式");
        byte[] salt = Arrays.copyOfRange(raw, 1, 1 + SALT_LEN);
        byte[] iv = Arrays.copyOfRange(raw, 1 + SALT_LEN, 1 + SALT_LEN + IV_LEN);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(pw, salt), new GCMParameterSpec(TAG_BITS, iv));
            int off = 1 + SALT_LEN + IV_LEN;
            return new String(c.doFinal(raw, off, raw.length - off), StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            throw new WrongPassword();
        } catch (Exception e) {
            throw new IllegalStateException("保险库解密失败", e);
        }
    }

    private static SecretKeySpec key(char[] pw, byte[] salt) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] k = f.generateSecret(new PBEKeySpec(pw, salt, ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    /** 支付密码强度：可接受返回 null，否则返回提示语。6 位数字 PIN 可用，但不能全同或连续。 */
    public static String checkStrength(char[] pw) {
        if (pw == null || pw.length < 6) return "密码至少 6 位";
        boolean same = true, up = true, down = true;
        // The loop clears same, up and down as soon as a character breaks that pattern. "111111"
        // stays same, "123456" and "abcdef" stay up through char arithmetic, "654321" stays down,
        // and "123457" clears all three and is accepted.
        for (int i = 1; i < pw.length; i++) {
            same &= pw[i] == pw[0];
            up &= pw[i] == pw[i - 1] + 1;
            down &= pw[i] == pw[i - 1] - 1;
        }
        if (same) return "密码不能全是相同字符";
        if (up || down) return "密码不能是连续的数字或字母";
        return null;
    }
}
