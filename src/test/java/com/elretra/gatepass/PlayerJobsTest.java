/*
 * Runs the player-facing flows end to end through TestServer: enabling and disabling, register,
 * login, trusted sessions, player commands, recovery, cancel, timeout, protection and quit. Most
 * tests change one setting by replacing a default config line with another before start, so each
 * replacement pair names the setting under test. The accounts table is read with SQL to check what
 * each flow stored.
 */
package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The players' jobs, each through GatePass as its plug-in class wires it, in the stand-in server.
 */
class PlayerJobsTest extends ServerTest {
    @Test
    void enableWritesItsFilesAndStopDisables() throws Exception {
        server = TestServer.start(folder);
        server.expect("GatePass enabled");
        // Enabling must leave all six files in the data folder, including the database and the
        // secret key.
        for (String file : new String[] {"config.yml", "messages.yml", "seals.yml", "weak-passwords.txt", "server-secret.key", "accounts.db"}) {
            assertTrue(Files.isRegularFile(server.data.resolve(file)), file);
        }
        server.run("/gatepass help");
        server.expect("[console] /gatepass reload");
        server.stop();
        server.expect("GatePass disabled.");
    }

    @Test
    void failureWhileEnablingDisablesThePlugin() throws Exception {
        // A directory where accounts.db should be keeps the database from opening, so enabling
        // fails, the plugin disables itself and its command is no longer known.
        Files.createDirectories(folder.resolve("plugins/GatePass/accounts.db"));
        server = TestServer.start(folder);
        server.expect("GatePass failed to enable");
        server.expect("GatePass disabled.");
        server.run("/gatepass help");
        server.expect("[console] Unknown command: /gatepass");
    }

    @Test
    void firstJoinOpensRegisterDialogAndHoldsThePlayer() throws Exception {
        server = TestServer.start(folder);
        server.run("join Steve");
        String dialog = server.expect("[Steve dialog] GATEPASS");
        assertTrue(dialog.contains("input password \"Password\""));
        assertTrue(dialog.contains("button gatepass:register_submit \"Create GatePass\""));
        // A new player gets the register dialog, a locked action bar and, per status, collision
        // turned off.
        server.expect("[Steve actionbar] GatePass locked | Login required");
        server.run("status Steve");
        server.expect("collidable=false");
    }

    @Test
    void registerRefusesBadPasswordsThenCreatesTheAccount() throws Exception {
        server = TestServer.start(folder);
        server.run("join Steve");
        server.expect("[Steve dialog] GATEPASS");
        // password1 passes the length and mismatch checks but is on the default weak list, so the
        // dialog comes back with the error shown under a | line.
        server.run("click Steve gatepass:register_submit password=password1 confirm_password=password1");
        assertTrue(server.expect("[Steve dialog] GATEPASS").contains("| That password is too common. Choose another."));
        server.run("click Steve gatepass:register_submit password=" + PASSWORD + " confirm_password=" + PASSWORD);
        server.expect("[Steve] Your GatePass was created. Welcome!");
        String keyDialog = server.expect("[Steve dialog] SAVE YOUR RECOVERY KEY");
        assertTrue(keyDialog.contains("button gatepass:recovery_saved \"I Saved It\""));
        // $2a$08$ is the bcrypt prefix for cost 8, the default bcrypt-cost.
        assertTrue(server.query("SELECT password_hash FROM accounts WHERE username = 'Steve'").startsWith("$2a$08$"));
        assertNotNull(server.query("SELECT recovery_hash FROM accounts"));
        String seal = server.query("SELECT seal_color || ' ' || seal_icon FROM accounts");
        // The seal colour, the first word of the joined seal_color and seal_icon, must be one
        // listed in seals.yml.
        assertTrue(Files.readString(server.data.resolve("seals.yml")).contains(seal.split(" ")[0]));
        server.run("click Steve gatepass:recovery_saved");
        // settle returns the remaining output, which must not show the recovery_saved click being
        // refused.
        assertFalse(server.settle().contains("click refused"));
    }

