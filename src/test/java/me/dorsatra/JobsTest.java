/*
 * Runs the plugin end to end. Each test starts a fresh server through the harness, feeds it text
 * commands such as join, chat, click, die, pickup and papi, and checks printed lines and bank.db
 * rows. expect moves a cursor past each match, so expected lines must appear in order, and absent
 * looks only at lines printed since the last match. Row checks poll, because database writes may
 * still be pending.
 */
package me.dorsatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** One test a job of ../shared/JOBS.md, each with one harmless mistake its code checks for. */
class JobsTest extends ServerHarness {
    /**
     * Joins transactions to players so each row reads name|type|amount. Rows are ordered by id,
     * which is oldest first, the reverse of the history menu.
     */
    static final String HISTORY = "SELECT p.name, t.type, t.amount FROM transactions t JOIN players p ON p.uuid = t.owner_uuid ORDER BY t.id";

    @Test
    void startWritesConfigAndSchemaAndStopSavesAndCloses() throws Exception {
        start(null);
        assertTrue(Files.exists(data().resolve("config.yml")));
        join("alice", "300");
        run("chat alice /bank deposit 300", "stop");
        expect("Disabling DorsaTra");
        assertEquals(java.util.List.of("300.00"), rows("SELECT balance FROM accounts"));
        // The count only runs if the schema made redeemed_notes, so this checks that the table
        // exists as well as that it is empty.
        assertEquals(java.util.List.of("0"), rows("SELECT count(*) FROM redeemed_notes"));

        // A bank.db that can't be opened: the plugin says why and disables itself.
        Files.delete(data().resolve("bank.db"));
        // A directory in bank.db's place makes the database fail to open, which takes onEnable's
        // SQLException path.
        Files.createDirectory(data().resolve("bank.db"));
        start(null);
        expect("Could not open bank.db");
        expect("Disabling DorsaTra");
        run("join bob", "chat bob /bank");
        expect("[bob] Unknown command");
    }

    @Test
    void bankOpensMainMenu() throws Exception {
        start(null);
        join("alice", "12.5");
        expect("13: PLAYER_HEAD x1 'alice's Account' | Cash: $12.50 | Bank: $0.00 | Total: $12.50");
        expect("22: CHEST x1 'Bank Balance'");
        expect("29: LIME_DYE x1 'Deposit'");
        expect("44: BARRIER x1 'Close'");
        run("chat alice /bank balance");
        expect("[alice] menu");
        run("bank");
        expect("[console] [DorsaTra] Only players can use the bank.");
        run("chat alice /bank nonsense");
        expect("[alice] Usage: /bank [balance|deposit|withdraw|transfer|history|reload]");
        run("perm alice dorsatra.use false", "chat alice /bank");
        expect("[alice] [DorsaTra] You do not have permission to do that.");

        // A load that fails once is tried again on the next open.
        execute("ALTER TABLE accounts RENAME TO away");
        run("join bob", "chat bob /bank");
        expect("[bob] [DorsaTra] Something went wrong. Please try again.");
        execute("ALTER TABLE away RENAME TO accounts");
        run("chat bob /bank");
        expect("[bob] menu");
    }

    @Test
    void depositMovesCashIntoBank() throws Exception {
        start(null);
        join("alice", "1000");
        run("chat alice /bank deposit 250");
        expect("[alice] [DorsaTra] Deposited $250.00 into your bank.");
        expect("[alice] sound entity.experience_orb.pickup");
        run("money alice");
        expect("[alice] cash: 750.00");
        expectRows(HISTORY, "alice|DEPOSIT|250.00");
        run("chat alice /bank deposit 800");
        // 800 is more than the 750.00 cash left after the 250 deposit.
        expect("You only have $750.00 in cash.");
        run("chat alice /bank deposit");
        // A deposit with no amount opens the deposit menu, where slot 23 offers $1000.00.
        expect("23: PAPER x1 'Deposit $1000.00'");
    }

