package org.bukkit.command;

/** Stand-in for the Bukkit API's TabExecutor. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
