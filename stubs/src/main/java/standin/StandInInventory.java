package standin;

import java.util.Arrays;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Stand-in inventory: a titled row of slots with its holder. */
final class StandInInventory implements Inventory {
    final String title;
    private final InventoryHolder holder;
    private final ItemStack[] items;

    StandInInventory(final InventoryHolder holder, final int size, final String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(final int index) {
        return items[index];
    }

    @Override
    public void setItem(final int index, final ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** Puts the stack in the first empty slot; a full inventory keeps nothing. */
    void add(final ItemStack item) {
        int slot = Arrays.asList(items).indexOf(null);
        if (slot >= 0) {
            items[slot] = item;
        }
    }
}
