package org.bukkit.command;

/** Stand-in for the Bukkit API's CommandSender, with the permission check it inherits. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
