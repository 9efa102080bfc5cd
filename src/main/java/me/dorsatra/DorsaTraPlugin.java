/*
 * On enable it looks up the Vault economy and opens the bank database, and disables itself if
 * either is missing or fails. It then builds the bank, chat-input, menu, command and banknote
 * objects around them, registers /bank and one listener that shares those objects, and starts the
 * bank's timed tasks. On disable it stops the tasks and saves before the database closes.
 */
package me.dorsatra;

import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/** Main class: wires the bank together on enable and saves it on disable. */
public final class DorsaTraPlugin extends JavaPlugin {
    private Economy economy;
    private BankDatabase database;
    private BankService bank;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so a config written before start
        // keeps its values.
        saveDefaultConfig();
        RegisteredServiceProvider<Economy> provider = getServer().getServicesManager().getRegistration(Economy.class);
        if (provider == null) {
            getLogger().severe("No Vault economy provider found; disabling DorsaTra.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        economy = provider.getProvider();
        database = new BankDatabase(this);
        try {
            database.init();
        } catch (final SQLException ex) {
            // Logs the SQLException's cause when it has one, so the log shows the underlying
            // driver error; a bank.db that is a directory ends up here.
            getLogger().log(Level.SEVERE, "Could not open bank.db; disabling DorsaTra.", ex.getCause() == null ? ex : ex.getCause());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        bank = new BankService(this, database, economy);
        ChatInputService input = new ChatInputService();
        BankGui gui = new BankGui(this, bank, input);
        BankCommand command = new BankCommand(this, bank, gui, input);
        PluginCommand bankCommand = getCommand("bank");
        bankCommand.setExecutor(command);
        bankCommand.setTabCompleter(command);
        BankNoteService notes = new BankNoteService(this, bank, database);
        // The listener gets the same bank, gui, input and command instances, so any state held in
        // them is shared with the command and the menus.
        getServer().getPluginManager().registerEvents(new BankListener(this, bank, gui, input, command, notes), this);
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new DorsaTraExpansion(this).register();
        }
        bank.startTasks();
    }

    @Override
    public void onDisable() {
        // bank stays null when enabling stopped early, leaving no tasks to stop or accounts to
        // save; database may still be set after a failed init and is closed all the same.
        if (bank != null) {
            bank.stopTasks();
            bank.saveAll();
        }
        // Closing runs after the queued saves on the database's single worker.
        if (database != null) {
            database.close();
        }
    }

    BankService bank() {
        return bank;
    }

    Economy getEconomy() {
        return economy;
    }

    /** messages.<key> with %prefix% and each placeholder/value pair put in, colourised; a missing key is empty. */
    String message(final String key, final String... placeholderValuePairs) {
        // The prefix goes in before the pairs are applied. With pairs ("%amount%", "$5.00"), every
        // %amount% becomes $5.00; an odd last element has no partner and the i + 1 bound skips it.
        String message = getConfig().getString("messages." + key, "").replace("%prefix%", getConfig().getString("messages.prefix", ""));
        for (int i = 0; i + 1 < placeholderValuePairs.length; i += 2) {
            message = message.replace(placeholderValuePairs[i], placeholderValuePairs[i + 1]);
        }
        return color(message);
    }

    String color(final String text) {
        return TextUtil.colorize(text);
    }

    /** The online player of that name, else the name stored at an earlier join, else null. */
    CompletableFuture<UUID> findPlayerUuid(final String name) {
        Player online = Bukkit.getPlayerExact(name);
        // getPlayerExact ignores case, so an online player is used first; otherwise the
        // stored-name lookup answers later through the future.
        return online != null ? CompletableFuture.completedFuture(online.getUniqueId()) : database.findPlayerByName(name);
    }

    void playSound(final Player player, final String key) {
        String sound = getConfig().getString("sounds." + key, "");
        if (!sound.isBlank()) {
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        }
    }
}
