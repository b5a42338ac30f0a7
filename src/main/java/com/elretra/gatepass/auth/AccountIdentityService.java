/*
 * Maps a player to the account key for the configured identity mode, prefixing the key so NAME and
 * UUID keys never collide.
 */
package com.elretra.gatepass.auth;

import com.elretra.gatepass.config.ConfigManager;

import java.util.Locale;

import org.bukkit.entity.Player;

public final class AccountIdentityService {

    private final ConfigManager configManager;

    public AccountIdentityService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Only exactly "NAME" selects names; any other value falls back to UUID. Names are lowercased
     * with Locale.ROOT, so Steve and steve share a key.
     */
    public String identityKey(Player player) {
        return switch (configManager.identityMode()) {
            case "NAME" -> "name:" + player.getName().toLowerCase(Locale.ROOT);
            default -> "uuid:" + player.getUniqueId();
        };
    }

    public String mode() {
        return configManager.identityMode();
    }
}
