// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

public interface PlayerGameConnection extends PlayerCommonConnection {
    Player getPlayer();
}
