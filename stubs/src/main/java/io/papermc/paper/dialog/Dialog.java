// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

/**
 * Holds what the dialog was built with, so the server can show it and check a click against it.
 */
public final class Dialog implements DialogLike {
    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    public static Dialog create(Consumer<Factory> value) {
        Builder builder = new Builder();
        value.accept(() -> builder);
        return new Dialog(builder.base, builder.type);
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }

    public interface Factory {
        Builder empty();
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
