package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for the Bukkit API's Entity. */
public interface Entity {
    Location getLocation();

    World getWorld();

    void remove();

    boolean isValid();
}
