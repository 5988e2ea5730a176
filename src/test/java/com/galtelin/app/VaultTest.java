/*
 * Checks that Vault returns a sealed payload only under the password that sealed it, and that
 * checkStrength returns null for an acceptable PIN and non-null for weak ones.
 */
package com.galtelin.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class VaultTest {
    @Test
    public void sealOpensOnlyWithSamePassword() throws Exception {
        String blob = Vault.seal("258146".toCharArray(), "{\"wallets\":[]}");
        assertEquals("{\"wallets\":[]}", Vault.open("258146".toCharArray(), blob));
        assertThrows(Vault.WrongPassword.class, () -> Vault.open("258147".toCharArray(), blob));
    }

    @Test
    public void strengthRejectsWeakAcceptsPin() {
        // Five digits, a repeated digit and a descending run are each rejected; 258146 passes.
        assertNotNull(Vault.checkStrength("12345".toCharArray()));
        assertNotNull(Vault.checkStrength("888888".toCharArray()));
        assertNotNull(Vault.checkStrength("654321".toCharArray()));
        assertNull(Vault.checkStrength("258146".toCharArray()));
    }
}
