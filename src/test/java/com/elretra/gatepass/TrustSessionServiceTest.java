/*
 * Checks when TrustSessionService accepts a stored trust session. The helper issued builds an
 * account, asks create for a session and stores its hash and expiry on the account, then isValid
 * is asked with various players and address hashes. With the shipped config a session holds for
 * any player name from the same address. It fails on another address, at the current second, with
 * a later expiry, with an altered hash, or with no hash. With both bind settings flipped it holds
 * across addresses but only for the same name.
 */
package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elretra.gatepass.auth.TrustSessionService;
import com.elretra.gatepass.database.Account;
import com.elretra.gatepass.util.TimeUtil;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustSessionServiceTest {
    /**
     * The proxy players answer only getName and getUniqueId and throw on any other call, so
     * isValid can ask nothing else of the player.
     */
    private static final Player STEVE = TestServer.player("Steve");
    private static final Player ALEX = TestServer.player("Alex");

    @TempDir
    Path folder;

    @Test
    void sessionHoldsOnlyForItsAddressUntilExpiryAndUntampered() throws Exception {
        TrustSessionService sessions = new TrustSessionService(TestServer.config(folder));
        String ip = sessions.ipHash("127.0.0.1");
        Account stored = issued(sessions, ip);

        assertTrue(sessions.isValid(stored, STEVE, ip));
        assertTrue(sessions.isValid(stored, ALEX, ip));
        assertFalse(sessions.isValid(stored, STEVE, sessions.ipHash("127.0.0.2")));
        // An expiry equal to the current second already counts as expired.
        assertFalse(sessions.isValid(stored.toBuilder().sessionExpiresAt(TimeUtil.nowSeconds()).build(), STEVE, ip));
        // Moving the expiry an hour later also fails, so a later stored expiry alone does not make
        // a session valid.
        assertFalse(sessions.isValid(stored.toBuilder().sessionExpiresAt(stored.sessionExpiresAt() + 3600).build(), STEVE, ip));
        String hash = stored.sessionHash();
        // Flips the last character between 0 and 1 (…a3 becomes …a0, …a0 becomes …a1), so the
        // result always differs from the stored hash.
        String tampered = hash.substring(0, hash.length() - 1) + (hash.endsWith("0") ? "1" : "0");
        assertFalse(sessions.isValid(stored.toBuilder().sessionHash(tampered).build(), STEVE, ip));
        assertFalse(sessions.isValid(stored.toBuilder().sessionHash(null).build(), STEVE, ip));
    }

    @Test
    void nameBindingAndUnboundAddress() throws Exception {
        // Each pair replaces text in the shipped config, turning IP binding off and name binding
        // on; writeConfig asserts each original text is present.
        TrustSessionService sessions = new TrustSessionService(TestServer.config(folder,
                "bind-to-ip: true", "bind-to-ip: false", "bind-to-name: false", "bind-to-name: true"));
        String ip = sessions.ipHash("127.0.0.1");
        Account stored = issued(sessions, ip);

        assertTrue(sessions.isValid(stored, STEVE, sessions.ipHash("127.0.0.2")));
        assertFalse(sessions.isValid(stored, ALEX, ip));
    }

    /**
     * Holds the session as a saved account would, with the hash and expiry taken from create
     * rather than read from a database.
     */
    private static Account issued(TrustSessionService sessions, String ip) {
        Account account = new Account.Builder().identityKey("uuid:1").username("Steve").lastIpHash(ip).build();
        TrustSessionService.Session session = sessions.create(account, "Steve", ip);
        return account.toBuilder().sessionHash(session.hash()).sessionExpiresAt(session.expiresAt()).build();
    }
}
