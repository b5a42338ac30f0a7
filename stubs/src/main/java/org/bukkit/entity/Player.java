// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity, CommandSender {
    InetSocketAddress getAddress();

    boolean isOnline();

    boolean isOp();

    boolean isPermissionSet(String name);

    void kick(Component reason);

    boolean isCollidable();

    void setCollidable(boolean collidable);

    boolean isInvisible();

    void setInvisible(boolean invisible);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);
}
