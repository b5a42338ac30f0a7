/*
 * Checks a proposed password against configured rules and returns the first failure as a message
 * key with placeholders, or a valid result with an empty key.
 */
package com.elretra.gatepass.auth;

import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.config.WeakPasswordManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;

public final class PasswordValidator {

    private final ConfigManager configManager;
    private final WeakPasswordManager weakPasswordManager;

    public PasswordValidator(ConfigManager configManager, WeakPasswordManager weakPasswordManager) {
        this.configManager = configManager;
        this.weakPasswordManager = weakPasswordManager;
    }

    public Result validate(Player player, String password, String confirm) {
        // Null or empty reports too-short even when the minimum is zero, so an empty password
        // never passes.
        if (password == null || password.isEmpty()) {
            return minLengthResult();
        }

        int min = configManager.passwordMinLength();
        int max = configManager.passwordMaxLength();

        // Length counts UTF-16 units, so a character outside the basic plane counts as two.
        if (password.length() < min) {
            return minLengthResult();
        }

        if (password.length() > max) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("max", Integer.toString(max));
            return new Result(false, "password-too-long", placeholders);
        }

        // A null confirm skips this check entirely.
        if (confirm != null && !password.equals(confirm)) {
            return new Result(false, "password-mismatch", Collections.emptyMap());
        }

        // The first failing rule wins: with a minimum of 8, "abc" reports too-short even though it
        // also lacks a number.
        if (configManager.config().getBoolean("password.require-letter", false) && password.chars().noneMatch(Character::isLetter)) {
            return new Result(false, "password-requires-letter", Collections.emptyMap());
        }

        if (configManager.config().getBoolean("password.require-number", false) && password.chars().noneMatch(Character::isDigit)) {
            return new Result(false, "password-requires-number", Collections.emptyMap());
        }

        // A symbol is any character that is neither letter nor digit, so a space satisfies this
        // rule.
        if (configManager.config().getBoolean("password.require-symbol", false)
                && password.chars().noneMatch(ch -> !Character.isLetterOrDigit(ch))) {
            return new Result(false, "password-requires-symbol", Collections.emptyMap());
        }

        // Case-insensitive substring match: player Steve with password mySTEVE42 fails here.
        // player must be non-null while this option is on.
        if (configManager.config().getBoolean("password.block-username-in-password", true)
                && password.toLowerCase(Locale.ROOT).contains(player.getName().toLowerCase(Locale.ROOT))) {
            return new Result(false, "password-contains-username", Collections.emptyMap());
        }

        if (configManager.config().getBoolean("password.block-common-passwords", true)
                && weakPasswordManager.isWeak(password)) {
            return new Result(false, "password-too-common", Collections.emptyMap());
        }

        return new Result(true, "", Collections.emptyMap());
    }

    private Result minLengthResult() {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("min", Integer.toString(configManager.passwordMinLength()));
        return new Result(false, "password-too-short", placeholders);
    }

    /**
     * messageKey is empty only when valid is true; placeholders carry values such as min or max
     * for the message text.
     */
    public record Result(boolean valid, String messageKey, Map<String, String> placeholders) {
    }
}
