package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API's InventoryEvent. */
public abstract class InventoryEvent extends Event {
    protected final InventoryView view;

    protected InventoryEvent(final InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }
}
