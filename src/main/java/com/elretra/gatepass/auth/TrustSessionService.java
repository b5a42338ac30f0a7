/*
 * Issues and checks remember-me sessions: create derives an HMAC over identity key, optional name,
 * IP hash and expiry, and isValid recomputes that HMAC from the stored account and compares it in
 * constant time. ipHash supplies the IP digests both sides use.
 */
package com.elretra.gatepass.auth;

import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.database.Account;
import com.elretra.gatepass.util.HashUtil;
import com.elretra.gatepass.util.TimeUtil;

import org.bukkit.entity.Player;

public final class TrustSessionService {

    public record Session(String hash, long expiresAt) {
    }

    private final ConfigManager configManager;

    public TrustSessionService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public Session create(Account account, String username, String ipHash) {
        long expires = TimeUtil.nowSeconds() + configManager.sessionDurationSeconds();
        String hash = sessionHash(account.identityKey(), username, ipHash, expires);
        return new Session(hash, expires);
    }

    public boolean isValid(Account account, Player player, String ipHash) {
        if (!configManager.sessionsEnabled()) {
            return false;
        }

        if (account.sessionHash() == null || account.sessionExpiresAt() <= TimeUtil.nowSeconds()) {
            return false;
        }

        if (configManager.config().getBoolean("sessions.bind-to-ip", true)
                && (ipHash == null || !ipHash.equals(account.lastIpHash()))) {
            return false;
        }

        // Built from account.lastIpHash, not the caller's ipHash, so a session verifies only if
        // the IP hash given to create is the one stored as lastIpHash; the stored expiry is part
        // of the material, so editing it alone breaks the match.
        String expected = sessionHash(
                account.identityKey(),
                player.getName(),
                account.lastIpHash(),
                account.sessionExpiresAt()
        );

        return HashUtil.constantTimeEquals(expected, account.sessionHash());
    }

    public String ipHash(String ipAddress) {
        // A null address hashes as "unknown", so every such player shares one IP hash.
        return HashUtil.hmacSha256(configManager.serverSecret(), ipAddress == null ? "unknown" : ipAddress);
    }

    private String sessionHash(String identityKey, String username, String ipHash, long expires) {
        // Toggling bind-to-name or changing the server secret changes the material, so every
        // existing session stops verifying.
        String namePart = configManager.config().getBoolean("sessions.bind-to-name", false) ? username : "";
        String material = identityKey + "|" + namePart + "|" + (ipHash == null ? "" : ipHash) + "|" + expires;
        return HashUtil.hmacSha256(configManager.serverSecret(), material);
    }
}
