package org.bukkit.inventory;

/** Stand-in for the Bukkit API's Inventory. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
