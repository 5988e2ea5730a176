/*
 * Turns random entropy into a BIP39 mnemonic and a mnemonic into a seed, derives secp256k1 private
 * keys along a BIP32 path, and maps keys or signatures to checksummed Ethereum addresses. It also
 * builds signed legacy transactions in RLP. loadWordList must run before generateMnemonic or
 * validateMnemonic, because both read the static word array and index that it publishes. Public
 * keys and the signature itself come from calls to Multichain and SecpSign, and derivation,
 * recovery and signing all work modulo the curve order N.
 */
package com.galtelin.app;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 钱包密码学工具：BIP39 助记词、BIP32 secp256k1 派生、以太坊地址（EIP-55）、
 * Keccak-256、十六进制，以及 legacy 交易 + EIP-155 签名（签名本身交给 SecpSign）。
 */
public final class WalletCrypto {
    private WalletCrypto() {}

    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("secp256k1");
    private static final BigInteger N = CURVE.getN();
    private static final SecureRandom RNG = new SecureRandom();

    private static volatile String[] words;
    private static volatile Map<String, Integer> index;

    // ---- BIP39 ----

    /** 读入 BIP39 词表：每行一个词，共 2048 个。 */
    public static void loadWordList(InputStream in) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> list = new ArrayList<>();
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) list.add(line);
        }
        // Each word stands for exactly 11 bits, so the list must hold 2^11 entries. Lines that are
        // blank after trimming are skipped and do not count.
        if (list.size() != 2048) throw new IllegalStateException("词表应有 2048 个词，实际 " + list.size());
        Map<String, Integer> m = new HashMap<>();
        for (int i = 0; i < list.size(); i++) m.put(list.get(i), i);
        // index is written before words. A thread that sees a non-null words through wordList
        // therefore also sees the matching index.
        index = m;
        words = list.toArray(new String[0]);
    }

    private static String[] wordList() {
        if (words == null) throw new IllegalStateException("BIP39 词表未加载");
        return words;
    }

    /** 生成助记词：strengthBits 为 128/160/192/224/256，返回空格分隔的 12–24 个词。 */
    public static String generateMnemonic(int strengthBits) {
        // Only 128, 160, 192, 224 and 256 pass this check.
        if (strengthBits < 128 || strengthBits > 256 || strengthBits % 32 != 0)
            throw new IllegalArgumentException("熵长度无效: " + strengthBits);
        String[] w = wordList();
        byte[] entropy = new byte[strengthBits / 8];
        RNG.nextBytes(entropy);
        byte[] hash = sha256(entropy);
        // The checksum adds one bit per 32 entropy bits. 128 bits gives 132 bits, which is 12
        // words, and 256 bits gives 264 bits, which is 24 words.
        int total = strengthBits + strengthBits / 32;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < total / 11; i++) {
            int idx = 0;
            // Builds each 11-bit word index most significant bit first. The bits come from the
            // entropy and continue into the hash once the entropy is used up.
            for (int b = i * 11; b < i * 11 + 11; b++) idx = (idx << 1) | bit(entropy, hash, b, strengthBits);
            if (sb.length() > 0) sb.append(' ');
            sb.append(w[idx]);
        }
        return sb.toString();
    }

    private static int bit(byte[] entropy, byte[] hash, int b, int entBits) {
        byte[] src = b < entBits ? entropy : hash;
        int p = b < entBits ? b : b - entBits;
        // Bit p lives in byte p>>3, counted from the top bit. With entBits 128, b = 130 reads hash
        // bit 2, which is (hash[0] >> 5) & 1.
        return (src[p >> 3] >> (7 - (p & 7))) & 1;
    }

    /** 校验词数、每个词都在词表里以及校验和。多余空白可容忍；null 返回 false。 */
    public static boolean validateMnemonic(String mnemonic) {
        if (mnemonic == null) return false;
        String t = mnemonic.trim();
        if (t.isEmpty()) return false;
        String[] parts = t.split("\\s+");
        int n = parts.length;
        // Accepts only 12, 15, 18, 21 or 24 words.
        if (n < 12 || n > 24 || n % 3 != 0) return false;
        // Called only so that a missing word list throws here instead of failing on a null index.
        wordList();
        // For 12 words this gives total 132, entBits 128 and csBits 4. For 24 words it gives 264,
        // 256 and 8.
        int total = n * 11, entBits = total * 32 / 33, csBits = total - entBits;
        byte[] entropy = new byte[entBits / 8];
        int cs = 0;
        for (int i = 0; i < n; i++) {
            // The lookup is exact, so a listed word written in a different case fails validation.
            Integer idx = index.get(parts[i]);
            if (idx == null) return false;
            for (int k = 10; k >= 0; k--) {
                int pos = i * 11 + (10 - k), v = (idx >> k) & 1;
                if (pos < entBits) entropy[pos >> 3] |= (byte) (v << (7 - (pos & 7)));
                else cs = (cs << 1) | v;
            }
        }
        // The expected checksum is the top csBits bits of the first SHA-256 byte. With 12 words
        // the byte is shifted right by 4.
        int expect = (sha256(entropy)[0] & 0xFF) >> (8 - csBits);
        return cs == expect;
    }

    /** BIP39 种子：PBKDF2-HMAC-SHA512，2048 次，盐为 "mnemonic"+口令，均 NFKD 规范化。 */
    public static byte[] mnemonicToSeed(String mnemonic, String passphrase) {
        // The mnemonic is not trimmed or split here, so extra or different spaces give a different
        // seed even when validateMnemonic accepts the text.
        byte[] pw = Normalizer.normalize(mnemonic, Normalizer.Form.NFKD).getBytes(StandardCharsets.UTF_8);
        byte[] salt = Normalizer.normalize("mnemonic" + (passphrase == null ? "" : passphrase),
                Normalizer.Form.NFKD).getBytes(StandardCharsets.UTF_8);
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA512Digest());
        gen.init(pw, salt, 2048);
        // 512 bits gives a 64-byte seed.
        return ((KeyParameter) gen.generateDerivedParameters(512)).getKey();
    }

    // ---- BIP32 ----

    /** BIP32 secp256k1 派生，路径形如 m/44'/60'/0'/0/0（' 或 h 表示硬化）。 */
    public static BigInteger derivePrivateKey(byte[] seed, String path) {
        // The master key is the left half of HMAC-SHA512 keyed with "Bitcoin seed", and the chain
        // code is the right half.
        byte[] I = hmac512("Bitcoin seed".getBytes(StandardCharsets.US_ASCII), seed);
        BigInteger k = new BigInteger(1, Arrays.copyOfRange(I, 0, 32));
        byte[] chain = Arrays.copyOfRange(I, 32, 64);
        if (k.signum() == 0 || k.compareTo(N) >= 0) throw new IllegalStateException("无效主私钥");
        // A path of just "m" skips the loop and returns the master key. An empty segment such as
        // the one in "m//0" makes Long.parseLong throw NumberFormatException.
        String[] seg = path.trim().split("/");
        if (!"m".equals(seg[0])) throw new IllegalArgumentException("派生路径无效: " + path);
        for (int i = 1; i < seg.length; i++) {
            String s = seg[i];
            boolean hard = s.endsWith("'") || s.endsWith("h") || s.endsWith("H");
            long num = Long.parseLong(hard ? s.substring(0, s.length() - 1) : s);
            // The number itself must fit in 31 bits, because a hardened index sets the top bit.
            // For example, 44' becomes 0x8000002C.
            if (num < 0 || num >= 0x80000000L) throw new IllegalArgumentException("派生路径无效: " + path);
            int idx = (int) (hard ? num | 0x80000000L : num);
            // Hardened input is 0x00, the 32-byte private key and the index. Normal input is the
            // 33-byte compressed public key and the index. Both are 37 bytes.
            byte[] data = new byte[37];
            if (hard) System.arraycopy(to32(k), 0, data, 1, 32);
            else System.arraycopy(SecpSign.pubCompressed(k), 0, data, 0, 33);
            // The index is written big-endian into the last four bytes.
            data[33] = (byte) (idx >>> 24); data[34] = (byte) (idx >>> 16);
            data[35] = (byte) (idx >>> 8); data[36] = (byte) idx;
            I = hmac512(chain, data);
            BigInteger il = new BigInteger(1, Arrays.copyOfRange(I, 0, 32));
            // The child key is (IL + parent key) mod N. A derivation where IL ≥ N or the result is
            // zero is rejected.
            k = il.add(k).mod(N);
            if (il.compareTo(N) >= 0 || k.signum() == 0) throw new IllegalStateException("派生出无效子私钥");
            chain = Arrays.copyOfRange(I, 32, 64);
        }
        return k;
    }

    private static byte[] hmac512(byte[] key, byte[] data) {
        HMac mac = new HMac(new SHA512Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[64];
        mac.doFinal(out, 0);
        return out;
    }

    // ---- 地址 ----

    /** 以太坊地址："0x" + 40 位十六进制，EIP-55 大小写校验格式。 */
    public static String privateKeyToAddress(BigInteger priv) {
        return pubToAddress(Multichain.uncompressedPub(priv));
    }

    /**
     * pub64 is X followed by Y with no prefix byte. The address is the last 20 bytes of its
     * Keccak-256 hash.
     */
    private static String pubToAddress(byte[] pub64) {
        String hex = toHex(Arrays.copyOfRange(keccak256(pub64), 12, 32));
        // EIP-55 hashes the lowercase hex text itself. Hex character i is uppercased when nibble i
        // of that hash is 8 or more, and digits are left unchanged.
        byte[] h = keccak256(hex.getBytes(StandardCharsets.US_ASCII));
        StringBuilder sb = new StringBuilder("0x");
        for (int i = 0; i < 40; i++) {
            char c = hex.charAt(i);
            // Even positions take the high nibble of byte i/2, and odd positions take the low
            // nibble.
            int nib = (h[i >> 1] >> ((i & 1) == 0 ? 4 : 0)) & 0xF;
            sb.append(nib >= 8 ? Character.toUpperCase(c) : c);
        }
        return sb.toString();
    }

    /** 从签名 (r, s, recId) 恢复签名者地址；无法恢复时抛出异常。 */
    public static String recoverAddress(byte[] hash32, BigInteger r, BigInteger s, int recId) {
        if (recId < 0 || recId > 3 || r.signum() <= 0 || s.signum() <= 0 || r.compareTo(N) >= 0 || s.compareTo(N) >= 0)
            throw new IllegalArgumentException("签名参数无效");
        // recId 2 or 3 means the x coordinate of R was r + N.
        BigInteger x = recId >= 2 ? r.add(N) : r;
        byte[] rc = new byte[33];
        // The low bit of recId chooses the y parity of R: 0x02 is even and 0x03 is odd.
        rc[0] = (byte) (0x02 + (recId & 1));
        System.arraycopy(to32(x), 0, rc, 1, 32);
        ECPoint R = CURVE.getCurve().decodePoint(rc);
        BigInteger e = new BigInteger(1, hash32).mod(N);
        BigInteger rInv = r.modInverse(N);
        // Computes the public key as r⁻¹(sR − eG).
        ECPoint q = R.multiply(s).subtract(CURVE.getG().multiply(e)).multiply(rInv).normalize();
        if (q.isInfinity()) throw new IllegalArgumentException("无法恢复公钥");
        // The uncompressed encoding starts with 0x04. Dropping that byte leaves the 64-byte X‖Y
        // that pubToAddress expects.
        byte[] enc = q.getEncoded(false);
        return pubToAddress(Arrays.copyOfRange(enc, 1, enc.length));
    }

    // ---- 哈希与十六进制 ----

    /** 以太坊 Keccak-256（原始 Keccak 填充，不是 NIST SHA3-256）。 */
    public static byte[] keccak256(byte[] data) {
        KeccakDigest d = new KeccakDigest(256);
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 小写十六进制，不带 0x。 */
    public static String toHex(byte[] data) {
        char[] d = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(d[(b >> 4) & 0xF]).append(d[b & 0xF]);
        return sb.toString();
    }

    /** 十六进制 → 字节，可带 0x；奇数长度左补 0；非法字符抛 IllegalArgumentException。 */
    public static byte[] fromHex(String hex) {
        String h = hex.trim();
        if (h.startsWith("0x") || h.startsWith("0X")) h = h.substring(2);
        // "0xabc" becomes "0abc", which gives {0x0a, 0xbc}. "" and "0x" give an empty array.
        if ((h.length() & 1) == 1) h = "0" + h;
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16), lo = Character.digit(h.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("非法十六进制: " + hex);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    // ---- 交易签名 ----

    /**
     * legacy（gasPrice）交易 + EIP-155 签名，返回可广播的 RLP 原始交易。
     * to 为 null 或空表示创建合约；data 为 null 表示无数据。
     */
    public static byte[] signEthTx(BigInteger priv, long chainId, BigInteger nonce, BigInteger gasPrice,
                                   long gasLimit, byte[] to, BigInteger value, byte[] data) {
        // This is the EIP-155 signing list: the six transaction fields, then chainId and two empty
        // strings in place of v, r and s.
        byte[][] f = {
                rlpInt(nonce), rlpInt(gasPrice), rlpInt(BigInteger.valueOf(gasLimit)),
                rlpBytes(to == null ? new byte[0] : to), rlpInt(value),
                rlpBytes(data == null ? new byte[0] : data),
                rlpInt(BigInteger.valueOf(chainId)), rlpBytes(new byte[0]), rlpBytes(new byte[0])};
        SecpSign.Sig sig = SecpSign.sign(priv, keccak256(rlpList(f)));
        // v = chainId·2 + 35 + recId. For chainId 1 and recId 0, v is 37. r and s then replace the
        // two empty strings.
        f[6] = rlpInt(BigInteger.valueOf(chainId).shiftLeft(1).add(BigInteger.valueOf(35 + sig.recId)));
        f[7] = rlpInt(sig.r);
        f[8] = rlpInt(sig.s);
        return rlpList(f);
    }

    private static byte[] rlpInt(BigInteger v) {
        if (v.signum() < 0) throw new IllegalArgumentException("负数无法 RLP 编码");
        // toByteArray may add a leading sign byte, and all leading zeros are stripped. Zero
        // becomes an empty string encoded as 0x80, and 1024 becomes 0x82 0x04 0x00.
        byte[] b = v.toByteArray();
        int off = 0;
        while (off < b.length && b[off] == 0) off++;
        return rlpBytes(Arrays.copyOfRange(b, off, b.length));
    }

    private static byte[] rlpBytes(byte[] b) {
        // A single byte below 0x80 is its own encoding. Anything else, including the empty array,
        // gets a length prefix.
        if (b.length == 1 && (b[0] & 0xFF) < 0x80) return b;
        return concat(rlpLen(b.length, 0x80), b);
    }

    private static byte[] rlpList(byte[][] items) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] it : items) body.write(it, 0, it.length);
        return concat(rlpLen(body.size(), 0xc0), body.toByteArray());
    }

    private static byte[] rlpLen(int len, int base) {
        // Under 56 bytes the prefix is base + length. Longer data gets base + 55 + the size of the
        // length, then the length big-endian, so 100 string bytes give 0xb8 0x64.
        if (len < 56) return new byte[]{(byte) (base + len)};
        byte[] l = BigInteger.valueOf(len).toByteArray();
        // Drops the sign byte. For example, 200 encodes as {0x00, 0xC8}.
        int off = l[0] == 0 ? 1 : 0;
        byte[] out = new byte[1 + l.length - off];
        out[0] = (byte) (base + 55 + l.length - off);
        System.arraycopy(l, off, out, 1, l.length - off);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] to32(BigInteger v) {
        byte[] b = v.toByteArray(), out = new byte[32];
        // Left-pads to 32 bytes, and when toByteArray returns 33 bytes with a sign byte, the top
        // byte is dropped.
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }
}
