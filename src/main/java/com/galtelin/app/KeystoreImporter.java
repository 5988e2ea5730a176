/*
 * Decrypts a Keystore v3 JSON document back into a private key using its password. decrypt parses
 * the JSON and derives a key with scrypt or PBKDF2 from kdfparams. It then checks the stored mac
 * against a keccak256 hash of the key's second half plus the ciphertext. Only after that does it
 * run AES-128-CTR with the first half. Encoded fields pass through decodeAuto, so hex and base64
 * both work. Problems found in the document raise BadKeystore with a displayable message; other
 * failures propagate as their own exceptions.
 */
package com.galtelin.app;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.SCrypt;
import org.json.JSONObject;

/**
 * KeystoreImporter —— Keystore v3 文件解密（离线）。
 *
 * -----------------------------------------------------------------------
 * 读取 keystore JSON 文件 + 密码，解出 32 字节私钥。
 *
 * -----------------------------------------------------------------------
 * 支持范围：
 *   kdf：
 *     - pbkdf2：prf=hmac-sha256 / hmac-sha512，c=iterations，dklen
 *     - scrypt：n / r / p / dklen（缺省 n=131072,r=8,p=1）
 *   解密：aes-128-ctr
 *   salt / iv / ciphertext / mac：hex 或 base64
 *   mac = keccak256(derivedKey[16:32] || ciphertext)
 *   plaintext = aes-128-ctr(derivedKey[0:16], iv) decrypt
 *
 * -----------------------------------------------------------------------
 * scrypt 是 CPU/内存重型（n=131072, r=8 时约占 128MiB），不宜在 UI 线程调用。
 */
public final class KeystoreImporter {

    /** keystore 解析/解密失败。MAC 错误、KDF 不支持等都归到这里，msg 可直接展示。 */
    public static class BadKeystore extends Exception {
        public BadKeystore(String msg) { super(msg); }
    }

    private KeystoreImporter() {}

