/*
 * Forwards each open call to the held DialogService's showRecover, passing the player and error
 * text unchanged.
 */
package com.elretra.gatepass.ui;

import org.bukkit.entity.Player;

public final class RecoverDialog {
    private final DialogService dialogService;

    public RecoverDialog(DialogService dialogService) {
        this.dialogService = dialogService;
    }

    public void open(Player player, String error) {
        dialogService.showRecover(player, error);
    }
}
