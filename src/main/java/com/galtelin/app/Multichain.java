/*
 * Turns key material into receive addresses for EVM, Bitcoin native SegWit, TRON and Solana, and
 * checks address strings per chain. A Chain is first mapped to one of four string keys. addressFor
 * turns a mnemonic and optional passphrase into a seed, then routes it either through the
 * SLIP-0010 ed25519 chain for Solana or through WalletCrypto's secp256k1 path derivation for the
 * other three. The secp256k1 helpers share one curve parameter set. isValidAddress uses the same
 * keys to pick a per-chain format check.
 */
package com.galtelin.app;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Non-EVM chain address derivation: Bitcoin native SegWit (BIP84 / Bech32),
 * Solana (SLIP-0010 ed25519 / Base58), TRON (base58check, T…).
 *
 * Chain registry ids:
 *   100000001 BTC, 100000002 SOL, 100000003 TRON.
 */
public final class Multichain {

    public static final String KEY_EVM = "evm";
    public static final String KEY_BTC = "btc";
    public static final String KEY_SOL = "sol";
    public static final String KEY_TRON = "tron";

    /** Chain → internal chain key. Null and unknown ids map to EVM. */
    public static String chainKeyOf(Chain c) {
        // Ids 100000001 to 100000003 select the non-EVM keys; any other id, and null, falls
        // through to the EVM key.
        if (c == null) return KEY_EVM;
        if (c.id == 100000001L) return KEY_BTC;
        if (c.id == 100000002L) return KEY_SOL;
        if (c.id == 100000003L) return KEY_TRON;
        return KEY_EVM;
    }

    /** Account-style derivation paths (address index = account). */
    public static String evmPath(int account) { return "m/44'/60'/" + account + "'/0/0"; }
    /**
     * Bitcoin uses purpose 84' and TRON coin type 195'; only the account level varies, so index 3
     * gives m/84'/0'/3'/0/0.
     */
    public static String btcPath(int account) { return "m/84'/0'/" + account + "'/0/0"; }
    public static String tronPath(int account) { return "m/44'/195'/" + account + "'/0/0"; }

    public static String evmAddress(BigInteger priv) { return WalletCrypto.privateKeyToAddress(priv); }

    /**
     * Hashes the 33-byte compressed public key to a 20-byte program and Bech32-encodes it as
     * witness version 0 under the "bc" prefix.
     */
    public static String btcAddress(BigInteger priv) {
        byte[] pub = compressedPub(priv);
        byte[] prog = Bech32.hash160(pub);
        return Bech32.encodeSegwit("bc", 0, prog);
    }

    /**
     * Keccak-256 runs over the 64-byte X‖Y key without its 0x04 byte. Bytes 12..31 of the digest
     * become the address body behind the 0x41 version byte, and Base58Check then gives the
     * 34-character T… form that isValidAddress expects.
     */
    public static String tronAddress(BigInteger priv) {
        byte[] pub = uncompressedPub(priv);
        byte[] k = WalletCrypto.keccak256(pub);
        byte[] addr = new byte[21];
        addr[0] = 0x41;
        System.arraycopy(k, 12, addr, 1, 20);
        return Base58.encodeCheck(addr);
    }

    /** Solana needs the ed25519 key path (SLIP-0010), not the secp256k1 path. */
    public static String solAddress(byte[] seed, int account) {
        byte[] priv = solPrivateKey(seed, account);
        byte[] pub = new byte[32];
        Ed25519.generatePublicKey(priv, 0, pub, 0);
        return Base58.encode(pub);
    }

    /**
     * Walks four hardened levels from the master key. Each step feeds the previous key and chain
     * code into slip10CKD, and the final 32-byte key is the ed25519 private seed. The account is
     * OR-ed with HARDENED, so account 2 becomes index 0x80000002.
     */
    public static byte[] solPrivateKey(byte[] seed, int account) {
        byte[][] master = slip10Master(seed);
        byte[] k = master[0], c = master[1];
        // m/44'/501'/account'/0'
        int[] path = {0x8000002C, 0x800001F5, HARDENED | account, HARDENED};
        for (int p : path) {
            byte[][] child = slip10CKD(k, c, p);
            k = child[0];
            c = child[1];
        }
        return k;
    }

    // ---- SLIP-0010 ed25519 --------------------------------------------------

    private static final byte[] ED25519_SEED = "ed25519 seed".getBytes(StandardCharsets.US_ASCII);

