/*
 * Grades a login attempt as LOW, MEDIUM or HIGH from the account's lock, failure counts, IP change
 * and session expiry, checking in a fixed order and returning at the first match.
 */
package com.elretra.gatepass.auth;

import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.database.Account;
import com.elretra.gatepass.util.TimeUtil;

public final class AuthRiskService {

    public enum Risk {
        LOW,
        MEDIUM,
        HIGH
    }

    private final ConfigManager configManager;

    public AuthRiskService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public Risk assess(Account account, String currentIpHash, boolean sessionValid) {
        if (!configManager.config().getBoolean("risk-shield.enabled", true)) {
            return Risk.LOW;
        }

        long now = TimeUtil.nowSeconds();
        if (account.lockedUntil() > now) {
            return Risk.HIGH;
        }

        // With a limit of 5, an account at 5 failures is HIGH even after its lock has expired.
        if (account.failedAttempts() >= configManager.maxFailedAttempts()) {
            return Risk.HIGH;
        }

        if (account.recoveryFailedAttempts() > 0) {
            return Risk.MEDIUM;
        }

        // Skipped when either IP hash is null, so an account with no stored IP is not flagged.
        if (configManager.config().getBoolean("risk-shield.force-login-on-new-ip", true)
                && account.lastIpHash() != null
                && currentIpHash != null
                && !account.lastIpHash().equals(currentIpHash)) {
            return Risk.MEDIUM;
        }

        // Only a session that existed and expired counts; an expiry of 0 falls through to LOW.
        if (!sessionValid && account.sessionExpiresAt() > 0 && account.sessionExpiresAt() <= now) {
            return Risk.MEDIUM;
        }

        return Risk.LOW;
    }
}
