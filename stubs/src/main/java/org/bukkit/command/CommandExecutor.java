// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