    /**
     * HMAC-SHA512 keyed with the fixed ED25519_SEED string over the BIP39 seed; the left 32 bytes
     * are the master key, the right 32 the chain code.
     */
    private static byte[][] slip10Master(byte[] seed) {
        HMac mac = new HMac(new SHA512Digest());
        mac.init(new KeyParameter(ED25519_SEED));
        mac.update(seed, 0, seed.length);
        byte[] I = new byte[64];
        mac.doFinal(I, 0);
        return new byte[][]{Arrays.copyOfRange(I, 0, 32), Arrays.copyOfRange(I, 32, 64)};
    }

    private static byte[][] slip10CKD(byte[] k, byte[] c, int index) {
        // ed25519 has no public-only derivation: only hardened children.
        byte[] data = new byte[37];
        // Data is 0x00, then the 32-byte parent key, then the index big-endian; for 0x800001F5 the
        // last four bytes are 80 00 01 F5.
        data[0] = 0x00;
        System.arraycopy(k, 0, data, 1, 32);
        data[33] = (byte) (index >>> 24);
        data[34] = (byte) (index >>> 16);
        data[35] = (byte) (index >>> 8);
        data[36] = (byte) index;
        HMac mac = new HMac(new SHA512Digest());
        // The parent chain code is the HMAC key, and the 64-byte output is split into key and
        // chain code the same way as the master.
        mac.init(new KeyParameter(c));
        mac.update(data, 0, data.length);
        byte[] I = new byte[64];
        mac.doFinal(I, 0);
        return new byte[][]{Arrays.copyOfRange(I, 0, 32), Arrays.copyOfRange(I, 32, 64)};
    }

    public static final int HARDENED = 0x80000000;

    // ---- secp256k1 helpers ---------------------------------------------------

    private static final X9ECParameters CURVE =
            ECNamedCurveTable.getByName("secp256k1");

    /**
     * Multiplies the generator by the private scalar; normalize() yields affine coordinates so the
     * 33-byte 0x02/0x03-prefixed encoding can be produced.
     */
    static byte[] compressedPub(BigInteger priv) {
        return CURVE.getG().multiply(priv).normalize().getEncoded(true);
    }

    static byte[] uncompressedPub(BigInteger priv) {
        byte[] enc = CURVE.getG().multiply(priv).normalize().getEncoded(false);
        return Arrays.copyOfRange(enc, 1, enc.length); // drop 0x04 prefix
    }

    // ---- unified derivation for imported / new wallets -----------------------

    /** Derive the public address for any chain at `index`. */
    public static String addressFor(String chainKey, String mnemonic, String passphrase, int index) {
        // Solana derives from the raw seed with ed25519, while the other chains pass the seed to
        // WalletCrypto.derivePrivateKey with their secp256k1 path. A null passphrase is treated as
        // empty, and an unknown chainKey falls back to the EVM path.
        if (KEY_SOL.equals(chainKey)) {
            byte[] seed = WalletCrypto.mnemonicToSeed(mnemonic, passphrase == null ? "" : passphrase);
            return solAddress(seed, index);
        }
        byte[] seed = WalletCrypto.mnemonicToSeed(mnemonic, passphrase == null ? "" : passphrase);
        if (KEY_BTC.equals(chainKey)) return btcAddress(WalletCrypto.derivePrivateKey(seed, btcPath(index)));
        if (KEY_TRON.equals(chainKey)) return tronAddress(WalletCrypto.derivePrivateKey(seed, tronPath(index)));
        return evmAddress(WalletCrypto.derivePrivateKey(seed, evmPath(index)));
    }

    /** Light address-format check per key (TRON checksum, not just shape). */
    public static boolean isValidAddress(String chainKey, String address) {
        if (address == null) return false;
        String a = address.trim();
        if (KEY_BTC.equals(chainKey)) {
            // Native SegWit shape check only; the Bech32 checksum is not verified.
            return a.toLowerCase().startsWith("bc1") && a.length() >= 14 && a.length() <= 74;
        }
        if (KEY_SOL.equals(chainKey)) {
            // Bounds the string length before decoding. The decoded key must be exactly 32 bytes,
            // and any decode exception counts as invalid.
            if (a.length() < 32 || a.length() > 44) return false;
            try { return Base58.decode(a).length == 32; } catch (Exception e) { return false; }
        }
        if (KEY_TRON.equals(chainKey)) {
            // Requires the Base58Check checksum to verify and the payload to be 21 bytes led by
            // 0x41, matching what tronAddress produces.
            if (!a.startsWith("T") || a.length() != 34) return false;
            try {
                byte[] d = Base58.decodeCheck(a);
                return d.length == 21 && (d[0] & 0xFF) == 0x41;
            } catch (Exception e) { return false; }
        }
        // Any other key, EVM included, accepts 0x plus 40 hex digits, with letters in either case.
        return a.matches("^0x[0-9a-fA-F]{40}$");
    }
}
