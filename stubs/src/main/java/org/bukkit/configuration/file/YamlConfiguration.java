// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    /**
     * A missing or unreadable file gives an empty configuration, and the error is printed.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration(null);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            return new YamlConfiguration(loaded instanceof Map<?, ?> map ? map : null);
        } catch (IOException | RuntimeException ex) {
            System.err.println("Cannot load " + file + ": " + ex.getMessage());
            return new YamlConfiguration(null);
        }
    }
}
