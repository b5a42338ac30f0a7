// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public record DialogType(List<ActionButton> buttons) {
    public static DialogType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new DialogType(List.of(yesButton, noButton));
    }

    public static DialogType notice(ActionButton action) {
        return new DialogType(List.of(action));
    }
}