    @Test
    void withdrawMovesBankIntoCash() throws Exception {
        start(null);
        join("alice", "100");
        // Depositing 100 and then withdrawing 40 leaves 40.00 cash and 60.00 in the bank, so the
        // 61 below is one too many.
        run("chat alice /bank deposit 100", "chat alice /bank withdraw 40", "money alice");
        expect("Withdrew $40.00 from your bank.");
        expect("[alice] cash: 40.00");
        expectRows(HISTORY, "alice|DEPOSIT|100.00", "alice|WITHDRAW|40.00");
        run("chat alice /bank withdraw 61");
        expect("You only have $60.00 in the bank.");
        run("chat alice /bank withdraw");
        expect("32: CHEST x1 'Withdraw All'");
    }

    @Test
    void transferMovesBankMoneyToOnlineAndKnownPlayers() throws Exception {
        start(null);
        join("bob", "0");
        join("carol", "0");
        // carol is offline when paid, so she is found by the name stored at her join rather than
        // as an online player.
        run("quit carol");
        join("alice", "500");
        run("chat alice /bank deposit 500", "chat alice /bank transfer bob 100");
        expect("[alice] [DorsaTra] Sent $100.00 to bob.");
        run("chat alice /bank transfer carol 50");
        expect("Sent $50.00 to carol.");
        expectRows(HISTORY, "alice|DEPOSIT|500.00", "alice|TRANSFER_OUT|100.00", "bob|TRANSFER_IN|100.00",
                "alice|TRANSFER_OUT|50.00", "carol|TRANSFER_IN|50.00");
        // This is checked over every printed line, not after the cursor, so it passes whether
        // bob's notice printed before or after alice's confirmation.
        assertTrue(server.printed().contains("[bob] [DorsaTra] Received $100.00 from alice."));

        run("chat alice /bank transfer nobody 5");
        expect("No player by that name has been seen here.");
        run("chat alice /bank transfer alice 5");
        expect("You cannot send money to yourself.");
        // 500 - 100 - 50 leaves 350.00, so 351 is refused.
        run("chat alice /bank transfer bob 351");
        expect("You only have $350.00 in the bank.");
        run("chat alice /bank transfer bob");
        expect("Usage: /bank transfer <player> <amount>");
    }

    @Test
    void historyListsNewestFirst() throws Exception {
        start(null);
        join("alice", "200");
        run("chat alice /bank deposit 100", "chat alice /bank withdraw 30", "chat alice /bank history");
        expect("[alice] [DorsaTra] Loading your account...");
        // Newest first: the withdraw fills slot 10 and the older deposit fills slot 11, and two
        // records leave no Next button.
        expect("10: RED_DYE x1 'WITHDRAW -$30.00' | Cash withdrawn from bank");
        expect("11: LIME_DYE x1 'DEPOSIT +$100.00'");
        expect("49: BARRIER x1 'Back'");
        absent("'Next'");
        // Back in slot 49 returns to the main menu, whose head sits in slot 13.
        run("click alice 49");
        expect("13: PLAYER_HEAD");

        // A page holds 28 records at most, so the 29th starts the next page.
        Files.writeString(data().resolve("config.yml"), "transaction-history:\n  entries-per-page: 29\n");
        run("op alice", "chat alice /bank reload");
        // With 30 records (deposit 100, withdraw 30, then 28 deposits of 1), page 1 holds the 28
        // newest, so page 2 starts with the withdraw.
        for (int i = 0; i < 28; i++) {
            run("chat alice /bank deposit 1");
        }
        run("chat alice /bank history");
        expect("53: ARROW x1 'Next'");
        run("click alice 53");
        expect("10: RED_DYE x1 'WITHDRAW -$30.00'");
    }

    @Test
    void reloadNeedsAdminAndRereadsConfig() throws Exception {
        start(null);
        join("alice", "20");
        run("chat alice /bank reload");
        expect("[alice] [DorsaTra] You do not have permission to do that.");
        Files.writeString(data().resolve("config.yml"), "currency:\n  symbol: \"€\"\n");
        // After op, reload reads the € symbol written above, and the next deposit message uses it.
        run("op alice", "chat alice /bank reload");
        expect("Configuration reloaded.");
        run("chat alice /bank deposit 10");
        expect("Deposited €10.00 into your bank.");
    }

