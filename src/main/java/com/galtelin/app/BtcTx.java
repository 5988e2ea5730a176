/*
 * Builds and broadcasts Bitcoin spends that pay from one P2WPKH address to another, using an HTTP
 * block-explorer API reached through ChainApi. quote fetches confirmed UTXOs and a fee rate, then
 * picks inputs smallest-first until the amount plus an estimated fee is covered. send repeats that
 * selection against the quote's total, writes the outputs, and computes BIP-143 hashes of
 * prevouts, sequences and outputs. It then signs each input's sighash with the same key and
 * serializes the SegWit transaction with marker, flag and witness. The little-endian, varint and
 * bech32 helpers below produce the byte layouts both the sighash and the final serialization rely
 * on.
 */
package com.galtelin.app;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hand-rolled Bitcoin native-SegWit (P2WPKH) transactions.
 *
 * <p>BIP-143 segwit sighash, DER signing, and final serialization are built
 * here on top of {@link SecpSign} and {@link WalletCrypto}.
 */
public final class BtcTx {
    private BtcTx() {}

    /** Dust threshold, in satoshis. */
    public static final long DUST = 546;

    /**
     * One unspent output as reported by the explorer. value is in satoshis and is later written as
     * the input amount in that input's sighash.
     */
    public static final class Utxo {
        public String txid;
        public int vout;
        public long value;
    }

    /**
     * Result of coin selection. feeSat is either the two-output estimate or, with no change, the
     * whole leftover.
     */
    public static final class Quote {
        public long amountSat;
        public long feeSat;
        public int feeRate; // sat/vB
        public int inputs;
        public String note;

        public long totalSat() {
            return amountSat + feeSat;
        }
    }

