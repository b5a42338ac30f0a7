/*
 * Checks how AuthRiskService.assess ranks an account against an address hash and a boolean third
 * argument, using the config TestServer.config writes, with no server running. Every case is one
 * base account varied through toBuilder in one or two fields, so each line shows which field moves
 * the level.
 */
package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elretra.gatepass.auth.AuthRiskService;
import com.elretra.gatepass.auth.AuthRiskService.Risk;
import com.elretra.gatepass.database.Account;
import com.elretra.gatepass.util.TimeUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthRiskServiceTest {
    @TempDir
    Path folder;

    @Test
    void levelsFromMostToLeastSevere() throws Exception {
        AuthRiskService risk = new AuthRiskService(TestServer.config(folder));
        long now = TimeUtil.nowSeconds();
        Account account = new Account.Builder().identityKey("uuid:1").lastIpHash("ip-a").build();

        assertEquals(Risk.LOW, risk.assess(account, "ip-a", true));
        assertEquals(Risk.HIGH, risk.assess(account.toBuilder().lockedUntil(now + 60).build(), "ip-a", true));
        // Five failed password attempts give HIGH where four give MEDIUM, each with one failed
        // recovery attempt.
        assertEquals(Risk.HIGH, risk.assess(account.toBuilder().failedAttempts(5).recoveryFailedAttempts(1).build(), "ip-a", true));
        assertEquals(Risk.MEDIUM, risk.assess(account.toBuilder().failedAttempts(4).recoveryFailedAttempts(1).build(), "ip-a", true));
        assertEquals(Risk.MEDIUM, risk.assess(account, "ip-b", true));
        // With no stored address hash, a new address does not raise the level.
        assertEquals(Risk.LOW, risk.assess(account.toBuilder().lastIpHash(null).build(), "ip-b", true));
        // An expired session with the third argument false gives MEDIUM, while the same account
        // without an expiry stays LOW.
        assertEquals(Risk.MEDIUM, risk.assess(account.toBuilder().sessionExpiresAt(now - 1).build(), "ip-a", false));
        assertEquals(Risk.LOW, risk.assess(account, "ip-a", false));

        // Replacing the enabled line just above max-failed-attempts turns the check off, and then
        // even a locked account on a new address is LOW.
        AuthRiskService disabled = new AuthRiskService(TestServer.config(folder.resolve("off"),
                "  enabled: true\n  max-failed-attempts", "  enabled: false\n  max-failed-attempts"));
        assertEquals(Risk.LOW, disabled.assess(account.toBuilder().lockedUntil(now + 60).build(), "ip-b", false));
    }
}
