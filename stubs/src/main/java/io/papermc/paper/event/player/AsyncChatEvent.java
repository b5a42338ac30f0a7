// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Stand-in: fired on the main thread, where Paper fires it on a chat thread.
 */
public class AsyncChatEvent extends PlayerEvent {
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }
}
