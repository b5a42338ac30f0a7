/*
 * Builds and shows a Paper dialog for each authentication step. The text comes from config paths
 * with built-in fallbacks, and the colors come from DialogTheme. Each show method assembles its
 * inputs and body lines, then hands them to confirmation (two buttons) or notice (one button).
 * Every button carries a DialogKeys custom-click key that the click listener maps back to a
 * handler. base lays out each dialog body: a header line, the body lines, an optional error line,
 * then an optional footer. bodyLines, tokens and replaceTokens fill {player}, {server} and any
 * extra placeholders.
 */
package com.elretra.gatepass.ui;

import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.database.Account;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;

public final class DialogService {
    private final ConfigManager configManager;
    private final DialogTheme theme;

    public DialogService(ConfigManager configManager, DialogTheme theme) {
        this.configManager = configManager;
        this.theme = theme;
    }

    /**
     * Both password inputs reuse the ids the listener reads for a registration submit.
     */
    public void showRegister(Player player, String error) {
        List<DialogInput> inputs = List.of(
                textInput(DialogKeys.PASSWORD, config("ui.password-label", "Password")),
                textInput(DialogKeys.CONFIRM_PASSWORD, config("ui.confirm-password-label", "Confirm Password"))
        );
        Dialog dialog = confirmation(
                config("ui.register-title", "GATEPASS"),
                bodyLines("ui.register-body", playerTokens(player), List.of("Create your private GatePass to unlock the server.")),
                error,
                inputs,
                config("ui.register-button", "Create GatePass"),
                DialogKeys.REGISTER_SUBMIT,
                config("ui.cancel-button", "Cancel"),
                DialogKeys.REGISTER_CANCEL
        );
        player.showDialog(dialog);
    }

    /**
     * attemptsLeft is clamped to 0 for the {attempts_left} token. The attempts line is added only
     * when error is non-null and attemptsLeft is zero or more, so a negative value hides it. For
     * example, an error with attemptsLeft 2 adds "Attempts left: 2".
     */
    public void showLogin(Player player, Account account, String error, int attemptsLeft) {
        // Without an account the seal reads "Unsealed", which base also colors as a seal line
        // because it contains "seal".
        String seal = account == null ? "Unsealed" : account.sealDisplay();
        Map<String, String> tokens = tokens(player, Map.of(
                "seal", seal,
                "attempts_left", Integer.toString(Math.max(0, attemptsLeft))
        ));
        // Copied into a mutable list because the attempts line may be appended.
        List<String> body = new ArrayList<>(bodyLines("ui.login-body", tokens,
                List.of("Security Seal:", "{seal}", "", "Enter your GatePass to continue.")));
        if (error != null && attemptsLeft >= 0) {
            body.add(replaceTokens(config("ui.attempts-left-line", "Attempts left: {attempts_left}"), tokens));
        }

        Dialog dialog = confirmation(
                config("ui.login-title", "WELCOME BACK"),
                body,
                error,
                List.of(textInput(DialogKeys.PASSWORD, config("ui.password-label", "Password"))),
                config("ui.login-button", "Unlock"),
                DialogKeys.LOGIN_SUBMIT,
                config("ui.cancel-button", "Cancel"),
                DialogKeys.LOGIN_CANCEL
        );
        player.showDialog(dialog);
    }

    /**
     * Unlike the other dialogs, the body comes straight from config with no fallback text and no
     * token replacement. The raw key is appended between two blank lines, so an empty config list
     * leaves only those three lines.
     */
    public void showRecoveryKey(Player player, String rawRecoveryKey) {
        List<String> body = new ArrayList<>(configManager.config().getStringList("ui.recovery-body"));
        body.add("");
        body.add(rawRecoveryKey);
        body.add("");

        // With allow-show-later on, the player gets a second button sending RECOVERY_LATER.
        // Otherwise a notice with only the saved button is shown.
        if (configManager.config().getBoolean("recovery.allow-show-later", false)) {
            Dialog dialog = confirmation(
                    config("ui.recovery-title", "SAVE YOUR RECOVERY KEY"),
                    body,
                    null,
                    List.of(),
                    config("ui.saved-button", "I Saved It"),
                    DialogKeys.RECOVERY_SAVED,
                    config("ui.show-later-button", "Show Later"),
                    DialogKeys.RECOVERY_LATER
            );
            player.showDialog(dialog);
        } else {
            Dialog dialog = notice(
                    config("ui.recovery-title", "SAVE YOUR RECOVERY KEY"),
                    body,
                    config("ui.saved-button", "I Saved It"),
                    DialogKeys.RECOVERY_SAVED
            );
            player.showDialog(dialog);
        }
    }

