/*
 * Puts a player into a pre-login "ghost" state and later undoes it. start snapshots the location,
 * collision and invisibility into per-player maps before changing them, according to the
 * ghost-lock config flags. It can also hide the player from others and move them to the auth
 * spawn. end restores whatever was snapshotted and removes the entries, while cleanup only removes
 * them without touching the player. allowedTeleports holds one-shot passes: allowNextTeleport adds
 * one before each teleport made here, and consumeAllowedTeleport reports and removes it in one
 * step.
 */
package com.elretra.gatepass.security;

import com.elretra.gatepass.config.ConfigManager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class GhostLockService {
    private final Plugin plugin;
    private final ConfigManager configManager;
    /**
     * Location at the time start first ran, kept for the optional return teleport in end.
     */
    private final Map<UUID, Location> originalLocations = new ConcurrentHashMap<>();
    /**
     * Collision and invisibility values before start changed them. An entry exists only when that
     * feature was on at start, which is how end knows what to restore.
     */
    private final Map<UUID, Boolean> originalCollision = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> originalInvisibility = new ConcurrentHashMap<>();
    /**
     * UUIDs holding an unclaimed teleport pass. Concurrent sets and maps let these be read and
     * changed outside the thread that calls start and end.
     */
    private final Set<UUID> allowedTeleports = ConcurrentHashMap.newKeySet();

    public GhostLockService(Plugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void start(Player player) {
        if (!configManager.config().getBoolean("ghost-lock.enabled", true)) {
            return;
        }
        UUID id = player.getUniqueId();
        // putIfAbsent keeps the first snapshot if start runs twice, so a second call cannot
        // replace the real location with the auth spawn. The clone keeps the stored value separate
        // from the returned object.
        originalLocations.putIfAbsent(id, player.getLocation().clone());
        if (configManager.config().getBoolean("ghost-lock.disable-collision-before-login", true)) {
            originalCollision.putIfAbsent(id, player.isCollidable());
            player.setCollidable(false);
        }
        if (configManager.config().getBoolean("ghost-lock.invisible-before-login", false)) {
            originalInvisibility.putIfAbsent(id, player.isInvisible());
            player.setInvisible(true);
        }
        if (configManager.config().getBoolean("ghost-lock.hide-from-others", false)) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (!online.getUniqueId().equals(id)) {
                    // Every other online player gets the hide call; the player is not hidden from
                    // themselves.
                    online.hidePlayer(plugin, player);
                }
            }
        }
        if (configManager.config().getBoolean("ghost-lock.teleport-to-auth-spawn", false)) {
            Location spawn = configManager.authSpawn();
            if (spawn != null) {
                // The pass is added before the teleport call, so it already exists when that
                // teleport happens.
                allowNextTeleport(player.getUniqueId());
                player.teleport(spawn);
            }
        }
    }

    public void end(Player player) {
        UUID id = player.getUniqueId();
        // The return teleport happens only when both flags are on. For example, with
        // return-after-login true but teleport-to-auth-spawn false the player was never moved, so
        // the saved location is just dropped.
        if (configManager.config().getBoolean("ghost-lock.return-after-login", true)
                && configManager.config().getBoolean("ghost-lock.teleport-to-auth-spawn", false)) {
            Location original = originalLocations.remove(id);
            if (original != null) {
                allowNextTeleport(id);
                player.teleport(original);
            }
        } else {
            originalLocations.remove(id);
        }
        // A null result means start did not change this setting, so nothing is restored.
        Boolean collision = originalCollision.remove(id);
        if (collision != null) {
            player.setCollidable(collision);
        }
        Boolean invisible = originalInvisibility.remove(id);
        if (invisible != null) {
            player.setInvisible(invisible);
        }
        // The flag is read again here rather than remembered from start. Showing runs for every
        // online player, the player included.
        if (configManager.config().getBoolean("ghost-lock.hide-from-others", false)) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                online.showPlayer(plugin, player);
            }
        }
        // Drops any pass left unclaimed, including the one added for the return teleport above.
        allowedTeleports.remove(id);
    }

    /**
     * For a player whose state should be forgotten without being restored. Their location,
     * collision and visibility are left as they are.
     */
    public void cleanup(Player player) {
        originalLocations.remove(player.getUniqueId());
        originalCollision.remove(player.getUniqueId());
        originalInvisibility.remove(player.getUniqueId());
        allowedTeleports.remove(player.getUniqueId());
    }

    public void allowNextTeleport(UUID id) {
        allowedTeleports.add(id);
    }

    public boolean consumeAllowedTeleport(UUID id) {
        return allowedTeleports.remove(id);
    }
}
