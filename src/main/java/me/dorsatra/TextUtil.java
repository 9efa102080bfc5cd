/*
 * Translates &-style colour codes, formats amounts at a fixed scale after a currency symbol, and
 * parses typed positive amounts.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.bukkit.ChatColor;

final class TextUtil {
    private TextUtil() {
    }

    static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    static String money(BigDecimal amount, int decimals, String symbol) {
        BigDecimal normalized = amount == null ? BigDecimal.ZERO : amount;
        // Negative decimals clamp to zero, a null amount prints as zero, and 2.345 at two places
        // rounds to 2.35.
        normalized = normalized.setScale(Math.max(0, decimals), RoundingMode.HALF_UP);
        return symbol + normalized.toPlainString();
    }

    static BigDecimal parsePositive(String raw, int decimals) {
        try {
            String cleaned = raw.replace(",", "").trim();
            // Only digits with at most one dot pass, so a minus sign is rejected.
            if (!cleaned.matches("[0-9]*\\.?[0-9]*")) {
                return null;
            }
            BigDecimal value = new BigDecimal(cleaned).setScale(Math.max(0, decimals), RoundingMode.HALF_UP);
            // An input that rounds to zero, such as 0.004 at two places, is rejected too.
            if (value.signum() <= 0) {
                return null;
            }
            return value;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
