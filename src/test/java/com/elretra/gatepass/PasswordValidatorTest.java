/*
 * Builds a real ConfigManager and WeakPasswordManager from a temporary folder and gives
 * PasswordValidator one password per rule, showing that validate reports only the first rule
 * broken. The config edits switch on the letter, number and symbol rules, and the weak list holds
 * Winter22! after a line starting with #.
 */
package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elretra.gatepass.auth.PasswordValidator;
import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.config.WeakPasswordManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordValidatorTest {
    @TempDir
    Path folder;

    @Test
    void reportsTheFirstBrokenRuleInItsOrder() throws Exception {
        Files.writeString(folder.resolve("weak-passwords.txt"), "# common\nWinter22!\n");
        JavaPlugin plugin = TestServer.plugin(folder, "require-letter: false", "require-letter: true",
                "require-number: false", "require-number: true", "require-symbol: false", "require-symbol: true");
        ConfigManager config = new ConfigManager(plugin);
        config.load();
        WeakPasswordManager weak = new WeakPasswordManager(plugin);
        weak.load();
        PasswordValidator validator = new PasswordValidator(config, weak);
        Player steve = TestServer.player("Steve");

        // An empty password fails on length before anything else, with min 6 passed as the message
        // placeholder.
        PasswordValidator.Result empty = validator.validate(steve, "", "other");
        assertEquals("password-too-short", empty.messageKey());
        assertEquals(Map.of("min", "6"), empty.placeholders());
        assertEquals("password-too-short", validator.validate(steve, "ab1!", "other").messageKey());
        // a1! repeated 22 times is 66 characters, two over the 64 maximum.
        PasswordValidator.Result tooLong = validator.validate(steve, "a1!".repeat(22), "other");
        assertEquals("password-too-long", tooLong.messageKey());
        assertEquals(Map.of("max", "64"), tooLong.placeholders());
        // Two 7-character passwords differing only in the last letter reach the mismatch check
        // before any character rule.
        assertEquals("password-mismatch", validator.validate(steve, "abcdefg", "abcdefh").messageKey());
        // A null confirmation does not trip the mismatch check, so the character rules are
        // reached.
        assertEquals("password-requires-letter", validator.validate(steve, "1234567!", null).messageKey());
        assertEquals("password-requires-number", validator.validate(steve, "abcdefg!", null).messageKey());
        assertEquals("password-requires-symbol", validator.validate(steve, "abcdef12", null).messageKey());
        // mySTEVE22! contains the name in another case, so the username check ignores case.
        assertEquals("password-contains-username", validator.validate(steve, "mySTEVE22!", null).messageKey());
        // wINTER22! matches Winter22! only when case is ignored, so the common-password check
        // ignores case too.
        assertEquals("password-too-common", validator.validate(steve, "wINTER22!", "wINTER22!").messageKey());
        PasswordValidator.Result valid = validator.validate(steve, "Maple7River!", null);
        assertTrue(valid.valid());
        // A valid result carries an empty message key rather than null.
        assertEquals("", valid.messageKey());
    }
}
