/*
 * Checks that generated recovery keys have the form GP- followed by three dash-separated groups of
 * four characters. It also checks how verify treats variants of a key against the key's own hash,
 * and that the fingerprint ignores case and leading spaces.
 */
package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elretra.gatepass.auth.BCryptPasswordHasher;
import com.elretra.gatepass.auth.RecoveryKeyService;
import com.elretra.gatepass.config.ConfigManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryKeyServiceTest {
    @TempDir
    Path folder;

    @Test
    void keysMatchWhateverTheirCaseAndSurroundingSpaces() throws Exception {
        ConfigManager config = TestServer.config(folder);
        RecoveryKeyService keys = new RecoveryKeyService(config, new BCryptPasswordHasher(config));
        String raw = keys.generateRawKey();
        // The character class leaves out I, O, 0 and 1; raw is passed as the message so a failing
        // key shows up in the report.
        assertTrue(raw.matches("GP-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}"), raw);

        String hash = keys.hash(raw);
        // Lowercasing and padding with spaces must still verify, so input is trimmed and
        // case-folded before comparison.
        assertTrue(keys.verify("  " + raw.toLowerCase() + " ", hash));
        // With its dashes removed the key must be rejected, so the dashes are part of what is
        // compared.
        assertFalse(keys.verify(raw.replace("-", ""), hash));
        // Null input must give false rather than throw.
        assertFalse(keys.verify(null, hash));
        assertEquals(keys.fingerprint(raw), keys.fingerprint(" " + raw.toLowerCase()));
    }
}
