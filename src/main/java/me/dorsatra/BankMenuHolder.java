/*
 * Tags a bank inventory with its menu type and page. The inventory is attached after construction
 * through setInventory, so getInventory gives null until that call, while type and page stay as
 * the constructor set them.
 */
package me.dorsatra;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Marks a bank menu, so BankListener knows which menu and history page was clicked. */
final class BankMenuHolder implements InventoryHolder {
    enum Type { MAIN, DEPOSIT, WITHDRAW, TRANSFER, HISTORY }

    private final Type type;
    private final int page;
    private Inventory inventory;

    BankMenuHolder(final Type type, final int page) {
        this.type = type;
        this.page = page;
    }

    Type type() {
        return type;
    }

    int page() {
        return page;
    }

    void setInventory(final Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
