package org.bukkit.persistence;

/** Stand-in for the Bukkit API's PersistentDataType: only STRING, stored as it is. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
