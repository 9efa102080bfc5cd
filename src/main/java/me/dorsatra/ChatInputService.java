/*
 * Remembers, per player UUID, which amount (deposit, withdraw or transfer) the next chat message
 * should supply; begin replaces any earlier request, and take removes and returns it, or null when
 * none exists.
 */
package me.dorsatra;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

final class ChatInputService {
    enum Type { DEPOSIT, WITHDRAW, TRANSFER }

    record Pending(Type type) {}

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    void begin(Player player, Type type) {
        pending.put(player.getUniqueId(), new Pending(type));
    }

    Pending take(UUID uuid) {
        return pending.remove(uuid);
    }

    boolean has(UUID uuid) {
        return pending.containsKey(uuid);
    }

    void cancel(UUID uuid) {
        pending.remove(uuid);
    }
}
