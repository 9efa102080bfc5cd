package me.dorsatra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the stand-in server in a temporary folder with the plugin loaded from its plugin.yml. */
abstract class ServerHarness {
    @TempDir
    Path dir;
    StandInServer server;
    private int cursor;

    Path data() {
        return dir.resolve("plugins/DorsaTra");
    }

    /** Starts the server; a config text, when given, is written first and the jar's defaults fill the rest. */
    void start(final String config) throws Exception {
        if (config != null) {
            Files.createDirectories(data());
            Files.writeString(data().resolve("config.yml"), config);
        }
        server = new StandInServer(dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        cursor = 0;
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.line("stop");
        }
    }

    void run(final String... lines) {
        for (String line : lines) {
            server.line(line);
        }
    }

    /** Joins, sets the cash and waits for the bank menu, which opens once the account is loaded. */
    void join(final String name, final String cash) throws Exception {
        run("join " + name, "money " + name + " " + cash, "chat " + name + " /bank");
        expect("[" + name + "] menu");
    }

    /** Waits for a line holding the text, after the last one expected, and moves past it. */
    void expect(final String text) throws Exception {
        boolean found = server.until(() -> find(text) >= 0, 10_000);
        assertTrue(found, "no line with '" + text + "' in:\n" + String.join("\n", since()));
        cursor = find(text) + 1;
    }

    /** No line since the last one expected holds the text. */
    void absent(final String text) {
        assertTrue(since().stream().noneMatch(line -> line.contains(text)), "'" + text + "' in:\n" + String.join("\n", since()));
    }

    private List<String> since() {
        List<String> printed = server.printed();
        return printed.subList(Math.min(cursor, printed.size()), printed.size());
    }

    private int find(final String text) {
        List<String> printed = server.printed();
        for (int i = cursor; i < printed.size(); i++) {
            if (printed.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The rows bank.db gives for a query, each row's columns joined by '|'. */
    List<String> rows(final String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data().resolve("bank.db"));
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    /** Runs a statement on bank.db beside the plugin. */
    void execute(final String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data().resolve("bank.db"))) {
            connection.createStatement().executeUpdate(sql);
        }
    }

    /** Waits until bank.db gives these rows for the query, as the database writes are asynchronous. */
    void expectRows(final String sql, final String... expected) throws Exception {
        List<String> want = List.of(expected);
        boolean found = server.until(() -> {
            try {
                return rows(sql).equals(want);
            } catch (SQLException ex) {
                return false;
            }
        }, 10_000);
        assertTrue(found, sql + " gave " + rows(sql) + ", not " + want);
    }
}
