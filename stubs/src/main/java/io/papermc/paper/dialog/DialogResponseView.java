// Stand-in for the Paper server API (not Paper itself): only what GatePass calls; see README.md.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /**
     * The text typed into the input with this id, or null when the dialog has no such input.
     */
    String getText(String key);
}
