/*
 * Reads each dialog color from the theme section of config on every call and passes it to
 * ColorUtil.color with a fixed hex fallback. Nothing is cached, so each dialog uses whatever
 * config() returns when it is built. DialogService uses primary for titles and header, accent for
 * seal lines, success and error for the two buttons and error lines, text for body and labels, and
 * muted for motto, tooltips and footer.
 */
package com.elretra.gatepass.ui;

import com.elretra.gatepass.config.ConfigManager;
import com.elretra.gatepass.util.ColorUtil;

import net.kyori.adventure.text.format.TextColor;

public final class DialogTheme {
    private final ConfigManager configManager;

    public DialogTheme(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public TextColor primary() {
        return ColorUtil.color(configManager.config().getString("theme.primary-color"), "#00AAFF");
    }

    public TextColor accent() {
        return ColorUtil.color(configManager.config().getString("theme.accent-color"), "#FFD447");
    }

    public TextColor success() {
        return ColorUtil.color(configManager.config().getString("theme.success-color"), "#55FF55");
    }

    public TextColor error() {
        return ColorUtil.color(configManager.config().getString("theme.error-color"), "#FF5555");
    }

    public TextColor text() {
        return ColorUtil.color(configManager.config().getString("theme.text-color"), "#FFFFFF");
    }

    public TextColor muted() {
        return ColorUtil.color(configManager.config().getString("theme.muted-color"), "#AAAAAA");
    }
}
