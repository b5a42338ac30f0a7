/*
 * Passes every player quit to AuthManager.handleQuit, so a later rejoin is handled from the start
 * again, as the quit tests check.
 */
package com.elretra.gatepass.listener;

import com.elretra.gatepass.auth.AuthManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class QuitCleanupListener implements Listener {
    private final AuthManager authManager;

    public QuitCleanupListener(AuthManager authManager) {
        this.authManager = authManager;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        authManager.handleQuit(event.getPlayer());
    }
}