    /**
     * 解密一段 v3 keystore JSON，返回私钥。
     * @param json keystore 文件全文
     * @param password 用户输入的 keystore 密码
     */
    public static BigInteger decrypt(String json, String password) throws Exception {
        JSONObject root = new JSONObject(json);
        // 兼容字段大小写："crypto" 或 "Crypto"
        JSONObject crypto = root.optJSONObject("crypto");
        if (crypto == null) crypto = root.optJSONObject("Crypto");
        if (crypto == null) throw new BadKeystore("不是有效的 Keystore 文件（缺少 crypto 段）");

        // Lowercased and matched with contains, so values such as "Scrypt" or "PBKDF2" are
        // accepted.
        String kdf = crypto.optString("kdf", "").toLowerCase();
        JSONObject kdfp = crypto.optJSONObject("kdfparams");
        if (kdfp == null) throw new BadKeystore("Keystore 缺少 kdfparams");

        // getString throws JSONException, not BadKeystore, when salt is absent.
        byte[] salt = decodeAuto(kdfp.getString("salt"));
        int dklen = kdfp.optInt("dklen", 32);

        byte[] derivedKey;
        if (kdf.contains("scrypt")) {
            int n = kdfp.optInt("n", 131072);
            int r = kdfp.optInt("r", 8);
            int p = kdfp.optInt("p", 1);
            // 避免 n 过大导致 OOM
            if (n > 1 << 20) throw new BadKeystore("scrypt 参数过大，拒绝执行");
            derivedKey = SCrypt.generate(password.getBytes("UTF-8"), salt, n, r, p, dklen);
        } else if (kdf.contains("pbkdf2")) {
            String prf = kdfp.optString("prf", "hmac-sha256");
            // A prf mentioning sha512 selects SHA-512; any other value, including unknown ones,
            // falls back to SHA-256.
            String alg = prf.contains("sha512") ? "PBKDF2WithHmacSHA512" : "PBKDF2WithHmacSHA256";
            // When c is absent, the default matches KeystoreExporter's ROUNDS.
            int c = kdfp.optInt("c", 262144);
            derivedKey = pbkdf2(password.toCharArray(), salt, c, dklen, alg);
        } else {
            throw new BadKeystore("不支持的 kdf: " + kdf);
        }

        JSONObject cipherParams = crypto.optJSONObject("cipherparams");
        if (cipherParams == null) throw new BadKeystore("Keystore 缺少 cipherparams");
        // A missing cipher field is taken as aes-128-ctr; any other value is refused.
        String cipher = crypto.optString("cipher", "aes-128-ctr").toLowerCase();
        if (!cipher.equals("aes-128-ctr")) throw new BadKeystore("不支持的 cipher: " + cipher);
        byte[] iv = decodeAuto(cipherParams.getString("iv"));
        byte[] ciphertext = decodeAuto(crypto.getString("ciphertext"));
        byte[] mac = decodeAuto(crypto.getString("mac"));

        // MAC 校验
        byte[] macInput = new byte[16 + ciphertext.length];
        // With a 32-byte ciphertext this is the same 48-byte layout KeystoreExporter hashes:
        // derivedKey[16..31], then the ciphertext.
        System.arraycopy(derivedKey, 16, macInput, 0, 16);
        System.arraycopy(ciphertext, 0, macInput, 16, ciphertext.length);
        byte[] expected = WalletCrypto.keccak256(macInput);
        // The check must come before decryption: CTR decryption never fails by itself, so a wrong
        // password would otherwise silently yield a wrong key.
        if (!constantTimeEquals(expected, mac)) {
            throw new BadKeystore("密码错误，或 Keystore 文件已损坏（MAC 校验不通过）");
        }

        // AES-128-CTR 解密
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derivedKey, 0, 16, "AES"),
                new IvParameterSpec(iv));
        byte[] plain = aes.doFinal(ciphertext);

        // Left-pads short output with zeros; for example, 31 decrypted bytes get one leading 0x00.
        // Output of 32 bytes or more is kept as is.
        if (plain.length < 32) {
            byte[] padded = new byte[32];
            System.arraycopy(plain, 0, padded, 32 - plain.length, plain.length);
            plain = padded;
        }
        // Signum 1 keeps the value non-negative even when the first byte is 0x80 or above.
        BigInteger priv = new BigInteger(1, plain);
        // An all-zero result is rejected because zero lies outside the private key range.
        if (priv.signum() == 0) throw new BadKeystore("解出的私钥为空");
        return priv;
    }

    /* hex/base64 自动识别：全 hex 字符且长度为偶数时先走 hex，否则尝试 base64，base64 失败再交给 fromHex。 */
    static byte[] decodeAuto(String s) {
        String t = s.trim();
        if (t.matches("^[0-9a-fA-F]+$") && (t.length() % 2 == 0)) {
            try { return WalletCrypto.fromHex(t); } catch (Exception ignored) {}
        }
        try {
            return Base64.getDecoder().decode(t);
        } catch (Exception e) {
            return WalletCrypto.fromHex(t);
        }
    }

    private static byte[] pbkdf2(char[] pwd, byte[] salt, int iter, int dklen, String alg) throws Exception {
        SecretKeyFactory skf = SecretKeyFactory.getInstance(alg);
        PBEKeySpec spec = new PBEKeySpec(pwd, salt, iter, dklen * 8);
        return skf.generateSecret(spec).getEncoded();
    }

    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        // A length mismatch returns at once. Equal lengths are compared over every byte with no
        // early exit, so timing does not depend on where the bytes differ.
        if (a.length != b.length) return false;
        int diff = 0;
        for (int i = 0; i < a.length; i++) diff |= a[i] ^ b[i];
        return diff == 0;
    }

    /** 由私钥推出地址。 */
    public static String addressOf(BigInteger priv) {
        return WalletCrypto.privateKeyToAddress(priv);
    }

    /** 对字符串做 SHA-256，取十六进制结果的前 8 个字符，便于界面快速比对。 */
    public static String fingerprint(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] d = md.digest(s.getBytes("UTF-8"));
        return WalletCrypto.toHex(d).substring(0, 8);
    }
}