    @Test
    void tabCompletesSubcommandsAndOnlineNames() throws Exception {
        start(null);
        // bea quits, so she cannot be offered as a name.
        run("join alice", "join bob", "join bea", "quit bea");
        run("tab alice bank d");
        expect("[alice] tab: [deposit]");
        // B matches bob despite the case; alice does not start with it and bea is offline.
        run("tab alice bank transfer B");
        expect("[alice] tab: [bob]");
        run("tab alice bank deposit ");
        expect("[alice] tab: []");
    }

    @Test
    void menuClicksOpenMenusAndMoveMoney() throws Exception {
        start(null);
        join("alice", "1000");
        // Slot 29 opens the deposit menu, where slot 21 deposits $100.00. The click is cancelled,
        // so the paper is not taken.
        run("click alice 29");
        expect("21: PAPER x1 'Deposit $100.00'");
        run("click alice 21");
        expect("Deposited $100.00 into your bank.");
        expect("[alice] click 21 cancelled");
        // The main menu reopens with the new amounts: 1000 - 100 = 900.00 cash and 100.00 banked.
        expect("13: PLAYER_HEAD x1 'alice's Account' | Cash: $900.00 | Bank: $100.00");
        run("click alice 31", "click alice 32");
        expect("Withdrew $100.00 from your bank.");
        expect("Bank: $0.00");
        run("click alice 39");
        expect("10: RED_DYE x1 'WITHDRAW -$100.00'");
        // Back from history, then a click at slot 60 and a drag, both of which are cancelled.
        run("click alice 49", "click alice 60", "drag alice");
        expect("[alice] click 60 cancelled");
        expect("[alice] drag cancelled");
        run("click alice 44");
        expect("[alice] menu closed");
        // Without dorsatra.deposit the deposit button is refused, although /bank still opens.
        run("perm alice dorsatra.deposit false", "chat alice /bank", "click alice 29");
        expect("You do not have permission to do that.");
    }

    @Test
    void chatPromptsTakeTheNextLine() throws Exception {
        start(null);
        join("bob", "0");
        join("alice", "100");
        // Slot 30 of the deposit menu asks for an amount typed in chat; the typed line is taken by
        // the prompt and not shown as chat.
        run("click alice 29", "click alice 30");
        expect("Type the amount to deposit in chat");
        run("chat alice 25");
        absent("<alice> 25");
        expect("Deposited $25.00 into your bank.");
        // A bare name does not fit the transfer prompt's <player> <amount> format.
        run("chat alice /bank", "click alice 33", "click alice 22", "chat alice bob");
        expect("Format: <player> <amount>");
        run("chat alice /bank", "click alice 33", "click alice 22", "chat alice bob 5");
        expect("Sent $5.00 to bob.");
        run("chat alice /bank withdraw", "click alice 30", "chat alice CANCEL");
        expect("[alice] [DorsaTra] Cancelled.");
        // Quitting drops the pending prompt, so after rejoining, 10 is ordinary chat.
        run("chat alice /bank deposit", "click alice 30", "quit alice", "join alice", "chat alice 10");
        expect("<alice> 10");
    }

    @Test
    void interestCompoundsOnMenuOpen() throws Exception {
        String config = "bank:\n  interest:\n    enabled: true\n    rate-percent: 10\n    interval-seconds: 60\n";
        // 150 seconds hold two full 60-second periods. At 10% compounded, 1000 becomes 1100 and
        // then 1210, paying 210.00; the leftover 30 seconds pay nothing.
        Interest.dueAfter(this, config, 150_000);
        run("chat alice /bank");
        expect("[alice] [DorsaTra] Your bank paid $210.00 in interest.");
        expect("Bank: $1210.00");
        expectRows(HISTORY.replace("ORDER BY", "AND t.type = 'INTEREST' ORDER BY"), "alice|INTEREST|210.00");
        run("chat alice /bank");
        absent("in interest");
        expect("Bank: $1210.00");

        // Periods spent at a zero balance earn nothing once money comes in.
        run("chat alice /bank withdraw 1210");
        Interest.restartDueAfter(this, config, 150_000);
        run("chat alice /bank");
        expect("[alice] menu");
        // After the 150 seconds passed at a zero balance, depositing 1000 and opening again pays
        // nothing, so those periods are used up.
        run("money alice 1000", "chat alice /bank deposit 1000", "chat alice /bank");
        absent("in interest");
        expect("Bank: $1000.00");
    }

