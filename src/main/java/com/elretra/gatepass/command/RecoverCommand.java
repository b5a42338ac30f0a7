/*
 * Handles /recover by passing a player sender to AuthManager.openRecover, so recovery keys are
 * entered in a dialog and never as command arguments. Typed arguments only trigger a yellow notice
 * and are otherwise ignored. Non-player senders get the "only-players" message.
 */
package com.elretra.gatepass.command;

import com.elretra.gatepass.auth.AuthManager;
import com.elretra.gatepass.config.MessageManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RecoverCommand implements CommandExecutor {
    private final AuthManager authManager;
    private final MessageManager messages;

    public RecoverCommand(AuthManager authManager, MessageManager messages) {
        this.authManager = authManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both paths return true, so Bukkit never adds its usage message; the notice is sent
        // before the dialog call.
        if (sender instanceof Player player) {
            if (args.length > 0) {
                player.sendMessage(Component.text("Use /recover to open the recovery dialog. Recovery keys in commands are ignored.", NamedTextColor.YELLOW));
            }
            authManager.openRecover(player);
            return true;
        }
        messages.send(sender, "only-players");
        return true;
    }
}
