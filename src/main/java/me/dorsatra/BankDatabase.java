/*
 * Stores accounts, player names, transaction history and redeemed note serials in an SQLite file
 * in the plugin's data folder. A single-thread daemon executor owns the one JDBC connection. init
 * and close block the caller while their task runs there. Each other non-private method queues its
 * SQL on that thread and returns a CompletableFuture, so statements run one at a time in
 * submission order. init must finish before any other call, because it opens the connection and
 * creates the tables.
 */
package me.dorsatra;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/** Asynchronous SQLite access on a single worker thread. */
final class BankDatabase {

    private final JavaPlugin plugin;
    private final File databaseFile;
    private final ExecutorService executor;
    /**
     * Opened and closed only by tasks on the executor thread, and used by all queued SQL. It is
     * null before init and after close.
     */
    private Connection connection;

    BankDatabase(final JavaPlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "bank.db");
        // One thread means statements never run at the same time on the shared connection. The
        // thread is a daemon, so a leftover worker does not keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "DorsaTra-SQLite");
            thread.setDaemon(true);
            return thread;
        });
    }

    void init() throws SQLException {
        // mkdirs returning false while the folder is still missing aborts start-up.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new SQLException("Could not create plugin data folder: " + plugin.getDataFolder());
        }
        try {
            // Loads the driver class up front, so a missing SQLite library fails here with a clear
            // message rather than at getConnection.
            Class.forName("org.sqlite.JDBC");
        } catch (final ClassNotFoundException ex) {
            throw new SQLException("SQLite JDBC driver is missing", ex);
        }
        try {
            // Runs connection setup on the worker thread and blocks for up to 15 seconds. A
            // timeout or any SQL failure is rethrown as an SQLException wrapping the cause.
            FutureWait.waitFor(executor.submit(() -> {
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
                configure(connection);
                createSchema(connection);
                return null;
            }));
        } catch (final Exception ex) {
            throw new SQLException("Could not initialize SQLite", ex);
        }
    }

    private void configure(final Connection conn) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            // WAL journaling with synchronous=NORMAL needs fewer disk syncs per commit than the
            // defaults.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute("PRAGMA foreign_keys=ON");
            // Waits up to 5000 ms for a lock held elsewhere before failing with SQLITE_BUSY.
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("PRAGMA temp_store=MEMORY");
            // A negative cache_size is counted in KiB, so this sets about 8 MB of page cache.
            statement.execute("PRAGMA cache_size=-8000");
        }
    }

    private void createSchema(final Connection conn) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            // Balance is TEXT, so BigDecimal values round-trip exactly: 12.50 is stored as
            // "12.50". A new row defaults to "0".
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS accounts (
                        uuid TEXT PRIMARY KEY NOT NULL,
                        balance TEXT NOT NULL DEFAULT '0',
                        last_interest_at INTEGER NOT NULL DEFAULT 0,
                        updated_at INTEGER NOT NULL DEFAULT 0
                    )
                    """);
            // name_lower is UNIQUE, so one lowercase name can map to at most one UUID, which
            // upsertPlayer has to respect.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS players (
                        uuid TEXT PRIMARY KEY NOT NULL,
                        name TEXT NOT NULL,
                        name_lower TEXT NOT NULL UNIQUE,
                        updated_at INTEGER NOT NULL
                    )
                    """);
            // other_uuid and other_name stay NULL for entries with no counterpart.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS transactions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        owner_uuid TEXT NOT NULL,
                        type TEXT NOT NULL,
                        amount TEXT NOT NULL,
                        other_uuid TEXT,
                        other_name TEXT,
                        description TEXT,
                        created_at INTEGER NOT NULL
                    )
                    """);
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_transactions_owner_created ON transactions(owner_uuid, created_at DESC)");
            // The serial primary key is what lets claimNote succeed at most once per serial.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS redeemed_notes (
                        serial TEXT PRIMARY KEY NOT NULL,
                        redeemed_at INTEGER NOT NULL
                    )
                    """);
        }
    }

    /**
     * Returns the stored account, or inserts a zero-balance row with last_interest_at 0 the first
     * time a UUID is seen, so a successful load never yields null.
     */
    CompletableFuture<BankAccount> loadAccount(final UUID uuid) {
        return supply(() -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT balance, last_interest_at FROM accounts WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // new BigDecimal on the stored string keeps its scale, so "12.50" loads
                        // with scale 2.
                        return new BankAccount(uuid, new BigDecimal(rs.getString(1)), rs.getLong(2));
                    }
                }
            }
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO accounts(uuid, balance, last_interest_at, updated_at) VALUES (?, '0', 0, ?)")) {
                ps.setString(1, uuid.toString());
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
            return new BankAccount(uuid, BigDecimal.ZERO, 0L);
        });
    }

    CompletableFuture<UUID> findPlayerByName(final String name) {
        return supply(() -> {
            // Case-insensitive lookup through name_lower; completes with null when no row matches.
            try (PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM players WHERE name_lower = ?")) {
                ps.setString(1, name.toLowerCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? UUID.fromString(rs.getString(1)) : null;
                }
            }
        });
    }

    CompletableFuture<Void> upsertPlayer(final UUID uuid, final String name) {
        return run(() -> {
            // Keyed by UUID, so a renamed player keeps one row with the new name. A row that still
            // holds this name for a player who has since renamed gives it up first.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM players WHERE name_lower = ? AND uuid <> ?")) {
                ps.setString(1, name.toLowerCase(Locale.ROOT));
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
            // ON CONFLICT(uuid) turns a repeat visit into an update of name and timestamp, so each
            // UUID keeps one row.
            try (PreparedStatement ps = connection.prepareStatement("""
                    INSERT INTO players(uuid, name, name_lower, updated_at) VALUES (?, ?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET name=excluded.name, name_lower=excluded.name_lower, updated_at=excluded.updated_at
                    """)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setString(3, name.toLowerCase(Locale.ROOT));
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Upserts one account and, when tx is non-null, appends its history row. Both statements run
     * in autocommit mode and are committed separately.
     */
    CompletableFuture<Void> saveAccount(final BankAccount account, final TransactionRecord tx) {
        return run(() -> {
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = connection.prepareStatement("""
                    INSERT INTO accounts(uuid, balance, last_interest_at, updated_at) VALUES (?, ?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET balance=excluded.balance, last_interest_at=excluded.last_interest_at, updated_at=excluded.updated_at
                    """)) {
                ps.setString(1, account.uuid().toString());
                // toPlainString avoids exponent notation, so 1E+3 is written as "1000" and the
                // column parses back with new BigDecimal.
                ps.setString(2, account.balance().toPlainString());
                ps.setLong(3, account.lastInterestAt());
                ps.setLong(4, now);
                ps.executeUpdate();
            }
            if (tx != null) {
                insertTransaction(tx);
            }
        });
    }

    /**
     * Writes both accounts and up to two history rows in one transaction, so all of them land
     * together or none do.
     */
    CompletableFuture<Void> saveAccounts(final BankAccount first, final BankAccount second,
                                         final TransactionRecord firstTx, final TransactionRecord secondTx) {
        return run(() -> {
            connection.setAutoCommit(false);
            try {
                saveAccountSql(first);
                saveAccountSql(second);
                if (firstTx != null) insertTransaction(firstTx);
                if (secondTx != null) insertTransaction(secondTx);
                connection.commit();
            } catch (final Exception ex) {
                // Rollback discards partial writes, then the original exception is rethrown so the
                // returned future fails.
                connection.rollback();
                throw ex;
            } finally {
                // Autocommit is restored even on failure, because later single-statement tasks
                // share this connection and rely on it.
                connection.setAutoCommit(true);
            }
        });
    }

    /**
     * Same upsert as saveAccount without a task of its own, so it joins the caller's transaction.
     */
    private void saveAccountSql(final BankAccount account) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO accounts(uuid, balance, last_interest_at, updated_at) VALUES (?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET balance=excluded.balance, last_interest_at=excluded.last_interest_at, updated_at=excluded.updated_at
                """)) {
            ps.setString(1, account.uuid().toString());
            ps.setString(2, account.balance().toPlainString());
            ps.setLong(3, account.lastInterestAt());
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /**
     * Uses the connection directly, so it must be called from a task already on the executor. Null
     * counterpart fields are bound as SQL NULL.
     */
    private void insertTransaction(final TransactionRecord tx) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO transactions(owner_uuid, type, amount, other_uuid, other_name, description, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """)) {
            ps.setString(1, tx.ownerUuid().toString());
            ps.setString(2, tx.type());
            ps.setString(3, tx.amount().toPlainString());
            if (tx.otherUuid() == null) {
                ps.setNull(4, java.sql.Types.VARCHAR);
            } else {
                ps.setString(4, tx.otherUuid().toString());
            }
            if (tx.otherName() == null) {
                ps.setNull(5, java.sql.Types.VARCHAR);
            } else {
                ps.setString(5, tx.otherName());
            }
            ps.setString(6, tx.description());
            ps.setLong(7, tx.createdAt());
            ps.executeUpdate();
        }
    }

    /**
     * Newest first by id. limit and offset page through the rows: limit 10 with offset 20 returns
     * the 21st to 30th newest entries.
     */
    CompletableFuture<List<TransactionRecord>> loadTransactions(final UUID uuid, final int limit, final int offset) {
        return supply(() -> {
            List<TransactionRecord> result = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement("""
                    SELECT type, amount, other_uuid, other_name, description, created_at
                    FROM transactions WHERE owner_uuid = ? ORDER BY id DESC LIMIT ? OFFSET ?
                    """)) {
                ps.setString(1, uuid.toString());
                ps.setInt(2, limit);
                ps.setInt(3, offset);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A NULL other_uuid becomes a null UUID instead of reaching
                        // UUID.fromString.
                        String otherUuid = rs.getString(3);
                        result.add(new TransactionRecord(uuid, rs.getString(1), new BigDecimal(rs.getString(2)),
                                otherUuid == null ? null : UUID.fromString(otherUuid), rs.getString(4), rs.getString(5), rs.getLong(6)));
                    }
                }
            }
            return result;
        });
    }

    /**
     * Appends a history row without changing any balance.
     */
    CompletableFuture<Void> recordTransaction(final TransactionRecord tx) {
        return run(() -> insertTransaction(tx));
    }

    /** Completes with true only if this serial had not been claimed before. */
    CompletableFuture<Boolean> claimNote(final String serial) {
        return supply(() -> {
            try (PreparedStatement ps = connection.prepareStatement("INSERT OR IGNORE INTO redeemed_notes(serial, redeemed_at) VALUES (?, ?)")) {
                ps.setString(1, serial);
                ps.setLong(2, System.currentTimeMillis());
                // INSERT OR IGNORE reports 0 changed rows when the serial already exists. The
                // single worker thread means two claims of one serial cannot both see 1.
                return ps.executeUpdate() == 1;
            }
        });
    }

    /**
     * Removing the row makes the serial claimable again through claimNote.
     */
    CompletableFuture<Void> releaseNoteClaim(final String serial) {
        return run(() -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM redeemed_notes WHERE serial = ?")) {
                ps.setString(1, serial);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Queues an empty task; because tasks run in order, the future completes only after every task
     * queued before it has finished.
     */
    CompletableFuture<Void> flush() {
        return run(() -> {});
    }

    /**
     * The close task queues behind pending work, so earlier writes finish before the connection
     * closes. Failures here are only logged.
     */
    void close() {
        try {
            FutureWait.waitFor(executor.submit(() -> {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                return null;
            }));
        } catch (final Exception ex) {
            plugin.getLogger().warning("Could not close SQLite cleanly: " + ex.getMessage());
        }
        // After shutdown, execute rejects new tasks, so later supply or run calls throw
        // RejectedExecutionException instead of returning a future. The wait is capped at 5
        // seconds.
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Completes the future from the worker thread, and any Throwable, errors included, completes
     * it exceptionally. Non-async stages chained onto it may therefore run on the worker thread.
     */
    private <T> CompletableFuture<T> supply(final SqlSupplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (final Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Same as supply for tasks with no result, completing with null.
     */
    private CompletableFuture<Void> run(final SqlRunnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                runnable.run();
                future.complete(null);
            } catch (final Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Lets task lambdas throw checked exceptions such as SQLException.
     */
    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws Exception;
    }

    @FunctionalInterface
    private interface SqlRunnable {
        void run() throws Exception;
    }

    private static final class FutureWait {
        /**
         * A timeout throws TimeoutException and a failed task throws ExecutionException. init
         * wraps these in SQLException, and close logs them.
         */
        static <T> T waitFor(final Future<T> future) throws Exception {
            return future.get(15, TimeUnit.SECONDS);
        }
    }
}
