/*
 * Cancels the actions that would let a player who is not authenticated change anything, while head
 * turning and movement inside one block stay free. Each handler asks AuthManager through locked,
 * so the listener keeps no per-player state of its own. A teleport passes only when
 * GhostLockService still holds a one-shot permit for that player. Chat and refused commands also
 * send the login-required message and ask AuthManager to bring the dialog back, with chat first
 * moving to the main thread through SchedulerUtil.
 */
package com.elretra.gatepass.listener;

import com.elretra.gatepass.auth.AuthManager;
import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.config.MessageManager;
import com.elretra.gatepass.security.GhostLockService;
import com.elretra.gatepass.util.SchedulerUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds a player who is not authenticated: no block movement, teleport, chat, command outside
 * commands.allowed-before-login, block change, interaction, item drop or damage taken.
 */
public final class AuthProtectionListener implements Listener {
    /**
     * All four collaborators come from the constructor and are only read from here on.
     */
    private final AuthManager authManager;
    private final ConfigManager configManager;
    private final MessageManager messages;
    private final GhostLockService ghostLockService;

    public AuthProtectionListener(AuthManager authManager, ConfigManager configManager, MessageManager messages, GhostLockService ghostLockService) {
        this.authManager = authManager;
        this.configManager = configManager;
        this.messages = messages;
        this.ghostLockService = ghostLockService;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Turning the head keeps the block position, so looking around stays possible.
        if (event.hasChangedBlock() && locked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // GhostLockService grants a one-shot permit before each teleport it starts.
        Player player = event.getPlayer();
        // The && stops before consumeAllowedTeleport for an authenticated player, so that player's
        // teleports never use up a permit.
        if (locked(player) && !ghostLockService.consumeAllowedTeleport(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (locked(player)) {
            event.setCancelled(true);
            // Chat arrives off the main thread, and the dialog handling belongs on it.
            SchedulerUtil.main(JavaPlugin.getProvidingPlugin(getClass()), () -> remind(player));
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Takes the first word after the leading slash and lower-cases it, so "/Spawn here" gives
        // "spawn". A namespaced form such as "minecraft:spawn" is compared whole, as written.
        String name = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // An authenticated player's commands are never touched here; only a locked player's
        // command name is looked up in the configured list.
        if (locked(player) && !configManager.allowedCommandsBeforeLogin().contains(name)) {
            event.setCancelled(true);
            remind(player);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (locked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (locked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (locked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (locked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // The pattern match both checks that the victim is a player and binds it for the lock
        // test.
        if (event.getEntity() instanceof Player player && locked(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * The one test every handler uses, so a change here changes all of them at once.
     */
    private boolean locked(Player player) {
        return !authManager.isAuthenticated(player);
    }

    /**
     * A player who can chat or type has no dialog open, so the dialog is brought back.
     */
    private void remind(Player player) {
        messages.send(player, "login-required");
        // A reminder is handled the same way AuthManager handles a dialog the player closed.
        authManager.handleUnexpectedClose(player);
    }
}
