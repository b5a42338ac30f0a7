// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * A text input; its key is the id under which the typed text comes back.
 */
public record DialogInput(String key, Component label, int width, boolean labelVisible, String initial, int maxLength) {

    public static Builder text(String key, Component label) {
        return new Builder(key, label);
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private int width = 200;
        private boolean labelVisible = true;
        private String initial = "";
        private int maxLength = 32;

        private Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(key, label, width, labelVisible, initial, maxLength);
        }
    }
}
