/*
 * Handles /bank and its tab completion, for players only. After the dorsatra.use check, the first
 * argument picks a subcommand; deposit, withdraw, transfer and reload each check their own
 * permission, and a missing amount opens the matching GUI screen instead. Typed amounts go through
 * TextUtil.parsePositive with the bank's decimal count and then to performDeposit, performWithdraw
 * or performTransfer. These call BankService and turn its result code into a configured message.
 * Transfers resolve the target and load both accounts asynchronously before the bank is touched.
 * Tab completion offers subcommand names, plus online player names for transfer.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** Player-facing command and completion handler. */
final class BankCommand implements TabExecutor {

    private final DorsaTraPlugin plugin;
    private final BankService bank;
    private final BankGui gui;
    private final ChatInputService input;

    BankCommand(final DorsaTraPlugin plugin, final BankService bank, final BankGui gui, final ChatInputService input) {
        this.plugin = plugin;
        this.bank = bank;
        this.gui = gui;
        this.input = input;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Non-players get a message and true, so Bukkit does not print the command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.message("player-only"));
            return true;
        }

        if (!player.hasPermission("dorsatra.use")) {
            player.sendMessage(plugin.message("no-permission"));
            return true;
        }

        // With no arguments the main screen opens, the same as /bank balance.
        if (args.length == 0) {
            gui.openMain(player);
            return true;
        }

        // The root locale keeps case folding independent of the server's default locale, so
        // DEPOSIT matches deposit everywhere.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "balance" -> gui.openMain(player);
            case "deposit" -> {
                if (!player.hasPermission("dorsatra.deposit")) {
                    player.sendMessage(plugin.message("no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    gui.openDeposit(player);
                } else {
                    // A typed amount skips the GUI; a null from parsing is reported inside
                    // performDeposit as an invalid amount.
                    performDeposit(player, TextUtil.parsePositive(args[1], bank.decimals()));
                }
            }
            case "withdraw" -> {
                if (!player.hasPermission("dorsatra.withdraw")) {
                    player.sendMessage(plugin.message("no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    gui.openWithdraw(player);
                } else {
                    performWithdraw(player, TextUtil.parsePositive(args[1], bank.decimals()));
                }
            }
            case "transfer" -> {
                if (!player.hasPermission("dorsatra.transfer")) {
                    player.sendMessage(plugin.message("no-permission"));
                    return true;
                }
                // Needs both a target name and an amount, so args must hold at least three
                // entries.
                if (args.length < 3) {
                    player.sendMessage(plugin.color("&eUsage: &f/bank transfer <player> <amount>"));
                    return true;
                }
                performTransfer(player, args[1], TextUtil.parsePositive(args[2], bank.decimals()));
            }
            // History needs only dorsatra.use and always opens on page 0.
            case "history" -> gui.openHistory(player, 0);
            case "reload" -> {
                if (!player.hasPermission("dorsatra.admin")) {
                    player.sendMessage(plugin.message("no-permission"));
                    return true;
                }
                // The config file is reloaded before the bank re-reads its settings and restarts
                // its tasks.
                plugin.reloadConfig();
                bank.reloadSettings();
                bank.startTasks();
                player.sendMessage(plugin.message("reload"));
            }
            default -> player.sendMessage(plugin.color("&eUsage: &f/bank [balance|deposit|withdraw|transfer|history|reload]"));
        }
        return true;
    }

    /**
     * A null amount is reported as invalid without calling the bank. Otherwise each result code
     * maps to one message, and the success sound plays only on SUCCESS.
     */
    void performDeposit(final Player player, final BigDecimal amount) {
        if (amount == null) {
            player.sendMessage(plugin.message("amount-invalid"));
            return;
        }
        BankService.Result result = bank.deposit(player, amount);
        switch (result.code()) {
            case SUCCESS -> success(player, "deposit-success", result.amount());
            case INSUFFICIENT_CASH -> player.sendMessage(plugin.message("insufficient-cash", "%amount%", bank.format(result.amount())));
            // LIMIT shows the configured maximum balance, not the attempted amount.
            case LIMIT -> player.sendMessage(plugin.message("max-balance", "%amount%", bank.format(bank.maxBalance())));
            case ECONOMY_FAILED -> player.sendMessage(plugin.message("error"));
            // Every other result code is shown as an invalid amount.
            default -> player.sendMessage(plugin.message("amount-invalid"));
        }
    }

    /**
     * Same shape as performDeposit, but only SUCCESS, ECONOMY_FAILED and INSUFFICIENT_BANK get
     * their own messages.
     */
    void performWithdraw(final Player player, final BigDecimal amount) {
        if (amount == null) {
            player.sendMessage(plugin.message("amount-invalid"));
            return;
        }
        BankService.Result result = bank.withdraw(player, amount);
        switch (result.code()) {
            case SUCCESS -> success(player, "withdraw-success", result.amount());
            case ECONOMY_FAILED -> player.sendMessage(plugin.message("error"));
            case INSUFFICIENT_BANK -> player.sendMessage(plugin.message("insufficient-bank", "%amount%", bank.format(result.amount())));
            default -> player.sendMessage(plugin.message("amount-invalid"));
        }
    }

    /**
     * Returns at once. The outcome reaches the player later from a scheduled task, so the caller
     * cannot tell success from failure.
     */
    void performTransfer(final Player player, final String targetName, final BigDecimal amount) {
        if (amount == null) {
            player.sendMessage(plugin.message("amount-invalid"));
            return;
        }

        // Resolve the target and load both accounts off-thread, then finish on the main thread.
        plugin.findPlayerUuid(targetName)
                .thenCompose(targetUuid -> {
                    if (targetUuid == null) {
                        return CompletableFuture.failedFuture(new UnknownPlayerException());
                    }
                    // Both loads start together; thenCombine waits for both, passes on only the
                    // target UUID and discards the loaded values. A failure in either load fails
                    // the chain.
                    return bank.ensureLoaded(player.getUniqueId()).thenCombine(bank.ensureLoaded(targetUuid), (state, loaded) -> targetUuid);
                })
                .whenComplete((targetUuid, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        // An exception from a future returned inside thenCompose reaches
                        // whenComplete wrapped in a CompletionException, so the cause is checked
                        // as well as the error itself.
                        if (error.getCause() instanceof UnknownPlayerException || error instanceof UnknownPlayerException) {
                            player.sendMessage(plugin.message("target-not-found"));
                        } else {
                            // Any other failure, such as a failed account load, shows the generic
                            // error message.
                            player.sendMessage(plugin.message("error"));
                        }
                        return;
                    }
                    // Compares UUIDs, so naming oneself in any letter case is caught.
                    if (targetUuid == null || player.getUniqueId().equals(targetUuid)) {
                        player.sendMessage(plugin.message("self-transfer"));
                        return;
                    }

                    // Prefers the name Bukkit has stored for the target for the bank call and the
                    // messages, falling back to what the sender typed.
                    String targetNameActual = Bukkit.getOfflinePlayer(targetUuid).getName();
                    if (targetNameActual == null) targetNameActual = targetName;

                    BankService.TransferResult result = bank.transfer(player.getUniqueId(), targetUuid, targetNameActual, amount);
                    if (!result.success()) {
                        if (result.code() == BankService.ResultCode.INSUFFICIENT_BANK) {
                            // The shortfall message shows the sender's current bank balance, not
                            // the requested amount.
                            player.sendMessage(plugin.message("insufficient-bank", "%amount%", bank.format(bank.balance(player))));
                        } else if (result.code() == BankService.ResultCode.LIMIT) {
                            player.sendMessage(plugin.message("max-balance", "%amount%", bank.format(bank.maxBalance())));
                        } else {
                            player.sendMessage(plugin.message("amount-invalid"));
                        }
                        return;
                    }

                    // The target is told only if online, and the sound plays for the sender alone.
                    player.sendMessage(plugin.message("transfer-success", "%amount%", bank.format(amount), "%player%", targetNameActual));
                    Player target = Bukkit.getPlayer(targetUuid);
                    if (target != null) {
                        target.sendMessage(plugin.message("transfer-received", "%amount%", bank.format(amount), "%player%", player.getName()));
                    }
                    plugin.playSound(player, "success");
                }));
    }

    /**
     * Shared by deposit and withdraw: formats the amount into the keyed message and plays the
     * success sound.
     */
    private void success(Player player, final String key, final BigDecimal amount) {
        player.sendMessage(plugin.message(key, "%amount%", bank.format(amount)));
        plugin.playSound(player, "success");
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        if (!(sender instanceof Player)) {
            return List.of();
        }
        // Lists every subcommand, reload included, regardless of the sender's permissions,
        // filtered by the typed prefix.
        if (args.length == 1) {
            return filter(List.of("balance", "deposit", "withdraw", "transfer", "history", "reload"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("transfer")) {
            // Only online players are suggested, though the transfer itself resolves any name
            // through the plugin's lookup.
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the input order. An empty input matches everything:
     * "" lists all six subcommands, while "w" gives only withdraw.
     */
    private List<String> filter(final List<String> values, final String input) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(input.toLowerCase(Locale.ROOT))) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Fails the future chain when no UUID is found for the name, so the main-thread handler can
     * tell an unknown player from other failures.
     */
    static final class UnknownPlayerException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