    @Test
    void loginTellsAttemptsLeftThenLetsTheRightPasswordIn() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        // After register, a rejoin still opens the login dialog, with the account's seal shown.
        server.run("quit Steve", "join Steve");
        String dialog = server.expect("[Steve dialog] WELCOME BACK");
        assertTrue(dialog.contains("| " + server.query("SELECT seal_color || ' ' || seal_icon FROM accounts")));
        server.run("click Steve gatepass:login_submit password=Wrong1pass");
        // The default max-failed-attempts is 5, so one wrong password leaves 4.
        assertTrue(server.expect("[Steve dialog] WELCOME BACK").contains("| Wrong password. Attempts left: 4"));
        server.run("click Steve gatepass:login_submit password=" + PASSWORD);
        server.expect("[Steve] Logged in. Welcome back!");
        assertEquals("0", server.query("SELECT failed_attempts FROM accounts"));
    }

    @Test
    void failedAttemptsLockTheAccountOrKick() throws Exception {
        // At cost 12 a check takes long enough for a second submit to arrive while one is checked.
        server = TestServer.start(folder, "max-failed-attempts: 5", "max-failed-attempts: 2", "bcrypt-cost: 8", "bcrypt-cost: 12");
        server.register("Steve", PASSWORD);
        server.run("quit Steve", "join Steve");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("click Steve gatepass:login_submit password=Wrong1pass");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("click Steve gatepass:login_submit password=Wrong1pass", "Steve /login");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("click Steve gatepass:login_submit password=" + PASSWORD);
        server.expect("[Steve] Too many failed attempts.");
        assertTrue(server.expect("[Steve dialog] WELCOME BACK").contains("| Too many failed attempts."));
        assertFalse(server.settle().contains("Logged in"));
        server.run("quit Steve", "join Steve");
        assertTrue(server.expect("[Steve dialog] WELCOME BACK").contains("| This account is locked. Try again in"));
        server.run("click Steve gatepass:login_submit password=" + PASSWORD);
        assertTrue(server.expect("[Steve dialog] WELCOME BACK").contains("| This account is locked."));
        server.stop();

        // With one attempt allowed and kick-on-high-risk on, the first wrong password kicks
        // instead of locking.
        server = TestServer.start(folder.resolve("kick"), "max-failed-attempts: 5", "max-failed-attempts: 1",
                "kick-on-high-risk: false", "kick-on-high-risk: true");
        server.register("Alex", PASSWORD);
        server.run("quit Alex", "join Alex");
        server.expect("[Alex dialog] WELCOME BACK");
        server.run("click Alex gatepass:login_submit password=Wrong1pass");
        server.expect("[Alex kicked] Too many failed attempts.");
    }

    @Test
    void trustedSessionRestoresOnlyTheSameAddressAndNoOperator() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        server.run("quit Steve", "join Steve");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("click Steve gatepass:login_submit password=" + PASSWORD);
        server.expect("Logged in");
        // A password login leaves a session that a rejoin from the same address restores with no
        // dialog, after which the player moves freely.
        server.run("quit Steve", "join Steve");
        server.expect("[Steve] Trusted session restored. Welcome back!");
        server.run("move Steve 30 64 30");
        server.expect("[Steve moved]");

        // A different address, or the same address joining as an operator, gets the login dialog
        // instead.
        server.run("quit Steve", "join Steve 127.0.0.2");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("quit Steve", "join Steve op");
        server.expect("[Steve dialog] WELCOME BACK");
    }

    @Test
    void playerCommandsDoWhatTheirClassesSay() throws Exception {
        server = TestServer.start(folder);
        String key = server.register("Steve", PASSWORD);
        server.run("Steve /login");
        server.expect("[Steve] You are already logged in.");
        server.run("Steve /register");
        server.expect("[Steve] This account is already registered.");

        server.run("Steve /changepassword");
        server.expect("[Steve dialog] CHANGE GATEPASS");
        server.run("click Steve gatepass:change_current current_password=" + PASSWORD);
        server.expect("input new_password");
        server.run("click Steve gatepass:change_new new_password=Oak9Leaves confirm_new_password=Oak9Leaves");
        server.expect("[Steve] Your GatePass was changed.");

        server.run("Steve /logout");
        server.expect("[Steve] You have been logged out.");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("Steve /recover");
        server.expect("[Steve dialog] RECOVER GATEPASS");
        // The key is sent lower-cased and still accepted, so recovery keys are compared without
        // regard to case.
        server.run("click Steve gatepass:recover_submit recovery_key=" + key.toLowerCase());
        server.expect("[Steve] Recovery key accepted.");
        server.run("click Steve gatepass:recover_new_password new_password=Pine4Cones confirm_new_password=Pine4Cones");
        server.expect("[Steve] Your GatePass was reset and you are logged in.");
        String newKey = server.expect("[Steve dialog] SAVE YOUR RECOVERY KEY");
        // A completed recovery issues a new key different from the old one.
        assertFalse(newKey.contains(key));
        server.run("Steve /logout");
        server.expect("[Steve dialog] WELCOME BACK");
        server.run("click Steve gatepass:login_submit password=Pine4Cones");
        server.expect("[Steve] Logged in.");

        // Run from the console, a player command is refused.
        server.run("/logout");
        server.expect("[console] Only players can use this command.");
    }

    @Test
    void wrongRecoveryKeysLockRecovery() throws Exception {
        // Two wrong keys lock recovery; after that even the right key is refused.
        server = TestServer.start(folder, "max-attempts: 3", "max-attempts: 2");
        String key = server.register("Steve", PASSWORD);
        server.run("Steve /recover");
        server.expect("[Steve dialog] RECOVER GATEPASS");
        server.run("click Steve gatepass:recover_submit recovery_key=GP-AAAA-AAAA-AAAA");
        assertTrue(server.expect("[Steve dialog] RECOVER GATEPASS").contains("| That recovery key is not valid."));
        server.run("click Steve gatepass:recover_submit recovery_key=GP-AAAA-AAAA-AAAA");
        assertTrue(server.expect("[Steve dialog] RECOVER GATEPASS").contains("| Too many wrong recovery keys. Try again in"));
        server.run("click Steve gatepass:recover_submit recovery_key=" + key);
        assertTrue(server.expect("[Steve dialog] RECOVER GATEPASS").contains("| Too many wrong recovery keys."));
    }

    @Test
    void cancelDoesItsActionAndChatReopensTheDialog() throws Exception {
        server = TestServer.start(folder);
        server.run("join Steve");
        server.expect("[Steve dialog] GATEPASS");
        // The default cancel-action is KICK.
        server.run("click Steve gatepass:register_cancel");
        server.expect("[Steve kicked] You must log in to play on this server.");
        server.stop();

        // REOPEN keeps the player and shows the dialog again, and chat from a locked player also
        // brings it back.
        server = TestServer.start(folder.resolve("reopen"), "cancel-action: KICK", "cancel-action: REOPEN");
        server.run("join Steve");
        server.expect("[Steve dialog] GATEPASS");
        server.run("click Steve gatepass:register_cancel");
        server.expect("[Steve] You must log in to play. The dialog will reopen.");
        server.expect("[Steve dialog] GATEPASS");
        server.run("chat Steve hello");
        server.expect("[Steve] Please log in first.");
        server.expect("[Steve dialog] GATEPASS");
        server.stop();

        server = TestServer.start(folder.resolve("lock"), "cancel-action: KICK", "cancel-action: LOCK");
        server.run("join Steve");
        server.expect("[Steve dialog] GATEPASS");
        server.run("click Steve gatepass:register_cancel");
        server.expect("[Steve] You must log in to play. The dialog will reopen.");
        String after = server.settle();
        // LOCK keeps the player without reopening the dialog or kicking, so the settled output has
        // neither.
        assertFalse(after.contains("dialog]") || after.contains("kicked"), after);
    }

    @Test
    void loginTimeoutKicksOrLocks() throws Exception {
        // A two-second timeout kicks by default.
        server = TestServer.start(folder, "seconds: 90", "seconds: 2");
        server.run("join Steve");
        server.expect("[Steve actionbar] GatePass locked | Login required | ");
        server.expect("[Steve kicked] You took too long to log in.");
        server.stop();

        // The replacement includes the newline and indent so only that indented action line
        // changes and cancel-action: KICK, which also contains action: KICK, is left alone.
        server = TestServer.start(folder.resolve("lock"), "seconds: 90", "seconds: 2", "\n  action: KICK", "\n  action: LOCK");
        server.register("Steve", PASSWORD);
        server.run("quit Steve", "join Steve");
        server.expect("[Steve dialog] WELCOME BACK");
        server.expect("[Steve] You took too long to log in.");
        server.run("status Steve");
        server.expect("online=true");
        server.settle();
        // locked_until is in epoch seconds, so it is compared with the current milliseconds
        // divided by 1000.
        assertTrue(Long.parseLong(server.query("SELECT locked_until FROM accounts")) > System.currentTimeMillis() / 1000);
    }

    @Test
    void protectionHoldsThePlayerUntilLogin() throws Exception {
        // With auth spawn on, the join teleport to 0.5 64.0 0.5 still goes through.
        server = TestServer.start(folder, "teleport-to-auth-spawn: false", "teleport-to-auth-spawn: true");
        server.run("join Steve");
        server.expect("[Steve teleported] world 0.5 64.0 0.5");
        server.expect("[Steve dialog] GATEPASS");
        // Each of these, and /spawn below, must print a cancelled line while the player is locked.
        String[] refused = {"move Steve 5 64 5", "break Steve 1 64 1", "place Steve 1 64 1", "interact Steve", "drop Steve", "hurt Steve", "chat Steve hi"};
        server.run(refused);
        server.run("Steve /spawn");
        String shown = server.settle();
        for (String action : new String[] {"move", "break", "place", "interact", "drop", "hurt", "chat", "command"}) {
            assertTrue(shown.contains("[Steve] " + action + " cancelled"), action);
        }
        // The move to 0.9 64.5 0.1 stays in the same block as 0.5 64 0.5, so it is not cancelled;
        // /register is allowed before login and brings the dialog back.
        server.run("move Steve 0.9 64.5 0.1", "status Steve", "Steve /register");
        server.expect("[Steve moved] world 0.9 64.5 0.1");
        server.expect("[Steve status] world 0.9 64.5 0.1 collidable=false");
        server.expect("[Steve dialog] GATEPASS");

        server.run("click Steve gatepass:register_submit password=" + PASSWORD + " confirm_password=" + PASSWORD);
        // After register the player is teleported to 10 64 10 and the same actions now pass, with
        // the move to 5 64 5 and collision back on shown in status.
        server.expect("[Steve teleported] world 10.0 64.0 10.0");
        server.run(refused);
        server.run("status Steve");
        shown = server.settle();
        assertFalse(shown.contains("cancelled"), shown);
        assertTrue(shown.contains("[Steve] <Steve> hi") && shown.contains("[Steve] hurt done"), shown);
        assertTrue(shown.contains("[Steve status] world 5.0 64.0 5.0 collidable=true"), shown);
    }

    @Test
    void quitClearsThePlayersState() throws Exception {
        server = TestServer.start(folder);
        server.register("Steve", PASSWORD);
        // Had quit left Steve authenticated, this move after the rejoin would pass; it is
        // cancelled instead.
        server.run("quit Steve", "join Steve", "move Steve 3 64 3");
        server.expect("[Steve] move cancelled");
        server.expect("[Steve dialog] WELCOME BACK");
    }

    @Test
    void bypassPermissionIsLoggedAndIgnored() throws Exception {
        server = TestServer.start(folder);
        // Granting gatepass.bypass only produces a warning on the next join; the player is still
        // held.
        server.run("join Steve", "perm Steve gatepass.bypass true", "quit Steve", "join Steve");
        server.expect("[GatePass/WARNING] GatePass bypass permission ignored for Steve.");
        server.expect("[Steve dialog] GATEPASS");
        server.run("move Steve 3 64 3");
        server.expect("[Steve] move cancelled");
    }
}
