package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API's PlayerDeathEvent. */
public class PlayerDeathEvent extends EntityDeathEvent {
    private final boolean keepInventory;

    public PlayerDeathEvent(final Player player, final List<ItemStack> drops, final boolean keepInventory) {
        super(player, drops);
        this.keepInventory = keepInventory;
    }

    public Player getPlayer() {
        return (Player) entity;
    }

    /**
     * Fixed at construction here; Bukkit also offers setKeepInventory.
     */
    public boolean getKeepInventory() {
        return keepInventory;
    }
}
