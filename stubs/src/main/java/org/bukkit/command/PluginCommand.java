package org.bukkit.command;

/** Stand-in for the Bukkit API's PluginCommand: a plugin.yml command with its executor and completer. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(final String name) {
        super(name);
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(final TabCompleter completer) {
        this.completer = completer;
    }
}
