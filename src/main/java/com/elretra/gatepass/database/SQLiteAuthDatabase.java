/*
 * Stores login accounts for a Bukkit plugin in one SQLite table, with every query and update run
 * as a task on a single daemon thread that hands back a CompletableFuture. Because that executor
 * has one thread, tasks run one at a time in the order they were submitted, and the shared
 * connection field is only read or written inside those tasks. initialize must finish first: it
 * opens the connection, creates or extends the table and builds the indexes, and until then
 * requireConnection fails every other call. Checked SQL failures are logged and the returned
 * future completes exceptionally; close queues the disconnect behind all pending work and then
 * stops the executor.
 */
package com.elretra.gatepass.database;

import com.elretra.gatepass.util.SafeLog;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public final class SQLiteAuthDatabase implements AuthDatabase {

    private final Plugin plugin;
    private final File databaseFile;
    /**
     * A single worker thread serializes all database access, so one JDBC connection can be shared
     * with no locking; the daemon flag keeps this thread from holding the JVM open on shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GatePass-SQLite");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set by initialize and cleared by close. It is not volatile, which works only because every
     * access happens on the executor's one thread.
     */
    private Connection connection;

    public SQLiteAuthDatabase(Plugin plugin, File databaseFile) {
        this.plugin = plugin;
        this.databaseFile = databaseFile;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return run(() -> {
            // Creates the data folder if it is missing. A failed mkdirs is raised as SQLException
            // so that run logs it and fails the future, just as it does for driver errors.
            if (!databaseFile.getParentFile().exists() && !databaseFile.getParentFile().mkdirs()) {
                throw new SQLException("Unable to create GatePass data folder");
            }

            // Loads the SQLite JDBC driver by name; a ClassNotFoundException here is why
            // SqlRunnable declares that exception.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());

            try (Statement statement = connection.createStatement()) {
                // busy_timeout makes a locked database wait up to 5000 ms instead of failing at
                // once, WAL journaling lets readers run alongside a writer, and foreign key
                // enforcement is turned on for this connection.
                statement.execute("PRAGMA busy_timeout = 5000");
                statement.execute("PRAGMA journal_mode = WAL");
                statement.execute("PRAGMA foreign_keys = ON");

                // IF NOT EXISTS makes this a no-op on an existing table, however old its layout,
                // so columns missing from older tables are added afterwards by migrate.
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS accounts (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            uuid TEXT NOT NULL,
                            username TEXT NOT NULL,
                            identity_key TEXT NOT NULL UNIQUE,
                            password_hash TEXT NOT NULL,
                            recovery_hash TEXT,
                            seal_color TEXT,
                            seal_icon TEXT,
                            registered_at INTEGER NOT NULL,
                            last_login_at INTEGER,
                            last_ip_hash TEXT,
                            failed_attempts INTEGER DEFAULT 0,
                            recovery_failed_attempts INTEGER DEFAULT 0,
                            locked_until INTEGER DEFAULT 0,
                            recovery_locked_until INTEGER DEFAULT 0,
                            session_hash TEXT,
                            session_expires_at INTEGER,
                            created_with_version TEXT,
                            updated_at INTEGER
                        )
                        """);
                // Runs after the create so that a new table already has every column and nothing
                // is added; for an existing table it adds whatever is missing. It must come before
                // the indexes, since identity_key may only exist once migrate has added it.
                migrate(statement);
                // On a table built by migrate, identity_key came from ALTER TABLE without UNIQUE,
                // and this index supplies the unique constraint that the ON CONFLICT(identity_key)
                // upsert in save requires. SQLite unique indexes allow several NULLs, so rows
                // whose identity_key is still NULL do not block it.
                statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_gatepass_identity ON accounts(identity_key)");
                statement.execute("CREATE INDEX IF NOT EXISTS idx_gatepass_username ON accounts(username)");
            }

            SafeLog.info(plugin.getLogger(),
                    "GatePass SQLite database initialized at " + databaseFile.getAbsolutePath());
        });
    }

    /**
     * Exact match on identity_key; the unique constraint means at most one row can match.
     */
    @Override
    public CompletableFuture<Optional<Account>> findByIdentity(String identityKey) {
        return supply(() -> {
            try (PreparedStatement statement = requireConnection()
                    .prepareStatement("SELECT * FROM accounts WHERE identity_key = ?")) {
                statement.setString(1, identityKey);
                try (ResultSet result = statement.executeQuery()) {
                    return result.next() ? Optional.of(read(result)) : Optional.empty();
                }
            }
        });
    }

    /**
     * Compares case-insensitively by lowering both sides. username is not unique, so several rows
     * can match; with no ORDER BY, the returned first row is whichever SQLite yields first.
     */
    @Override
    public CompletableFuture<Optional<Account>> findByUsername(String username) {
        return supply(() -> {
            try (PreparedStatement statement = requireConnection()
                    .prepareStatement("SELECT * FROM accounts WHERE lower(username) = lower(?)")) {
                statement.setString(1, username);
                try (ResultSet result = statement.executeQuery()) {
                    return result.next() ? Optional.of(read(result)) : Optional.empty();
                }
            }
        });
    }

    /**
     * SELECT 1 with LIMIT 1 checks for a row without reading or building an Account.
     */
    @Override
    public CompletableFuture<Boolean> accountExists(String identityKey) {
        return supply(() -> {
            try (PreparedStatement statement = requireConnection()
                    .prepareStatement("SELECT 1 FROM accounts WHERE identity_key = ? LIMIT 1")) {
                statement.setString(1, identityKey);
                try (ResultSet result = statement.executeQuery()) {
                    return result.next();
                }
            }
        });
    }

    /**
     * Goes straight to the upsert, so creating an account whose identity key already exists
     * overwrites that row instead of failing.
     */
    @Override
    public CompletableFuture<Void> createAccount(Account account) {
        return save(account);
    }

    /**
     * Inserts, or on a duplicate identity_key overwrites every other column with the new values.
     * id is never bound: a new row gets an AUTOINCREMENT id, and an existing row keeps its stored
     * id whatever Account.id holds.
     */
    @Override
    public CompletableFuture<Void> save(Account account) {
        return run(() -> {
            try (PreparedStatement statement = requireConnection().prepareStatement("""
                    INSERT INTO accounts (
                        uuid, username, identity_key, password_hash, recovery_hash,
                        seal_color, seal_icon, registered_at, last_login_at, last_ip_hash,
                        failed_attempts, recovery_failed_attempts, locked_until, recovery_locked_until,
                        session_hash, session_expires_at, created_with_version, updated_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT(identity_key) DO UPDATE SET
                        uuid = excluded.uuid,
                        username = excluded.username,
                        password_hash = excluded.password_hash,
                        recovery_hash = excluded.recovery_hash,
                        seal_color = excluded.seal_color,
                        seal_icon = excluded.seal_icon,
                        registered_at = excluded.registered_at,
                        last_login_at = excluded.last_login_at,
                        last_ip_hash = excluded.last_ip_hash,
                        failed_attempts = excluded.failed_attempts,
                        recovery_failed_attempts = excluded.recovery_failed_attempts,
                        locked_until = excluded.locked_until,
                        recovery_locked_until = excluded.recovery_locked_until,
                        session_hash = excluded.session_hash,
                        session_expires_at = excluded.session_expires_at,
                        created_with_version = excluded.created_with_version,
                        updated_at = excluded.updated_at
                    """)) {
                // Binds the 18 placeholders in the same order as the column list above.
                write(statement, account);
                statement.executeUpdate();
            }
        });
    }

    @Override
    public CompletableFuture<Void> updatePassword(String identityKey, String newHash) {
        // Like each single-field update below, this stamps updated_at from SQLite's clock as Unix
        // seconds. When no row has the key, zero rows change and the future still completes
        // normally.
        return update("UPDATE accounts SET password_hash = ?, updated_at = strftime('%s','now') WHERE identity_key = ?",
                statement -> {
                    statement.setString(1, newHash);
                    statement.setString(2, identityKey);
                });
    }

    @Override
    public CompletableFuture<Void> updateRecoveryHash(String identityKey, String recoveryHash) {
        return update("UPDATE accounts SET recovery_hash = ?, updated_at = strftime('%s','now') WHERE identity_key = ?",
                statement -> {
                    // A null recovery hash is stored as SQL NULL, which clears it.
                    setNullableString(statement, 1, recoveryHash);
                    statement.setString(2, identityKey);
                });
    }

    @Override
    public CompletableFuture<Void> updateSecuritySeal(String identityKey, String color, String icon) {
        return update("UPDATE accounts SET seal_color = ?, seal_icon = ?, updated_at = strftime('%s','now') WHERE identity_key = ?",
                statement -> {
                    statement.setString(1, color);
                    statement.setString(2, icon);
                    statement.setString(3, identityKey);
                });
    }

    @Override
    public CompletableFuture<Void> updateLastLogin(String identityKey, long timestamp, String ipHash) {
        // Clears failed_attempts and locked_until in the same statement that records the login, so
        // a successful login also lifts a lockout. The recovery counters are left untouched.
        return update("UPDATE accounts SET last_login_at = ?, last_ip_hash = ?, failed_attempts = 0, locked_until = 0, updated_at = strftime('%s','now') WHERE identity_key = ?",
                statement -> {
                    statement.setLong(1, timestamp);
                    setNullableString(statement, 2, ipHash);
                    statement.setString(3, identityKey);
                });
    }

    @Override
    public CompletableFuture<Void> updateFailedAttempts(String identityKey, int attempts) {
        return update("UPDATE accounts SET failed_attempts = ?, updated_at = strftime('%s','now') WHERE identity_key = ?",
                statement -> {
                    statement.setInt(1, attempts);
                    statement.setString(2, identityKey);
                });
    }

    @Override
    public CompletableFuture<Void> updateLock(String identityKey, long lockedUntil) {
        // Stores lockedUntil exactly as given; this class applies no unit or range check.
        return update("UPDATE accounts SET locked_until = ?, updated_at = strftime('%s','now') WHERE identity_key = ?",
                statement -> {
                    statement.setLong(1, lockedUntil);
                    statement.setString(2, identityKey);
                });
    }

    @Override
    public CompletableFuture<Void> updateSession(String identityKey, String sessionHash, long expiresAt) {
        return update("UPDATE accounts SET session_hash = ?, session_expires_at = ?, updated_at = strftime('%s','now') WHERE identity_key = ?",
                statement -> {
                    // Passing a null session hash stores NULL and drops the session, while
                    // expiresAt is still written.
                    setNullableString(statement, 1, sessionHash);
                    statement.setLong(2, expiresAt);
                    statement.setString(3, identityKey);
                });
    }

    @Override
    public CompletableFuture<Void> deleteByIdentity(String identityKey) {
        // Deleting a key that has no row affects zero rows and completes normally.
        return update("DELETE FROM accounts WHERE identity_key = ?", statement -> statement.setString(1, identityKey));
    }

    @Override
    public CompletableFuture<Void> close() {
        // Queued on the executor like any other task, so the connection closes only after every
        // previously submitted operation has run.
        CompletableFuture<Void> closed = run(() -> {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        });

        // whenComplete stops the executor even if closing failed. Calls made after this are
        // rejected by the stopped executor instead of being queued.
        return closed.whenComplete((ignored, throwable) -> executor.shutdown());
    }

    /**
     * Shared path for single-statement writes: the binder fills the placeholders of sql, and
     * errors go through run's logging and wrapping.
     */
    private CompletableFuture<Void> update(String sql, StatementBinder binder) {
        return run(() -> {
            try (PreparedStatement statement = requireConnection().prepareStatement(sql)) {
                binder.bind(statement);
                statement.executeUpdate();
            }
        });
    }

    /**
     * Definitions differ from the CREATE TABLE because SQLite refuses to add a NOT NULL column
     * without a non-null default, hence DEFAULT '' or DEFAULT 0. identity_key is added as plain
     * TEXT because ADD COLUMN cannot add a UNIQUE column; the separate unique index provides that.
     */
    private void migrate(Statement statement) throws SQLException {
        Set<String> columns = tableColumns();

        ensureColumn(statement, columns, "uuid", "TEXT NOT NULL DEFAULT ''");
        ensureColumn(statement, columns, "username", "TEXT NOT NULL DEFAULT ''");
        ensureColumn(statement, columns, "identity_key", "TEXT");
        ensureColumn(statement, columns, "password_hash", "TEXT NOT NULL DEFAULT ''");
        ensureColumn(statement, columns, "recovery_hash", "TEXT");
        ensureColumn(statement, columns, "seal_color", "TEXT");
        ensureColumn(statement, columns, "seal_icon", "TEXT");
        ensureColumn(statement, columns, "registered_at", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn(statement, columns, "last_login_at", "INTEGER");
        ensureColumn(statement, columns, "last_ip_hash", "TEXT");
        ensureColumn(statement, columns, "failed_attempts", "INTEGER DEFAULT 0");
        ensureColumn(statement, columns, "recovery_failed_attempts", "INTEGER DEFAULT 0");
        ensureColumn(statement, columns, "locked_until", "INTEGER DEFAULT 0");
        ensureColumn(statement, columns, "recovery_locked_until", "INTEGER DEFAULT 0");
        ensureColumn(statement, columns, "session_hash", "TEXT");
        ensureColumn(statement, columns, "session_expires_at", "INTEGER");
        ensureColumn(statement, columns, "created_with_version", "TEXT");
        ensureColumn(statement, columns, "updated_at", "INTEGER");
    }

    private Set<String> tableColumns() throws SQLException {
        Set<String> columns = new HashSet<>();
        try (PreparedStatement statement = requireConnection().prepareStatement("PRAGMA table_info(accounts)");
                ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                columns.add(result.getString("name"));
            }
        }
        return columns;
    }

    /**
     * The column name and definition are concatenated into the SQL text, so only the constant
     * strings from migrate are passed here. Adding the name to the set keeps a second call for the
     * same column from issuing another ALTER.
     */
    private void ensureColumn(Statement statement, Set<String> columns, String name, String definition)
            throws SQLException {
        if (!columns.contains(name)) {
            statement.execute("ALTER TABLE accounts ADD COLUMN " + name + " " + definition);
            columns.add(name);
        }
    }

    /**
     * Fails any call made before initialize has opened the connection, or after close has closed
     * and cleared it.
     */
    private Connection requireConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            throw new SQLException("GatePass SQLite database is not initialized");
        }
        return connection;
    }

    /**
     * Turns the checked SQLException or ClassNotFoundException into DatabaseException after
     * logging it. The future then completes exceptionally, with the wrapper as the cause;
     * unchecked exceptions pass through without this log line.
     */
    private CompletableFuture<Void> run(SqlRunnable runnable) {
        return CompletableFuture.runAsync(() -> {
            try {
                runnable.run();
            } catch (ClassNotFoundException | SQLException ex) {
                SafeLog.error(plugin.getLogger(), "GatePass SQLite operation failed", ex);
                throw new DatabaseException(ex);
            }
        }, executor);
    }

    /**
     * Only SQLException is caught here, since SqlSupplier declares no other checked exception.
     */
    private <T> CompletableFuture<T> supply(SqlSupplier<T> supplier) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return supplier.get();
            } catch (SQLException ex) {
                SafeLog.error(plugin.getLogger(), "GatePass SQLite operation failed", ex);
                throw new DatabaseException(ex);
            }
        }, executor);
    }

    /**
     * getLong and getInt return 0 for SQL NULL. A row whose last_login_at, session_expires_at or
     * updated_at is NULL therefore reads back as 0 in Account.
     */
    private Account read(ResultSet result) throws SQLException {
        return new Account(
                result.getLong("id"),
                result.getString("uuid"),
                result.getString("username"),
                result.getString("identity_key"),
                result.getString("password_hash"),
                result.getString("recovery_hash"),
                result.getString("seal_color"),
                result.getString("seal_icon"),
                result.getLong("registered_at"),
                result.getLong("last_login_at"),
                result.getString("last_ip_hash"),
                result.getInt("failed_attempts"),
                result.getInt("recovery_failed_attempts"),
                result.getLong("locked_until"),
                result.getLong("recovery_locked_until"),
                result.getString("session_hash"),
                result.getLong("session_expires_at"),
                result.getString("created_with_version"),
                result.getLong("updated_at"));
    }

    /**
     * Primitive fields are always bound as numbers, so those columns receive 0 rather than NULL
     * from this path. The optional text fields go through setNullableString, while uuid, username,
     * identity key and password hash use setString directly.
     */
    private void write(PreparedStatement statement, Account account) throws SQLException {
        statement.setString(1, account.uuid());
        statement.setString(2, account.username());
        statement.setString(3, account.identityKey());
        statement.setString(4, account.passwordHash());
        setNullableString(statement, 5, account.recoveryHash());
        setNullableString(statement, 6, account.sealColor());
        setNullableString(statement, 7, account.sealIcon());
        statement.setLong(8, account.registeredAt());
        statement.setLong(9, account.lastLoginAt());
        setNullableString(statement, 10, account.lastIpHash());
        statement.setInt(11, account.failedAttempts());
        statement.setInt(12, account.recoveryFailedAttempts());
        statement.setLong(13, account.lockedUntil());
        statement.setLong(14, account.recoveryLockedUntil());
        setNullableString(statement, 15, account.sessionHash());
        statement.setLong(16, account.sessionExpiresAt());
        setNullableString(statement, 17, account.createdWithVersion());
        statement.setLong(18, account.updatedAt());
    }

    /**
     * Binds an explicit SQL NULL typed as VARCHAR when value is null, and the string otherwise.
     */
    private void setNullableString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    @FunctionalInterface
    private interface SqlRunnable {
        /**
         * ClassNotFoundException is allowed here only because initialize loads the driver class
         * inside a task.
         */
        void run() throws SQLException, ClassNotFoundException;
    }

    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws SQLException;
    }

    @FunctionalInterface
    private interface StatementBinder {
        /**
         * Lets each update method supply its own parameter binding while sharing the prepare,
         * execute and close steps in update.
         */
        void bind(PreparedStatement statement) throws SQLException;
    }

    /**
     * Unchecked wrapper that lets checked SQL errors escape the executor lambdas; callers see it
     * as the cause of a failed future.
     */
    private static final class DatabaseException extends RuntimeException {
        private DatabaseException(Throwable cause) {
            super(cause);
        }
    }
}
