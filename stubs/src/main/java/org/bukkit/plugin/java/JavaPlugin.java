// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /**
     * Called by the stand-in server after creating the plug-in and before onEnable.
     */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
        BY_LOADER.put(getClass().getClassLoader(), this);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        JavaPlugin plugin = BY_LOADER.get(type.getClassLoader());
        if (plugin == null) {
            throw new IllegalArgumentException(type + " is not provided by a plugin");
        }
        return plugin;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Only the data folder's config.yml is read here, while Bukkit also loads the jar's
        // config.yml as defaults; so a key missing from the file gives the getter's own default,
        // or null.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    /**
     * Copies a file of the plug-in jar into the data folder; an existing file is kept unless
     * replace is true.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        // An existing file is kept silently here, even when the jar lacks the resource; Bukkit
        // first throws for a missing resource, then logs a warning for an existing file.
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            Files.createDirectories(target.toPath().getParent());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.severe("Could not save " + path + ": " + ex.getMessage());
        }
    }
}
