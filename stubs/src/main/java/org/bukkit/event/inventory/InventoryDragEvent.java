package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API's InventoryDragEvent. */
public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(final InventoryView view) {
        super(view);
    }
}
