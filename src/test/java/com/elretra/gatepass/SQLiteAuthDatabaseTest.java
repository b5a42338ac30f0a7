/*
 * Runs SQLiteAuthDatabase against real SQLite files in a temp folder. Each test opens the database
 * through open, which builds it on a throwaway plug-in and waits for initialize, and the AfterEach
 * hook closes it. The tests check that save updates by identity key and keeps the row id, and that
 * username lookups ignore case. They also check that a table created with only four of the columns
 * is brought up to date on initialize, so its old rows still load and new saves work.
 */
package com.elretra.gatepass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elretra.gatepass.database.Account;
import com.elretra.gatepass.database.SQLiteAuthDatabase;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteAuthDatabaseTest {
    /**
     * Every test derives its variants from this one account with identity key uuid:1 through
     * toBuilder.
     */
    private static final Account STEVE = new Account.Builder().uuid("u-1").username("Steve").identityKey("uuid:1")
            .passwordHash("hash-1").registeredAt(100L).build();

    @TempDir
    Path folder;
    private SQLiteAuthDatabase database;

    @AfterEach
    void close() {
        // join blocks until the asynchronous close has finished before the next test starts.
        database.close().join();
    }

    @Test
    void saveUpsertsOnIdentityKeyAndNamesMatchInAnyCase() throws Exception {
        database = open(folder.resolve("accounts.db").toFile());
        database.save(STEVE).join();
        // Remembers the row id so the second save can be shown to update that row rather than add
        // one.
        long id = database.findByIdentity("uuid:1").join().orElseThrow().id();
        // Same identity key with a new hash, attempt count and seal colour, so this save must
        // update the existing row.
        database.save(STEVE.toBuilder().passwordHash("hash-2").failedAttempts(3).sealColor("Azure").build()).join();

        Account stored = database.findByIdentity("uuid:1").join().orElseThrow();
        assertEquals(id, stored.id());
        assertEquals("hash-2", stored.passwordHash());
        assertEquals(3, stored.failedAttempts());
        assertEquals("Azure", stored.sealColor());
        // A mixed-case spelling of Steve must still find the row saved as Steve.
        assertEquals("uuid:1", database.findByUsername("sTEVE").join().orElseThrow().identityKey());
        assertTrue(database.findByUsername("Alex").join().isEmpty());
        assertTrue(database.accountExists("uuid:1").join());
    }

    @Test
    void initializeMigratesAnOlderTable() throws Exception {
        File file = folder.resolve("accounts.db").toFile();
        // Builds the older schema straight through JDBC before the service sees the file, with one
        // row that fills only those columns.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, "
                    + "username TEXT NOT NULL, password_hash TEXT NOT NULL)");
            statement.execute("INSERT INTO accounts (uuid, username, password_hash) VALUES ('u-0', 'Alex', 'old-hash')");
        }
        database = open(file);

        // The old row loads with a null identity key and zero failed attempts for the columns the
        // old table lacked.
        Account old = database.findByUsername("alex").join().orElseThrow();
        assertEquals("old-hash", old.passwordHash());
        assertNull(old.identityKey());
        assertEquals(0, old.failedAttempts());
        database.save(STEVE).join();
        // Renaming under the same identity key must replace the name, so the old name no longer
        // matches any row.
        database.save(STEVE.toBuilder().username("Steven").build()).join();
        assertEquals("Steven", database.findByIdentity("uuid:1").join().orElseThrow().username());
        assertTrue(database.findByUsername("Steve").join().isEmpty());
    }

    /**
     * The plug-in gets its own folder beside the database file; initialize is joined so the tables
     * exist before the test uses them.
     */
    private SQLiteAuthDatabase open(File file) throws Exception {
        SQLiteAuthDatabase opened = new SQLiteAuthDatabase(TestServer.plugin(folder.resolve("plugin")), file);
        opened.initialize().join();
        return opened;
    }
}
