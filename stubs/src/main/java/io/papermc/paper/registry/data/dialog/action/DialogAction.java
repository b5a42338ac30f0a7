// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

/**
 * A button that sends a PlayerCustomClickEvent with this id when pressed.
 */
public record DialogAction(Key id, BinaryTagHolder additions) {
    public static DialogAction customClick(Key id, BinaryTagHolder additions) {
        return new DialogAction(id, additions);
    }
}
