/*
 * Runs each player's authentication flow on the server: the join check, register, login, logout,
 * password change, recovery by key, and actions an admin forces. Most entry points load or rebuild
 * an Account, run hashing and verification on a two-thread crypto pool, and save through the
 * database's futures. They then return to the main thread through SchedulerUtil.main to update
 * per-player state and open dialogs. That state lives in concurrent maps and sets keyed by UUID,
 * and handleQuit clears all of them. The new-password steps only go ahead after the matching
 * verification step has added the player to its set.
 */
package com.elretra.gatepass.auth;

import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.config.MessageManager;
import com.elretra.gatepass.database.Account;
import com.elretra.gatepass.database.AuthDatabase;
import com.elretra.gatepass.security.GhostLockService;
import com.elretra.gatepass.security.LoginTimeoutService;
import com.elretra.gatepass.security.SecuritySeal;
import com.elretra.gatepass.security.SecuritySealService;
import com.elretra.gatepass.ui.DialogService;
import com.elretra.gatepass.util.SafeLog;
import com.elretra.gatepass.util.SchedulerUtil;
import com.elretra.gatepass.util.TimeUtil;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * All durable changes go through AuthDatabase.save with an Account rebuilt from toBuilder. The
 * collections below hold only per-session, in-memory state for online players.
 */
