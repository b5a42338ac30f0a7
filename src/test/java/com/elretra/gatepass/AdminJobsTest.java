/*
 * Drives each /gatepass admin subcommand through TestServer by feeding it console lines, player
 * lines and control lines such as join, quit, click, move, perm and tab. Each test starts its own
 * server in the folder from ServerTest. The text expect returns for a match is searched further by
 * the assertions, and query reads the accounts table with SQL to check what a subcommand stored or
 * deleted.
 */
package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The /gatepass jobs, through GatePass in the stand-in server.
 */
class AdminJobsTest extends ServerTest {
    /**
     * No argument, help and an unknown subcommand through the gp alias must all print the same
     * help listing.
     */
    @Test
    void helpListsTheSubcommands() throws Exception {
        server = TestServer.start(folder);
        for (String line : new String[] {"/gatepass", "/gatepass help", "/gp nonsense"}) {
            server.run(line);
            server.expect("[console] GatePass commands");
            server.expect("[console] /gatepass lock <player> <seconds>");
            server.expect("[console] /gatepass unlock <player>");
        }
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        server = TestServer.start(folder);
        Path messages = server.data.resolve("messages.yml");
        // Both the copied messages.yml and the weak password list are changed on disk, so the
        // reload has two things to prove: the console reply uses the new text and the replaced
        // list refuses PASSWORD at register.
        Files.writeString(messages, Files.readString(messages).replace("Only players can use this command.", "Players only here."));
        Files.writeString(server.data.resolve("weak-passwords.txt"), "Maple7River\n");
        server.run("/gatepass reload");
        server.expect("[console] GatePass configuration reloaded.");
        server.run("/login");
        server.expect("[console] Players only here.");
        server.run("join Steve");
        server.expect("[Steve dialog] GATEPASS");
        server.run("click Steve gatepass:register_submit password=" + PASSWORD + " confirm_password=" + PASSWORD);
        assertTrue(server.expect("[Steve dialog] GATEPASS").contains("| That password is too common."));
    }

    @Test
    void infoShowsOnlineAndOfflineAccounts() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        server.run("/gatepass info Steve");
        server.expect("[console] GatePass account of Steve");
        server.expect("[console] failed attempts: 0");
        // The lookup after quit uses lower-case steve, so an offline account is found by name
        // regardless of case and shows its uuid identity.
        server.run("quit Steve", "/gatepass info steve");
        server.expect("[console] GatePass account of Steve");
        server.expect("[console] identity: uuid:");
        server.run("/gatepass info Nobody");
        server.expect("[console] No GatePass account found for Nobody.");
    }

    @Test
    void resetPasswordAndUnregisterDeleteTheAccount() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        server.run("/gatepass resetpassword Steve");
        server.expect("[console] The password of Steve was reset");
        server.expect("[Steve dialog] GATEPASS");
        // query returns null when no row matches, so an empty accounts table shows the account is
        // gone; the online player is then shown the register-style GATEPASS dialog.
        assertNull(server.query("SELECT username FROM accounts"));

        server.register("Alex", PASSWORD);
        server.run("quit Alex", "/gatepass unregister Alex");
        server.expect("[console] Alex was unregistered.");
        assertNull(server.query("SELECT username FROM accounts"));
    }

    @Test
    void regenerateSealMakesANewSeal() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        // Leaving one colour and one icon in seals.yml makes Azure Tower the only seal that can be
        // made, so the result is known in advance and checked in info and in the login dialog
        // after a rejoin.
        Files.writeString(server.data.resolve("seals.yml"), "colors: [Azure]\nicons: [Tower]\n");
        server.run("/gatepass reload", "/gatepass regenerateseal Steve");
        server.expect("[console] A new security seal was made for Steve.");
        server.run("/gatepass info Steve");
        server.expect("[console] security seal: Azure Tower");
        server.run("quit Steve", "join Steve");
        assertTrue(server.expect("[Steve dialog] WELCOME BACK").contains("| Azure Tower"));
    }

    @Test
    void forceRecoveryShowsAnOnlinePlayerANewKey() throws Exception {
        server = TestServer.start(folder);
        String key = server.register("Steve", PASSWORD);
        String hash = server.query("SELECT recovery_hash FROM accounts");
        server.run("/gatepass forcerecovery Steve");
        String dialog = server.expect("[Steve dialog] SAVE YOUR RECOVERY KEY");
        // The new key must differ from the one register returned, and the stored recovery_hash
        // must change with it.
        assertFalse(dialog.contains(key));
        server.expect("[console] A new recovery key was created and shown to the player.");
        assertNotEquals(hash, server.query("SELECT recovery_hash FROM accounts"));
        // Once Steve is offline the same command reports no account, so forcerecovery only works
        // for an online player.
        server.run("quit Steve", "/gatepass forcerecovery Steve");
        server.expect("[console] No GatePass account found for Steve.");
    }

    @Test
    void forceOpenLogsThePlayerOut() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        server.run("/gatepass forceopen Steve");
        server.expect("[console] The GatePass dialog was opened for Steve.");
        server.expect("[Steve dialog] WELCOME BACK");
        // After forceopen the player counts as locked again, so this move is cancelled by the
        // protection listener.
        server.run("move Steve 3 64 3");
        server.expect("[Steve] move cancelled");
    }

    @Test
    void lockAndUnlockTheAccount() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        // A non-numeric seconds value such as soon falls back to the help listing.
        server.run("/gatepass lock Steve soon");
        server.expect("[console] GatePass commands");
        server.run("/gatepass lock Steve 600");
        server.expect("[console] The account of Steve was locked.");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("click Steve gatepass:login_submit password=" + PASSWORD);
        // While the 600-second lock lasts, even the right password is refused.
        assertTrue(server.expect("[Steve dialog] WELCOME BACK").contains("| This account is locked. Try again in"));
        server.run("/gatepass info Steve");
        assertFalse(server.expect("[console] locked until:").contains("not locked"));

        server.run("/gatepass unlock Steve");
        server.expect("[console] The account of Steve was unlocked.");
        // unlock writes locked_until back to 0, after which the same password logs in.
        assertEquals("0", server.query("SELECT locked_until FROM accounts"));
        server.run("Steve /login");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("click Steve gatepass:login_submit password=" + PASSWORD);
        server.expect("[Steve] Logged in.");
    }

    @Test
    void eachSubcommandNeedsItsPermission() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        server.run("Steve /gatepass info Steve");
        server.expect("[Steve] You do not have permission to do that.");
        // Granting only gatepass.admin.info lets info through while reload is still refused, so
        // each subcommand has a permission of its own.
        server.run("perm Steve gatepass.admin.info true", "Steve /gatepass reload", "Steve /gatepass info Steve");
        server.expect("[Steve] You do not have permission to do that.");
        server.expect("[Steve] GatePass account of Steve");
    }

    @Test
    void tabCompletesSubcommandsThenPlayers() throws Exception {
        server = TestServer.start(folder);
        // Subcommands are filtered by prefix (re gives three), the second argument completes
        // online player names, and nothing is offered after reload, which prints as an empty list.
        server.run("join Steve", "join Alex", "tab console /gatepass re", "tab console /gatepass info S", "tab console /gatepass reload ");
        server.expect("[console tab] reload resetpassword regenerateseal");
        server.expect("[console tab] Steve");
        assertEquals("[console tab] ", server.expect("[console tab]"));
    }
}
