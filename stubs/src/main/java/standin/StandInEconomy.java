package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Stand-in Vault economy: cash per player in memory, with 2 fractional digits. */
final class StandInEconomy implements Economy {
    private final Map<UUID, BigDecimal> cash = new ConcurrentHashMap<>();

    BigDecimal cash(final UUID uuid) {
        return cash.getOrDefault(uuid, BigDecimal.ZERO.setScale(2));
    }

    void set(final UUID uuid, final BigDecimal amount) {
        cash.put(uuid, amount.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Always 2 here, whereas a Vault economy may return -1 when it keeps amounts unrounded.
     */
    @Override
    public int fractionalDigits() {
        return 2;
    }

    @Override
    public double getBalance(final OfflinePlayer player) {
        return cash(player.getUniqueId()).doubleValue();
    }

    /** Fails for a negative amount or one past the cash held. */
    @Override
    public synchronized EconomyResponse withdrawPlayer(final OfflinePlayer player, final double amount) {
        BigDecimal held = cash(player.getUniqueId());
        BigDecimal taken = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
        if (taken.signum() < 0 || held.compareTo(taken) < 0) {
            return new EconomyResponse(amount, held.doubleValue(), ResponseType.FAILURE, "Insufficient funds");
        }
        set(player.getUniqueId(), held.subtract(taken));
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
        BigDecimal given = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP);
        if (given.signum() < 0) {
            return new EconomyResponse(amount, getBalance(player), ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        set(player.getUniqueId(), cash(player.getUniqueId()).add(given));
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }
}
