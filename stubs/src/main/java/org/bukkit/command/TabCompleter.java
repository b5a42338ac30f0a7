// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
