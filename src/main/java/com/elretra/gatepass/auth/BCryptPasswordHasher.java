/*
 * Hashes and checks passwords with jBCrypt, using the configured cost for each new salt.
 */
package com.elretra.gatepass.auth;

import com.elretra.gatepass.config.ConfigManager;
import org.mindrot.jbcrypt.BCrypt;

public final class BCryptPasswordHasher implements PasswordHasher {

    private final ConfigManager configManager;

    public BCryptPasswordHasher(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public String hash(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt(configManager.bcryptCost()));
    }

    @Override
    public boolean verify(String password, String hash) {
        if (password == null || hash == null || hash.isBlank()) {
            return false;
        }

        // checkpw throws IllegalArgumentException on a malformed stored hash; mapping it to false
        // makes a corrupt record fail the check instead of throwing.
        try {
            return BCrypt.checkpw(password, hash);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
