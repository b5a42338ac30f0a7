package com.elretra.gatepass.ui;

import io.papermc.paper.dialog.DialogResponseView;

public final class DialogResponseParser {
    private DialogResponseParser() {
    }

    /**
     * A missing view or input gives an empty string, which the validators treat as empty input.
     */
    public static String text(DialogResponseView responses, String id) {
        String value = responses == null ? null : responses.getText(id);
        return value == null ? "" : value;
    }
}
