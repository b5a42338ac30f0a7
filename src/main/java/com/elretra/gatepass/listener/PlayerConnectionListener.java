/*
 * Passes every player join straight to AuthManager.handleJoin, the one entry point here for a
 * newly joined player, and keeps no state of its own.
 */
package com.elretra.gatepass.listener;

import com.elretra.gatepass.auth.AuthManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerConnectionListener implements Listener {
    private final AuthManager authManager;

    public PlayerConnectionListener(AuthManager authManager) {
        this.authManager = authManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        authManager.handleJoin(event.getPlayer());
    }
}
