package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API's EntityDeathEvent. */
public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;

    /**
     * getEntity here returns Entity; Bukkit's returns LivingEntity.
     */
    public EntityDeathEvent(final LivingEntity entity, final List<ItemStack> drops) {
        super(entity);
        this.drops = drops;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }
}
