// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
