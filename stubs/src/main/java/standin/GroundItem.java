package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** Stand-in item entity: a numbered stack lying on the ground. */
record GroundItem(StandInServer server, int number, ItemStack getItemStack) implements Item {
    @Override
    public Location getLocation() {
        // Every item reports the same fixed spot at height 64.
        return new Location(StandInServer.WORLD, 0, 64, 0);
    }

    @Override
    public World getWorld() {
        return StandInServer.WORLD;
    }

    @Override
    public void remove() {
        server.removeFromGround(this);
    }

    @Override
    public boolean isValid() {
        return server.onGround(this);
    }
}
