/*
 * Implements /gatepass for administrators, covering command routing and tab completion. onCommand
 * sends the first argument to one handler per subcommand, and each handler checks its own
 * gatepass.admin.* permission and argument count first. Most handlers then build a
 * CompletableFuture chain: findAccount, then an optional save or delete through
 * authManager.database(), then whenComplete. That callback is wrapped in SchedulerUtil.main before
 * it touches players or sends messages. A missing account travels down the chain as null, not as
 * an exception, and becomes "admin-player-not-found".
 */
package com.elretra.gatepass.command;

import com.elretra.gatepass.auth.AuthManager;
import com.elretra.gatepass.config.MessageManager;
import com.elretra.gatepass.database.Account;
import com.elretra.gatepass.security.SecuritySeal;
import com.elretra.gatepass.security.SecuritySealService;
import com.elretra.gatepass.util.ComponentUtil;
import com.elretra.gatepass.util.SchedulerUtil;
import com.elretra.gatepass.util.TimeUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class GatePassAdminCommand implements CommandExecutor, TabCompleter {
    /**
     * These names drive first-argument completion and needsPlayer; the switch in onCommand is a
     * separate list, so a new subcommand has to be added to both.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "reload", "resetpassword", "unregister", "info",
            "regenerateseal", "forcerecovery", "forceopen", "lock", "unlock"
    );
    /**
     * Formats epoch-second timestamps in the JVM's default zone with the zone abbreviation
     * appended, for the info output.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(ZoneId.systemDefault());

    private final Plugin plugin;
    private final AuthManager authManager;
    private final MessageManager messages;
    private final SecuritySealService securitySealService;
    /**
     * Supplied by the constructor's caller and run by reload as is; what actually gets reloaded is
     * decided outside this class.
     */
    private final Runnable reloadHook;

    public GatePassAdminCommand(Plugin plugin, AuthManager authManager, MessageManager messages, SecuritySealService securitySealService, Runnable reloadHook) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.messages = messages;
        this.securitySealService = securitySealService;
        this.reloadHook = reloadHook;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, or "help" in any case, the usage list is shown; an unrecognised
        // subcommand reaches the same list through the default branch. Lowercasing with
        // Locale.ROOT keeps matching independent of the server locale's casing rules.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> reload(sender);
            case "resetpassword" -> resetPassword(sender, args);
            case "unregister" -> unregister(sender, args);
            case "info" -> info(sender, args);
            case "regenerateseal" -> regenerateSeal(sender, args);
            case "forcerecovery" -> forceRecovery(sender, args);
            case "forceopen" -> forceOpen(sender, args);
            case "lock" -> lock(sender, args);
            case "unlock" -> unlock(sender, args);
            default -> sendHelp(sender);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is matched by prefix, so "un" offers unregister and unlock. The
        // second argument offers only online player names, although findAccount can also resolve
        // offline players by username.
        if (args.length == 1) {
            return SUBCOMMANDS.stream().filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && needsPlayer(args[0])) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    private void reload(CommandSender sender) {
        if (!permission(sender, "gatepass.admin.reload")) {
            return;
        }
        reloadHook.run();
        messages.send(sender, "admin-reload-success");
    }

    private void resetPassword(CommandSender sender, String[] args) {
        // requireArgs returns true when arguments are missing, so this reads as "stop if
        // unauthorised or too few arguments". Because the permission check runs first, a sender
        // without permission sees only the no-permission message.
        if (!permission(sender, "gatepass.admin.resetpassword") || requireArgs(sender, args, 2)) {
            return;
        }
        // Resolves to the Account after its row is deleted by identity key, or to null when
        // nothing matched. A failure in the lookup or the delete skips ahead to whenComplete with
        // a non-null throwable.
        findAccount(args[1]).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            return authManager.database().deleteByIdentity(optional.get().identityKey())
                    .thenApply(ignored -> optional.get());
        }).whenComplete((account, throwable) -> SchedulerUtil.main(plugin, () -> {
            if (throwable != null) {
                messages.send(sender, "database-error");
                return;
            }
            if (account == null) {
                messages.send(sender, "admin-player-not-found", "player", args[1]);
                return;
            }
            // Only an online target is passed to forceOpen after the deletion; an offline player
            // is affected only in storage.
            Player target = plugin.getServer().getPlayerExact(args[1]);
            if (target != null) {
                authManager.forceOpen(target);
            }
            messages.send(sender, "admin-reset-success", "player", args[1]);
        }));
    }

    private void unregister(CommandSender sender, String[] args) {
        if (!permission(sender, "gatepass.admin.unregister") || requireArgs(sender, args, 2)) {
            return;
        }
        // Follows the same lookup, delete-by-identity and forceOpen sequence as resetPassword;
        // only the permission node and success message key differ.
        findAccount(args[1]).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            return authManager.database().deleteByIdentity(optional.get().identityKey())
                    .thenApply(ignored -> optional.get());
        }).whenComplete((account, throwable) -> SchedulerUtil.main(plugin, () -> {
            if (throwable != null) {
                messages.send(sender, "database-error");
                return;
            }
            if (account == null) {
                messages.send(sender, "admin-player-not-found", "player", args[1]);
                return;
            }
            Player target = plugin.getServer().getPlayerExact(args[1]);
            if (target != null) {
                authManager.forceOpen(target);
            }
            messages.send(sender, "admin-unregister-success", "player", args[1]);
        }));
    }

    private void info(CommandSender sender, String[] args) {
        if (!permission(sender, "gatepass.admin.info") || requireArgs(sender, args, 2)) {
            return;
        }
        // Read-only, so there is no thenCompose stage and the Optional from findAccount reaches
        // the callback directly.
        findAccount(args[1]).whenComplete((optional, throwable) -> SchedulerUtil.main(plugin, () -> {
            if (throwable != null) {
                messages.send(sender, "database-error");
                return;
            }
            if (optional.isEmpty()) {
                messages.send(sender, "admin-player-not-found", "player", args[1]);
                return;
            }
            Account account = optional.get();
            // The header shows the stored username, while the other messages in this class repeat
            // the name as typed in args[1].
            sender.sendMessage(messages.message("admin-info-header", Map.of("player", account.username())));
            line(sender, "registered", "yes");
            line(sender, "identity", account.identityKey());
            line(sender, "last login", formatTime(account.lastLoginAt()));
            // A lockedUntil at or before now, including 0, shows as "not locked" instead of a past
            // time. An active session requires sessionExpiresAt to be strictly later than now.
            line(sender, "locked until", account.lockedUntil() <= TimeUtil.nowSeconds() ? "not locked" : formatTime(account.lockedUntil()));
            line(sender, "failed attempts", Integer.toString(account.failedAttempts()));
            line(sender, "session active", account.sessionExpiresAt() > TimeUtil.nowSeconds() ? "yes" : "no");
            line(sender, "security seal", account.sealDisplay());
        }));
    }

    private void regenerateSeal(CommandSender sender, String[] args) {
        if (!permission(sender, "gatepass.admin.regenerateseal") || requireArgs(sender, args, 2)) {
            return;
        }
        findAccount(args[1]).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            // A new seal replaces colour and icon together and updatedAt is set to now. The built
            // copy is both what save writes and what the chain yields to the callback.
            SecuritySeal seal = securitySealService.generate();
            Account updated = optional.get().toBuilder()
                    .sealColor(seal.color())
                    .sealIcon(seal.icon())
                    .updatedAt(TimeUtil.nowSeconds())
                    .build();
            return authManager.database().save(updated).thenApply(ignored -> updated);
        }).whenComplete((account, throwable) -> SchedulerUtil.main(plugin, () -> {
            if (throwable != null) {
                messages.send(sender, "database-error");
                return;
            }
            if (account == null) {
                messages.send(sender, "admin-player-not-found", "player", args[1]);
                return;
            }
            messages.send(sender, "admin-regenerate-seal-success", "player", args[1]);
        }));
    }

    private void forceRecovery(CommandSender sender, String[] args) {
        if (!permission(sender, "gatepass.admin.forcerecovery") || requireArgs(sender, args, 2)) {
            return;
        }
        // The player must be online, because forceRecovery takes a Player and there is no offline
        // lookup. No success message is sent here; the sender is passed along to forceRecovery
        // instead.
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "admin-player-not-found", "player", args[1]);
            return;
        }
        authManager.forceRecovery(sender, target);
    }

    private void forceOpen(CommandSender sender, String[] args) {
        if (!permission(sender, "gatepass.admin.forceopen") || requireArgs(sender, args, 2)) {
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "admin-player-not-found", "player", args[1]);
            return;
        }
        authManager.forceOpen(target);
        // Uses target.getName() rather than the typed argument, so the reply shows the player's
        // name as the server reports it.
        messages.send(sender, "admin-forceopen-success", "player", target.getName());
    }

    private void lock(CommandSender sender, String[] args) {
        if (!permission(sender, "gatepass.admin.lock") || requireArgs(sender, args, 3)) {
            return;
        }
        // The duration is parsed before any database work. A non-numeric value such as "ten" shows
        // help without a lookup, and a parsed value goes to lockedCopy unchanged.
        long seconds;
        try {
            seconds = Long.parseLong(args[2]);
        } catch (NumberFormatException ex) {
            sendHelp(sender);
            return;
        }
        findAccount(args[1]).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            // lockedCopy builds the locked Account, which is then saved; after that, an online
            // target is also passed to forceOpen.
            Account updated = authManager.lockedCopy(optional.get(), seconds);
            return authManager.database().save(updated).thenApply(ignored -> updated);
        }).whenComplete((account, throwable) -> SchedulerUtil.main(plugin, () -> {
            if (throwable != null) {
                messages.send(sender, "database-error");
                return;
            }
            if (account == null) {
                messages.send(sender, "admin-player-not-found", "player", args[1]);
                return;
            }
            Player target = plugin.getServer().getPlayerExact(args[1]);
            if (target != null) {
                authManager.forceOpen(target);
            }
            messages.send(sender, "admin-lock-success", "player", args[1]);
        }));
    }

    private void unlock(CommandSender sender, String[] args) {
        if (!permission(sender, "gatepass.admin.unlock") || requireArgs(sender, args, 2)) {
            return;
        }
        findAccount(args[1]).thenCompose(optional -> {
            if (optional.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            // unlockedCopy supplies the account to save; unlike lock, the online player is not
            // passed to forceOpen afterwards.
            Account updated = authManager.unlockedCopy(optional.get());
            return authManager.database().save(updated).thenApply(ignored -> updated);
        }).whenComplete((account, throwable) -> SchedulerUtil.main(plugin, () -> {
            if (throwable != null) {
                messages.send(sender, "database-error");
                return;
            }
            if (account == null) {
                messages.send(sender, "admin-player-not-found", "player", args[1]);
                return;
            }
            messages.send(sender, "admin-unlock-success", "player", args[1]);
        }));
    }

    /**
     * An online player is resolved by authManager.identityKey(online), not by name. Anyone offline
     * falls back to findByUsername with the name exactly as typed.
     */
    private CompletableFuture<Optional<Account>> findAccount(String playerName) {
        Player online = plugin.getServer().getPlayerExact(playerName);
        if (online != null) {
            return authManager.database().findByIdentity(authManager.identityKey(online));
        }
        return authManager.database().findByUsername(playerName);
    }

    private boolean permission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        messages.send(sender, "no-permission");
        return false;
    }

    /**
     * The return value is inverted: true means too few arguments and help has already been sent,
     * so the caller returns. args includes the subcommand, so "/gatepass info Steve" has length 2
     * and "/gatepass lock Steve 60" has length 3.
     */
    private boolean requireArgs(CommandSender sender, String[] args, int length) {
        if (args.length >= length) {
            return false;
        }
        sendHelp(sender);
        return true;
    }

    /**
     * Returns true for every listed subcommand except reload, including help, so completing after
     * "help" also offers player names.
     */
    private boolean needsPlayer(String subcommand) {
        return SUBCOMMANDS.stream().anyMatch(subcommand::equalsIgnoreCase) && !subcommand.equalsIgnoreCase("reload");
    }

    /**
     * The help text is hardcoded here rather than taken from MessageManager; each string is
     * rendered through ComponentUtil.mini, one message per line.
     */
    private void sendHelp(CommandSender sender) {
        List<String> lines = List.of(
                "<#00AAFF>GatePass</#00AAFF> <gray>commands</gray>",
                "<white>/gatepass reload</white>",
                "<white>/gatepass info <player></white>",
                "<white>/gatepass resetpassword <player></white>",
                "<white>/gatepass unregister <player></white>",
                "<white>/gatepass regenerateseal <player></white>",
                "<white>/gatepass forcerecovery <player></white>",
                "<white>/gatepass forceopen <player></white>",
                "<white>/gatepass lock <player> <seconds></white>",
                "<white>/gatepass unlock <player></white>"
        );
        for (String line : lines) {
            sender.sendMessage(ComponentUtil.mini(line));
        }
    }

    private void line(CommandSender sender, String key, String value) {
        sender.sendMessage(messages.message("admin-info-line", Map.of("key", key, "value", value)));
    }

    /**
     * A value of zero or less, such as a lastLoginAt of 0, is shown as "never" instead of the
     * epoch start.
     */
    private String formatTime(long epochSeconds) {
        if (epochSeconds <= 0L) {
            return "never";
        }
        return TIME_FORMAT.format(Instant.ofEpochSecond(epochSeconds));
    }
}
