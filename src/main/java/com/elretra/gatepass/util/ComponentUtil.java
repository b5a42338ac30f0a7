/*
 * Builds Adventure components from strings: MiniMessage parsing with null read as empty, {key}
 * placeholder substitution ahead of parsing, plain colored text, and newline-joined lines.
 */
package com.elretra.gatepass.util;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class ComponentUtil {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private ComponentUtil() {
    }

    public static Component mini(String input) {
        return MINI.deserialize(input == null ? "" : input);
    }

    public static Component mini(String input, Map<String, String> placeholders) {
        String rendered = input == null ? "" : input;
        // Placeholders are written as {key} in the template.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Replacement happens on the raw text before parsing, so a value holding tags such as
            // <red> is rendered as markup, not shown literally.
            rendered = rendered.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return mini(rendered);
    }

    public static Component plain(String input, TextColor color) {
        return Component.text(input == null ? "" : input, color);
    }

    public static Component lines(List<Component> lines) {
        // A newline goes only between entries, so none trails the last line.
        return Component.join(JoinConfiguration.separator(Component.newline()), lines);
    }
}