    public static List<Utxo> utxos(String address) throws Exception {
        // The endpoint returns a JSON array of objects with txid, vout, value and an optional
        // status object.
        String js = ChainApi.get(Chains.BTC.rpc + "/address/" + address + "/utxo");
        JSONArray arr = new JSONArray(js);
        List<Utxo> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject u = arr.getJSONObject(i);
            // Only spend confirmed outputs.
            JSONObject status = u.optJSONObject("status");
            // An entry without a status object is kept; only an explicit unconfirmed status is
            // skipped.
            if (status != null && !status.optBoolean("confirmed", false)) continue;
            Utxo x = new Utxo();
            x.txid = u.getString("txid");
            x.vout = u.getInt("vout");
            x.value = u.getLong("value");
            // Outputs worth 546 sat or less are dropped, so they never count toward selection.
            if (x.value > DUST) out.add(x);
        }
        return out;
    }

    /** sat/vB for a confirmation target of 1, 3 or 6 blocks. */
    public static int feeRate(int blocks) throws Exception {
        // Any request is snapped to one of the three targets the estimate map is read with, e.g. 2
        // → 3 and 10 → 6.
        int target = blocks <= 1 ? 1 : (blocks <= 3 ? 3 : 6);
        try {
            JSONObject est = new JSONObject(ChainApi.get(Chains.BTC.rpc + "/fee-estimates"));
            double r = est.optDouble(String.valueOf(target), 8.0);
            // A missing key gives 8, and a rate that is non-positive or above 500 is also replaced
            // by 8. A valid rate of 4.2 is rounded up to 5 below.
            if (r <= 0 || r > 500) r = 8;
            return Math.max(1, (int) Math.ceil(r));
        } catch (Exception e) {
            return 8; // sane fallback
        }
    }

    /** vBytes for an N-input, M-output P2WPKH spend. */
    private static int estimateVBytes(int inputs, int outputs) {
        // overhead 11 + inputs*68 + outputs*31
        return 11 + 68 * inputs + outputs * 31;
    }

    /** Plans the spend: smallest UTXOs first until coverage, with fee + change. */
    public static Quote quote(String address, BigDecimal amountBtc, int feeBlocks)
            throws Exception {
        // Fractional satoshis are cut off by toBigInteger, so 0.000000015 BTC becomes 1 sat.
        long amountSat = amountBtc.multiply(new BigDecimal("100000000")).toBigInteger().longValue();
        if (amountSat <= 0) throw new IllegalArgumentException("金额必须大于 0");
        List<Utxo> list = utxos(address);
        if (list.isEmpty()) {
            throw new IllegalStateException("该地址没有可用的 BTC（已确认 UTXO 为 0）");
        }
        // Smallest-first selection.
        list.sort(
                new Comparator<Utxo>() {
                    @Override
                    public int compare(Utxo a, Utxo b) {
                        return Long.compare(a.value, b.value);
                    }
                });

        // The rate is fetched once and reused for every candidate input count.
        int rate = feeRate(feeBlocks);
        long picked = 0;
        int used = 0;
        for (Utxo u : list) {
            used++;
            picked += u.value;
            // 2 outputs (recipient + change candidate)
            long fee2 = estimateVBytes(used, 2) * (long) rate;
            if (picked >= amountSat + fee2) {
                Quote q = new Quote();
                q.amountSat = amountSat;
                q.feeSat = fee2;
                q.inputs = used;
                q.feeRate = rate;
                q.note = "费率 " + rate + " sat/vB · " + used + " 个输入";
                return q;
            }
            // single output: the whole leftover goes to the fee when it is dust
            long fee1 = estimateVBytes(used, 1) * (long) rate;
            // Reached only when the two-output fee is not covered. With a 10900-sat UTXO and a
            // 10000-sat amount, fee1 = 110·8 = 880 sat and the leftover 900 sat becomes the whole
            // fee.
            if (picked >= amountSat + fee1) {
                long feePaid = picked - amountSat;
                // The no-change plan is accepted only when the leftover exceeds fee1 by 546 sat or
                // less. Otherwise selection goes on to the next input.
                if (feePaid - fee1 <= DUST) {
                    Quote q = new Quote();
                    q.amountSat = amountSat;
                    q.feeSat = feePaid;
                    q.inputs = used;
                    q.feeRate = rate;
                    q.note = "费率 " + rate + " sat/vB · 无找零";
                    return q;
                }
            }
        }
        long total = 0;
        for (Utxo u : list) total += u.value;
        throw new IllegalStateException(
                "BTC 余额不足：可用 " + btc(total) + "，需要 " + btc(amountSat) + " + 手续费");
    }

    /**
     * Builds, signs and broadcasts a SegWit spend. Returns the txid.
     *
     * @param fromAddress the wallet's bc1 address (whose UTXOs are spent)
     */
    public static String send(
            BigInteger priv, String fromAddress, String toAddress, BigDecimal amountBtc, int feeBlocks)
            throws Exception {
        // The recipient is checked before any network call.
        if (!Multichain.isValidAddress("btc", toAddress)) {
            throw new IllegalArgumentException("收款地址不是合法的 bc1 地址");
        }
        // The quote fetches the UTXO list itself. The second fetch below rebuilds the concrete
        // input list with the same ordering and stopping rule.
        Quote q = quote(fromAddress, amountBtc, feeBlocks);

        List<Utxo> utxos = utxos(fromAddress);
        utxos.sort(
                new Comparator<Utxo>() {
                    @Override
                    public int compare(Utxo a, Utxo b) {
                        return Long.compare(a.value, b.value);
                    }
                });
        List<Utxo> selected = new ArrayList<>();
        long got = 0;
        for (Utxo u : utxos) {
            selected.add(u);
            got += u.value;
            // The loop stops once amount plus quoted fee is covered. change is whatever exceeds
            // that.
            if (got >= q.totalSat()) break;
        }
        long change = got - q.amountSat - q.feeSat;

        byte[] pub = SecpSign.pubCompressed(priv);
        // The sender's witness program is HASH160 of the compressed public key. It is used both
        // for the change script and for each input's scriptCode.
        byte[] fromProgram = Bech32.hash160(pub);
        byte[] toProgram = bech32Payload(toAddress);
        if (toProgram.length != 20) {
            throw new IllegalArgumentException("只支持 P2WPKH（bc1q… 20 字节）收款地址");
        }
        byte[] fromScript = p2wpkhScript(fromProgram);
        byte[] toScript = p2wpkhScript(toProgram);

        ByteArrayOutputStream outsBuf = new ByteArrayOutputStream();
        // Change of 546 sat or less gets no output and is left as extra fee. The count is 1 or 2,
        // so the varint is a single byte.
        int outCount = (change > DUST) ? 2 : 1;
        writeVarInt(outsBuf, outCount);
        writeOutput(outsBuf, q.amountSat, toScript);
        if (outCount == 2) writeOutput(outsBuf, change, fromScript);

        // BIP-143 precomputed hashes (all inputs share the same nSequence here).
        ByteArrayOutputStream prevoutsBuf = new ByteArrayOutputStream();
        ByteArrayOutputStream sequenceBuf = new ByteArrayOutputStream();
        for (Utxo u : selected) {
            writeTxidReversed(prevoutsBuf, u.txid);
            writeLe32(prevoutsBuf, u.vout);
            // Every input uses sequence 0xffffffff, the same value written into each sighash
            // preimage and into the serialized inputs.
            writeLe32(sequenceBuf, 0xffffffffL);
        }
        byte[] hashPrevouts = dsha(prevoutsBuf.toByteArray());
        byte[] hashSequence = dsha(sequenceBuf.toByteArray());
        byte[] hashOutputs = dsha(java.util.Arrays.copyOfRange(outsBuf.toByteArray(), 1, outsBuf.size())); // BIP-143：只哈希各输出，不含开头 1 字节的个数

        ByteArrayOutputStream witnessBuf = new ByteArrayOutputStream(); // witness data

        List<byte[]> derSigs = new ArrayList<>();

        // Each preimage differs only in outpoint and amount, while the three shared hashes are
        // reused. Both are signed with SIGHASH_ALL, so any change to the inputs or outputs
        // invalidates all signatures.
        for (Utxo u : selected) {
            ByteArrayOutputStream pre = new ByteArrayOutputStream();
            writeLe32(pre, 2); // version
            pre.write(hashPrevouts, 0, 32);
            pre.write(hashSequence, 0, 32);
            writeTxidReversed(pre, u.txid);
            writeLe32(pre, u.vout);
            writeVarInt(pre, 25); // BIP-143 scriptCode of P2WPKH: OP_DUP OP_HASH160 <20> OP_EQUALVERIFY OP_CHECKSIG
            pre.write(0x76); pre.write(0xa9); pre.write(0x14); pre.write(fromProgram, 0, 20); pre.write(0x88); pre.write(0xac);
            writeLe64(pre, u.value);
            writeLe32(pre, 0xffffffffL); // nSequence
            pre.write(hashOutputs, 0, 32);
            writeLe32(pre, 0); // nLockTime
            writeLe32(pre, 1); // SIGHASH_ALL

            byte[] sighash = dsha(pre.toByteArray());
            // The signature must be DER-encoded, and the trailing 0x01 sighash type is part of the
            // witness item rather than of the DER bytes.
            byte[] der = SecpSign.sign(priv, sighash).der();
            byte[] derWithHash = new byte[der.length + 1];
            System.arraycopy(der, 0, derWithHash, 0, der.length);
            derWithHash[der.length] = 0x01; // SIGHASH_ALL
            derSigs.add(derWithHash);
        }

        // Witness (one per input) — each is varint(2) <DER+sigtype> <33 pub>.
        for (byte[] der : derSigs) {
            writeVarInt(witnessBuf, 2); // stack: sig + pubkey
            writeVarInt(witnessBuf, der.length);
            witnessBuf.write(der, 0, der.length);
            writeVarInt(witnessBuf, pub.length);
            witnessBuf.write(pub, 0, pub.length);
        }

        // Final tx
        ByteArrayOutputStream tx = new ByteArrayOutputStream();
        writeLe32(tx, 2);
        tx.write(0x00); // marker
        tx.write(0x01); // flag
        // Inputs here must match the selected list and the order used for hashPrevouts, or every
        // sighash would be wrong.
        writeVarInt(tx, selected.size());
        for (Utxo u : selected) {
            writeTxidReversed(tx, u.txid);
            writeLe32(tx, u.vout);
            writeVarInt(tx, 0); // scriptSig empty for segwit
            writeLe32(tx, 0xffffffffL);
        }
        byte[] outsBytes = outsBuf.toByteArray();
        tx.write(outsBytes, 0, outsBytes.length);
        byte[] wit = witnessBuf.toByteArray();
        tx.write(wit, 0, wit.length);
        writeLe32(tx, 0); // nLockTime

        String txHex = WalletCrypto.toHex(tx.toByteArray());
        // The explorer answers a raw-hex POST with the txid as its body, hence the trim.
        String result = ChainApi.post(Chains.BTC.rpc + "/tx", txHex);
        return result.trim();
    }

    // ---- helpers ----------------------------------------------------------

    private static void writeOutput(ByteArrayOutputStream s, long value, byte[] script) {
        writeLe64(s, value);
        writeVarInt(s, script.length);
        s.write(script, 0, script.length);
    }

    /**
     * OP_0 then a 20-byte push (0x14), the standard 22-byte P2WPKH scriptPubKey.
     */
    static byte[] p2wpkhScript(byte[] program20) {
        byte[] s = new byte[22];
        s[0] = 0x00;
        s[1] = 0x14;
        System.arraycopy(program20, 0, s, 2, 20);
        return s;
    }

    /** Extracts the bech32 witness program (raw bytes) from a bc1 address. */
    static byte[] bech32Payload(String address) {
        // The separator is the last '1', since the data alphabet excludes '1' but the
        // human-readable part may contain one.
        String a = address.toLowerCase();
        int sep = a.lastIndexOf('1');
        if (sep < 1) throw new IllegalArgumentException("地址缺少分隔符");
        String hrp = a.substring(0, sep);
        String data = a.substring(sep + 1);
        if (data.length() < 7) throw new IllegalArgumentException("地址过短");

        int[] vals = new int[data.length()];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = CHARSET.indexOf(data.charAt(i));
            if (vals[i] < 0) throw new IllegalArgumentException("地址含非法字符：" + data.charAt(i));
        }

        // Verify checksum.
        int[] exp = new int[hrp.length() * 2 + 1 + vals.length];
        int p = 0;
        for (int i = 0; i < hrp.length(); i++) exp[p++] = hrp.charAt(i) >> 5;
        exp[p++] = 0;
        for (int i = 0; i < hrp.length(); i++) exp[p++] = hrp.charAt(i) & 31;
        for (int v : vals) exp[p++] = v;
        if (bech32Polymod(exp) != 1) {
            throw new IllegalArgumentException("地址校验和不匹配，可能抄错了一位");
        }
        if (vals[0] != 0) throw new IllegalArgumentException("只支持 witness v0 地址");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc = 0;
        int bits = 0;
        // vals[0] is the witness version and the last six values are the checksum. For a
        // 42-character bc1q address, 32 five-bit values give 160 bits, which is 20 bytes, and
        // leftover bits under 8 are dropped.
        for (int i = 1; i < vals.length - 6; i++) {
            acc = (acc << 5) | vals[i];
            bits += 5;
            while (bits >= 8) {
                bits -= 8;
                out.write((acc >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    private static int bech32Polymod(int[] values) {
        int[] GEN = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};
        int chk = 1;
        for (int v : values) {
            // The top five bits of the 30-bit state pick which generator values are XORed in after
            // the shift.
            int top = chk >>> 25;
            chk = (chk & 0x1ffffff) << 5 ^ v;
            for (int i = 0; i < 5; i++) {
                if (((top >>> i) & 1) == 1) chk ^= GEN[i];
            }
        }
        return chk;
    }

    static byte[] dsha(byte[] in) {
        return WalletCrypto.sha256(WalletCrypto.sha256(in));
    }

    /**
     * Bitcoin CompactSize: below 253 is one byte, otherwise a prefix byte and little-endian width,
     * e.g. 300 → fd 2c 01.
     */
    static void writeVarInt(ByteArrayOutputStream s, long v) {
        if (v < 253) {
            s.write((int) v);
        } else if (v <= 0xffff) {
            s.write(0xfd);
            s.write((int) (v & 0xff));
            s.write((int) ((v >>> 8) & 0xff));
        } else {
            s.write(0xfe);
            for (int i = 0; i < 4; i++) s.write((int) ((v >>> (8 * i)) & 0xff));
        }
    }

    static void writeLe32(ByteArrayOutputStream s, long v) {
        for (int i = 0; i < 4; i++) s.write((int) ((v >>> (8 * i)) & 0xff));
    }

    static void writeLe64(ByteArrayOutputStream s, long v) {
        for (int i = 0; i < 8; i++) s.write((int) ((v >>> (8 * i)) & 0xff));
    }

    /**
     * Explorer txids are hex in display order, and the wire format needs them byte-reversed.
     */
    static void writeTxidReversed(ByteArrayOutputStream s, String txidHex) {
        byte[] b = WalletCrypto.fromHex(txidHex);
        for (int i = b.length - 1; i >= 0; i--) s.write(b[i] & 0xff);
    }

    /**
     * Rounds down to 8 decimals and strips zeros, e.g. 150000 → 0.0015.
     */
    static String btc(long sat) {
        return new BigDecimal(sat)
                .divide(new BigDecimal("100000000"), 8, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * The bech32 alphabet: the index of a character is its 5-bit value.
     */
    private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
}
