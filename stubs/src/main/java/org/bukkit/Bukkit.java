package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the Bukkit API's static gateway: every call goes to the server that was set. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Replaces the server, so one JVM can run several stand-in servers in turn. */
    public static void setServer(final Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(final UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static Player getPlayerExact(final String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(final UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static Inventory createInventory(final InventoryHolder owner, final int size, final String title) {
        return server.createInventory(owner, size, title);
    }
}
