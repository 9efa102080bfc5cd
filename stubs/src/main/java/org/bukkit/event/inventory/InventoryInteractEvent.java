package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API's InventoryInteractEvent. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    /**
     * Plain flag here; Bukkit stores an Event.Result, which is DENY when cancelled.
     */
    private boolean cancelled;

    protected InventoryInteractEvent(final InventoryView view) {
        super(view);
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
