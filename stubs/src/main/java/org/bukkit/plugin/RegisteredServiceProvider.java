package org.bukkit.plugin;

/** Stand-in for the Bukkit API's RegisteredServiceProvider. */
public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(final T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
