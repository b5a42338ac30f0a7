// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
