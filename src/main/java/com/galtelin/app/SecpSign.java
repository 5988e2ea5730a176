/*
 * Signs 32-byte hashes with ECDSA on secp256k1 using an HMAC-SHA256 deterministic k, then
 * normalises s into the lower half of the group order. It finds the recovery id by rebuilding the
 * public key for each candidate and comparing it with priv·G. Sig encodes the result as DER or as
 * 65-byte r||s||v. personalSign applies the signed-message prefix, hashes with keccak256 and
 * returns the 65-byte form as hex.
 */
package com.galtelin.app;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECPoint;

/** secp256k1 签名 + 压缩公钥。Bouncycastle RFC6979 确定性 k，低 S，并算出恢复位。 */
public final class SecpSign {
    private SecpSign() {}

    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("secp256k1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final BigInteger N = CURVE.getN();
    /**
     * Signatures with s above N/2 are replaced by N - s, giving one canonical s per signature.
     */
    private static final BigInteger HALF_N = N.shiftRight(1);

    public static final class Sig {
        public final BigInteger r, s;
        public final int recId; // 0 或 1
        Sig(BigInteger r, BigInteger s, int recId) { this.r = r; this.s = s; this.recId = recId; }

        /** ASN.1 DER 编码。 */
        public byte[] der() {
            // DER INTEGER 需保留符号位前导 0
            byte[] rb = r.toByteArray(), sb = s.toByteArray();
            ByteArrayOutputStream seq = new ByteArrayOutputStream();
            seq.write(0x02); seq.write(rb.length); seq.write(rb, 0, rb.length);
            seq.write(0x02); seq.write(sb.length); seq.write(sb, 0, sb.length);
            byte[] inner = seq.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x30); out.write(inner.length); out.write(inner, 0, inner.length);
            return out.toByteArray();
        }

        /** 65 字节 r||s||v（v = 27+recId，用于消息签名）。 */
        public byte[] raw65() {
            byte[] out = new byte[65];
            // The sign byte is stripped and each value is right-aligned in its 32-byte slot, so
            // shorter values get leading zeros. recId 1 gives v = 28.
            byte[] rb = unsigned(r), sb = unsigned(s);
            System.arraycopy(rb, 0, out, 32 - rb.length, rb.length);
            System.arraycopy(sb, 0, out, 64 - sb.length, sb.length);
            out[64] = (byte) (27 + recId);
            return out;
        }
    }

    /** 对已哈希的 32 字节消息签名。 */
    public static Sig sign(BigInteger priv, byte[] hash32) {
        if (hash32 == null || hash32.length != 32) throw new IllegalArgumentException("签名哈希必须是 32 字节");
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(priv, DOMAIN));
        BigInteger[] rs = signer.generateSignature(hash32);
        BigInteger r = rs[0], s = rs[1];
        // The recovery id is computed after this flip because negating s changes which candidate
        // point recovers the key.
        if (s.compareTo(HALF_N) > 0) s = N.subtract(s); // low-S
        int recId = recoverRecId(priv, hash32, r, s);
        return new Sig(r, s, recId < 0 ? 0 : recId);
    }

    /** 找到能从 (hash32, r, s) 恢复出 priv 公钥的 recId。 */
    private static int recoverRecId(BigInteger priv, byte[] hash32, BigInteger r, BigInteger s) {
        // Recovery computes Q = r⁻¹(sR − eG), where e is the hash reduced mod N.
        BigInteger e = new BigInteger(1, hash32).mod(N);
        ECPoint expected = DOMAIN.getG().multiply(priv).normalize();
        for (int recId = 0; recId < 2; recId++) {
            try {
                byte[] rc = new byte[33];
                // Prefix 0x02 picks the point with x = r and even y, and 0x03 picks the one with
                // odd y. Only these two candidates are tried.
                rc[0] = (byte) (0x02 + recId);
                byte[] rb = unsigned(r);
                System.arraycopy(rb, 0, rc, 33 - rb.length, rb.length);
                // decodePoint throws when r is not an x-coordinate on the curve. The catch then
                // moves on to the next candidate.
                ECPoint R = CURVE.getCurve().decodePoint(rc).normalize();
                ECPoint sR = R.multiply(s);
                ECPoint eG = DOMAIN.getG().multiply(e.negate());
                BigInteger rInv = r.modInverse(N);
                ECPoint q = sR.add(eG).multiply(rInv).normalize();
                if (q.equals(expected)) return recId;
            } catch (Exception ignored) {}
        }
        return 0; // 回退
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] a = v.toByteArray();
        // Drops only a single leading zero sign byte. Zero itself stays as the one byte [0].
        if (a.length > 1 && a[0] == 0) {
            byte[] b = new byte[a.length - 1];
            System.arraycopy(a, 1, b, 0, b.length);
            return b;
        }
        return a;
    }

    /** 私钥对应的压缩公钥。 */
    public static byte[] pubCompressed(BigInteger priv) {
        ECPoint q = DOMAIN.getG().multiply(priv).normalize();
        // The compressed encoding is 33 bytes: 0x02 or 0x03 for the parity of y, followed by x.
        return q.getEncoded(true);
    }

    /** EIP-191：keccak("\x19Ethereum Signed Message:\n"+len+msg)。返回 0x + 65 字节 r||s||v。 */
    public static String personalSign(BigInteger priv, byte[] msg) {
        // The length is written in decimal ASCII, so a 5-byte message ends the prefix with "\n5".
        byte[] prefix = ("\u0019Ethereum Signed Message:\n" + msg.length).getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[prefix.length + msg.length];
        System.arraycopy(prefix, 0, buf, 0, prefix.length);
        System.arraycopy(msg, 0, buf, prefix.length, msg.length);
        byte[] hash = WalletCrypto.keccak256(buf);
        Sig sig = sign(priv, hash);
        return "0x" + WalletCrypto.toHex(sig.raw65());
    }
}
