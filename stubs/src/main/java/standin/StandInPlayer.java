/*
 * Plays an offline-mode player that prints what it is sent instead of sending it to a client,
 * keeps its open menu and its 36 own slots in fields the server sets, and always stands at x 0, z
 * 0 in the one world.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in player: what the plugin sends it is printed as "[name] text" without colour codes. */
final class StandInPlayer implements Player {
    final StandInInventory own = new StandInInventory(null, 36, "Inventory");
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean online;
    volatile boolean op;
    volatile double y = 64;
    volatile InventoryView view;
    private final StandInServer server;
    private final String name;
    private final UUID uuid;

    /** An offline-mode player: the UUID comes from the name. */
    StandInPlayer(final StandInServer server, final String name) {
        this(server, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    StandInPlayer(final StandInServer server, final String name, final UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(final String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** A permission set by "perm" wins; else plugin.yml's default: true, false, op or "not op". */
    @Override
    public boolean hasPermission(final String node) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        return switch (server.permissionDefault(node)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void playSound(final Location location, final String sound, final float volume, final float pitch) {
        server.print("[" + name + "] sound " + sound);
    }

    @Override
    public InventoryView openInventory(final Inventory inventory) {
        view = new View(inventory, own, this);
        server.print("[" + name + "] menu '" + ChatColor.stripColor(((StandInInventory) inventory).title) + "'");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            String itemName = item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
            if (itemName != null && !itemName.isBlank()) {
                server.print("  " + slot + ": " + StandInServer.describe(item));
            }
        }
        return view;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired, here or when openInventory replaces a menu, unlike
        // Bukkit, which fires one in both cases.
        if (view != null) {
            view = null;
            server.print("[" + name + "] menu closed");
        }
    }

    @Override
    public Location getLocation() {
        return new Location(StandInServer.WORLD, 0, y, 0);
    }

    @Override
    public World getWorld() {
        return StandInServer.WORLD;
    }

    @Override
    public void remove() {
    }

    @Override
    public boolean isValid() {
        return online;
    }

    private record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer) implements InventoryView {
    }
}
