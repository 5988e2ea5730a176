/*
 * Sends native TRX in three steps. The node builds an unsigned transfer, the code checks the
 * node's reply against the request, then it signs the transaction ID locally and posts the result
 * back for broadcast. quote is a read-only companion that estimates the bandwidth fee from the
 * account's free bandwidth usage, without signing anything. Addresses are converted from base58 to
 * 0x41-prefixed hex because requests are sent with visible set to false. The private protobuf
 * helpers re-parse raw_data_hex, so a signature is only produced for a single TransferContract
 * whose bytes match what was asked for.
 */
package com.galtelin.app;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 波场原生转账。先让节点把「转给谁多少」拼成一笔未签名交易，再本机签它，
 * 直接打节点的 HTTP 接口（createtransaction → 离线签名 → broadcasttransaction）。
 */
public final class TronTx {

    /** 每日免费带宽上限（字节） */
    private static final int FREE_BANDWIDTH = 600;
    /** TRX 转账交易大致字节数。免费带宽余量不少于它时手续费为 0 */
    private static final int TX_BYTES = 268;
    /** 带宽单价（sun / 字节） */
    private static final long BANDWIDTH_PRICE = 1000L;
    /** TRX 转账合约在交易 Any 参数里的类型名 */
    private static final String TRANSFER_TYPE_URL = "type.googleapis.com/protocol.TransferContract";

    private TronTx() { }

    /** base58(41..) → hex(41..)，供节点接口使用 */
    public static String toHexAddress(String tronAddr) {
        // The decoded payload must be exactly 21 bytes with a leading 0x41 byte; anything else is
        // rejected before any network call.
        byte[] raw = Base58.decodeCheck(tronAddr.trim());
        if (raw.length != 21 || (raw[0] & 0xff) != 0x41) {
            throw new IllegalArgumentException("不是合法的 TRON 地址");
        }
        return WalletCrypto.toHex(raw);
    }

    /** 手续费估算（不花钱）：返回预估 sun 与一句人话说明 */
    public static final class Quote {
        /**
         * Amount in sun, after truncation to whole sun.
         */
        public long amountSun;
        public long feeSun;      // 预估要烧的 TRX sun；0 表示靠免费带宽，分文不扣
        public String note;      // 如「今日免费带宽充足……本次不燃烧 TRX」
    }

    /** 查账户真实带宽余量，给出转 amount TRX 大致要花的 TRX。不签名不广播 */
    public static Quote quote(String from, BigDecimal amountTrx) throws Exception {
        // Multiplying by 1,000,000 and taking toBigInteger drops fractions of a sun. So 1.2345678
        // TRX becomes 1234567 sun, and anything under 0.000001 TRX becomes 0 and is rejected on
        // the next line.
        long amountSun = amountTrx.multiply(new BigDecimal("1000000")).toBigInteger().longValue();
        if (amountSun <= 0) throw new IllegalArgumentException("金额必须大于 0");
        Quote q = new Quote();
        q.amountSun = amountSun;

        // Starts from the full daily allowance, which is also the fallback when the account lookup
        // fails or finds nothing.
        long freeRemaining = FREE_BANDWIDTH;
        long energyUsed = 0;
        try {
            JSONObject acc = ChainApi.tronAccount(from);
            long usedFree = acc.optLong("free_net_usage", 0);
            // Remaining free bandwidth is floored at 0. For example, 400 bytes used leaves 200,
            // which is below TX_BYTES and so leads to the full burn branch.
            if (usedFree > 0) freeRemaining = Math.max(0, FREE_BANDWIDTH - usedFree);
            energyUsed = acc.optLong("EnergyUsed", 0);
        } catch (Exception ignored) { /* 账户未激活 / 查不到 → 按全新地址处理 */ }

        if (freeRemaining >= TX_BYTES) {
            q.feeSun = 0;
            q.note = "今日免费带宽充足（剩余 " + freeRemaining + " 字节），本次不燃烧 TRX";
        } else {
            // 免费带宽不够一整笔时一字节也不抵扣，整笔按字节燃烧：剩 200 字节也是
            // 268 * 1000 = 268000 sun，即 0.268 TRX。
            long need = TX_BYTES * BANDWIDTH_PRICE;
            q.feeSun = need;
            q.note = "免费带宽不足，需燃烧约 " + trx(need) + " TRX";
        }
        // Energy is only reported in the note; it never changes feeSun.
        if (energyUsed > 0) q.note += "（账户已用能量 " + energyUsed + "）";
        return q;
    }

