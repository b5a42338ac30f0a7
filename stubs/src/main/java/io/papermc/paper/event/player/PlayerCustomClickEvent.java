// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;

/**
 * Only carries the click's id, connection and typed responses, exactly as the constructor received
 * them.
 */
public class PlayerCustomClickEvent extends Event {
    private final Key identifier;
    private final PlayerCommonConnection connection;
    private final DialogResponseView responses;

    public PlayerCustomClickEvent(Key identifier, PlayerCommonConnection connection, DialogResponseView responses) {
        this.identifier = identifier;
        this.connection = connection;
        this.responses = responses;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }

    public DialogResponseView getDialogResponseView() {
        return responses;
    }
}
