package org.bukkit;

import java.util.Locale;

/** Stand-in for the Bukkit API's Material: only the materials the plugin and its config name. */
public enum Material {
    AIR, ARROW, BARRIER, BOOK, CHEST, EMERALD, GOLD_NUGGET, GRAY_STAINED_GLASS_PANE, LIME_DYE, NAME_TAG, PAPER,
    PLAYER_HEAD, RED_DYE;

    /** Takes "paper", "minecraft:paper" or "PAPER"; null when nothing matches. */
    public static Material matchMaterial(final String name) {
        if (name == null) {
            return null;
        }
        String normalized = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[\\s-]+", "_");
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR;
    }
}
