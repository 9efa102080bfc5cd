package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API's NamespacedKey: the plugin's lowercased name and a key. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(final Plugin plugin, final String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        // Bukkit throws when the key or namespace has characters outside its allowed sets; this
        // stub checks nothing.
        this.key = key.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof NamespacedKey that && toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