    public void showRecover(Player player, String error) {
        Dialog dialog = confirmation(
                config("ui.recover-title", "RECOVER GATEPASS"),
                bodyLines("ui.recover-body", playerTokens(player), List.of("Enter your recovery key to reset your GatePass.")),
                error,
                List.of(textInput(DialogKeys.RECOVERY_KEY, config("ui.recovery-key-label", "Recovery Key"))),
                config("ui.recover-button", "Recover"),
                DialogKeys.RECOVER_SUBMIT,
                config("ui.cancel-button", "Cancel"),
                DialogKeys.RECOVER_CANCEL
        );
        player.showDialog(dialog);
    }

    public void showRecoverNewPassword(Player player, String error) {
        Dialog dialog = confirmation(
                config("ui.recover-title", "RECOVER GATEPASS"),
                bodyLines("ui.recovery-new-password-body", playerTokens(player), List.of("Recovery key accepted.", "Create your new GatePass.")),
                error,
                List.of(
                        textInput(DialogKeys.NEW_PASSWORD, config("ui.new-password-label", "New Password")),
                        textInput(DialogKeys.CONFIRM_NEW_PASSWORD, config("ui.confirm-password-label", "Confirm Password"))
                ),
                config("ui.update-button", "Update GatePass"),
                DialogKeys.RECOVER_NEW_PASSWORD,
                config("ui.cancel-button", "Cancel"),
                DialogKeys.RECOVER_CANCEL
        );
        player.showDialog(dialog);
    }

    public void showChangeCurrent(Player player, String error) {
        Dialog dialog = confirmation(
                config("ui.change-password-title", "CHANGE GATEPASS"),
                bodyLines("ui.change-current-body", playerTokens(player), List.of("Verify your current GatePass.")),
                error,
                List.of(textInput(DialogKeys.CURRENT_PASSWORD, config("ui.current-password-label", "Current Password"))),
                config("ui.next-button", "Next"),
                DialogKeys.CHANGE_CURRENT,
                config("ui.cancel-button", "Cancel"),
                DialogKeys.CHANGE_CANCEL
        );
        player.showDialog(dialog);
    }

    public void showChangeNew(Player player, String error) {
        Dialog dialog = confirmation(
                config("ui.change-password-title", "CHANGE GATEPASS"),
                bodyLines("ui.change-new-body", playerTokens(player), List.of("Create your new GatePass.")),
                error,
                List.of(
                        textInput(DialogKeys.NEW_PASSWORD, config("ui.new-password-label", "New Password")),
                        textInput(DialogKeys.CONFIRM_NEW_PASSWORD, config("ui.confirm-password-label", "Confirm Password"))
                ),
                config("ui.update-button", "Update GatePass"),
                DialogKeys.CHANGE_NEW,
                config("ui.cancel-button", "Cancel"),
                DialogKeys.CHANGE_CANCEL
        );
        player.showDialog(dialog);
    }

    /**
     * Confirm is 140 wide in the success color, cancel is 100 wide in the error color. Their
     * tooltips are the fixed words "Confirm" and "Cancel", not read from config.
     */
    private Dialog confirmation(String title, List<String> bodyLines, String error, List<DialogInput> inputs,
                                String confirmLabel, Key confirmKey, String cancelLabel, Key cancelKey) {
        return Dialog.create(builder -> builder.empty()
                .base(base(title, bodyLines, error, inputs))
                .type(DialogType.confirmation(
                        button(confirmLabel, theme.success(), "Confirm", confirmKey, 140),
                        button(cancelLabel, theme.error(), "Cancel", cancelKey, 100)
                )));
    }

    /**
     * Single-button dialog with no inputs and no error line; the button is 120 wide with a
     * "Continue" tooltip.
     */
    private Dialog notice(String title, List<String> bodyLines, String label, Key key) {
        return Dialog.create(builder -> builder.empty()
                .base(base(title, bodyLines, null, List.of()))
                .type(DialogType.notice(button(label, theme.success(), "Continue", key, 120))));
    }

