/*
 * Pins the wallet's crypto primitives to fixed expected values: BIP-39 seeds and mnemonic
 * validation, BIP-44 EVM address derivation, Keccak-256, hex parsing, signed transaction bytes and
 * signer recovery. The English word list must be loaded first, and the class-level setup loads it
 * once for all tests.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalletCryptoTest {
    /**
     * Eleven "abandon" plus "about" form a valid 12-word mnemonic whose checksum matches.
     */
    private static final String ABOUT =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    @BeforeClass
    public static void words() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        try (InputStream in = new FileInputStream("src/main/assets/bip39_en.txt")) {
            WalletCrypto.loadWordList(in);
        }
    }

    @Test
    public void bip39SeedMatchesTrezorVector() {
        assertEquals("c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04",
                WalletCrypto.toHex(WalletCrypto.mnemonicToSeed(ABOUT, "TREZOR")));
    }

    @Test
    public void validateChecksWordsAndChecksum() {
        // Leading, trailing and newline-padded spaces must all be tolerated.
        assertTrue(WalletCrypto.validateMnemonic("  " + ABOUT.replace(" ", " \n ") + " "));
        // Twelve "abandon" fails only the checksum, "aboutx" fails the word lookup, and null gives
        // false rather than an exception.
        assertFalse(WalletCrypto.validateMnemonic(ABOUT.replace("about", "abandon")));
        assertFalse(WalletCrypto.validateMnemonic(ABOUT.replace("about", "aboutx")));
        assertFalse(WalletCrypto.validateMnemonic(null));
        String m = WalletCrypto.generateMnemonic(256);
        // 256 bits of entropy plus an 8-bit checksum make 264 bits, and split into 11-bit words
        // that gives 24.
        assertEquals(24, m.split(" ").length);
        assertTrue(WalletCrypto.validateMnemonic(m));
    }

    @Test
    public void bip44EvmAddress() {
        byte[] seed = WalletCrypto.mnemonicToSeed(ABOUT, "");
        // The expected address is mixed-case, so the case-sensitive comparison also checks the
        // checksum casing.
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94",
                Multichain.evmAddress(WalletCrypto.derivePrivateKey(seed, Multichain.evmPath(0))));
    }

    @Test
    public void keccakIsEthereumKeccak() {
        // An empty input tells Keccak-256 apart from SHA3-256, whose different padding gives
        // another digest.
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470",
                WalletCrypto.toHex(WalletCrypto.keccak256(new byte[0])));
    }

    @Test
    public void hexAcceptsPrefixAndRejectsJunk() {
        assertArrayEquals(new byte[]{(byte) 0xf2, 0x42}, WalletCrypto.fromHex("0xF242"));
        assertThrows(IllegalArgumentException.class, () -> WalletCrypto.fromHex("0xzz"));
    }

    @Test
    public void signsEip155SpecTransaction() {
        // The key is 32 bytes of 0x46, the recipient 20 bytes of 0x35 and the value 10^18 wei.
        BigInteger priv = new BigInteger("46".repeat(32), 16);
        byte[] raw = WalletCrypto.signEthTx(priv, 1, BigInteger.valueOf(9), new BigInteger("20000000000"), 21000,
                WalletCrypto.fromHex("0x" + "35".repeat(20)), new BigInteger("1000000000000000000"), null);
        assertEquals("f86c098504a817c800825208943535353535353535353535353535353535353535880de0b6b3a76400008025a028ef61340bd939bc2195fe537567866003e1a15d3c71ff63e1590620aa636276a067cbe9d8997f761aecb703304b3800ccf555c9f3dc64214b297fb1966a3b6d83",
                WalletCrypto.toHex(raw));
    }

    @Test
    public void recoversSignerOfSecpSignature() {
        BigInteger priv = new BigInteger("46".repeat(32), 16);
        byte[] hash = WalletCrypto.keccak256("BTMS1|1|0x0|0||0|2/3".getBytes(StandardCharsets.UTF_8));
        SecpSign.Sig sig = SecpSign.sign(priv, hash);
        String addr = WalletCrypto.privateKeyToAddress(priv);
        assertEquals("0x9d8A62f656a8d1615C1294fd71e9CFb3E4855A4F", addr);
        assertEquals(addr, WalletCrypto.recoverAddress(hash, sig.r, sig.s, sig.recId));
        // Flipping the recovery id between 0 and 1 must recover a different address, which proves
        // the id matters.
        assertNotEquals(addr, WalletCrypto.recoverAddress(hash, sig.r, sig.s, 1 - sig.recId));
    }
}
