package com.elretra.gatepass.config;

import com.elretra.gatepass.util.ComponentUtil;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Messages are MiniMessage text from messages.yml with {name} placeholders. A key missing from the
 * file is shown as the key itself.
 */
public final class MessageManager {
    private final JavaPlugin plugin;
    private FileConfiguration messages;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads messages.yml from the data folder; ConfigManager.load has already copied it out.
     */
    public void load() {
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public void send(CommandSender sender, String key) {
        sender.sendMessage(message(key));
    }

    public void send(CommandSender sender, String key, String placeholder, String value) {
        sender.sendMessage(message(key, Map.of(placeholder, value)));
    }

    public Component message(String key) {
        return message(key, Map.of());
    }

    public Component message(String key, Map<String, String> placeholders) {
        return ComponentUtil.mini(messages.getString(key, key), placeholders);
    }

    public String plainText(String key) {
        return plainText(key, Map.of());
    }

    /**
     * The same text without markup, for dialog lines.
     */
    public String plainText(String key, Map<String, String> placeholders) {
        return PlainTextComponentSerializer.plainText().serialize(message(key, placeholders));
    }
}
