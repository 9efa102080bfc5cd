/*
 * Serves PlaceholderAPI placeholders for the plugin's bank. onRequest lowercases the parameter and
 * sends it to helpers that read balances, cash and settings through plugin.bank() and the config.
 * Any missing player or amount comes back as null, and the formatting helpers pass that null
 * straight through, as the default branch does for unknown names. money uses the bank's own
 * format, raw gives plain unrounded digits, and compact shortens large amounts with a K, M, B or T
 * suffix.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Registered under the identifier "dorsatra", so every placeholder here reads
 * %dorsatra_<param>%.
 */
final class DorsaTraExpansion extends PlaceholderExpansion {
    private final DorsaTraPlugin plugin;

    DorsaTraExpansion(DorsaTraPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getIdentifier() {
        return "dorsatra";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params == null) {
            return null;
        }
        // Matching ignores case, so %dorsatra_BALANCE% resolves the same as balance.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "balance" -> money(balance(player));
            case "balance_short" -> compact(balance(player));
            case "balance_raw" -> raw(balance(player));
            case "cash" -> money(cash(player));
            case "cash_raw" -> raw(cash(player));
            case "total" -> money(total(player));
            case "total_raw" -> raw(total(player));
            case "max_balance" -> money(plugin.bank().maxBalance());
            case "max_balance_raw" -> raw(plugin.bank().maxBalance());
            case "currency_symbol" -> plugin.bank().symbol();
            case "currency_decimals" -> String.valueOf(plugin.bank().decimals());
            case "interest_enabled" -> String.valueOf(plugin.getConfig().getBoolean("bank.interest.enabled", false));
            case "interest_rate" -> String.valueOf(plugin.getConfig().getDouble("bank.interest.rate-percent", 0.05D));
            case "player" -> player == null ? null : player.getName();
            default -> null;
        };
    }

    private BigDecimal balance(OfflinePlayer player) {
        if (player == null) {
            return null;
        }
        // Prefer the already loaded balance; otherwise only online players can be looked up.
        Optional<BigDecimal> loaded = plugin.bank().loadedBalance(player.getUniqueId());
        if (loaded.isPresent()) {
            return loaded.get();
        }
        Player online = player.getPlayer();
        return online == null ? null : plugin.bank().balance(online);
    }

    private BigDecimal cash(OfflinePlayer player) {
        if (player == null) {
            return null;
        }
        // Cash is read only from an online player; unlike balance, there is no loaded-value
        // fallback.
        Player online = player.getPlayer();
        return online == null ? null : plugin.bank().cash(online);
    }

    private BigDecimal total(OfflinePlayer player) {
        BigDecimal bank = balance(player);
        BigDecimal cash = cash(player);
        // Because cash needs an online player, an offline player's total is null even when their
        // bank balance is loaded.
        return bank == null || cash == null ? null : bank.add(cash);
    }

    private String money(BigDecimal value) {
        return value == null ? null : plugin.bank().format(value);
    }

    private String raw(BigDecimal value) {
        // stripTrailingZeros alone can give exponent form, so toPlainString follows: 100.00
        // becomes 1E+2, then "100".
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    private String compact(BigDecimal value) {
        if (value == null) {
            return null;
        }
        // The tier is picked from the absolute value, but the signed value is divided, so -1500
        // prints as the symbol plus -1.5K.
        BigDecimal abs = value.abs();
        String suffix = "";
        BigDecimal divisor = BigDecimal.ONE;
        if (abs.compareTo(new BigDecimal("1000000000000")) >= 0) {
            suffix = "T"; divisor = new BigDecimal("1000000000000");
        } else if (abs.compareTo(new BigDecimal("1000000000")) >= 0) {
            suffix = "B"; divisor = new BigDecimal("1000000000");
        } else if (abs.compareTo(new BigDecimal("1000000")) >= 0) {
            suffix = "M"; divisor = new BigDecimal("1000000");
        } else if (abs.compareTo(new BigDecimal("1000")) >= 0) {
            suffix = "K"; divisor = new BigDecimal("1000");
        }
        // Below 1000 nothing is rounded: 12.50 prints as the symbol followed by 12.5.
        if (suffix.isEmpty()) {
            return plugin.bank().symbol() + value.stripTrailingZeros().toPlainString();
        }
        // Example: 1234567 falls in the M tier and divides to 1.23 at two places with HALF_UP,
        // giving the symbol plus 1.23M; 2000 becomes 2.00, stripped to 2K.
        BigDecimal shortened = value.divide(divisor, 2, RoundingMode.HALF_UP).stripTrailingZeros();
        return plugin.bank().symbol() + shortened.toPlainString() + suffix;
    }
}
