package org.bukkit.persistence;

/** Stand-in for the Bukkit API's PersistentDataHolder. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
