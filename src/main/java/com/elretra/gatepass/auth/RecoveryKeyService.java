/*
 * Generates recovery keys from a format pattern and stores and checks them through the shared
 * password hasher, normalising input first so the case and surrounding spaces a player types do
 * not matter. fingerprint gives a keyed, repeatable digest of the same normalised key.
 */
package com.elretra.gatepass.auth;

import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.util.HashUtil;

import java.security.SecureRandom;

public final class RecoveryKeyService {

    /**
     * 32 characters, leaving out I, O, 0 and 1.
     */
    private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private final ConfigManager configManager;
    private final PasswordHasher passwordHasher;
    private final SecureRandom random = new SecureRandom();

    public RecoveryKeyService(ConfigManager configManager, PasswordHasher passwordHasher) {
        this.configManager = configManager;
        this.passwordHasher = passwordHasher;
    }

    public boolean enabled() {
        return configManager.config().getBoolean("recovery.enabled", true);
    }

    public String generateRawKey() {
        String format = configManager.config().getString("recovery.key-format", "GP-XXXX-XXXX-XXXX");
        StringBuilder builder = new StringBuilder();
        // Each X becomes a random character and anything else is copied: the default format yields
        // 12 random characters, 32^12 = 2^60 combinations.
        for (char ch : format.toCharArray()) {
            if (ch == 'X') {
                builder.append(ALPHABET[random.nextInt(ALPHABET.length)]);
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    public String hash(String rawRecoveryKey) {
        return passwordHasher.hash(normalize(rawRecoveryKey));
    }

    public boolean verify(String rawRecoveryKey, String recoveryHash) {
        return passwordHasher.verify(normalize(rawRecoveryKey), recoveryHash);
    }

    /**
     * hash, verify and fingerprint all pass through here, so " gp-ab12 " and "GP-AB12" match; null
     * is treated as empty.
     */
    public String normalize(String rawRecoveryKey) {
        return rawRecoveryKey == null ? "" : rawRecoveryKey.trim().toUpperCase();
    }

    /**
     * Unlike hash, this gives the same value for the same key every time; changing the server
     * secret changes it.
     */
    public String fingerprint(String rawRecoveryKey) {
        return HashUtil.hmacSha256(configManager.serverSecret(), normalize(rawRecoveryKey));
    }
}
