package org.bukkit.scheduler;

/** Stand-in for the Bukkit API's BukkitTask. */
public interface BukkitTask {
    int getTaskId();
}
