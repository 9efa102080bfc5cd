/*
 * Connects player and server events to the bank. On join, the player's name is remembered and
 * their account load is started. Clicks and drags in any inventory whose top holder is a
 * BankMenuHolder are cancelled, then routed by menu type and raw slot to handlers that open other
 * menus or call BankCommand's perform methods. Custom amounts and transfers use a chat prompt: the
 * pending prompt is taken from ChatInputService, the chat message is suppressed, and the text is
 * handled on the server thread. On death, part of the Vault cash is withdrawn and dropped as a
 * note item, and picking up notes is handed to BankNoteService.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class BankListener implements Listener {
    private final DorsaTraPlugin plugin;
    private final BankService bank;
    private final BankGui gui;
    private final ChatInputService input;
    private final BankCommand command;
    private final BankNoteService notes;

    BankListener(DorsaTraPlugin plugin, BankService bank, BankGui gui, ChatInputService input, BankCommand command, BankNoteService notes) {
        this.plugin = plugin;
        this.bank = bank;
        this.gui = gui;
        this.input = input;
        this.command = command;
        this.notes = notes;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The name is recorded before the account load starts. A failed load is only logged;
        // openMain tries the load again when the menu is next opened.
        bank.rememberPlayer(player.getUniqueId(), player.getName());
        bank.ensureLoaded(player.getUniqueId()).exceptionally(ex -> {
            plugin.getLogger().warning("Could not load account for " + player.getName() + ": " + ex.getMessage());
            return null;
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        input.cancel(event.getPlayer().getUniqueId());
    }

    /**
     * HIGHEST priority lets this see keep-inventory and other changes made by lower-priority
     * handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.getConfig().getBoolean("death.enabled", true)) {
            return;
        }
        if (plugin.getConfig().getBoolean("death.respect-keep-inventory", true) && event.getKeepInventory()) {
            return;
        }
        // Unless drop-in-void is enabled, a player at or below the world's minimum height keeps
        // their cash.
        if (!plugin.getConfig().getBoolean("death.drop-in-void", false) && event.getPlayer().getLocation().getY() <= event.getPlayer().getWorld().getMinHeight()) {
            return;
        }

        Player player = event.getPlayer();
        double vaultBalance = plugin.getEconomy().getBalance(player);
        // A NaN, infinite, zero or negative Vault balance drops nothing.
        if (!TextUtil.isFinite(vaultBalance) || vaultBalance <= 0.0D) {
            return;
        }
        BigDecimal cash = BigDecimal.valueOf(vaultBalance).setScale(bank.decimals(), RoundingMode.HALF_UP);
        BigDecimal minimum = TextUtil.parsePositive(plugin.getConfig().getString("death.minimum-cash-to-drop", "1.00"), bank.decimals());
        // If the configured minimum does not parse to a value, no minimum is applied.
        if (minimum != null && cash.compareTo(minimum) < 0) {
            return;
        }

        // The percent is clamped to 0-100, and rounding down means no more than that share is
        // dropped. With cash 10.05, 50 percent and 2 decimals, 5.025 becomes 5.02. A percent of 0
        // gives 0 and stops at the next check.
        double percent = Math.max(0.0D, Math.min(100.0D, plugin.getConfig().getDouble("death.drop-percent", 100.0D)));
        BigDecimal dropAmount = cash.multiply(BigDecimal.valueOf(percent / 100.0D)).setScale(bank.decimals(), RoundingMode.DOWN);
        if (dropAmount.signum() <= 0) {
            return;
        }

        // The cash is withdrawn before the note is made. A failed withdrawal therefore creates and
        // drops no note.
        EconomyResponse withdrawal = plugin.getEconomy().withdrawPlayer(player, dropAmount.doubleValue());
        if (!withdrawal.transactionSuccess()) {
            plugin.getLogger().warning("Could not withdraw death cash from " + player.getName() + ": " + withdrawal.errorMessage);
            return;
        }

        ItemStack note = notes.create(dropAmount, player.getName());
        event.getDrops().add(note);
        // The transaction is recorded as CASH_DROPPED, which the history menu shows as a red,
        // negative entry.
        bank.recordExternalTransaction(player.getUniqueId(), "CASH_DROPPED", dropAmount, null, null, "Cash lost on death");
        player.sendMessage(plugin.message("death-cash-dropped", "%amount%", bank.format(dropAmount)));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Item dropped = event.getItem();
        ItemStack stack = dropped.getItemStack();
        if (!notes.isNote(stack)) {
            return;
        }
        // The pickup is cancelled so the note stack is not added as-is. BankNoteService decides
        // what happens to the dropped item.
        event.setCancelled(true);
        notes.handlePickup(player, dropped);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        InventoryView view = event.getView();
        if (!(view.getTopInventory().getHolder() instanceof BankMenuHolder holder)) {
            return;
        }
        // Clicks are cancelled even in the player's own inventory while a bank menu is open, which
        // stops shift-clicks moving items into the menu. Only clicks on the menu itself go on to
        // act.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || event.getClickedInventory() != view.getTopInventory()) {
            return;
        }
        int slot = event.getRawSlot();
        // The sound plays for any click on the menu, including filler and empty slots.
        gui.clickSound(player);
        switch (holder.type()) {
            case MAIN -> mainClick(player, slot);
            case DEPOSIT -> depositClick(player, slot);
            case WITHDRAW -> withdrawClick(player, slot);
            case TRANSFER -> transferClick(player, slot);
            case HISTORY -> historyClick(player, holder.page(), slot);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player && event.getView().getTopInventory().getHolder() instanceof BankMenuHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * This handler can run off the server thread. take() removes the pending prompt, so only one
     * message is used per prompt. The chat message is cancelled so it is not broadcast. The work
     * is then scheduled onto the server thread.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        ChatInputService.Pending pending = input.take(event.getPlayer().getUniqueId());
        if (pending == null) {
            return;
        }
        event.setCancelled(true);
        String message = event.getMessage().trim();
        Bukkit.getScheduler().runTask(plugin, () -> processInput(event.getPlayer(), pending.type(), message));
    }

    /**
     * "cancel" is matched case-insensitively. Any null from parsePositive is passed to the perform
     * methods unchanged.
     */
    private void processInput(Player player, ChatInputService.Type type, String message) {
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.message("cancelled"));
            return;
        }
        switch (type) {
            case DEPOSIT -> command.performDeposit(player, TextUtil.parsePositive(message, bank.decimals()));
            case WITHDRAW -> command.performWithdraw(player, TextUtil.parsePositive(message, bank.decimals()));
            case TRANSFER -> {
                // The input must be exactly two whitespace-separated tokens, for example "someName
                // 25.5". Anything else only prints the expected format, and the prompt is already
                // used up.
                String[] parts = message.split("\\s+");
                if (parts.length != 2) {
                    player.sendMessage(plugin.color("&eFormat: &f<player> <amount>"));
                    return;
                }
                command.performTransfer(player, parts[0], TextUtil.parsePositive(parts[1], bank.decimals()));
            }
        }
    }

    /**
     * These slots mirror openMainNow's layout. History needs no permission, and slots not listed
     * do nothing.
     */
    private void mainClick(Player player, int slot) {
        switch (slot) {
            case 29 -> {
                if (player.hasPermission("dorsatra.deposit")) {
                    gui.openDeposit(player);
                } else {
                    player.sendMessage(plugin.message("no-permission"));
                }
            }
            case 31 -> {
                if (player.hasPermission("dorsatra.withdraw")) {
                    gui.openWithdraw(player);
                } else {
                    player.sendMessage(plugin.message("no-permission"));
                }
            }
            case 33 -> {
                if (player.hasPermission("dorsatra.transfer")) {
                    gui.openTransfer(player);
                } else {
                    player.sendMessage(plugin.message("no-permission"));
                }
            }
            case 39 -> gui.openHistory(player, 0);
            case 44 -> player.closeInventory();
        }
    }

    private void depositClick(Player player, int slot) {
        // The permission is checked before every slot, including Back and the custom-amount
        // prompt.
        if (!player.hasPermission("dorsatra.deposit")) {
            player.sendMessage(plugin.message("no-permission"));
            return;
        }
        BigDecimal amount = switch (slot) {
            case 20 -> big(10);
            case 21 -> big(100);
            case 22 -> big(500);
            case 23 -> big(1000);
            case 24 -> big(5000);
            // Deposit All uses the cash held at the moment of the click.
            case 32 -> bank.cash(player);
            default -> null;
        };
        if (amount != null) {
            command.performDeposit(player, amount);
            scheduleMainReopen(player);
        } else if (slot == 30) {
            // The menu is closed before prompting so the player can type in chat.
            player.closeInventory();
            player.sendMessage(plugin.message("prompt-deposit"));
            input.begin(player, ChatInputService.Type.DEPOSIT);
        } else if (slot == 49) {
            gui.openMain(player);
        }
    }

    private void withdrawClick(Player player, int slot) {
        if (!player.hasPermission("dorsatra.withdraw")) {
            player.sendMessage(plugin.message("no-permission"));
            return;
        }
        BigDecimal amount = switch (slot) {
            case 20 -> big(10);
            case 21 -> big(100);
            case 22 -> big(500);
            case 23 -> big(1000);
            case 24 -> big(5000);
            // Withdraw All uses the full bank balance at the moment of the click.
            case 32 -> bank.balance(player);
            default -> null;
        };
        if (amount != null) {
            command.performWithdraw(player, amount);
            scheduleMainReopen(player);
        } else if (slot == 30) {
            player.closeInventory();
            player.sendMessage(plugin.message("prompt-withdraw"));
            input.begin(player, ChatInputService.Type.WITHDRAW);
        } else if (slot == 49) {
            gui.openMain(player);
        }
    }

    private void transferClick(Player player, int slot) {
        // Only the transfer button checks permission; Back always works.
        if (slot == 22) {
            if (!player.hasPermission("dorsatra.transfer")) {
                player.sendMessage(plugin.message("no-permission"));
                return;
            }
            player.closeInventory();
            player.sendMessage(plugin.message("prompt-transfer"));
            input.begin(player, ChatInputService.Type.TRANSFER);
        } else if (slot == 49) {
            gui.openMain(player);
        }
    }

    private void historyClick(Player player, int page, int slot) {
        // Previous is handled only when a previous page exists. Next and Back switch pages or
        // menus without other checks.
        if (slot == 45 && page > 0) {
            gui.openHistory(player, page - 1);
        } else if (slot == 53) {
            gui.openHistory(player, page + 1);
        } else if (slot == 49) {
            gui.openMain(player);
        }
    }

    private void scheduleMainReopen(Player player) {
        // The main menu reopens two ticks after the action instead of inside the click event, so
        // it shows the updated balances. The online check covers players who left in between.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                gui.openMain(player);
            }
        }, 2L);
    }

    private BigDecimal big(double value) {
        // This rounds half-up to the bank's scale, the same as BankGui.amountButton, so the amount
        // charged matches the button label. With 2 decimals, 5000 becomes 5000.00.
        return BigDecimal.valueOf(value).setScale(bank.decimals(), RoundingMode.HALF_UP);
    }
}
