// Stand-in for a Paper server's player (not Paper itself): what GatePass calls on a player, printed
// as the player would see it; see README.md.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final ConsoleServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private final boolean op;
    private final Map<String, Boolean> permissions;
    private final Set<String> hiddenFrom = new TreeSet<>();
    private volatile boolean online = true;
    private volatile Location location;
    private boolean collidable = true;
    private boolean invisible;
    private volatile Dialog openDialog;

    StandInPlayer(ConsoleServer server, String name, UUID id, String ip, boolean op, Location location, Map<String, Boolean> permissions) {
        this.server = server;
        this.permissions = permissions;
        this.name = name;
        this.id = id;
        this.op = op;
        this.location = location;
        try {
            // The port is fixed at 25565 in this stub, whereas a real server returns the client's
            // remote socket address, with the port the client connected from.
            this.address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException("Not an IP address: " + ip, ex);
        }
    }

    void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    void setOffline() {
        online = false;
    }

    void moveTo(Location to) {
        location = to;
    }

    Dialog openDialog() {
        return openDialog;
    }

    @Override
    public void closeDialog() {
        openDialog = null;
    }

    String status() {
        return location + " collidable=" + collidable + " invisible=" + invisible + " hiddenFrom=" + hiddenFrom
                + " op=" + op + " online=" + online;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.defaultPermission(node, op);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean teleport(Location to) {
        // The stub moves the player to the given location even if a listener changed the event's
        // destination; Bukkit teleports to the event's getTo() instead.
        if (server.fire(new PlayerTeleportEvent(this, location, to)).isCancelled()) {
            server.out("[" + name + "] teleport cancelled");
            return false;
        }
        location = to;
        server.out("[" + name + " teleported] " + to);
        return true;
    }

    @Override
    public void kick(Component reason) {
        server.out("[" + name + " kicked] " + ConsoleServer.plain(reason));
        server.quit(this);
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * After this, this player no longer sees the other one.
     */
    @Override
    public void hidePlayer(Plugin plugin, Player other) {
        ((StandInPlayer) other).hiddenFrom.add(name);
    }

    /**
     * This stub ignores the plugin argument, so a showPlayer from any plugin undoes every hide;
     * Bukkit tracks hides per plugin and shows the player again only once no plugin still hides
     * them.
     */
    @Override
    public void showPlayer(Plugin plugin, Player other) {
        ((StandInPlayer) other).hiddenFrom.remove(name);
    }

    @Override
    public void sendMessage(Component message) {
        server.out("[" + name + "] " + ConsoleServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.out("[" + name + " actionbar] " + ConsoleServer.plain(message));
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        Dialog dialog = (Dialog) dialogLike;
        openDialog = dialog;
        StringBuilder shown = new StringBuilder("[" + name + " dialog] " + ConsoleServer.plain(dialog.base().title()));
        for (DialogBody body : dialog.base().body()) {
            shown.append("\n  | ").append(ConsoleServer.plain(body.contents()));
        }
        for (DialogInput input : dialog.base().inputs()) {
            shown.append("\n  input ").append(input.key()).append(" \"").append(ConsoleServer.plain(input.label())).append('"');
        }
        for (ActionButton button : dialog.type().buttons()) {
            shown.append("\n  button ").append(button.action().id().asString())
                    .append(" \"").append(ConsoleServer.plain(button.label())).append('"');
        }
        server.out(shown.toString());
    }
}
