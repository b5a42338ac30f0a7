/*
 * Handles /logout by passing a player sender to AuthManager.logout; all logout behaviour and
 * feedback to the player come from that call. Non-player senders such as the console get the
 * "only-players" message, and any arguments are ignored.
 */
package com.elretra.gatepass.command;

import com.elretra.gatepass.auth.AuthManager;
import com.elretra.gatepass.config.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LogoutCommand implements CommandExecutor {
    private final AuthManager authManager;
    private final MessageManager messages;

    public LogoutCommand(AuthManager authManager, MessageManager messages) {
        this.authManager = authManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true in both branches stops Bukkit from adding the command's usage text.
        if (sender instanceof Player player) {
            authManager.logout(player);
            return true;
        }
        messages.send(sender, "only-players");
        return true;
    }
}