    private DialogBase base(String title, List<String> bodyLines, String error, List<DialogInput> inputs) {
        List<DialogBody> bodies = new ArrayList<>();
        // With no motto configured (blank or missing), the header is the display name in the
        // primary color; otherwise the motto is shown muted.
        if (config("theme.server-motto", "").isBlank()) {
            bodies.add(DialogBody.plainMessage(Component.text(config("theme.display-name", "GatePass"), theme.primary()), 300));
        } else {
            bodies.add(DialogBody.plainMessage(Component.text(config("theme.server-motto", ""), theme.muted()), 300));
        }
        for (String line : bodyLines) {
            // A line is drawn in the accent color when it contains "Seal" (case-sensitive) or any
            // of the listed color words anywhere. For example, "Security Seal:" and "Emerald
            // Compass" are accented, while "Enter your GatePass" is not.
            TextColor color = line.contains("Seal") || line.matches(".*(Emerald|Golden|Crimson|Azure|Silver|Violet|Obsidian|Sapphire).*")
                    ? theme.accent()
                    : theme.text();
            bodies.add(DialogBody.plainMessage(Component.text(line, color), 300));
        }
        // A null or blank error adds no line.
        if (error != null && !error.isBlank()) {
            bodies.add(DialogBody.plainMessage(Component.text(error, theme.error()), 300));
        }
        if (configManager.config().getBoolean("theme.show-footer", true)) {
            bodies.add(DialogBody.plainMessage(Component.text(config("theme.footer", "Protected by GatePass"), theme.muted()), 300));
        }

        return DialogBase.builder(Component.text(title, theme.primary()))
                .externalTitle(Component.text(title, theme.primary()))
                .canCloseWithEscape(!configManager.config().getBoolean("dialog.prevent-escape-close-if-supported", true))
                .pause(false)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .body(bodies)
                .inputs(inputs)
                .build();
    }

    /**
     * Every text field, the recovery-key field included, starts empty. Its maximum length is
     * passwordMaxLength clamped to at least 1, so a configured 0 becomes 1.
     */
    private DialogInput textInput(String key, String label) {
        return DialogInput.text(key, Component.text(label, theme.text()))
                .width(300)
                .labelVisible(true)
                .initial("")
                .maxLength(Math.max(1, configManager.passwordMaxLength()))
                .build();
    }

    private ActionButton button(String label, TextColor color, String tooltip, Key key, int width) {
        return ActionButton.create(
                Component.text(label, color),
                Component.text(tooltip, theme.muted()),
                width,
                DialogAction.customClick(key, null)
        );
    }

    /**
     * Returns the fallback only when getString does; a configured empty string is returned as is.
     */
    private String config(String path, String fallback) {
        return configManager.config().getString(path, fallback);
    }

    /**
     * A non-empty configured list replaces the fallback entirely, and tokens are then filled in
     * each line. For example, an empty config and the fallback "Welcome {player}" for a player
     * named Notch give "Welcome Notch".
     */
    private List<String> bodyLines(String path, Map<String, String> tokens, List<String> fallback) {
        List<String> configured = configManager.config().getStringList(path);
        List<String> source = configured.isEmpty() ? fallback : configured;
        List<String> resolved = new ArrayList<>(source.size());
        for (String line : source) {
            resolved.add(replaceTokens(line, tokens));
        }
        return resolved;
    }

    private Map<String, String> playerTokens(Player player) {
        return tokens(player, Map.of());
    }

    /**
     * player and server are set first, so an extra entry with the same name overrides them.
     */
    private Map<String, String> tokens(Player player, Map<String, String> extra) {
        HashMap<String, String> tokens = new HashMap<>();
        tokens.put("player", player.getName());
        tokens.put("server", config("settings.server-name", "GatePass"));
        tokens.putAll(extra);
        return tokens;
    }

    /**
     * A null value becomes "". Each token is replaced literally wherever "{name}" appears, and
     * placeholders with no matching token are left in the text.
     */
    private String replaceTokens(String value, Map<String, String> tokens) {
        String resolved = value == null ? "" : value;
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            resolved = resolved.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return resolved;
    }
}
