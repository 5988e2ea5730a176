/*
 * Converts between bytes and Base58 text by repeated long division, and the Check variants add a
 * four-byte double SHA-256 checksum. Both directions rely on divmod, which rewrites its digit
 * array in place; leading zero bytes map one-to-one to leading '1' characters and back, since
 * division alone would drop them.
 */
package com.galtelin.app;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Base58 / Base58Check 编解码。
 */
public final class Base58 {

    private static final char[] ALPHABET =
            "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    /**
     * Reverse lookup covering ASCII only; slots outside the alphabet stay -1 so decode can reject
     * them.
     */
    private static final int[] INDEXES = new int[128];

    static {
        Arrays.fill(INDEXES, -1);
        for (int i = 0; i < ALPHABET.length; ++i) INDEXES[ALPHABET[i]] = i;
    }

    private Base58() {}

    /** 编码字节串为 Base58 字符串。 */
    public static String encode(byte[] input) {
        if (input.length == 0) return "";
        // Each leading zero byte becomes one leading '1'. Example: {0x00, 0x3A} divides 58 into
        // digits 1 and 0, giving "21", and the zero byte prefixes it to "121".
        int zeros = 0;
        while (zeros < input.length && input[zeros] == 0) zeros++;
        // Cloned because divmod overwrites the digits as it divides.
        byte[] copy = input.clone();
        // Base58 needs about 1.37 characters per byte, so twice the input length is enough.
        char[] encoded = new char[copy.length * 2];
        int outStart = encoded.length;
        // Each pass divides the remaining number by 58 and writes the remainder from the right;
        // inStart skips digits that have become zero.
        for (int inStart = zeros; inStart < copy.length; ) {
            encoded[--outStart] = ALPHABET[divmod(copy, inStart, 256, 58)];
            while (inStart < copy.length && copy[inStart] == 0) inStart++;
        }
        while (outStart < encoded.length && encoded[outStart] == ALPHABET[0]) outStart++;
        while (zeros-- > 0) encoded[--outStart] = ALPHABET[0];
        // Before this, the '1's the division produced are trimmed and exactly one is restored per
        // leading zero byte.
        return new String(encoded, outStart, encoded.length - outStart);
    }

    /** 解码 Base58 字符串为字节串。 */
    public static byte[] decode(String input) {
        if (input.isEmpty()) return new byte[0];
        byte[] input58 = new byte[input.length()];
        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            // Characters beyond ASCII or outside the alphabet both throw, so no input is skipped
            // silently.
            int digit = c < 128 ? INDEXES[c] : -1;
            if (digit < 0) throw new IllegalArgumentException("非法 Base58 字符: " + c);
            input58[i] = (byte) digit;
        }
        int zeros = 0;
        while (zeros < input58.length && input58[zeros] == 0) zeros++;
        byte[] decoded = new byte[input.length()];
        int outStart = decoded.length;
        for (int inStart = zeros; inStart < input58.length; ) {
            decoded[--outStart] = (byte) divmod(input58, inStart, 58, 256);
            while (inStart < input58.length && input58[inStart] == 0) inStart++;
        }
        while (outStart < decoded.length && decoded[outStart] == 0) outStart++;
        // New arrays start zeroed, so the restored zero-byte prefix needs no fill.
        byte[] result = new byte[zeros + decoded.length - outStart];
        System.arraycopy(decoded, outStart, result, zeros, result.length - zeros);
        return result;
    }

    /** Base58Check 编码：末尾追加 sha256(sha256(data))[0..4)。 */
    public static String encodeCheck(byte[] data) {
        byte[] check = WalletCrypto.sha256(WalletCrypto.sha256(data));
        byte[] combined = new byte[data.length + 4];
        System.arraycopy(data, 0, combined, 0, data.length);
        System.arraycopy(check, 0, combined, data.length, 4);
        return encode(combined);
    }

    /** Base58Check 解码：校验末 4 字节校验和，返回原始数据。 */
    public static byte[] decodeCheck(String input) {
        byte[] decoded = decode(input);
        // At least one data byte plus the four checksum bytes is required.
        if (decoded.length < 5) throw new IllegalArgumentException("Base58Check 长度不足");
        byte[] data = Arrays.copyOfRange(decoded, 0, decoded.length - 4);
        byte[] check = Arrays.copyOfRange(decoded, decoded.length - 4, decoded.length);
        byte[] verify = WalletCrypto.sha256(WalletCrypto.sha256(data));
        for (int i = 0; i < 4; i++) {
            if (check[i] != verify[i]) throw new IllegalArgumentException("Base58Check 校验失败");
        }
        return data;
    }

    /** 大数 divmod（就地修改数组，返回余数）。 */
    private static int divmod(byte[] number, int firstDigit, int base, int divisor) {
        // Division from the most significant digit: each digit becomes its quotient and the
        // remainder carries down. Example: {1, 2} in base 256 divided by 58 gives digit 0 with
        // remainder 1, then 258 gives digit 4 with remainder 26.
        int remainder = 0;
        for (int i = firstDigit; i < number.length; i++) {
            int digit = number[i] & 0xFF;
            int temp = remainder * base + digit;
            number[i] = (byte) (temp / divisor);
            remainder = temp % divisor;
        }
        return remainder;
    }

    /** 把字节数组当作无符号大整数处理（返回 BigInteger）。 */
    public static BigInteger toBigInt(byte[] b) {
        // Signum 1 keeps a set high bit from reading as negative; an empty array gives zero.
        return new BigInteger(1, b);
    }
}
