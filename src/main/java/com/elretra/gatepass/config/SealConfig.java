/*
 * Loads seals.yml from the data folder into a separate YAML configuration and exposes its colors
 * and icons lists. load() must be called before either getter, because config is null until then;
 * calling it again rereads the file.
 */
package com.elretra.gatepass.config;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class SealConfig {
    private final JavaPlugin plugin;
    private FileConfiguration config;

    public SealConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        this.config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "seals.yml"));
    }

    public List<String> colors() {
        return config.getStringList("colors");
    }

    public List<String> icons() {
        return config.getStringList("icons");
    }
}
