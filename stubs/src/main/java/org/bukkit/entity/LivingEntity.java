package org.bukkit.entity;

/** Stand-in for the Bukkit API's LivingEntity. */
public interface LivingEntity extends Entity {
}
