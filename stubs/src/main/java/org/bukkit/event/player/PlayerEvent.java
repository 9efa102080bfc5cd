package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for the Bukkit API's PlayerEvent. */
public abstract class PlayerEvent extends Event {
    /**
     * Private here, whereas Bukkit's PlayerEvent keeps it protected.
     */
    private final Player player;

    protected PlayerEvent(final Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
