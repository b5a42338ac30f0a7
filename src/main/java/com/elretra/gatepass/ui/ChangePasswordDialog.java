/*
 * Opens the two steps of the password-change flow, first the current password and then the new
 * one, by delegating to DialogService. The error text is passed through unchanged and may be null.
 */
package com.elretra.gatepass.ui;

import org.bukkit.entity.Player;

public final class ChangePasswordDialog {
    private final DialogService dialogService;

    public ChangePasswordDialog(DialogService dialogService) {
        this.dialogService = dialogService;
    }

    public void openCurrent(Player player, String error) {
        dialogService.showChangeCurrent(player, error);
    }

    public void openNew(Player player, String error) {
        dialogService.showChangeNew(player, error);
    }
}
