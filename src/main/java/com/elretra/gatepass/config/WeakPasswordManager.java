/*
 * Keeps a lower-cased set of banned passwords read from weak-passwords.txt and answers
 * case-insensitive membership checks against it.
 */
package com.elretra.gatepass.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public final class WeakPasswordManager {
    private final JavaPlugin plugin;
    private final Set<String> weakPasswords = ConcurrentHashMap.newKeySet();

    public WeakPasswordManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Cleared first so a reload drops entries removed from the file; if reading then fails,
        // the set stays empty and isWeak returns false for every password.
        weakPasswords.clear();
        File file = new File(plugin.getDataFolder(), "weak-passwords.txt");

        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // Skips blank lines and lines starting with #. Entries are trimmed and
                // lower-cased, so "Password1" and "password1" become one entry.
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    weakPasswords.add(trimmed.toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Unable to load weak-passwords.txt: " + ex.getMessage());
        }
    }

    public boolean isWeak(String password) {
        // Null is never weak. The input is lower-cased but not trimmed, so " abc" does not match
        // "abc".
        return password != null && weakPasswords.contains(password.toLowerCase(Locale.ROOT));
    }
}