    /** 广播一笔原生 TRX 转账（需 fromKey 签名）。成功返回交易 ID */
    public static String send(BigInteger fromKey, String from, String to, BigDecimal amountTrx)
            throws Exception {
        // Recipient and amount are validated before any request, so bad input never reaches the
        // node.
        if (!Multichain.isValidAddress("tron", to)) throw new IllegalArgumentException("收款地址不是合法的 T… 地址");
        long amountSun = amountTrx.multiply(new BigDecimal("1000000")).toBigInteger().longValue();
        if (amountSun <= 0) throw new IllegalArgumentException("金额必须大于 0");
        // 1) 让节点构造未签名交易
        JSONObject body = new JSONObject();
        body.put("owner_address", toHexAddress(from));
        body.put("to_address", toHexAddress(to));
        body.put("amount", amountSun);
        // visible false tells the node the addresses are hex, which is why both go through
        // toHexAddress.
        body.put("visible", false);
        JSONObject tx = new JSONObject(ChainApi.post(Chains.TRON.rpc + "/wallet/createtransaction",
                body.toString()));
        // The node reports refusal in an Error field of the JSON reply, so this check must come
        // before reading txID.
        if (tx.has("Error")) throw new IllegalStateException("节点拒绝构造交易：" + tx.optString("Error"));
        // 2) 本机签名：签名对象是交易 ID 本身，不是 raw_data
        //    交易 ID 须等于 sha256(raw_data_hex)，且 raw_data_hex 里的合约须正是「转给谁多少」
        String txId = tx.getString("txID");
        byte[] rawBytes = WalletCrypto.fromHex(tx.getString("raw_data_hex"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(rawBytes);
        // Both checks must pass before signing. The hash ties txID to raw_data_hex, and isTransfer
        // confirms the raw bytes carry exactly this owner, recipient and amount, so a node reply
        // with altered content is never signed.
        if (!WalletCrypto.toHex(digest).equalsIgnoreCase(txId)
                || !isTransfer(rawBytes, transferValue(toHexAddress(from), toHexAddress(to), amountSun))) {
            throw new IllegalStateException("节点返回的交易与请求不符");
        }
        // The 32-byte SHA-256 digest, which equals the txID, is what gets signed.
        byte[] sig65 = SecpSign.sign(fromKey, digest).raw65();
        // 3) 广播：拼回原交易 + signature
        JSONObject sendBody = new JSONObject();
        sendBody.put("txID", txId);
        sendBody.put("raw_data", tx.getJSONObject("raw_data"));
        sendBody.put("raw_data_hex", tx.getString("raw_data_hex"));
        // The signature goes in as a single hex string inside a JSON array.
        sendBody.put("signature", new JSONArray().put(WalletCrypto.toHex(sig65)));
        sendBody.put("visible", false);
        JSONObject res = new JSONObject(ChainApi.post(
                Chains.TRON.rpc + "/wallet/broadcasttransaction", sendBody.toString()));
        // On success the node's txid is preferred, with the locally checked txId as fallback.
        if (res.optBoolean("result", false)) return res.optString("txid", txId);
        String msg = res.optString("message", "");
        String code = res.optString("code", "");
        // The node's message is tried as hex-encoded UTF-8; if decoding fails the raw text is
        // kept.
        try { msg = new String(WalletCrypto.fromHex(msg), "UTF-8"); } catch (Exception ignored) { }
        throw new IllegalStateException("广播失败 " + code + "：" + msg);
    }

    /** TransferContract 的标准编码：owner_address(1) / to_address(2) / amount(3) */
    private static byte[] transferValue(String ownerHex, String toHex, long amountSun) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] owner = WalletCrypto.fromHex(ownerHex);
        byte[] dest = WalletCrypto.fromHex(toHex);
        // Tag 0x0a is field 1 with the length-delimited wire type; the single length byte holds
        // the 21-byte address length.
        out.write(0x0a); out.write(owner.length); out.write(owner, 0, owner.length);
        out.write(0x12); out.write(dest.length); out.write(dest, 0, dest.length);
        // Tag 0x18 is field 3 as a varint. The loop emits 7 bits per byte with the high bit as
        // continuation, so 1000000 sun becomes C0 84 3D.
        out.write(0x18);
        long v = amountSun;
        while ((v & ~0x7fL) != 0) { out.write((int) ((v & 0x7f) | 0x80)); v >>>= 7; }
        out.write((int) v);
        return out.toByteArray();
    }

