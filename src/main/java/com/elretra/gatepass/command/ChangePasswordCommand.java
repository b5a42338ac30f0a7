/*
 * Handles /changepassword by passing a player sender to AuthManager.openChangePassword, so the
 * change happens in a dialog and never through typed arguments. Any arguments only trigger a
 * yellow notice and are otherwise ignored. Console and other non-player senders get the
 * "only-players" message.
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

public final class ChangePasswordCommand implements CommandExecutor {
    private final AuthManager authManager;
    private final MessageManager messages;

    public ChangePasswordCommand(AuthManager authManager, MessageManager messages) {
        this.authManager = authManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both branches return true, so Bukkit never adds the command's usage text on top of the
        // messages sent here.
        if (sender instanceof Player player) {
            if (args.length > 0) {
                player.sendMessage(Component.text("Use /changepassword to open the secure dialog. Password arguments are ignored.", NamedTextColor.YELLOW));
            }
            authManager.openChangePassword(player);
            return true;
        }
        messages.send(sender, "only-players");
        return true;
    }
}
