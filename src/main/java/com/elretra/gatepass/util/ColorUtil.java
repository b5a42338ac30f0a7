package com.elretra.gatepass.util;

import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Takes a hex colour such as "#00AAFF" or a named colour such as "gold"; anything else, or
     * nothing, gives the fallback hex colour.
     */
    public static TextColor color(String configured, String fallbackHex) {
        if (configured != null) {
            String value = configured.trim();
            TextColor color = value.startsWith("#") ? TextColor.fromHexString(value) : NamedTextColor.NAMES.value(value.toLowerCase(Locale.ROOT));
            if (color != null) {
                return color;
            }
        }
        return TextColor.fromHexString(fallbackHex);
    }
}
