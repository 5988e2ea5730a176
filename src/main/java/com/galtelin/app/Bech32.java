/*
 * Builds segwit addresses: the program bytes are regrouped into 5-bit values and the witness
 * version is put in front. polymod over the expanded prefix plus that data gives a six-symbol
 * checksum, and all 5-bit values are then mapped through CHARSET after the prefix and '1'. hash160
 * gives the RIPEMD-160 of SHA-256 digest of a public key.
 */
package com.galtelin.app;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/** Bech32 segwit 地址编码器。 */
public final class Bech32 {

    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
    private static final int[] GENERATOR = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};

    private Bech32() {}

    private static int polymod(byte[] values) {
        // State starts at 1; each value shifts in five bits, and the five bits shifted out pick
        // which GENERATOR entries are XORed in.
        int chk = 1;
        for (byte v : values) {
            int top = chk >>> 25;
            chk = (chk & 0x1ffffff) << 5 ^ (v & 0xff);
            for (int i = 0; i < 5; i++) {
                if (((top >>> i) & 1) != 0) chk ^= GENERATOR[i];
            }
        }
        return chk;
    }

    private static byte[] hrpExpand(String hrp) {
        // High bits of each prefix character, a zero separator, then the low five bits. Example:
        // 'b' (98) gives 3 and 2.
        byte[] r = new byte[hrp.length() * 2 + 1];
        for (int i = 0; i < hrp.length(); i++) r[i] = (byte) (hrp.charAt(i) >> 5);
        r[hrp.length()] = 0;
        for (int i = 0; i < hrp.length(); i++) r[hrp.length() + 1 + i] = (byte) (hrp.charAt(i) & 31);
        return r;
    }

    /** 把字节流按 fromBits 拆/合到 toBits 组（大端、可补零）。 */
    private static byte[] convertBits(byte[] data, int fromBits, int toBits, boolean pad) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the low bits of acc are ever read, so bits shifted out of range do no harm.
        int acc = 0, bits = 0, maxv = (1 << toBits) - 1;
        for (byte b : data) {
            int value = (b & 0xff);
            if ((value >>> fromBits) != 0) throw new IllegalArgumentException("convertBits: 输入越界");
            acc = (acc << fromBits) | value;
            bits += fromBits;
            while (bits >= toBits) {
                bits -= toBits;
                out.write((acc >>> bits) & maxv);
            }
        }
        // Leftover bits are shifted up and zero-filled into one last group. Example: 20 bytes are
        // 160 bits, exactly 32 groups, so nothing is padded.
        if (pad) {
            if (bits > 0) out.write((acc << (toBits - bits)) & maxv);
        } else if (bits >= fromBits || (((acc << (toBits - bits)) & maxv) != 0)) {
            // Without padding, leftovers of a whole input group or any non-zero leftover bit are
            // rejected.
            throw new IllegalArgumentException("convertBits: 填充非法");
        }
        return out.toByteArray();
    }

    /** 用 bech32 编码 segwit 地址。 */
    public static String encodeSegwit(String hrp, int witnessVersion, byte[] program) {
        byte[] data5 = convertBits(program, 8, 5, true);
        // Six trailing slots stay zero, so polymod runs over the data followed by six blank
        // symbols, which is the form the checksum is derived from.
        byte[] values = new byte[hrpExpand(hrp).length + 1 + data5.length + 6];
        System.arraycopy(hrpExpand(hrp), 0, values, 0, hrpExpand(hrp).length);
        int idx = hrpExpand(hrp).length;
        values[idx++] = (byte) witnessVersion;
        System.arraycopy(data5, 0, values, idx, data5.length);
        idx += data5.length;
        int mod = polymod(values) ^ 1; // bech32 常量
        byte[] full = new byte[idx + 6];
        System.arraycopy(values, 0, full, 0, idx);
        for (int i = 0; i < 6; i++) {
            // Splits the 30-bit checksum into six 5-bit symbols, most significant first.
            full[idx + i] = (byte) ((mod >>> (5 * (5 - i))) & 31);
        }
        StringBuilder sb = new StringBuilder(hrp).append('1');
        // Starts past the expanded prefix, which only fed the checksum; the version, data and
        // checksum become characters.
        for (int i = hrpExpand(hrp).length; i < full.length; i++) {
            sb.append(CHARSET.charAt(full[i]));
        }
        return sb.toString();
    }

    /** 公钥哈希 ripemd160(sha256(data))。 */
    public static byte[] hash160(byte[] pubkey) {
        byte[] sha = WalletCrypto.sha256(pubkey);
        RIPEMD160Digest d = new RIPEMD160Digest();
        d.update(sha, 0, sha.length);
        byte[] out = new byte[20];
        d.doFinal(out, 0);
        return out;
    }
}
