/*
 * Forwards each open call to the held DialogService's showRegister, passing the player and error
 * text unchanged.
 */
package com.elretra.gatepass.ui;

import org.bukkit.entity.Player;

public final class RegisterDialog {
    private final DialogService dialogService;

    public RegisterDialog(DialogService dialogService) {
        this.dialogService = dialogService;
    }

    public void open(Player player, String error) {
        dialogService.showRegister(player, error);
    }
}
