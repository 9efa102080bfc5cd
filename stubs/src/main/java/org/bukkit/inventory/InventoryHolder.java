package org.bukkit.inventory;

/** Stand-in for the Bukkit API's InventoryHolder. */
public interface InventoryHolder {
    Inventory getInventory();
}
