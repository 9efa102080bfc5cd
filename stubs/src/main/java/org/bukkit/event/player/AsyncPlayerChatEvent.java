package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for the Bukkit API's AsyncPlayerChatEvent, fired off the main thread. */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    /**
     * Final in this stub; Bukkit also has setMessage, a format and recipients.
     */
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(final Player player, final String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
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