public final class AuthManager {
    private final Plugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messages;
    private final AuthDatabase database;
    private final AccountIdentityService identityService;
    private final PasswordHasher passwordHasher;
    private final PasswordValidator passwordValidator;
    private final RecoveryKeyService recoveryKeyService;
    private final TrustSessionService trustSessionService;
    private final AuthRiskService riskService;
    private final SecuritySealService securitySealService;
    private final DialogService dialogService;
    private final GhostLockService ghostLockService;
    private final LoginTimeoutService loginTimeoutService;
    /**
     * Hashing and verification run on these threads, off the main server thread. The two threads
     * are daemons named GatePass-Crypto, so they do not keep the JVM alive, and shutdown stops
     * them with shutdownNow.
     */
    private final ExecutorService cryptoExecutor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "GatePass-Crypto");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The last known step of each online player's flow. The state method reports UNKNOWN when a
     * player has no entry.
     */
    private final Map<UUID, AuthState> states = new ConcurrentHashMap<>();
    /**
     * The account as last loaded or saved for each online player. handleLogin and the
     * change-password and new-recovery-password steps read it instead of querying the database, so
     * it must be filled before those dialogs are submitted.
     */
    private final Map<UUID, Account> accountCache = new ConcurrentHashMap<>();
    /**
     * isAuthenticated reports membership in this set. Only authenticate adds to it; logout,
     * forceOpen and handleQuit remove from it.
     */
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    /**
     * Filled by a correct recovery key and required by handleRecoverNewPassword. It is cleared on
     * a successful save, by authenticate and on quit.
     */
    private final Set<UUID> pendingRecovery = ConcurrentHashMap.newKeySet();
    /**
     * Filled once the current password has been verified and required by handleChangeNew. It is
     * cleared on a successful change, by authenticate and on quit.
     */
    private final Set<UUID> verifiedPasswordChange = ConcurrentHashMap.newKeySet();
    /**
     * Players whose login check is still running. A second submit finds the UUID already present,
     * so add returns false and the submit is dropped.
     */
    private final Set<UUID> pendingLogin = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock milliseconds of the latest register or login dialog opening, written by
     * markDialogOpen and removed on quit.
     */
    private final Map<UUID, Long> lastDialogOpen = new ConcurrentHashMap<>();

    /**
     * Only stores the collaborators. No work starts until handleJoin or one of the command methods
     * is called.
     */
    public AuthManager(
            Plugin plugin,
            ConfigManager configManager,
            MessageManager messages,
            AuthDatabase database,
            AccountIdentityService identityService,
            PasswordHasher passwordHasher,
            PasswordValidator passwordValidator,
            RecoveryKeyService recoveryKeyService,
            TrustSessionService trustSessionService,
            AuthRiskService riskService,
            SecuritySealService securitySealService,
            DialogService dialogService,
            GhostLockService ghostLockService,
            LoginTimeoutService loginTimeoutService
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.database = database;
        this.identityService = identityService;
        this.passwordHasher = passwordHasher;
        this.passwordValidator = passwordValidator;
        this.recoveryKeyService = recoveryKeyService;
        this.trustSessionService = trustSessionService;
        this.riskService = riskService;
        this.securitySealService = securitySealService;
        this.dialogService = dialogService;
        this.ghostLockService = ghostLockService;
        this.loginTimeoutService = loginTimeoutService;
    }

    /**
     * Resets the player to UNKNOWN and starts ghost lock and login timeout before the asynchronous
     * lookup, so the player is held while the database answers. The main-thread callback ends in
     * one of three ways: the register dialog (no account, or lookup error), the login dialog
     * (locked, no valid trusted session, or risk not LOW), or silent authentication after saving
     * refreshed login fields.
     */
    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        this.states.put(uuid, AuthState.UNKNOWN);
        debug("Join check started for " + player.getName());
        warnIfBypassAttemptIgnored(player);
        this.ghostLockService.start(player);
        this.loginTimeoutService.start(player);

        // identityKey selects the account. ipHash is passed to the trusted-session check, the risk
        // check and the refreshed account below.
        String identityKey = this.identityService.identityKey(player);
        String ipHash = ipHash(player);

        // whenComplete receives either the Optional or a throwable. The body is rescheduled onto
        // the main thread because it touches the player and opens dialogs.
        this.database.findByIdentity(identityKey).whenComplete((optional, throwable) -> SchedulerUtil.main(this.plugin, () -> {
            // The player may have left while the query ran; everything after this line acts on the
            // player.
            if (!stillOnline(player)) {
                return;
            }

            // A failed lookup tells the player and opens the register dialog at once, without the
            // open delay.
            if (throwable != null) {
                messages.send(player, "database-error");
                openRegister(player, null);
                return;
            }

            if (optional.isEmpty()) {
                debug("No GatePass account found for " + player.getName() + "; opening register dialog");
                this.states.put(uuid, AuthState.NEEDS_REGISTER);
                // The dialog opens after dialog.open-delay-ticks (default 12) rather than
                // immediately.
                openRegisterDelayed(player, null);
                return;
            }

            Account account = optional.get();
            debug("GatePass account found for " + player.getName() + "; checking session/risk");
            this.accountCache.put(uuid, account);

            // lockedUntil is in epoch seconds, so 0 or any past time means unlocked. A locked
            // account still gets the login dialog, with the remaining seconds as its error text.
            if (account.lockedUntil() > TimeUtil.nowSeconds()) {
                this.states.put(uuid, AuthState.LOCKED);
                String error = messages.plainText("account-locked", Map.of("seconds", TimeUtil.secondsRemaining(account.lockedUntil())));
                openLoginDelayed(player, account, error);
                return;
            }

            // For an operator when the config requires OP login, the trusted session is never
            // checked. sessionValid is then false and risk is assessed as for a fresh login.
            boolean forceFreshLogin = mustLoginThisJoin(player);
            boolean sessionValid = !forceFreshLogin && this.trustSessionService.isValid(account, player, ipHash);
            if (forceFreshLogin) {
                debug("Trusted session ignored for " + player.getName() + " because strict OP auth is enabled");
            }
            AuthRiskService.Risk risk = this.riskService.assess(account, ipHash, sessionValid);

            // Auto-login needs both a valid trusted session and LOW risk. Any other combination
            // falls through to the login dialog.
            if (sessionValid && risk == AuthRiskService.Risk.LOW) {
                Account updated = account.toBuilder()
                        .username(player.getName())
                        .lastLoginAt(TimeUtil.nowSeconds())
                        .lastIpHash(ipHash)
                        .updatedAt(TimeUtil.nowSeconds())
                        .build();
                // The completion callback authenticates without consulting saveThrowable. Only the
                // player having left stops it.
                this.database.save(updated).whenComplete((ignored, saveThrowable) ->
                        SchedulerUtil.main(this.plugin, () -> {
                            if (!stillOnline(player)) {
                                return;
                            }
                            this.accountCache.put(uuid, updated);
                            authenticate(player, updated, true);
                        }));
                return;
            }

            // Reached when the session is not valid or risk is above LOW. The player must submit a
            // password through handleLogin.
            this.states.put(uuid, AuthState.NEEDS_LOGIN);
            openLoginDelayed(player, account, null);
        }));
    }

    /**
     * Drops every per-player entry so a rejoin starts from UNKNOWN. The login timeout is stopped
     * by UUID, and ghost lock is cleaned up by player.
     */
    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        this.states.remove(uuid);
        this.accountCache.remove(uuid);
        this.authenticated.remove(uuid);
        this.pendingRecovery.remove(uuid);
        this.verifiedPasswordChange.remove(uuid);
        this.pendingLogin.remove(uuid);
        this.lastDialogOpen.remove(uuid);
        this.loginTimeoutService.stop(uuid);
        this.ghostLockService.cleanup(player);
    }

    /**
     * shutdownNow discards queued crypto tasks without running them, so the futures waiting on
     * those tasks never complete and their callbacks never run.
     */
    public void shutdown() {
        this.cryptoExecutor.shutdownNow();
    }

    public boolean isAuthenticated(Player player) {
        return this.authenticated.contains(player.getUniqueId());
    }

    public boolean isAuthenticated(UUID uuid) {
        return this.authenticated.contains(uuid);
    }

    /**
     * A player with no entry, for example after quit, reports UNKNOWN.
     */
    public AuthState state(Player player) {
        return this.states.getOrDefault(player.getUniqueId(), AuthState.UNKNOWN);
    }

    /**
     * Empty when nothing has been loaded for this player yet, or after quit or forceOpen.
     */
    public Optional<Account> cachedAccount(Player player) {
        return Optional.ofNullable(this.accountCache.get(player.getUniqueId()));
    }

    public String identityKey(Player player) {
        return this.identityService.identityKey(player);
    }

    /**
     * A missing socket address, or one whose InetAddress is null, is hashed from the literal text
     * unknown. All such players therefore share one hash value.
     */
    public String ipHash(Player player) {
        InetSocketAddress address = player.getAddress();
        String ip = address == null || address.getAddress() == null ? "unknown" : address.getAddress().getHostAddress();
        return this.trustSessionService.ipHash(ip);
    }

    public AuthDatabase database() {
        return this.database;
    }

    /**
     * Sets NEEDS_REGISTER and shows the dialog right away. Callers that want the join delay use
     * openRegisterDelayed.
     */
    public void openRegister(Player player, String error) {
        if (!stillOnline(player)) {
            return;
        }
        this.states.put(player.getUniqueId(), AuthState.NEEDS_REGISTER);
        markDialogOpen(player);
        debug("Opening register dialog for " + player.getName() + (error == null ? "" : " with error"));
        this.dialogService.showRegister(player, error);
    }

    public void openLogin(Player player, Account account, String error) {
        if (!stillOnline(player)) {
            return;
        }
        // The state comes from the passed account: LOCKED while lockedUntil is in the future,
        // otherwise NEEDS_LOGIN.
        this.states.put(player.getUniqueId(), account != null && account.lockedUntil() > TimeUtil.nowSeconds() ? AuthState.LOCKED : AuthState.NEEDS_LOGIN);
        markDialogOpen(player);
        // With max attempts 5 and 3 recorded failures, the dialog shows 2. Math.max holds it at 0
        // once failures reach or pass the limit, and a null account shows the full limit.
        int attemptsLeft = account == null ? this.configManager.maxFailedAttempts() : Math.max(0, this.configManager.maxFailedAttempts() - account.failedAttempts());
        debug("Opening login dialog for " + player.getName() + (error == null ? "" : " with error"));
        this.dialogService.showLogin(player, account, error, attemptsLeft);
    }

    /**
     * A negative configured delay is clamped to 0 ticks. The scheduled openRegister checks again
     * that the player is still online.
     */
    public void openRegisterDelayed(Player player, String error) {
        long delay = Math.max(0L, this.configManager.config().getLong("dialog.open-delay-ticks", 12L));
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> openRegister(player, error), delay);
    }

    /**
     * Same delay rule as openRegisterDelayed. The account passed here is the one captured now, not
     * a fresh cache read when the task runs.
     */
    public void openLoginDelayed(Player player, Account account, String error) {
        long delay = Math.max(0L, this.configManager.config().getLong("dialog.open-delay-ticks", 12L));
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> openLogin(player, account, error), delay);
    }

    /**
     * Reads the account from the database instead of trusting the cache, and refreshes the cache
     * before showing the login dialog. An unregistered player is sent to the register dialog
     * instead; an authenticated player only gets a message.
     */
    public void openLoginCommand(Player player) {
        if (isAuthenticated(player)) {
            messages.send(player, "already-logged-in");
            return;
        }
        String identityKey = this.identityService.identityKey(player);
        this.database.findByIdentity(identityKey).whenComplete((optional, throwable) -> SchedulerUtil.main(this.plugin, () -> {
            if (!stillOnline(player)) {
                return;
            }
            if (throwable != null) {
                messages.send(player, "database-error");
                return;
            }
            if (optional.isEmpty()) {
                messages.send(player, "not-registered");
                openRegister(player, null);
                return;
            }
            Account account = optional.get();
            this.accountCache.put(player.getUniqueId(), account);
            openLogin(player, account, null);
        }));
    }

    /**
     * Refuses early only when the player is both authenticated and has a cached account; otherwise
     * the database decides. An existing account redirects to the login dialog. A new player gets
     * login timeout started before the register dialog opens.
     */
    public void openRegisterCommand(Player player) {
        if (isAuthenticated(player) && this.accountCache.containsKey(player.getUniqueId())) {
            messages.send(player, "already-registered");
            return;
        }
        String identityKey = this.identityService.identityKey(player);
        this.database.findByIdentity(identityKey).whenComplete((optional, throwable) -> SchedulerUtil.main(this.plugin, () -> {
            if (!stillOnline(player)) {
                return;
            }
            if (throwable != null) {
                messages.send(player, "database-error");
                return;
            }
            if (optional.isPresent()) {
                messages.send(player, "already-registered");
                this.accountCache.put(player.getUniqueId(), optional.get());
                openLogin(player, optional.get(), null);
                return;
            }
            // Unlike handleJoin, this path checks ghost-lock.enabled (default true) before
            // starting ghost lock.
            if (this.configManager.config().getBoolean("ghost-lock.enabled", true)) {
                this.ghostLockService.start(player);
            }
            this.loginTimeoutService.start(player);
            openRegister(player, null);
        }));
    }

    /**
     * Validates locally first; a failure reopens the register dialog with the validator's message.
     * It then runs one future chain: re-check that no account exists, build the account
     * off-thread, save it, and authenticate on the main thread.
     */
    public void handleRegister(Player player, String password, String confirmPassword) {
        if (!stillOnline(player)) {
            return;
        }

        PasswordValidator.Result validation = this.passwordValidator.validate(player, password, confirmPassword);
        if (!validation.valid()) {
            debug("Register validation failed for " + player.getName() + ": " + validation.messageKey());
            openRegister(player, this.messages.plainText(validation.messageKey(), validation.placeholders()));
            return;
        }

        UUID uuid = player.getUniqueId();
        // REGISTERING marks the submit in flight. The callback moves the state on through
        // openRegister, openLogin or authenticate, unless the player has left.
        this.states.put(uuid, AuthState.REGISTERING);
        // These values are captured before the async chain, so its lambdas use fixed values
        // instead of calling into the Player.
        String identityKey = this.identityService.identityKey(player);
        String ipHash = ipHash(player);
        String username = player.getName();
        String uuidString = uuid.toString();

        // The re-check covers an account already created for this identity. In that case nothing
        // is hashed or saved, and the existing account comes back with alreadyRegistered set to
        // true.
        this.database.findByIdentity(identityKey)
                .thenCompose(existing -> {
                    if (existing.isPresent()) {
                        return CompletableFuture.completedFuture(new RegistrationResult(existing.get(), null, true));
                    }
                    return CompletableFuture.supplyAsync(() -> {
                                SecuritySeal seal = this.securitySealService.generate();
                                String passwordHash = this.passwordHasher.hash(password);
                                // With recovery disabled, both the raw key and its hash stay null,
                                // and no key dialog is shown later.
                                String rawRecoveryKey = this.recoveryKeyService.enabled() ? this.recoveryKeyService.generateRawKey() : null;
                                String recoveryHash = rawRecoveryKey == null ? null : this.recoveryKeyService.hash(rawRecoveryKey);
                                long now = TimeUtil.nowSeconds();
                                // A new account starts with zero counters, both lock times at 0,
                                // lastLoginAt equal to registeredAt, and the plugin's version.
                                Account account = new Account.Builder()
                                        .uuid(uuidString)
                                        .username(username)
                                        .identityKey(identityKey)
                                        .passwordHash(passwordHash)
                                        .recoveryHash(recoveryHash)
                                        .sealColor(seal.color())
                                        .sealIcon(seal.icon())
                                        .registeredAt(now)
                                        .lastLoginAt(now)
                                        .lastIpHash(ipHash)
                                        .failedAttempts(0)
                                        .recoveryFailedAttempts(0)
                                        .lockedUntil(0L)
                                        .recoveryLockedUntil(0L)
                                        .createdWithVersion(this.plugin.getPluginMeta().getVersion())
                                        .updatedAt(now)
                                        .build();
                                // The raw recovery key reaches the main-thread callback inside
                                // this result; the account itself stores only its hash.
                                return new RegistrationResult(account, rawRecoveryKey, false);
                            }, this.cryptoExecutor)
                            .thenCompose(result -> this.database.save(result.account()).thenApply(ignored -> result));
                })
                .whenComplete((result, throwable) -> SchedulerUtil.main(this.plugin, () -> {
                    if (!stillOnline(player)) {
                        return;
                    }
                    // A failure in the lookup, the hashing or the save arrives here. The player
                    // goes back to the register dialog.
                    if (throwable != null) {
                        messages.send(player, "database-error");
                        this.states.put(uuid, AuthState.NEEDS_REGISTER);
                        openRegister(player, null);
                        return;
                    }
                    if (result.alreadyRegistered()) {
                        messages.send(player, "already-registered");
                        this.accountCache.put(uuid, result.account());
                        openLogin(player, result.account(), null);
                        return;
                    }

                    this.accountCache.put(uuid, result.account());
                    authenticate(player, result.account(), false);
                    debug("Register completed for " + player.getName());
                    messages.send(player, "register-success");
                    // The key dialog opens after the success message. This class does not keep the
                    // raw key once the callback returns.
                    if (result.rawRecoveryKey() != null) {
                        messages.send(player, "save-recovery-key-warning");
                        this.dialogService.showRecoveryKey(player, result.rawRecoveryKey());
                    }
                }));
    }

    /**
     * Verifies against the cached account without reading the database first. With no cached
     * account, the player is routed through openLoginCommand, which loads the account and opens
     * the dialog; this password is not checked.
     */
    public void handleLogin(Player player, String password) {
        if (!stillOnline(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        Account account = this.accountCache.get(uuid);
        if (account == null) {
            openLoginCommand(player);
            return;
        }

        // A lock still in force rejects the submit without verifying it or counting it as a
        // failure.
        if (account.lockedUntil() > TimeUtil.nowSeconds()) {
            openLogin(player, account, this.messages.plainText("account-locked", Map.of("seconds", TimeUtil.secondsRemaining(account.lockedUntil()))));
            return;
        }

        // A submit that arrives while an earlier one is still being checked is dropped, so each
        // failure is counted before the next password is tried.
        if (!this.pendingLogin.add(uuid)) {
            return;
        }
        // LOGGING_IN lasts until the main-thread callback. That callback moves the state on,
        // unless the player has left.
        this.states.put(uuid, AuthState.LOGGING_IN);
        String currentIpHash = ipHash(player);
        String username = player.getName();
        debug("Login submit received for " + player.getName());

        // Verification runs on the crypto pool. Its boolean picks one of two saves, and
        // pendingLogin is released only after the save finishes and control is back on the main
        // thread.
        CompletableFuture.supplyAsync(() -> this.passwordHasher.verify(password, account.passwordHash()), this.cryptoExecutor)
                .thenCompose(valid -> {
                    if (valid) {
                        // With sessions disabled, an empty session (null hash, expiry 0) is
                        // written, which replaces any session stored earlier.
                        TrustSessionService.Session session = this.configManager.sessionsEnabled()
                                ? this.trustSessionService.create(account, username, currentIpHash)
                                : new TrustSessionService.Session(null, 0L);
                        // Success resets the failure counter and the lock, and records the current
                        // name, IP hash and session.
                        Account updated = account.toBuilder()
                                .username(username)
                                .failedAttempts(0)
                                .lockedUntil(0L)
                                .lastLoginAt(TimeUtil.nowSeconds())
                                .lastIpHash(currentIpHash)
                                .sessionHash(session.hash())
                                .sessionExpiresAt(session.expiresAt())
                                .updatedAt(TimeUtil.nowSeconds())
                                .build();
                        return this.database.save(updated).thenApply(ignored -> new LoginResult(true, updated));
                    }

                    // With maxFailedAttempts 5, an account at 4 failures goes to 5, and since 5 >=
                    // 5, lockedUntil becomes now plus lockoutSeconds. An account at 2 goes to 3
                    // and keeps its old lockedUntil. The counter keeps rising after the lock
                    // expires, so each later failure locks again from its own time.
                    int failed = account.failedAttempts() + 1;
                    long lockedUntil = failed >= this.configManager.maxFailedAttempts()
                            ? TimeUtil.nowSeconds() + this.configManager.lockoutSeconds()
                            : account.lockedUntil();
                    Account updated = account.toBuilder()
                            .failedAttempts(failed)
                            .lockedUntil(lockedUntil)
                            .updatedAt(TimeUtil.nowSeconds())
                            .build();
                    return this.database.save(updated).thenApply(ignored -> new LoginResult(false, updated));
                })
                .whenComplete((result, throwable) -> SchedulerUtil.main(this.plugin, () -> {
                    // Removed before the online check, so a player who left does not stay in the
                    // set.
                    this.pendingLogin.remove(uuid);
                    if (!stillOnline(player)) {
                        return;
                    }
                    // On error, the cache keeps the account from before the attempt and no dialog
                    // is reopened. Only the state returns to NEEDS_LOGIN.
                    if (throwable != null) {
                        messages.send(player, "database-error");
                        this.states.put(uuid, AuthState.NEEDS_LOGIN);
                        return;
                    }
                    this.accountCache.put(uuid, result.account());
                    if (result.valid()) {
                        authenticate(player, result.account(), false);
                        debug("Login succeeded for " + player.getName());
                        messages.send(player, "login-success");
                        return;
                    }
                    debug("Login failed for " + player.getName());
                    // A lock applied by this failure either kicks the player, when
                    // risk-shield.kick-on-high-risk is true (default false), or reopens the login
                    // dialog, which then shows LOCKED.
                    if (result.account().lockedUntil() > TimeUtil.nowSeconds()) {
                        messages.send(player, "too-many-attempts");
                        this.states.put(uuid, AuthState.LOCKED);
                        if (this.configManager.config().getBoolean("risk-shield.kick-on-high-risk", false)) {
                            player.kick(messages.message("too-many-attempts"));
                        } else {
                            openLogin(player, result.account(), messages.plainText("too-many-attempts"));
                        }
                    } else {
                        // With a limit of 5, the third failure shows Attempts left: 2, appended as
                        // fixed English text after the localized wrong-password message.
                        int attemptsLeft = Math.max(0, this.configManager.maxFailedAttempts() - result.account().failedAttempts());
                        openLogin(player, result.account(), this.messages.plainText("wrong-password") + " Attempts left: " + attemptsLeft);
                    }
                }));
    }

    /**
     * A player who is not authenticated is sent to the login flow instead. Otherwise the player is
     * put back under ghost lock and login timeout. With sessions.clear-on-logout (default true),
     * the stored session is wiped so the next join cannot auto-login.
     */
    public void logout(Player player) {
        UUID uuid = player.getUniqueId();
        if (!isAuthenticated(player)) {
            openLoginCommand(player);
            return;
        }

        this.authenticated.remove(uuid);
        this.states.put(uuid, AuthState.NEEDS_LOGIN);
        this.ghostLockService.start(player);
        this.loginTimeoutService.start(player);

        Account account = this.accountCache.get(uuid);
        if (account != null && this.configManager.config().getBoolean("sessions.clear-on-logout", true)) {
            Account updated = account.toBuilder()
                    .sessionHash(null)
                    .sessionExpiresAt(0L)
                    .updatedAt(TimeUtil.nowSeconds())
                    .build();
            this.accountCache.put(uuid, updated);
            // The returned future is not observed; the cache already holds the cleared copy.
            this.database.save(updated);
        }

        messages.send(player, "logout-success");
        // Reads the cache again, so the dialog receives the cleared copy when one was made.
        openLogin(player, this.accountCache.get(uuid), null);
    }

    /**
     * The first of three steps: this dialog, then handleChangeCurrent, then handleChangeNew.
     */
    public void openChangePassword(Player player) {
        if (!isAuthenticated(player)) {
            openLoginCommand(player);
            return;
        }
        this.states.put(player.getUniqueId(), AuthState.CHANGING_PASSWORD);
        this.dialogService.showChangeCurrent(player, null);
    }

    /**
     * Checks the current password against the cached hash off-thread. Success records the player
     * in verifiedPasswordChange, which handleChangeNew requires. No failure counter or lockout is
     * kept for this step.
     */
    public void handleChangeCurrent(Player player, String currentPassword) {
        Account account = this.accountCache.get(player.getUniqueId());
        if (account == null) {
            messages.send(player, "not-registered");
            return;
        }

        CompletableFuture.supplyAsync(() -> this.passwordHasher.verify(currentPassword, account.passwordHash()), this.cryptoExecutor)
                .whenComplete((valid, throwable) -> SchedulerUtil.main(this.plugin, () -> {
                    if (!stillOnline(player)) {
                        return;
                    }
                    // A verification error, a false result and a null result are all shown as a
                    // wrong current password.
                    if (throwable != null || !Boolean.TRUE.equals(valid)) {
                        this.dialogService.showChangeCurrent(player, this.messages.plainText("change-current-wrong"));
                        return;
                    }
                    this.verifiedPasswordChange.add(player.getUniqueId());
                    this.dialogService.showChangeNew(player, null);
                }));
    }

    /**
     * Without a verified current password, the player is sent back to the current-password dialog.
     */
    public void handleChangeNew(Player player, String password, String confirmPassword) {
        UUID uuid = player.getUniqueId();
        if (!this.verifiedPasswordChange.contains(uuid)) {
            this.dialogService.showChangeCurrent(player, null);
            return;
        }

        Account account = this.accountCache.get(uuid);
        if (account == null) {
            messages.send(player, "not-registered");
            return;
        }

        PasswordValidator.Result validation = this.passwordValidator.validate(player, password, confirmPassword);
        if (!validation.valid()) {
            this.dialogService.showChangeNew(player, this.messages.plainText(validation.messageKey(), validation.placeholders()));
            return;
        }

        CompletableFuture.supplyAsync(() -> this.passwordHasher.hash(password), this.cryptoExecutor)
                .thenCompose(hash -> {
                    Account.Builder builder = account.toBuilder()
                            .passwordHash(hash)
                            .updatedAt(TimeUtil.nowSeconds());
                    // With sessions.invalidate-on-password-change (default true), the stored
                    // trusted session is cleared, so the next join cannot auto-login.
                    if (this.configManager.config().getBoolean("sessions.invalidate-on-password-change", true)) {
                        builder.sessionHash(null).sessionExpiresAt(0L);
                    }
                    Account updated = builder.build();
                    return this.database.save(updated).thenApply(ignored -> updated);
                })
                .whenComplete((updated, throwable) -> SchedulerUtil.main(this.plugin, () -> {
                    if (!stillOnline(player)) {
                        return;
                    }
                    if (throwable != null) {
                        messages.send(player, "database-error");
                        return;
                    }
                    // The verification flag is consumed only on success. After a database error it
                    // remains, so the player can retry the new password without entering the
                    // current one again.
                    this.verifiedPasswordChange.remove(uuid);
                    this.states.put(uuid, AuthState.AUTHENTICATED);
                    this.accountCache.put(uuid, updated);
                    messages.send(player, "password-changed");
                }));
    }

    /**
     * Puts the player back under ghost lock and login timeout before showing the key dialog. The
     * authenticated set is left as it is.
     */
    public void openRecover(Player player) {
        if (!this.recoveryKeyService.enabled()) {
            messages.send(player, "recovery-disabled");
            return;
        }
        this.states.put(player.getUniqueId(), AuthState.RECOVERING);
        this.ghostLockService.start(player);
        this.loginTimeoutService.start(player);
        this.dialogService.showRecover(player, null);
    }

    /**
     * Reloads the account from the database rather than the cache. The chain stops if the player
     * is not registered or a recovery lock is active; otherwise it verifies the key off-thread and
     * saves either a reset or a higher recovery failure count.
     */
    public void handleRecoverKey(Player player, String rawRecoveryKey) {
        if (!this.recoveryKeyService.enabled()) {
            messages.send(player, "recovery-disabled");
            return;
        }

        String identityKey = this.identityService.identityKey(player);
        this.database.findByIdentity(identityKey)
                .thenCompose(optional -> {
                    if (optional.isEmpty()) {
                        return CompletableFuture.completedFuture(new RecoveryCheckResult(null, false, true));
                    }
                    Account account = optional.get();
                    // An active recovery lock returns without verifying, so the submitted key is
                    // neither checked nor counted.
                    if (account.recoveryLockedUntil() > TimeUtil.nowSeconds()) {
                        return CompletableFuture.completedFuture(new RecoveryCheckResult(account, false, false));
                    }
                    return CompletableFuture.supplyAsync(() -> this.recoveryKeyService.verify(rawRecoveryKey, account.recoveryHash()), this.cryptoExecutor)
                            .thenCompose(valid -> {
                                if (valid) {
                                    Account updated = account.toBuilder()
                                            .recoveryFailedAttempts(0)
                                            .recoveryLockedUntil(0L)
                                            .updatedAt(TimeUtil.nowSeconds())
                                            .build();
                                    return this.database.save(updated).thenApply(ignored -> new RecoveryCheckResult(updated, true, false));
                                }
                                int failed = account.recoveryFailedAttempts() + 1;
                                // With the defaults recovery.max-attempts 3 and
                                // recovery.lockout-seconds 600, the third wrong key sets
                                // recoveryLockedUntil to now + 600. The first two keep the
                                // existing value.
                                long lock = failed >= this.configManager.config().getInt("recovery.max-attempts", 3)
                                        ? TimeUtil.nowSeconds() + this.configManager.config().getLong("recovery.lockout-seconds", 600L)
                                        : account.recoveryLockedUntil();
                                Account updated = account.toBuilder()
                                        .recoveryFailedAttempts(failed)
                                        .recoveryLockedUntil(lock)
                                        .updatedAt(TimeUtil.nowSeconds())
                                        .build();
                                return this.database.save(updated).thenApply(ignored -> new RecoveryCheckResult(updated, false, false));
                            });
                })
                .whenComplete((result, throwable) -> SchedulerUtil.main(this.plugin, () -> {
                    if (!stillOnline(player)) {
                        return;
                    }
                    if (throwable != null) {
                        messages.send(player, "database-error");
                        return;
                    }
                    // Only set when no account exists for the identity; the player is sent to
                    // registration.
                    if (result.notRegistered()) {
                        messages.send(player, "not-registered");
                        openRegister(player, null);
                        return;
                    }
                    // The cache is refreshed before branching, so handleRecoverNewPassword builds
                    // on the reloaded account.
                    this.accountCache.put(player.getUniqueId(), result.account());
                    // Covers both a lock found before verifying and a lock set by this failure,
                    // and shows the remaining seconds.
                    if (result.account().recoveryLockedUntil() > TimeUtil.nowSeconds() && !result.valid()) {
                        this.dialogService.showRecover(player, this.messages.plainText("recovery-lockout", Map.of("seconds", TimeUtil.secondsRemaining(result.account().recoveryLockedUntil()))));
                        return;
                    }
                    if (!result.valid()) {
                        this.dialogService.showRecover(player, this.messages.plainText("recovery-key-invalid"));
                        return;
                    }
                    // Grants the right to set a new password, which handleRecoverNewPassword
                    // checks for.
                    this.pendingRecovery.add(player.getUniqueId());
                    messages.send(player, "recovery-key-used");
                    this.dialogService.showRecoverNewPassword(player, null);
                }));
    }

    /**
     * Without a successful key step, the player is sent back to openRecover. A successful save
     * resets both the login and recovery counters and locks, creates a session if sessions are
     * enabled, and authenticates the player.
     */
    public void handleRecoverNewPassword(Player player, String password, String confirmPassword) {
        UUID uuid = player.getUniqueId();
        if (!this.pendingRecovery.contains(uuid)) {
            openRecover(player);
            return;
        }

        Account account = this.accountCache.get(uuid);
        if (account == null) {
            messages.send(player, "not-registered");
            return;
        }

        PasswordValidator.Result validation = this.passwordValidator.validate(player, password, confirmPassword);
        if (!validation.valid()) {
            this.dialogService.showRecoverNewPassword(player, this.messages.plainText(validation.messageKey(), validation.placeholders()));
            return;
        }

        String currentIpHash = ipHash(player);
        String username = player.getName();
        CompletableFuture.supplyAsync(() -> {
                    String passwordHash = this.passwordHasher.hash(password);
                    // With recovery.regenerate-after-use (default true), a fresh key replaces the
                    // used one. Otherwise the stored recovery hash is kept unchanged.
                    String newRecoveryKey = this.configManager.config().getBoolean("recovery.regenerate-after-use", true)
                            ? this.recoveryKeyService.generateRawKey()
                            : null;
                    String recoveryHash = newRecoveryKey == null ? account.recoveryHash() : this.recoveryKeyService.hash(newRecoveryKey);
                    return new RecoveryPasswordResult(passwordHash, recoveryHash, newRecoveryKey);
                }, this.cryptoExecutor)
                .thenCompose(result -> {
                    // The session is created on whatever thread completes the hashing stage, not
                    // on the main thread.
                    TrustSessionService.Session session = this.configManager.sessionsEnabled()
                            ? this.trustSessionService.create(account, username, currentIpHash)
                            : new TrustSessionService.Session(null, 0L);
                    Account updated = account.toBuilder()
                            .passwordHash(result.passwordHash())
                            .recoveryHash(result.recoveryHash())
                            .recoveryFailedAttempts(0)
                            .recoveryLockedUntil(0L)
                            .failedAttempts(0)
                            .lockedUntil(0L)
                            .lastLoginAt(TimeUtil.nowSeconds())
                            .lastIpHash(currentIpHash)
                            .sessionHash(session.hash())
                            .sessionExpiresAt(session.expiresAt())
                            .updatedAt(TimeUtil.nowSeconds())
                            .build();
                    return this.database.save(updated).thenApply(ignored -> new RecoverySaveResult(updated, result.newRecoveryKey()));
                })
                .whenComplete((result, throwable) -> SchedulerUtil.main(this.plugin, () -> {
                    if (!stillOnline(player)) {
                        return;
                    }
                    if (throwable != null) {
                        messages.send(player, "database-error");
                        return;
                    }
                    // pendingRecovery is cleared only after a successful save, so a database error
                    // leaves the player able to retry this step.
                    this.pendingRecovery.remove(uuid);
                    this.accountCache.put(uuid, result.account());
                    authenticate(player, result.account(), false);
                    messages.send(player, "recovery-success");
                    if (result.newRecoveryKey() != null) {
                        this.dialogService.showRecoveryKey(player, result.newRecoveryKey());
                    }
                }));
    }

    /**
     * dialog.cancel-action chooses, case-insensitively, between REOPEN, LOCK and KICK. Any other
     * non-blank value logs a warning and kicks.
     */
    public void handleCancel(Player player) {
        if (isAuthenticated(player)) {
            return;
        }
        debug("Cancel clicked by " + player.getName());
        String action = this.configManager.config().getString("dialog.cancel-action", null);
        if (action == null || action.isBlank()) {
            // When the action is unset or blank, dialog.kick-on-close decides; its default here is
            // true, while handleUnexpectedClose reads it with a default of false.
            action = this.configManager.config().getBoolean("dialog.kick-on-close", true) ? "KICK" : "REOPEN";
        }

        switch (action.toUpperCase()) {
            case "REOPEN" -> {
                messages.send(player, "dialog-closed");
                // The reopen delay is at least 1 tick, even if it is configured lower.
                long delay = Math.max(1L, this.configManager.config().getLong("dialog.reopen-delay-ticks", 10L));
                this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> reopenCurrent(player, null), delay);
            }
            case "LOCK" -> {
                messages.send(player, "dialog-closed");
                // LOCK only sets the state. No dialog is reopened and no lock time is written to
                // the account.
                this.states.put(player.getUniqueId(), AuthState.LOCKED);
            }
            case "KICK" -> player.kick(messages.message("cancel-kick"));
            default -> {
                SafeLog.warn(this.plugin.getLogger(), "Invalid dialog.cancel-action '" + action + "', using KICK");
                player.kick(messages.message("cancel-kick"));
            }
        }
    }

    /**
     * Does nothing for authenticated players or when dialog.reopen-on-close is false. Otherwise it
     * kicks when dialog.kick-on-close is true (default false here), or reopens the current dialog
     * after the delay.
     */
    public void handleUnexpectedClose(Player player) {
        if (isAuthenticated(player) || !this.configManager.config().getBoolean("dialog.reopen-on-close", true)) {
            return;
        }
        if (this.configManager.config().getBoolean("dialog.kick-on-close", false)) {
            player.kick(this.messages.message("cancel-kick"));
            return;
        }
        this.messages.send(player, "dialog-closed");
        long delay = Math.max(1L, this.configManager.config().getLong("dialog.reopen-delay-ticks", 10L));
        this.plugin.getServer().getScheduler().runTaskLater(this.plugin, () -> reopenCurrent(player, null), delay);
    }

    /**
     * Called once the recovery key has been acknowledged. Logged-in players return to
     * AUTHENTICATED; other players keep their current state.
     */
    public void handleRecoverySaved(Player player) {
        if (isAuthenticated(player)) {
            this.states.put(player.getUniqueId(), AuthState.AUTHENTICATED);
        }
    }

    /**
     * Chooses the dialog from the cache: no cached account opens register, otherwise login.
     */
    public void reopenCurrent(Player player, String error) {
        if (!stillOnline(player) || isAuthenticated(player)) {
            return;
        }
        Account account = this.accountCache.get(player.getUniqueId());
        if (account == null) {
            openRegister(player, error);
        } else {
            openLogin(player, account, error);
        }
    }

    /**
     * Sets LOCKED in both branches. With login-timeout.action set to LOCK (case-insensitive), a
     * cached account also gets lockedUntil of now plus lockoutSeconds, saved without waiting. Any
     * other value, including the default KICK, kicks the player.
     */
    public void handleLoginTimeout(Player player) {
        if (isAuthenticated(player)) {
            return;
        }
        this.states.put(player.getUniqueId(), AuthState.LOCKED);
        if ("LOCK".equalsIgnoreCase(this.configManager.config().getString("login-timeout.action", "KICK"))) {
            Account account = this.accountCache.get(player.getUniqueId());
            if (account != null) {
                Account updated = account.toBuilder()
                        .lockedUntil(TimeUtil.nowSeconds() + this.configManager.lockoutSeconds())
                        .updatedAt(TimeUtil.nowSeconds())
                        .build();
                this.accountCache.put(player.getUniqueId(), updated);
                this.database.save(updated);
            }
            messages.send(player, "login-timeout");
        } else {
            player.kick(this.messages.message("login-timeout"));
        }
    }

    /**
     * Drops authentication and the cached account, restarts ghost lock and login timeout, then
     * reloads from the database to open the login or register dialog. The null check also handles
     * a lookup that completes with null.
     */
    public void forceOpen(Player target) {
        if (isAuthenticated(target)) {
            this.authenticated.remove(target.getUniqueId());
        }
        this.accountCache.remove(target.getUniqueId());
        this.ghostLockService.start(target);
        this.loginTimeoutService.start(target);
        this.database.findByIdentity(this.identityService.identityKey(target)).whenComplete((optional, throwable) -> SchedulerUtil.main(this.plugin, () -> {
            if (!stillOnline(target)) {
                return;
            }
            if (throwable != null) {
                messages.send(target, "database-error");
                return;
            }
            if (optional != null && optional.isPresent()) {
                this.accountCache.put(target.getUniqueId(), optional.get());
                openLogin(target, optional.get(), null);
            } else {
                openRegister(target, null);
            }
        }));
    }

    /**
     * Issues a new recovery key for the target without consulting recoveryKeyService.enabled(). It
     * resets the recovery counter and lock, saves, shows the raw key to the target, and confirms
     * to the sender.
     */
    public void forceRecovery(CommandSender sender, Player target) {
        String identityKey = this.identityService.identityKey(target);
        this.database.findByIdentity(identityKey)
                .thenCompose(optional -> {
                    if (optional.isEmpty()) {
                        return CompletableFuture.completedFuture(new ForcedRecoveryResult(null, null));
                    }
                    Account account = optional.get();
                    return CompletableFuture.supplyAsync(() -> {
                                String rawKey = this.recoveryKeyService.generateRawKey();
                                String hash = this.recoveryKeyService.hash(rawKey);
                                Account updated = account.toBuilder()
                                        .recoveryHash(hash)
                                        .recoveryFailedAttempts(0)
                                        .recoveryLockedUntil(0L)
                                        .updatedAt(TimeUtil.nowSeconds())
                                        .build();
                                return new ForcedRecoveryResult(updated, rawKey);
                            }, this.cryptoExecutor)
                            .thenCompose(result -> this.database.save(result.account()).thenApply(ignored -> result));
                })
                .whenComplete((result, throwable) -> SchedulerUtil.main(this.plugin, () -> {
                    // Errors and a missing account are reported to the sender, not the target.
                    if (throwable != null) {
                        messages.send(sender, "database-error");
                        return;
                    }
                    if (result.account() == null) {
                        messages.send(sender, "admin-player-not-found", "player", target.getName());
                        return;
                    }
                    this.accountCache.put(target.getUniqueId(), result.account());
                    this.dialogService.showRecoveryKey(target, result.rawRecoveryKey());
                    messages.send(sender, "recovery-key-created");
                }));
    }

    /**
     * The only place that grants access. It adds the player to authenticated, sets AUTHENTICATED,
     * caches the account, clears the pending recovery and password-change steps, and stops timeout
     * and ghost lock. The session-restored message is sent only for auto-login, and only when
     * sessions.show-auto-login-message is true (its default).
     */
    public void authenticate(Player player, Account account, boolean sessionRestored) {
        UUID uuid = player.getUniqueId();
        this.authenticated.add(uuid);
        this.states.put(uuid, AuthState.AUTHENTICATED);
        this.accountCache.put(uuid, account);
        this.pendingRecovery.remove(uuid);
        this.verifiedPasswordChange.remove(uuid);
        this.loginTimeoutService.stop(uuid);
        this.ghostLockService.end(player);
        if (sessionRestored && this.configManager.config().getBoolean("sessions.show-auto-login-message", true)) {
            messages.send(player, "session-restored");
        }
    }

    /**
     * Returns a copy locked until now plus at least 1 second, so a 0 or negative argument still
     * locks; for example, seconds 0 gives now + 1. Nothing is saved or cached here.
     */
    public Account lockedCopy(Account account, long seconds) {
        return account.toBuilder()
                .lockedUntil(TimeUtil.nowSeconds() + Math.max(1L, seconds))
                .updatedAt(TimeUtil.nowSeconds())
                .build();
    }

    /**
     * Clears the login lock and failure count but leaves the recovery counter and recovery lock
     * untouched. Nothing is saved or cached here.
     */
    public Account unlockedCopy(Account account) {
        return account.toBuilder()
                .lockedUntil(0L)
                .failedAttempts(0)
                .updatedAt(TimeUtil.nowSeconds())
                .build();
    }

    private boolean stillOnline(Player player) {
        return player != null && player.isOnline();
    }

    /**
     * True only for operators when the config requires login for ops. handleJoin then skips the
     * trusted-session check.
     */
    private boolean mustLoginThisJoin(Player player) {
        return player.isOp() && this.configManager.requireLoginForOps();
    }

    /**
     * Logs a warning when a player holds a bypass permission; such permissions are never honored.
     */
    private void warnIfBypassAttemptIgnored(Player player) {
        // The check is skipped unless logging of ignored bypass permissions is enabled.
        if (!this.configManager.logIgnoredBypassPermissions()) {
            return;
        }

        // isPermissionSet limits this to permissions explicitly set on the player, so a permission
        // that only comes from a default does not trigger the warning.
        boolean hasLegacyBypass = player.isPermissionSet("gatepass.bypass") && player.hasPermission("gatepass.bypass");
        boolean hasBreakglass = player.isPermissionSet("gatepass.breakglass") && player.hasPermission("gatepass.breakglass");
        if (!hasLegacyBypass && !hasBreakglass) {
            return;
        }

        SafeLog.warn(this.plugin.getLogger(), "GatePass bypass permission ignored for " + player.getName()
                + ". Strict auth is active; no player bypass permission is honored.");
    }

    /**
     * Called by both openRegister and openLogin just before their dialog is shown.
     */
    private void markDialogOpen(Player player) {
        this.lastDialogOpen.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Passes the config's debug flag, so SafeLog decides whether the message is written.
     */
    private void debug(String message) {
        SafeLog.debug(this.plugin.getLogger(), this.configManager.debug(), message);
    }

    /**
     * The raw key is null when recovery is disabled or the identity was already registered; in the
     * latter case, account is the existing one.
     */
    private record RegistrationResult(Account account, String rawRecoveryKey, boolean alreadyRegistered) {
    }

    /**
     * The outcome of one login attempt, with the account exactly as it was saved.
     */
    private record LoginResult(boolean valid, Account account) {
    }

    /**
     * notRegistered is true only when no account exists; account is then null and valid is false.
     */
    private record RecoveryCheckResult(Account account, boolean valid, boolean notRegistered) {
    }

    /**
     * When the key is not regenerated, recoveryHash is the existing hash and newRecoveryKey is
     * null.
     */
    private record RecoveryPasswordResult(String passwordHash, String recoveryHash, String newRecoveryKey) {
    }

    /**
     * newRecoveryKey is null when the key was not regenerated, so no key dialog follows.
     */
    private record RecoverySaveResult(Account account, String newRecoveryKey) {
    }

    /**
     * Both fields are null when the target has no account.
     */
    private record ForcedRecoveryResult(Account account, String rawRecoveryKey) {
    }
}
