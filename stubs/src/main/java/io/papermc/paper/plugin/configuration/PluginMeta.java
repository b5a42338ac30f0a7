// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