    /** raw_data 里仅有一个合约，且是内容为 value 的 TRX 转账 */
    private static boolean isTransfer(byte[] raw, byte[] value) throws Exception {
        // Field 11 of raw_data holds the contract list; exactly one entry is allowed.
        List<byte[]> contracts = pbFields(raw, 11);
        if (contracts.size() != 1) return false;
        List<byte[]> params = pbFields(contracts.get(0), 2);
        if (params.size() != 1) return false;
        // Inside the Any parameter, field 1 is the type URL and field 2 the encoded contract. The
        // value comparison is byte-for-byte, so it must match transferValue's field order and
        // varint form exactly.
        List<byte[]> urls = pbFields(params.get(0), 1);
        List<byte[]> values = pbFields(params.get(0), 2);
        return urls.size() == 1 && values.size() == 1
                && TRANSFER_TYPE_URL.equals(new String(urls.get(0), "UTF-8"))
                && Arrays.equals(values.get(0), value);
    }

    /** 取 protobuf 报文中某个长度分隔字段的全部出现 */
    private static List<byte[]> pbFields(byte[] msg, int field) {
        List<byte[]> out = new ArrayList<>();
        // A one-element array serves as a shared cursor that pbVarint advances.
        int[] p = {0};
        // Only the top level of msg is walked; nested messages come back as bytes and need a
        // separate call.
        while (p[0] < msg.length) {
            long tag = pbVarint(msg, p);
            int wt = (int) (tag & 7);
            if (wt == 0) {
                pbVarint(msg, p);
            } else if (wt == 1 || wt == 5) {
                // Wire type 1 is fixed 64-bit and type 5 is fixed 32-bit; both are skipped after a
                // bounds check.
                int n = wt == 1 ? 8 : 4;
                if (n > msg.length - p[0]) throw new IllegalStateException("交易数据格式错误");
                p[0] += n;
            } else if (wt == 2) {
                long len = pbVarint(msg, p);
                if (len < 0 || len > msg.length - p[0]) throw new IllegalStateException("交易数据格式错误");
                // The field number is the tag shifted right by three; matching payloads are copied
                // out of msg.
                if ((tag >>> 3) == field) out.add(Arrays.copyOfRange(msg, p[0], p[0] + (int) len));
                p[0] += (int) len;
            } else {
                // Wire types 3, 4, 6 and 7 are treated as malformed data.
                throw new IllegalStateException("交易数据格式错误");
            }
        }
        return out;
    }

    private static long pbVarint(byte[] b, int[] p) {
        long v = 0;
        // At most ten bytes are read (shifts 0 through 63); a longer run, or running off the end,
        // throws.
        for (int s = 0; s < 64; s += 7) {
            if (p[0] >= b.length) throw new IllegalStateException("交易数据格式错误");
            int x = b[p[0]++] & 0xff;
            v |= (long) (x & 0x7f) << s;
            if ((x & 0x80) == 0) return v;
        }
        throw new IllegalStateException("交易数据格式错误");
    }

    /** sun → TRX，最多 6 位小数；返回给人看 */
    static String trx(long sun) {
        // Rounds down to six decimals and drops trailing zeros, so 268000 sun prints as 0.268.
        return new BigDecimal(sun).divide(new BigDecimal("1000000"), 6,
                RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }
}
