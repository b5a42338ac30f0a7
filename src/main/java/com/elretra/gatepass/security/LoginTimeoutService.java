/*
 * Enforces a login deadline per player. start stores an absolute deadline in epoch seconds. A
 * repeating task runs every 20 ticks: it drops players who went offline or authenticated, shows a
 * countdown on the action bar, and calls AuthManager.handleLoginTimeout once the deadline has
 * passed. bind must supply the AuthManager before tick does anything. startTask replaces any
 * running task, and stopTask cancels it and forgets every deadline.
 */
package com.elretra.gatepass.security;

import com.elretra.gatepass.auth.AuthManager;
import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.util.TimeUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class LoginTimeoutService {
    private final Plugin plugin;
    private final ConfigManager configManager;
    /**
     * Player UUID to the epoch second at which login time runs out. A concurrent map allows tick
     * to remove entries while iterating.
     */
    private final Map<UUID, Long> deadlines = new ConcurrentHashMap<>();
    /**
     * Handle of the repeating task, or null when none is running.
     */
    private BukkitTask task;
    private AuthManager authManager;

    public LoginTimeoutService(Plugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public void bind(AuthManager authManager) {
        this.authManager = authManager;
    }

    public void startTask() {
        if (task != null) {
            task.cancel();
        }
        // 20-tick delay and 20-tick period, so the first tick comes one period after starting.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        deadlines.clear();
    }

    public void start(Player player) {
        if (!configManager.config().getBoolean("login-timeout.enabled", true)) {
            return;
        }
        // The configured length is clamped to at least 1 second: 0 or -5 become 1, and a missing
        // value gives 90. Calling start again replaces the earlier deadline.
        long seconds = Math.max(1L, configManager.config().getLong("login-timeout.seconds", 90L));
        deadlines.put(player.getUniqueId(), TimeUtil.nowSeconds() + seconds);
    }

    public void stop(UUID playerId) {
        deadlines.remove(playerId);
    }

    public long remaining(UUID playerId) {
        Long deadline = deadlines.get(playerId);
        if (deadline == null) {
            return 0L;
        }
        // Seconds left, never negative. For example, deadline 1000 and now 970 give 30, while an
        // unknown player or a passed deadline gives 0.
        return Math.max(0L, deadline - TimeUtil.nowSeconds());
    }

    private void tick() {
        if (authManager == null) {
            return;
        }
        // Removing entries from a ConcurrentHashMap during this loop does not throw.
        for (Map.Entry<UUID, Long> entry : deadlines.entrySet()) {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                deadlines.remove(entry.getKey());
                continue;
            }
            if (authManager.isAuthenticated(player)) {
                deadlines.remove(entry.getKey());
                continue;
            }
            long remaining = Math.max(0L, entry.getValue() - TimeUtil.nowSeconds());
            if (configManager.config().getBoolean("ghost-lock.show-actionbar-countdown", true)) {
                player.sendActionBar(Component.text("GatePass locked | Login required | " + remaining + "s left", NamedTextColor.AQUA));
            }
            // The entry is removed before the handler runs, so a player is timed out only once per
            // deadline.
            if (remaining <= 0) {
                deadlines.remove(entry.getKey());
                authManager.handleLoginTimeout(player);
            }
        }
    }
}
