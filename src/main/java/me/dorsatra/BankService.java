/*
 * Keeps per-player bank balances in memory, loaded from BankDatabase as one shared future per
 * UUID, and moves money between those balances and Vault cash. Deposit, withdraw, transfer and
 * note redemption round amounts to the configured decimals, require loaded accounts and respect
 * the max balance. They update the in-memory BankAccount and then write it with a
 * TransactionRecord asynchronously, only logging write failures. reloadSettings runs in the
 * constructor and sets the decimals and limits every other method relies on. startTasks schedules
 * periodic compound interest for online players whose accounts are loaded.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class BankService {
    enum ResultCode {
        SUCCESS,
        INVALID,
        INSUFFICIENT_CASH,
        INSUFFICIENT_BANK,
        LIMIT,
        ECONOMY_FAILED
    }

    /**
     * The amount depends on the code: the moved amount on SUCCESS, current cash on
     * INSUFFICIENT_CASH, bank balance on INSUFFICIENT_BANK, remaining headroom below the max on
     * LIMIT, and zero otherwise.
     */
    record Result(ResultCode code, BigDecimal amount) {
        boolean success() {
            return code == ResultCode.SUCCESS;
        }
    }

    record TransferResult(ResultCode code) {
        boolean success() {
            return code == ResultCode.SUCCESS;
        }
    }

    private final JavaPlugin plugin;
    private final BankDatabase database;
    private final Economy economy;
    /**
     * One future per player: an entry that is still loading or has failed counts as not loaded for
     * every balance operation.
     */
    private final Map<UUID, CompletableFuture<BankAccount>> accounts = new ConcurrentHashMap<>();

    private int currencyDecimals;
    private String currencySymbol;
    private BigDecimal maxBalance;
    private boolean interestEnabled;
    private BigDecimal interestRate;
    private long interestIntervalMs;
    /**
     * -1 means no interest timer is scheduled.
     */
    private int interestTaskId = -1;

    BankService(JavaPlugin plugin, BankDatabase database, Economy economy) {
        this.plugin = plugin;
        this.database = database;
        this.economy = economy;
        reloadSettings();
    }

    void reloadSettings() {
        // The default of -1 means the economy's fractionalDigits is used, or 2 if that is
        // negative. Either source is clamped to 0–6, so a configured 8 becomes 6.
        int configuredDecimals = plugin.getConfig().getInt("currency.decimals", -1);
        int economyDecimals = economy.fractionalDigits();
        if (economyDecimals < 0) {
            economyDecimals = 2;
        }
        currencyDecimals = configuredDecimals < 0
                ? Math.max(0, Math.min(6, economyDecimals))
                : Math.max(0, Math.min(6, configuredDecimals));

        String configuredSymbol = plugin.getConfig().getString("currency.symbol", "$");
        currencySymbol = configuredSymbol == null || configuredSymbol.isBlank() ? "$" : configuredSymbol;

        // decimal rounds to the currencyDecimals just computed above, so this must come after that
        // step. Unparsable or negative values fall back to the default.
        maxBalance = decimal(plugin.getConfig().getString("bank.max-balance", "1000000000000.00"));
        if (maxBalance == null || maxBalance.signum() < 0) {
            maxBalance = new BigDecimal("1000000000000.00");
        }

        interestEnabled = plugin.getConfig().getBoolean("bank.interest.enabled", false);
        double rate = plugin.getConfig().getDouble("bank.interest.rate-percent", 0.05D);
        // The percent becomes a fraction with 8 decimal places, e.g. 0.05 gives 0.0005. Negative
        // rates are clamped to zero.
        interestRate = BigDecimal.valueOf(Math.max(0.0D, rate)).divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
        // The interval is never shorter than 60 seconds; the default is one day.
        long seconds = Math.max(60L, plugin.getConfig().getLong("bank.interest.interval-seconds", 86400L));
        interestIntervalMs = seconds * 1000L;
    }

    void startTasks() {
        // Cancelling any earlier timer first keeps repeated calls, e.g. after a reload, from
        // stacking interest tasks.
        if (interestTaskId != -1) {
            Bukkit.getScheduler().cancelTask(interestTaskId);
        }
        if (!interestEnabled) {
            return;
        }
        // A tick is 50 ms, so one day (86,400,000 ms) becomes 1,728,000 ticks, with a floor of
        // 1,200 ticks (one minute).
        long intervalTicks = Math.max(20L * 60L, interestIntervalMs / 50L);
        interestTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Players whose account has not finished loading are skipped for this run; their
                // elapsed periods are paid on a later run.
                BankAccount account = getLoaded(player.getUniqueId()).orElse(null);
                if (account != null) {
                    applyInterest(player, account);
                }
            }
        }, intervalTicks, intervalTicks).getTaskId();
    }

    void stopTasks() {
        if (interestTaskId != -1) {
            Bukkit.getScheduler().cancelTask(interestTaskId);
            interestTaskId = -1;
        }
    }

    CompletableFuture<BankAccount> ensureLoaded(UUID uuid) {
        // Concurrent callers share a single load future per UUID. A load that failed is tried again.
        return accounts.compute(uuid, (id, future) -> future == null || future.isCompletedExceptionally() ? database.loadAccount(id) : future);
    }

    Optional<BankAccount> getLoaded(UUID uuid) {
        CompletableFuture<BankAccount> future = accounts.get(uuid);
        // Never blocks: a load that is pending, failed or cancelled reads as empty.
        if (future == null || !future.isDone() || future.isCompletedExceptionally() || future.isCancelled()) {
            return Optional.empty();
        }
        return Optional.ofNullable(future.getNow(null));
    }

    void rememberPlayer(UUID uuid, String name) {
        // The name is saved without waiting; a failure is only logged.
        database.upsertPlayer(uuid, name).exceptionally(ex -> {
            plugin.getLogger().warning("Could not save player name " + name + ": " + ex.getMessage());
            return null;
        });
    }

    Result deposit(Player player, BigDecimal rawAmount) {
        BigDecimal amount = normalize(rawAmount);
        if (amount == null || amount.signum() <= 0) {
            return new Result(ResultCode.INVALID, BigDecimal.ZERO);
        }
        BankAccount account = getLoaded(player.getUniqueId()).orElse(null);
        if (account == null) {
            return new Result(ResultCode.INVALID, BigDecimal.ZERO);
        }
        // Cash is read from Vault as a double and rounded to currency decimals before comparing.
        BigDecimal cash = normalize(BigDecimal.valueOf(economy.getBalance(player)));
        if (cash == null || cash.compareTo(amount) < 0) {
            return new Result(ResultCode.INSUFFICIENT_CASH, cash == null ? BigDecimal.ZERO : cash);
        }
        // Example: balance 900.00, max 1000.00, deposit 150.00 gives 1050.00 over the cap, so
        // LIMIT returns headroom 100.00.
        BigDecimal newBalance = normalize(account.balance().add(amount));
        if (newBalance.compareTo(maxBalance) > 0) {
            return new Result(ResultCode.LIMIT, maxBalance.subtract(account.balance()).max(BigDecimal.ZERO));
        }
        // Cash is taken before the bank balance is raised; if Vault refuses, neither side changes.
        EconomyResponse response = economy.withdrawPlayer(player, amount.doubleValue());
        if (!response.transactionSuccess()) {
            return new Result(ResultCode.ECONOMY_FAILED, BigDecimal.ZERO);
        }
        account.setBalance(newBalance);
        TransactionRecord tx = tx(player.getUniqueId(), "DEPOSIT", amount, null, null, "Cash deposited into bank");
        persist(account, tx);
        return new Result(ResultCode.SUCCESS, amount);
    }

    Result withdraw(Player player, BigDecimal rawAmount) {
        BigDecimal amount = normalize(rawAmount);
        if (amount == null || amount.signum() <= 0) {
            return new Result(ResultCode.INVALID, BigDecimal.ZERO);
        }
        BankAccount account = getLoaded(player.getUniqueId()).orElse(null);
        if (account == null) {
            return new Result(ResultCode.INVALID, BigDecimal.ZERO);
        }
        if (account.balance().compareTo(amount) < 0) {
            return new Result(ResultCode.INSUFFICIENT_BANK, account.balance());
        }
        // Cash is paid out before the bank is debited; if Vault refuses, the balance is left as it
        // was.
        EconomyResponse response = economy.depositPlayer(player, amount.doubleValue());
        if (!response.transactionSuccess()) {
            return new Result(ResultCode.ECONOMY_FAILED, BigDecimal.ZERO);
        }
        account.setBalance(normalize(account.balance().subtract(amount)));
        TransactionRecord tx = tx(player.getUniqueId(), "WITHDRAW", amount, null, null, "Cash withdrawn from bank");
        persist(account, tx);
        return new Result(ResultCode.SUCCESS, amount);
    }

    TransferResult transfer(UUID senderUuid, UUID targetUuid, String targetName, BigDecimal rawAmount) {
        // Sending to oneself is rejected before any other check.
        if (senderUuid.equals(targetUuid)) {
            return new TransferResult(ResultCode.INVALID);
        }
        BigDecimal amount = normalize(rawAmount);
        if (amount == null || amount.signum() <= 0) {
            return new TransferResult(ResultCode.INVALID);
        }
        BankAccount sender = getLoaded(senderUuid).orElse(null);
        BankAccount target = getLoaded(targetUuid).orElse(null);
        if (sender == null || target == null) {
            return new TransferResult(ResultCode.INVALID);
        }
        if (sender.balance().compareTo(amount) < 0) {
            return new TransferResult(ResultCode.INSUFFICIENT_BANK);
        }
        // The cap applies to the receiver, e.g. target at 999.00 with max 1000.00 cannot receive
        // 5.00.
        if (target.balance().add(amount).compareTo(maxBalance) > 0) {
            return new TransferResult(ResultCode.LIMIT);
        }
        // Lock both accounts in a fixed order (by UUID) to avoid deadlocks
        BankAccount first = senderUuid.toString().compareTo(targetUuid.toString()) <= 0 ? sender : target;
        BankAccount second = first == sender ? target : sender;
        synchronized (first) {
            synchronized (second) {
                sender.setBalance(normalize(sender.balance().subtract(amount)));
                target.setBalance(normalize(target.balance().add(amount)));
                // Both history rows share one timestamp so the two sides of a transfer line up.
                long now = System.currentTimeMillis();
                TransactionRecord senderTx = new TransactionRecord(senderUuid, "TRANSFER_OUT", amount, targetUuid, targetName,
                        "Bank transfer sent", now);
                String senderName = Bukkit.getOfflinePlayer(senderUuid).getName();
                TransactionRecord targetTx = new TransactionRecord(targetUuid, "TRANSFER_IN", amount, senderUuid, senderName,
                        "Bank transfer received", now);
                // Both accounts and both records go to the database in one saveAccounts call; on
                // failure the in-memory balances stay changed and only an error is logged.
                database.saveAccounts(sender, target, senderTx, targetTx).exceptionally(ex -> {
                    plugin.getLogger().severe("Bank transfer database write failed: " + ex.getMessage());
                    return null;
                });
            }
        }
        // Success is returned before the database write completes.
        return new TransferResult(ResultCode.SUCCESS);
    }


    Result redeemNoteToVault(Player player, BigDecimal rawAmount) {
        BigDecimal amount = normalize(rawAmount);
        if (amount == null || amount.signum() <= 0) {
            return new Result(ResultCode.INVALID, BigDecimal.ZERO);
        }
        // An offline player is reported as ECONOMY_FAILED, so handlePickup releases the claim and
        // shows the error message.
        if (!player.isOnline()) {
            return new Result(ResultCode.ECONOMY_FAILED, BigDecimal.ZERO);
        }
        EconomyResponse response = economy.depositPlayer(player, amount.doubleValue());
        if (!response.transactionSuccess()) {
            return new Result(ResultCode.ECONOMY_FAILED, BigDecimal.ZERO);
        }
        // Vault redemption leaves the bank account untouched but still writes a CASH_REDEMPTION
        // row to the player's history.
        recordExternalTransaction(player.getUniqueId(), "CASH_REDEMPTION", amount, null, null, "DorsaTra banknote redeemed into Vault cash");
        return new Result(ResultCode.SUCCESS, amount);
    }

    Result redeemNoteToBank(Player player, BigDecimal rawAmount) {
        BigDecimal amount = normalize(rawAmount);
        if (amount == null || amount.signum() <= 0) {
            return new Result(ResultCode.INVALID, BigDecimal.ZERO);
        }
        BankAccount account = getLoaded(player.getUniqueId()).orElse(null);
        if (account == null) {
            return new Result(ResultCode.INVALID, BigDecimal.ZERO);
        }
        // Unlike deposit, there is no partial credit: an amount that would pass the cap is refused
        // whole, with the headroom returned.
        if (account.balance().add(amount).compareTo(maxBalance) > 0) {
            return new Result(ResultCode.LIMIT, maxBalance.subtract(account.balance()).max(BigDecimal.ZERO));
        }
        account.setBalance(normalize(account.balance().add(amount)));
        TransactionRecord tx = tx(player.getUniqueId(), "CASH_REDEMPTION", amount, null, null, "DorsaTra banknote redeemed into protected bank");
        persist(account, tx);
        return new Result(ResultCode.SUCCESS, amount);
    }

    boolean canReceiveNote(Player player, BigDecimal rawAmount) {
        BigDecimal amount = normalize(rawAmount);
        if (amount == null || amount.signum() <= 0) {
            return false;
        }
        BankAccount account = getLoaded(player.getUniqueId()).orElse(null);
        // An unloaded account returns true, so this only blocks notes that would push a loaded
        // balance over the cap.
        return account == null || account.balance().add(amount).compareTo(maxBalance) <= 0;
    }

    void recordExternalTransaction(UUID ownerUuid, String type, BigDecimal amount, UUID otherUuid, String otherName, String description) {
        database.recordTransaction(new TransactionRecord(ownerUuid, type, normalize(amount), otherUuid, otherName, description, System.currentTimeMillis()))
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Could not record bank transaction: " + ex.getMessage());
                    return null;
                });
    }

    CompletableFuture<List<TransactionRecord>> transactions(UUID uuid, int limit, int page) {
        // The offset is page times limit, and negative pages count as page 0, e.g. limit 10, page
        // 2 gives offset 20.
        return database.loadTransactions(uuid, limit, Math.max(0, page) * limit);
    }

    BigDecimal balance(Player player) {
        // Reads as zero while the account is not loaded, so callers cannot tell an empty account
        // from an unloaded one.
        return getLoaded(player.getUniqueId()).map(BankAccount::balance).orElse(BigDecimal.ZERO);
    }

    Optional<BigDecimal> loadedBalance(UUID uuid) {
        return getLoaded(uuid).map(BankAccount::balance);
    }

    BigDecimal cash(Player player) {
        double value = economy.getBalance(player);
        // NaN or infinite Vault balances read as zero instead of reaching BigDecimal.valueOf.
        return TextUtil.isFinite(value) ? normalize(BigDecimal.valueOf(value)) : BigDecimal.ZERO;
    }

    String format(BigDecimal amount) {
        return TextUtil.money(normalize(amount), currencyDecimals, currencySymbol);
    }

    int decimals() {
        return currencyDecimals;
    }

    String symbol() {
        return currencySymbol;
    }

    BigDecimal maxBalance() {
        return maxBalance;
    }

    CompletableFuture<Void> saveAll() {
        // Only accounts whose load finished successfully are saved; pending or failed loads are
        // skipped. allOf completes once every started save does.
        CompletableFuture<?>[] pending = accounts.values().stream()
                .filter(CompletableFuture::isDone)
                .filter(f -> !f.isCompletedExceptionally() && !f.isCancelled())
                .map(f -> f.getNow(null))
                .filter(Objects::nonNull)
                .map(account -> database.saveAccount(account, null))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(pending);
    }

    void applyInterestForGui(Player player, BankAccount account) {
        applyInterest(player, account);
    }

    private void applyInterest(Player player, BankAccount account) {
        // The first-seen time is stamped even when no interest is paid, so interest never counts
        // from time 0. An empty balance moves the stamp on, so its periods are never paid later.
        if (!interestEnabled || account.balance().signum() <= 0) {
            // With interest off and a positive balance, only an unset stamp is filled in; with an
            // empty balance the stamp always moves to now. These stamps are not persisted here.
            if (account.lastInterestAt() == 0L || account.balance().signum() <= 0) {
                account.setLastInterestAt(System.currentTimeMillis());
            }
            return;
        }
        long now = System.currentTimeMillis();
        // The first positive-balance visit only starts the clock and saves it; no interest is paid
        // yet.
        if (account.lastInterestAt() == 0L) {
            account.setLastInterestAt(now);
            persist(account, null);
            return;
        }
        // Only whole intervals count, e.g. 2.5 elapsed intervals gives 2 periods; the remainder
        // carries over because the stamp advances by whole periods.
        long periods = (now - account.lastInterestAt()) / interestIntervalMs;
        if (periods <= 0L) {
            return;
        }
        // Compound at most 1000 missed periods at once
        periods = Math.min(periods, 1000L);
        BigDecimal old = account.balance();
        BigDecimal interest = BigDecimal.ZERO;
        BigDecimal current = old;
        for (long i = 0; i < periods; i++) {
            // Each period's gain is rounded before compounding, e.g. 1000.00 at 0.0005 earns 0.50,
            // then 1000.50 earns 0.50025, which rounds to 0.50.
            BigDecimal gain = current.multiply(interestRate);
            gain = normalize(gain);
            current = current.add(gain);
            // On passing the cap, the balance is pinned to the max and the gain becomes only what
            // fits, e.g. old 999.20 with 0.50 already earned and max 1000.00 adds a final 0.30.
            if (current.compareTo(maxBalance) > 0) {
                current = maxBalance;
                gain = current.subtract(old.add(interest)).max(BigDecimal.ZERO);
                interest = interest.add(gain);
                break;
            }
            interest = interest.add(gain);
        }
        account.setBalance(normalize(current));
        // The stamp advances by every counted period even when the loop stopped early at the cap,
        // so capped periods are not paid again later.
        account.setLastInterestAt(account.lastInterestAt() + periods * interestIntervalMs);
        if (interest.signum() > 0) {
            TransactionRecord tx = tx(player.getUniqueId(), "INTEREST", interest, null, null, "Bank interest");
            persist(account, tx);
            // A message and INTEREST record appear only for a positive gain; a zero gain still
            // saves the moved stamp.
            player.sendMessage(pluginMessage("interest", "%amount%", format(interest)));
        } else {
            persist(account, null);
        }
    }

    private void persist(BankAccount account, TransactionRecord tx) {
        database.saveAccount(account, tx).exceptionally(ex -> {
            plugin.getLogger().severe("Bank database write failed for " + account.uuid() + ": " + ex.getMessage());
            return null;
        });
    }

    private TransactionRecord tx(UUID owner, String type, BigDecimal amount, UUID other, String otherName, String description) {
        return new TransactionRecord(owner, type, amount, other, otherName, description, System.currentTimeMillis());
    }

    private BigDecimal normalize(BigDecimal value) {
        if (value == null) {
            return null;
        }
        try {
            // HALF_UP to the currency decimals, e.g. with 2 decimals 1.005 becomes 1.01. If
            // setScale throws, the result is null, which callers treat as INVALID.
            return value.setScale(currencyDecimals, RoundingMode.HALF_UP);
        } catch (ArithmeticException ex) {
            return null;
        }
    }

    private BigDecimal decimal(String text) {
        try {
            // Any parse failure returns null so reloadSettings can substitute its default.
            return new BigDecimal(text).setScale(currencyDecimals, RoundingMode.HALF_UP);
        } catch (Exception ex) {
            return null;
        }
    }

    private String pluginMessage(String key, String placeholder, String value) {
        // A missing message key yields an empty string, so the player receives a blank line rather
        // than an error.
        String message = plugin.getConfig().getString("messages." + key, "");
        message = message.replace("%prefix%", plugin.getConfig().getString("messages.prefix", ""));
        return TextUtil.colorize(message.replace(placeholder, value));
    }
}