    @Test
    void deathDropsCashAsBanknote() throws Exception {
        start(null);
        join("alice", "500");
        // The whole 500.00 cash becomes one note, and cash drops to 0.00.
        run("die alice", "money alice");
        expect("[alice] [DorsaTra] You dropped $500.00 as a banknote.");
        expect("item 1 on the ground: PAPER x1 'DorsaTra Banknote • $500.00' | Value: $500.00 | Serial: ");
        expect("[alice] cash: 0.00");
        expectRows(HISTORY, "alice|CASH_DROPPED|500.00");
        // A second death with no cash drops no note, so no item 2 appears.
        run("die alice");
        expect("alice died");
        absent("item 2");
    }

    @Test
    void pickedUpNoteIsRedeemedOnce() throws Exception {
        start(null);
        join("bob", "0");
        join("alice", "80");
        // The copy of the unredeemed note, picked up first, is refused and removed, yet the
        // original below still pays.
        run("die alice", "dupe 1 2", "pickup bob 2");
        expect("item 2 removed");
        expect("[bob] [DorsaTra] That banknote is not valid.");
        run("pickup bob 1");
        // The pickup is cancelled and the item removed, so the paper never enters bob's inventory
        // while the $80.00 is added to his cash.
        expect("[bob] pickup of item 1 cancelled");
        expect("item 1 removed");
        expect("[bob] [DorsaTra] Redeemed a banknote worth $80.00.");
        run("money bob");
        expect("[bob] cash: 80.00");
        expectRows(HISTORY, "alice|CASH_DROPPED|80.00", "bob|CASH_REDEMPTION|80.00");
        assertEquals(1, rows("SELECT serial FROM redeemed_notes").size());
    }

    @Test
    void joinStoresNameAndPreloadsAccount() throws Exception {
        start(null);
        run("join Alice");
        // The name is stored as joined, with a lower-case copy beside it.
        expectRows("SELECT name, name_lower FROM players", "Alice|alice");
        expectRows("SELECT balance FROM accounts", "0");

        // A name still held by a player who has since renamed goes to the one who joins with it.
        execute("UPDATE players SET uuid = '00000000-0000-0000-0000-000000000001', name = 'alice'");
        run("join Alice");
        expectRows("SELECT name, name_lower FROM players", "Alice|alice");
    }

    @Test
    void placeholdersAnswerForThePlayer() throws Exception {
        start(null);
        join("alice", "1000");
        // Depositing 234.5 of 1000 cash gives bank 234.50, cash 765.50 and total 1000. The raw and
        // short forms drop trailing zeros, and the unknown name is left as typed.
        run("chat alice /bank deposit 234.5", "papi alice %dorsatra_balance% %dorsatra_balance_short% %dorsatra_balance_raw% "
                + "%dorsatra_cash% %dorsatra_cash_raw% %dorsatra_total% %dorsatra_total_raw% %dorsatra_max_balance% "
                + "%dorsatra_max_balance_raw% %dorsatra_currency_symbol% %dorsatra_currency_decimals% "
                + "%dorsatra_interest_enabled% %dorsatra_interest_rate% %dorsatra_player% %dorsatra_nope%");
        expect("$234.50 $234.5 234.5 $765.50 765.5 $1000.00 1000 $1000000000000.00 1000000000000 $ 2 false 0.05 alice %dorsatra_nope%");
    }
}
