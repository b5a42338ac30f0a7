/*
 * Holds a DialogService and forwards each login request to its showLogin, passing the player,
 * account, error text and remaining attempt count unchanged.
 */
package com.elretra.gatepass.ui;

import com.elretra.gatepass.database.Account;

import org.bukkit.entity.Player;

public final class LoginDialog {
    private final DialogService dialogService;

    public LoginDialog(DialogService dialogService) {
        this.dialogService = dialogService;
    }

    public void open(Player player, Account account, String error, int attemptsLeft) {
        dialogService.showLogin(player, account, error, attemptsLeft);
    }
}
