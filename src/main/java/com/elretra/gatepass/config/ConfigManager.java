/*
 * Reads plugin settings from the main config with built-in defaults, copies bundled resource files
 * into the data folder on first run, and keeps a per-server secret in its own file. load() must
 * run before anything else: it writes the default files, reloads the configuration from disk and
 * fills the secret, which stays null until then. The getters call plugin.getConfig() on each call,
 * so a reload takes effect without rebuilding this object, and several clamp numbers to a lower or
 * upper bound.
 */
package com.elretra.gatepass.config;

import com.elretra.gatepass.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Set only by load(); null before it has run.
     */
    private String serverSecret;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Default files are written first, so reloadConfig() then reads what is on disk, including
        // a freshly copied config.yml.
        plugin.saveDefaultConfig();
        saveIfMissing("messages.yml");
        saveIfMissing("seals.yml");
        saveIfMissing("weak-passwords.txt");
        plugin.reloadConfig();
        this.serverSecret = loadOrCreateSecret();
    }

    public FileConfiguration config() {
        return plugin.getConfig();
    }

    public boolean debug() {
        return config().getBoolean("settings.debug", false);
    }

    public String identityMode() {
        // Tries the newer key first, then the older settings.account-identity key, then "UUID".
        // The result is upper-cased with the root locale, so "uuid" in the file yields "UUID".
        String mode = config().getString("account.identity-mode", config().getString("settings.account-identity", "UUID"));
        return mode == null ? "UUID" : mode.toUpperCase(Locale.ROOT);
    }

    public boolean allowOfflineNameIdentity() {
        return config().getBoolean("account.allow-name-identity-for-offline-mode", config().getBoolean("settings.allow-offline-mode-name-identity", false));
    }

    public int passwordMinLength() {
        return config().getInt("password.min-length", 6);
    }

    public int passwordMaxLength() {
        return config().getInt("password.max-length", 64);
    }

    public int bcryptCost() {
        // Clamped to the range 8 to 16: a configured 4 gives 8, 20 gives 16, and a missing key
        // gives 12.
        return Math.max(8, Math.min(16, config().getInt("password.bcrypt-cost", 12)));
    }

    public int maxFailedAttempts() {
        // Floored at 1, so 0 or a negative value becomes 1.
        return Math.max(1, config().getInt("risk-shield.max-failed-attempts", 5));
    }

    public long lockoutSeconds() {
        return Math.max(1L, config().getLong("risk-shield.lockout-seconds", 300L));
    }

    public boolean sessionsEnabled() {
        return config().getBoolean("sessions.enabled", true);
    }

    public boolean requireLoginForOps() {
        return config().getBoolean("security.require-login-for-ops", true);
    }

    public boolean logIgnoredBypassPermissions() {
        return config().getBoolean("security.log-ignored-bypass-permissions", true);
    }

    public long sessionDurationSeconds() {
        // The config value is in minutes, floored at 1, then converted to seconds: the default 30
        // gives 1800, and 0 gives 60.
        return Math.max(1L, config().getLong("sessions.duration-minutes", 30L)) * 60L;
    }

    public String sqliteFileName() {
        return config().getString("database.sqlite-file", "accounts.db");
    }

    public List<String> allowedCommandsBeforeLogin() {
        return config().getStringList("commands.allowed-before-login");
    }

    public String serverSecret() {
        return serverSecret;
    }

    public Location authSpawn() {
        String worldName = config().getString("ghost-lock.auth-spawn.world", "world");
        World world = plugin.getServer().getWorld(worldName);
        // Returns null when the named world is not loaded, so callers must check the result before
        // using the location.
        if (world == null) {
            return null;
        }
        return new Location(
                world,
                config().getDouble("ghost-lock.auth-spawn.x", 0.5D),
                config().getDouble("ghost-lock.auth-spawn.y", 64.0D),
                config().getDouble("ghost-lock.auth-spawn.z", 0.5D),
                (float) config().getDouble("ghost-lock.auth-spawn.yaw", 0.0D),
                (float) config().getDouble("ghost-lock.auth-spawn.pitch", 0.0D)
        );
    }

    private void saveIfMissing(String resource) {
        File target = new File(plugin.getDataFolder(), resource);
        // The existence check leaves files an admin has edited alone; the bundled default is
        // copied only when nothing is there yet.
        if (!target.exists()) {
            plugin.saveResource(resource, false);
        }
    }

    private String loadOrCreateSecret() {
        File secretFile = new File(plugin.getDataFolder(), "server-secret.key");
        try {
            if (secretFile.exists()) {
                // Trimmed, so a trailing newline added by an editor does not change the secret.
                String existing = Files.readString(secretFile.toPath(), StandardCharsets.UTF_8).trim();
                if (!existing.isBlank()) {
                    return existing;
                }
            }
            // Reached when the file is missing or blank; the new value is written back so later
            // starts reuse it.
            String generated = HashUtil.randomBase64(32);
            Files.createDirectories(secretFile.toPath().getParent());
            Files.writeString(secretFile.toPath(), generated, StandardCharsets.UTF_8);
            return generated;
        } catch (IOException ex) {
            // Rethrown unchecked, so load() fails outright instead of leaving the secret null.
            throw new IllegalStateException("Unable to load GatePass server secret", ex);
        }
    }
}
