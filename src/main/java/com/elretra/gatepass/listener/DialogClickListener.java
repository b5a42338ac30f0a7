/*
 * Turns clicks on the plugin's dialog buttons into calls on AuthManager. onCustomClick keeps only
 * clicks that come from an in-game connection and logs each one when debug is on. It then defers
 * route through SchedulerUtil.main. route compares the click key with the DialogKeys constants and
 * reads the typed values out of the response view by input name with DialogResponseParser. It
 * passes them to the matching AuthManager handler.
 */
package com.elretra.gatepass.listener;

import com.elretra.gatepass.auth.AuthManager;
import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.ui.DialogKeys;
import com.elretra.gatepass.ui.DialogResponseParser;
import com.elretra.gatepass.util.SafeLog;
import com.elretra.gatepass.util.SchedulerUtil;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class DialogClickListener implements Listener {
    private final Plugin plugin;
    private final AuthManager authManager;
    private final ConfigManager configManager;

    public DialogClickListener(Plugin plugin, AuthManager authManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.authManager = authManager;
        this.configManager = configManager;
    }

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        // Clicks from a connection that is not a PlayerGameConnection have no Player to act on, so
        // they are dropped without logging.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) {
            return;
        }
        Player player = connection.getPlayer();
        Key key = event.getIdentifier();
        DialogResponseView responses = event.getDialogResponseView();
        // Only whether a response view exists is logged, never the typed passwords or keys.
        SafeLog.debug(plugin.getLogger(), configManager.debug(),
                "Dialog click " + key.asString() + " from " + player.getName() + "; responseView=" + (responses != null));
        // Player, key and responses are captured into locals first, so the deferred route call
        // does not read from the event after this handler has returned.
        SchedulerUtil.main(plugin, () -> route(player, key, responses));
    }

    /**
     * Each submit key maps to exactly one handler, and each of its inputs is read by the same
     * DialogKeys name the dialog used when it was built. responses may be null and is passed to
     * the parser as is. A key that matches nothing falls past every branch and is ignored.
     */
    private void route(Player player, Key key, DialogResponseView responses) {
        if (key.equals(DialogKeys.REGISTER_SUBMIT)) {
            authManager.handleRegister(player,
                    DialogResponseParser.text(responses, DialogKeys.PASSWORD),
                    DialogResponseParser.text(responses, DialogKeys.CONFIRM_PASSWORD));
            return;
        }
        if (key.equals(DialogKeys.LOGIN_SUBMIT)) {
            authManager.handleLogin(player, DialogResponseParser.text(responses, DialogKeys.PASSWORD));
            return;
        }
        if (key.equals(DialogKeys.RECOVER_SUBMIT)) {
            authManager.handleRecoverKey(player, DialogResponseParser.text(responses, DialogKeys.RECOVERY_KEY));
            return;
        }
        if (key.equals(DialogKeys.RECOVER_NEW_PASSWORD)) {
            authManager.handleRecoverNewPassword(player,
                    DialogResponseParser.text(responses, DialogKeys.NEW_PASSWORD),
                    DialogResponseParser.text(responses, DialogKeys.CONFIRM_NEW_PASSWORD));
            return;
        }
        if (key.equals(DialogKeys.CHANGE_CURRENT)) {
            authManager.handleChangeCurrent(player, DialogResponseParser.text(responses, DialogKeys.CURRENT_PASSWORD));
            return;
        }
        if (key.equals(DialogKeys.CHANGE_NEW)) {
            authManager.handleChangeNew(player,
                    DialogResponseParser.text(responses, DialogKeys.NEW_PASSWORD),
                    DialogResponseParser.text(responses, DialogKeys.CONFIRM_NEW_PASSWORD));
            return;
        }
        // All four cancel buttons share handleCancel, so this listener does not tell apart which
        // flow was cancelled.
        if (key.equals(DialogKeys.REGISTER_CANCEL) || key.equals(DialogKeys.LOGIN_CANCEL)
                || key.equals(DialogKeys.RECOVER_CANCEL) || key.equals(DialogKeys.CHANGE_CANCEL)) {
            authManager.handleCancel(player);
            return;
        }
        // Both buttons of the recovery-key dialog lead to the same handler; "show later" is not
        // treated differently here.
        if (key.equals(DialogKeys.RECOVERY_SAVED) || key.equals(DialogKeys.RECOVERY_LATER)) {
            authManager.handleRecoverySaved(player);
        }
    }
}
