package me.dorsatra;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/** Puts alice's bank at 1000.00 with her last interest payout the given time ago, and restarts. */
final class Interest {
    private Interest() {
    }

    static void dueAfter(final ServerHarness test, final String config, final long agoMillis) throws Exception {
        test.start(config);
        test.join("alice", "1000");
        test.run("chat alice /bank deposit 1000");
        restartDueAfter(test, config, agoMillis);
    }

    /** Stops, puts alice's last interest payout the given time ago, and restarts. */
    static void restartDueAfter(final ServerHarness test, final String config, final long agoMillis) throws Exception {
        test.run("stop");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + test.data().resolve("bank.db"));
             PreparedStatement ps = connection.prepareStatement("UPDATE accounts SET last_interest_at = ?")) {
            ps.setLong(1, System.currentTimeMillis() - agoMillis);
            ps.executeUpdate();
        }
        test.start(config);
        test.run("join alice");
    }
}
