/*
 * Boots and tears down the authentication plugin: onEnable loads four configuration holders, opens
 * the SQLite store and waits for it, builds the auth services, hands them all to AuthManager, then
 * wires listeners and commands to that manager. The config holders are built once and shared by
 * reference, so the reload callback given to the admin command refreshes them in place without
 * rebuilding any service. onDisable undoes this in reverse, stopping the timeout task first and
 * closing the database last.
 */
package com.elretra.gatepass;

import com.elretra.gatepass.auth.AccountIdentityService;
import com.elretra.gatepass.auth.AuthManager;
import com.elretra.gatepass.auth.AuthRiskService;
import com.elretra.gatepass.auth.BCryptPasswordHasher;
import com.elretra.gatepass.auth.PasswordHasher;
import com.elretra.gatepass.auth.PasswordValidator;
import com.elretra.gatepass.auth.RecoveryKeyService;
import com.elretra.gatepass.auth.TrustSessionService;
import com.elretra.gatepass.command.ChangePasswordCommand;
import com.elretra.gatepass.command.GatePassAdminCommand;
import com.elretra.gatepass.command.LoginCommand;
import com.elretra.gatepass.command.LogoutCommand;
import com.elretra.gatepass.command.RecoverCommand;
import com.elretra.gatepass.command.RegisterCommand;
import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.config.MessageManager;
import com.elretra.gatepass.config.SealConfig;
import com.elretra.gatepass.config.WeakPasswordManager;
import com.elretra.gatepass.database.AuthDatabase;
import com.elretra.gatepass.database.SQLiteAuthDatabase;
import com.elretra.gatepass.listener.AuthProtectionListener;
import com.elretra.gatepass.listener.DialogClickListener;
import com.elretra.gatepass.listener.PlayerConnectionListener;
import com.elretra.gatepass.listener.QuitCleanupListener;
import com.elretra.gatepass.security.GhostLockService;
import com.elretra.gatepass.security.LoginTimeoutService;
import com.elretra.gatepass.security.SecuritySealService;
import com.elretra.gatepass.ui.DialogService;
import com.elretra.gatepass.ui.DialogTheme;
import com.elretra.gatepass.util.SafeLog;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class GatePassPlugin extends JavaPlugin {

    /**
     * Created once in loadRuntimeConfig; every service keeps this same instance, so a reload
     * reaches them all without re-wiring.
     */
    private ConfigManager configManager;
    private MessageManager messageManager;
    private SealConfig sealConfig;
    private WeakPasswordManager weakPasswordManager;
    /**
     * Stays null if enable fails before this point, which is why onDisable checks each field.
     */
    private AuthDatabase database;
    private AuthManager authManager;
    private LoginTimeoutService loginTimeoutService;

    @Override
    public void onEnable() {
        // Any Throwable, including the IllegalStateException from command() for an undeclared
        // command, ends in disabling the plugin rather than running it half-wired.
        try {
            loadRuntimeConfig();

            // The file name is resolved only here, so a later reload that changes it does not
            // reopen the database.
            this.database = new SQLiteAuthDatabase(this, new File(getDataFolder(), configManager.sqliteFileName()));
            // join blocks until initialisation completes, so nothing built below can touch the
            // store before it is ready; a failure is rethrown here and caught below.
            this.database.initialize().join();

            AccountIdentityService identityService = new AccountIdentityService(configManager);
            PasswordHasher passwordHasher = new BCryptPasswordHasher(configManager);
            PasswordValidator passwordValidator = new PasswordValidator(configManager, weakPasswordManager);
            RecoveryKeyService recoveryKeyService = new RecoveryKeyService(configManager, passwordHasher);
            TrustSessionService trustSessionService = new TrustSessionService(configManager);
            AuthRiskService riskService = new AuthRiskService(configManager);
            SecuritySealService securitySealService = new SecuritySealService(sealConfig);
            DialogTheme dialogTheme = new DialogTheme(configManager);
            DialogService dialogService = new DialogService(configManager, dialogTheme);
            GhostLockService ghostLockService = new GhostLockService(this, configManager);
            // Kept in a field, unlike most services, because onDisable must stop its task.
            this.loginTimeoutService = new LoginTimeoutService(this, configManager);

            this.authManager = new AuthManager(
                    this,
                    configManager,
                    messageManager,
                    database,
                    identityService,
                    passwordHasher,
                    passwordValidator,
                    recoveryKeyService,
                    trustSessionService,
                    riskService,
                    securitySealService,
                    dialogService,
                    ghostLockService,
                    loginTimeoutService
            );

            // AuthManager takes this service as a dependency, so the back-reference can only be
            // supplied afterwards; bind comes before startTask so the task never runs unbound.
            this.loginTimeoutService.bind(authManager);
            this.loginTimeoutService.startTask();

            // Registered last, once every dependency exists, so no event or command reaches a
            // partly built manager.
            registerListeners(ghostLockService);
            registerCommands(securitySealService);

            SafeLog.info(getLogger(), "GatePass enabled with Paper Dialog UI support.");
            SafeLog.info(getLogger(), "Strict auth mode: OP players must authenticate; no player bypass permission is honored.");
        } catch (Throwable throwable) {
            SafeLog.error(getLogger(), "GatePass failed to enable", throwable);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The timeout task stops before the manager shuts down so it cannot call into it
        // mid-shutdown; the database closes last and join waits for that close to finish.
        if (loginTimeoutService != null) {
            loginTimeoutService.stopTask();
        }
        if (authManager != null) {
            authManager.shutdown();
        }
        if (database != null) {
            database.close().join();
        }
        SafeLog.info(getLogger(), "GatePass disabled.");
    }

    private void loadRuntimeConfig() {
        configManager = new ConfigManager(this);
        configManager.load();

        messageManager = new MessageManager(this);
        messageManager.load();

        sealConfig = new SealConfig(this);
        sealConfig.load();

        weakPasswordManager = new WeakPasswordManager(this);
        weakPasswordManager.load();
    }

    /**
     * Reloads the existing holders instead of replacing them, because services captured these
     * exact instances at enable time and would never see new objects.
     */
    private void reloadRuntimeConfig() {
        configManager.load();
        messageManager.load();
        sealConfig.load();
        weakPasswordManager.load();
    }

    /**
     * The ghost lock service exists only as a local in onEnable, so it is passed in to give the
     * protection listener the same instance AuthManager holds.
     */
    private void registerListeners(GhostLockService ghostLockService) {
        PluginManager manager = getServer().getPluginManager();
        manager.registerEvents(new PlayerConnectionListener(authManager), this);
        manager.registerEvents(new QuitCleanupListener(authManager), this);
        manager.registerEvents(new DialogClickListener(this, authManager, configManager), this);
        manager.registerEvents(new AuthProtectionListener(authManager, configManager, messageManager, ghostLockService), this);
    }

    private void registerCommands(SecuritySealService securitySealService) {
        command("login").setExecutor(new LoginCommand(authManager, messageManager));
        command("register").setExecutor(new RegisterCommand(authManager, messageManager));
        command("logout").setExecutor(new LogoutCommand(authManager, messageManager));
        command("changepassword").setExecutor(new ChangePasswordCommand(authManager, messageManager));
        command("recover").setExecutor(new RecoverCommand(authManager, messageManager));

        GatePassAdminCommand adminCommand = new GatePassAdminCommand(
                this,
                authManager,
                messageManager,
                securitySealService,
                this::reloadRuntimeConfig
        );
        PluginCommand gatepass = command("gatepass");
        gatepass.setExecutor(adminCommand);
        gatepass.setTabCompleter(adminCommand);
    }

    /**
     * getCommand returns null when plugin.yml does not declare the name; failing fast here lets
     * onEnable's catch disable the plugin.
     */
    private PluginCommand command(String name) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Command not declared in plugin.yml: " + name);
        }
        return command;
    }
}
