package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API's HumanEntity. */
public interface HumanEntity extends LivingEntity {
    String getName();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
