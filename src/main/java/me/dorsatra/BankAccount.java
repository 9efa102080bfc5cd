/*
 * Mutable holder for one account, keyed by a UUID, with its balance and interest timestamp. The
 * database layer builds it on load and reads its fields when saving, so the setters change what
 * the next save writes.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.util.UUID;

/** Bank account balance and time of the last interest payout. */
final class BankAccount {

    private final UUID uuid;
    private BigDecimal balance;
    private long lastInterestAt;

    BankAccount(final UUID uuid, final BigDecimal balance, final long lastInterestAt) {
        this.uuid = uuid;
        this.balance = balance;
        this.lastInterestAt = lastInterestAt;
    }

    UUID uuid() {
        return uuid;
    }

    BigDecimal balance() {
        return balance;
    }

    long lastInterestAt() {
        return lastInterestAt;
    }

    void setBalance(final BigDecimal balance) {
        this.balance = balance;
    }

    void setLastInterestAt(final long lastInterestAt) {
        this.lastInterestAt = lastInterestAt;
    }
}
