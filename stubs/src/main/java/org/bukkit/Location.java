package org.bukkit;

/** Stand-in for the Bukkit API's Location: only the height is read. */
public class Location {
    private final double y;

    public Location(final World world, final double x, final double y, final double z) {
        this.y = y;
    }

    public double getY() {
        return y;
    }
}
