package com.galtelin.app;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线构造 + 签名 Solana System Program 转账（用 BC Ed25519 签名）。
 *
 * 交易布局（legacy，1 签名）：
 *   [shortvec sig_count=1][sig 64]
 *   [message: header(3 bytes) | shortvec accounts | accounts(32B each) | blockhash(32) | shortvec ix_count | ix...]
 * 账户顺序（header=[1,0,1]）：[0] from 可写签名者 · [1] to 可写 · [2] System Program(全零) 只读。
 * SystemProgram Transfer 指令：program idx 2；accts shortvec [0,1]；data = u32 LE(2) + u64 LE(lamports)。
 * 签名用 Ed25519.sign(sk[32 seed], …) 得到的 64 字节即 Solana 线格式签名。
 */
public final class SolTx {

    public static final long LAMPORTS_PER_SOL = 1_000_000_000L;
    public static final long BASE_FEE = 5000L;            // 单签名交易基础手续费（固定）

    private static final byte[] SYSTEM_PROGRAM = new byte[32];   // 全零 = "11111111111111111111111111111111"

    private SolTx() {}

    /** 给估算页用：固定手续费。Solana 没有 gas 价格，费用确定（5000 lamports）。 */
    public static final class Quote {
        public long fee = BASE_FEE; // 5000 lamports
        public long lamports;       // 转多少
        public String note;
    }

    private static JSONObject rpc(String method, Object params) throws Exception {
        JSONObject req = new JSONObject();
        req.put("jsonrpc", "2.0"); req.put("id", 1); req.put("method", method); req.put("params", params);
        // The request id is always 1. Any reply with an "error" member throws, so callers only
        // ever see a result.
        JSONObject r = new JSONObject(ChainApi.post(Chains.SOL.rpc, req.toString()));
        if (r.has("error")) throw new IllegalStateException("Solana 节点错误：" + r.get("error"));
        return r;
    }

    /** 取最新 finalized blockhash（base58），作交易 recent_blockhash。 */
    public static String latestBlockhash() throws Exception {
        // A finalized blockhash is used as recent_blockhash.
        JSONObject r = rpc("getLatestBlockhash", new JSONArray().put(
                new JSONObject().put("commitment", "finalized")));
        return r.getJSONObject("result").getJSONObject("value").getString("blockhash");
    }

    /** 单签、转账金额换 lamports。 */
    public static Quote quote(BigDecimal sol) {
        // toBigInteger truncates, so any fraction below one lamport is dropped. For example, 1.5
        // SOL gives 1_500_000_000, and 0.0000000015 SOL gives 1. An amount under one lamport
        // becomes 0 and is rejected.
        long lamports = sol.multiply(new BigDecimal(LAMPORTS_PER_SOL)).toBigInteger().longValue();
        if (lamports <= 0) throw new IllegalArgumentException("金额必须大于 0");
        Quote q = new Quote();
        q.lamports = lamports;
        q.note = "固定基础手续费 " + BASE_FEE + " lamports（0.000005 SOL）";
        return q;
    }

    /**
     * 组装 + 签名一笔 SOL 转账并广播，返回节点返回的交易签名（tx id）。
     *
     * @param sk32 32 字节 Ed25519 seed
     * @param from 发送方 Solana 地址（base58）
     * @param to   收款 Solana 地址（base58）
     * @param sol  金额（SOL）
     */
    public static String send(byte[] sk32, String from, String to, BigDecimal sol) throws Exception {
        if (!Multichain.isValidAddress("sol", to)) throw new IllegalArgumentException("收款地址不是合法的 Solana 地址");
        Quote q = quote(sol);
        byte[] fromPk = Base58.decode(from);
        byte[] toPk = Base58.decode(to);
        if (fromPk.length != 32 || toPk.length != 32) throw new IllegalArgumentException("地址解码后不是 32 字节");
        byte[] blockhash = Base58.decode(latestBlockhash());
        if (blockhash.length != 32) throw new IllegalStateException("blockhash 解码异常");

        // ——— message ———
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // The header matches the key order below: only "from" signs, and the System Program is the
        // single read-only unsigned key.
        msg.write(1);   // numRequiredSignatures
        msg.write(0);   // numReadonlySigned
        msg.write(1);   // numReadonlyUnsigned（System Program）
        writeShortVec(msg, 3);                         // 3 个 account key
        msg.write(fromPk, 0, 32);
        msg.write(toPk, 0, 32);
        msg.write(SYSTEM_PROGRAM, 0, 32);
        msg.write(blockhash, 0, 32);
        // instructions
        writeShortVec(msg, 1);                         // 1 条指令
        // Index 2 points to the third account key, SYSTEM_PROGRAM.
        msg.write(2);                                  // program id index = System Program
        writeShortVec(msg, 2);                         // 2 个账户索引
        msg.write(0); msg.write(1);                    // from, to
        // Bytes 1–3 stay zero, so bytes 0–3 form the u32 LE value 2. Bytes 4–11 hold lamports in
        // little-endian order, so 5000 (0x1388) gives data[4]=0x88 and data[5]=0x13.
        byte[] data = new byte[12];                    // u32 LE: 2(transfer) · u64 LE: lamports
        data[0] = 2;
        long lamports = q.lamports;
        for (int i = 0; i < 8; i++) data[4 + i] = (byte) ((lamports >>> (8 * i)) & 0xff);
        writeShortVec(msg, data.length);
        msg.write(data, 0, data.length);
        byte[] message = msg.toByteArray();

        // ——— 签名 ———
        byte[] pubkey = new byte[32];
        // The public key is derived from the seed, not taken from "from". The signature verifies
        // only if "from" is the key of sk32.
        Ed25519.generatePublicKey(sk32, 0, pubkey, 0);
        byte[] sig = new byte[64];
        Ed25519.sign(sk32, 0, pubkey, 0, message, 0, message.length, sig, 0);

        // ——— 线格式 ———
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        writeShortVec(full, 1);                        // 1 个签名
        full.write(sig, 0, 64);
        full.write(message, 0, message.length);
        byte[] tx = full.toByteArray();

        String encoded = Base58.encode(tx);
        JSONObject opts = new JSONObject(); opts.put("encoding", "base58");
        // The "encoding" option tells the node the transaction string is base58.
        JSONObject r = rpc("sendTransaction", new JSONArray().put(encoded).put(opts));
        // If the reply has no "result", an empty string is returned.
        return r.optString("result", "");
    }

    /** Solana shortvec：可变长整数（7 位一组，最高位续位）。 */
    static void writeShortVec(ByteArrayOutputStream out, int value) {
        // For example, 300 is written as 0xAC, 0x02: the low 7 bits (0x2C) with the continuation
        // bit set, then 2. Values below 128 take a single byte.
        int v = value;
        while (true) {
            int b = v & 0x7f;
            v >>>= 7;
            if (v == 0) { out.write(b); break; }
            out.write(b | 0x80);
        }
    }

    /** lamports → SOL 字符串。 */
    static String sol(long lamports) {
        // Scale 9 is exact for whole lamports, so rounding DOWN never drops anything. For example,
        // 5000 gives "0.000005".
        return new BigDecimal(lamports)
                .divide(new BigDecimal(LAMPORTS_PER_SOL), 9, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString();
    }
}
