// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component contents, int width) {
    public static DialogBody plainMessage(Component contents, int width) {
        return new DialogBody(contents, width);
    }
}
