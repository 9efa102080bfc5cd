package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Stand-in for the Bukkit API's ItemStack: getItemMeta hands out a copy and setItemMeta stores one. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        // True once any meta is set, even an empty one; Bukkit reports false for empty meta.
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        // Gives a fresh meta even for AIR, where Bukkit gives null.
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(final ItemMeta itemMeta) {
        // Always true here: any meta, skull meta included, fits any material, while Bukkit returns
        // false when the meta does not apply.
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** One meta for every material; a skull owner is kept but not shown. */
    private static final class Meta implements SkullMeta, PersistentDataContainer {
        private String displayName;
        private List<String> lore;
        private Map<NamespacedKey, Object> data = new HashMap<>();
        private OfflinePlayer owner;

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(final String name) {
            displayName = name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(final List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public boolean setOwningPlayer(final OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return this;
        }

        @Override
        public <P, C> void set(final NamespacedKey key, final PersistentDataType<P, C> type, final C value) {
            data.put(key, value);
        }

        @Override
        public <P, C> boolean has(final NamespacedKey key, final PersistentDataType<P, C> type) {
            // The type argument is ignored.
            return data.containsKey(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <P, C> C get(final NamespacedKey key, final PersistentDataType<P, C> type) {
            return (C) data.get(key);
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.data = new HashMap<>(data);
                return copy;
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
