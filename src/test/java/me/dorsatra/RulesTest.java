/*
 * Checks the number and config rules behind the bank: amount parsing, the balance limit across
 * deposits, transfers, interest and notes, history paging, the death drop's settings, single note
 * redemption and the short format. Each test passes its config to start.
 */
package me.dorsatra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: amounts, limits, interest, paging, the death drop, notes and the short format. */
class RulesTest extends ServerHarness {
    @Test
    void amountsParseWithoutSignsAndRoundHalfUp() throws Exception {
        start(null);
        join("alice", "2000");
        // The comma is read as grouping and 1000.005 rounds half up to 1000.01; a minus sign and a
        // lone point are both invalid.
        run("chat alice /bank deposit 1,000.005");
        expect("Deposited $1000.01 into your bank.");
        run("chat alice /bank deposit -5");
        expect("That is not a valid amount.");
        run("chat alice /bank deposit .");
        expect("That is not a valid amount.");
    }

    @Test
    void depositStopsAtMaxBalance() throws Exception {
        start("bank:\n  max-balance: \"1000\"\n");
        join("alice", "2000");
        // 900 + 100.01 = 1000.01, which passes the 1000 limit, while adding 100 lands exactly on
        // the limit and is allowed.
        run("chat alice /bank deposit 900", "chat alice /bank deposit 100.01");
        expect("Deposited $900.00");
        expect("That would pass the bank limit of $1000.00.");
        run("chat alice /bank deposit 100");
        expect("Deposited $100.00");
    }

    @Test
    void transferStopsAtRecipientsMaxBalance() throws Exception {
        start("bank:\n  max-balance: \"1000\"\n");
        join("bob", "950");
        join("alice", "100");
        // bob has 950 banked, so 51 would make 1001. 50 reaches exactly 1000, and only that
        // transfer writes rows.
        run("chat bob /bank deposit 950", "chat alice /bank deposit 100", "chat alice /bank transfer bob 51");
        expect("[alice] [DorsaTra] That would pass the bank limit of $1000.00.");
        run("chat alice /bank transfer bob 50");
        expect("Sent $50.00 to bob.");
        expectRows("SELECT type, amount FROM transactions WHERE type LIKE 'TRANSFER%'", "TRANSFER_OUT|50.00", "TRANSFER_IN|50.00");
    }

    @Test
    void interestTimerPaysOnlinePlayersUpToMaxBalance() throws Exception {
        // Two 10% periods would take 1000 to 1210, but the 1150 limit caps the payout at 150.00.
        // The timer pays it without alice opening the menu.
        Interest.dueAfter(this, "bank:\n  max-balance: \"1150\"\n  interest:\n    enabled: true\n    rate-percent: 10\n"
                + "    interval-seconds: 60\n", 150_000);
        expect("[alice] [DorsaTra] Your bank paid $150.00 in interest.");
        run("papi alice %dorsatra_balance%");
        expect("$1150.00");
    }

    @Test
    void historyPagesShowNextOnlyWhenFull() throws Exception {
        start("transaction-history:\n  entries-per-page: 2\n");
        join("alice", "10");
        // Three deposits at two a page: page 1 holds 3 and 2 and, being full, offers Next. Page 2
        // holds only 1, so it offers Previous but no Next.
        run("chat alice /bank deposit 1", "chat alice /bank deposit 2", "chat alice /bank deposit 3", "chat alice /bank history");
        expect("10: LIME_DYE x1 'DEPOSIT +$3.00'");
        absent("'Previous'");
        expect("53: ARROW x1 'Next' | Go to page 2");
        run("click alice 53");
        expect("10: LIME_DYE x1 'DEPOSIT +$1.00'");
        absent("'Next'");
        expect("45: ARROW x1 'Previous' | Go to page 1");
        run("click alice 45");
        expect("10: LIME_DYE x1 'DEPOSIT +$3.00'");
    }

    @Test
    void deathDropFollowsPercentMinimumKeepInventoryAndVoid() throws Exception {
        start("death:\n  drop-percent: 25\n  minimum-cash-to-drop: \"100\"\n");
        join("alice", "99");
        // 99 cash is under the 100 minimum. After cash is set to 123.45, a keep-inventory death
        // and a void death drop nothing under the default settings.
        run("die alice", "money alice 123.45", "die alice keep", "die alice void");
        absent("dropped");
        // 25% of 123.45 is 30.8625, shown as 30.86, which leaves 92.59 cash.
        run("die alice", "money alice");
        expect("You dropped $30.86 as a banknote.");
        expect("[alice] cash: 92.59");

        Files.writeString(data().resolve("config.yml"), "death:\n  respect-keep-inventory: false\n  drop-in-void: true\n  drop-percent: 25\n");
        // With keep-inventory ignored and void drops on, a death with both still drops a note; 25%
        // of 92.59 gives $23.14.
        run("op alice", "chat alice /bank reload", "die alice keep void");
        expect("You dropped $23.14 as a banknote.");
        Files.writeString(data().resolve("config.yml"), "death:\n  enabled: false\n");
        run("chat alice /bank reload", "die alice");
        absent("dropped");
    }

    @Test
    void noteRedeemedTwicePaysOnce() throws Exception {
        start(null);
        join("bob", "0");
        join("alice", "40");
        // The original is redeemed first, so the copy is then refused and removed, and bob's cash
        // stays at 40.00.
        run("die alice", "dupe 1", "pickup bob 1");
        expect("Redeemed a banknote worth $40.00.");
        run("pickup bob 2");
        expect("item 2 removed");
        expect("[bob] [DorsaTra] That banknote is not valid.");
        run("money bob");
        expect("[bob] cash: 40.00");
    }

    @Test
    void noteToFullBankStaysOnGround() throws Exception {
        start("bank:\n  max-balance: \"1000\"\nbanknote:\n  redeem-to: BANK\n");
        join("bob", "900");
        join("alice", "500");
        // Here notes go to the bank. 900 + 500 would pass 1000, so the note stays on the ground
        // and no serial is stored. After withdrawing 400, 500 + 500 = 1000 fits.
        run("chat bob /bank deposit 900", "die alice", "pickup bob 1");
        expect("[bob] [DorsaTra] Your bank is full; the banknote stays on the ground.");
        run("items");
        expect("item 1: PAPER x1");
        assertEquals(List.of(), rows("SELECT serial FROM redeemed_notes"));
        run("chat bob /bank withdraw 400", "pickup bob 1");
        expect("Redeemed a banknote worth $500.00.");
        run("papi bob %dorsatra_balance% %dorsatra_cash%");
        expect("$1000.00 $400.00");
    }

    @Test
    void shortBalanceUsesThousandsToTrillions() throws Exception {
        start("bank:\n  max-balance: \"10000000000000\"\n");
        join("alice", "3000000000000");
        // The deposits add up: 2500 shows 2.5K, 1234000 shows 1.23M, 2500000000 shows 2.5B and
        // 1500000000000 shows 1.5T. The 10 trillion limit lets them all fit.
        run("chat alice /bank deposit 2500", "papi alice %dorsatra_balance_short%");
        expect("$2.5K");
        run("chat alice /bank deposit 1231500", "papi alice %dorsatra_balance_short%");
        expect("$1.23M");
        run("chat alice /bank deposit 2498766000", "papi alice %dorsatra_balance_short%");
        expect("$2.5B");
        run("chat alice /bank deposit 1497500000000", "papi alice %dorsatra_balance_short%");
        expect("$1.5T");
    }
}
