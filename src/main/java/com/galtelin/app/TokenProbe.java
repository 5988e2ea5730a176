/*
 * Turns a user-entered contract address on an EVM chain into a Token by reading symbol, name and
 * decimals through RpcClient.ethCall. probe checks the chain and the address format, requires a
 * readable symbol, falls back for name and decimals, and leaves the price id empty. decodeString
 * handles both dynamic ABI strings and fixed 32-byte returns, and passes the result to hexToAscii.
 */
package com.galtelin.app;

import java.math.BigInteger;

/**
 * 收一个 ERC-20 合约，先问清楚它是哪枚币。
 *
 * 向合约发三次只读调用（不花 Gas、不签名）：symbol() / name() / decimals()。
 * symbol() 没回结果 = 这地址多半根本不是 ERC-20，不收。
 */
public final class TokenProbe {
    private TokenProbe() {}

    public static Token probe(Chain chain, String addr) throws Exception {
        if (!Chains.isEvm(chain)) throw new IllegalArgumentException("只有 EVM 链支持合约代币");
        // Null becomes the empty string, which then fails the format check.
        String a = addr == null ? "" : addr.trim();
        if (!a.matches("^0x[0-9a-fA-F]{40}$")) {
            throw new IllegalArgumentException("合约地址格式不对（应为 0x + 40 位十六进制）");
        }

        // symbol() —— 必须有，没有这个就不是代币合约
        String rawSym = RpcClient.ethCall(chain, a, "0x95d89b41");
        String symbol = decodeString(rawSym);
        if (symbol == null || symbol.trim().isEmpty()) {
            throw new IllegalArgumentException("该地址没有返回 symbol()，可能不是 ERC-20 合约");
        }

        // name() —— 可有可无，缺了用 symbol 顶上
        String name = decodeString(RpcClient.ethCall(chain, a, "0x06fdde03"));

        // decimals() —— 决定金额换算，错一位金额就差十倍；取不到或超出 0..77 时用 18
        int decimals = 18;
        try {
            BigInteger d = RpcClient.hexToBigInt(RpcClient.ethCall(chain, a, "0x313ce567"));
            // Only 0 through 77 are accepted; for example, a return of 6 gives 6, while 300 or a
            // negative value keeps 18.
            if (d.signum() >= 0 && d.compareTo(BigInteger.valueOf(77)) <= 0) {
                decimals = d.intValue();
            }
        } catch (Exception ignored) { /* 拿不到就用 18 */ }

        // The symbol and name are trimmed; a blank name is replaced by the symbol.
        return new Token(chain, symbol.trim(),
                (name == null || name.trim().isEmpty()) ? symbol.trim() : name.trim(),
                a, decimals, "");
    }

    /**
     * 解 ABI 编码的 string 返回值：32 字节 offset + 32 字节长度 + 数据。
     * 有的合约返回的是 bytes32 定长、不带长度字段——照标准解就会拿到空。
     * 所以两种都试，哪个像样用哪个。
     */
    static String decodeString(String hex) {
        if (hex == null) return null;
        if (hex.startsWith("0x")) hex = hex.substring(2);
        if (hex.isEmpty()) return null;

        // Exactly 64 hex characters is one 32-byte word, so it is read as a bytes32 value.
        if (hex.length() == 64) {
            return hexToAscii(trimZeros(hex)); // bytes32 风格：左对齐，右边补零
        }
        // Fewer than 128 characters cannot hold both an offset word and a length word, so this is
        // also read as bytes32.
        if (hex.length() < 128) {
            return hexToAscii(trimZeros(hex));
        }
        try {
            // The offset is in bytes; doubling it gives a hex character index. In the usual layout
            // the offset is 0x20 (32 bytes), so the length word sits at characters 64–128 and the
            // data starts at 128.
            int off = Integer.parseInt(hex.substring(0, 64), 16) * 2;
            if (off + 64 > hex.length()) return hexToAscii(trimZeros(hex));
            int len = Integer.parseInt(hex.substring(off, off + 64), 16) * 2;
            // end is clamped to the available length, so truncated data decodes whatever is
            // present.
            int end = Math.min(off + 64 + len, hex.length());
            if (off + 64 >= hex.length()) return "";
            return hexToAscii(hex.substring(off + 64, end));
        } catch (Exception e) {
            return hexToAscii(trimZeros(hex)); // 标准解不动，退 bytes32
        }
    }

    /**
     * Strips trailing "00" pairs; an all-zero input becomes an empty string.
     */
    private static String trimZeros(String hex) {
        int end = hex.length();
        while (end >= 2 && "00".equals(hex.substring(end - 2, end))) end -= 2;
        return hex.substring(0, end);
    }

    private static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder();
        // Reads byte pairs, ignoring any odd trailing character.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c == 0) break;                       // \0 之后不是字符串
            if (c >= 0x20 && c < 0x7f) sb.append((char) c); // 只留可打印 ASCII
        }
        return sb.toString();
    }
}
