// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    UUID getUniqueId();

    Location getLocation();

    /**
     * Fires a PlayerTeleportEvent for players; false when it was cancelled.
     */
    boolean teleport(Location location);
}
