// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    PluginMeta getPluginMeta();
}
