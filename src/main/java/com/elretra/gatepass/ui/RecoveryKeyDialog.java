/*
 * Forwards each open call to the held DialogService's showRecoveryKey, passing the player and the
 * recovery key string unchanged.
 */
package com.elretra.gatepass.ui;

import org.bukkit.entity.Player;

public final class RecoveryKeyDialog {
    private final DialogService dialogService;

    public RecoveryKeyDialog(DialogService dialogService) {
        this.dialogService = dialogService;
    }

    public void open(Player player, String recoveryKey) {
        dialogService.showRecoveryKey(player, recoveryKey);
    }
}
