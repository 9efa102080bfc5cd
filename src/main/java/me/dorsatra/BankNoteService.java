/*
 * Creates banknote items that store a serial, an amount and an owner in the item's persistent
 * data, and pays them out when a player picks one up. create builds the item from config:
 * material, display name and lore with placeholders filled in. isNote and serial read the tags
 * back. handlePickup checks the stack and marks the serial in the in-memory claiming set. It then
 * asks the database to claim the serial asynchronously and, back on the main thread, pays through
 * BankService into the bank or Vault cash. Every failure after a successful claim releases the
 * database claim so the note stays usable.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class BankNoteService {
    private final DorsaTraPlugin plugin;
    private final BankService bankService;
    private final BankDatabase database;
    /**
     * Serials with a claim in flight. add in handlePickup refuses a second pickup of the same
     * serial until the scheduled callback removes it in its finally block.
     */
    private final Set<String> claiming = ConcurrentHashMap.newKeySet();
    private final NamespacedKey serialKey;
    private final NamespacedKey amountKey;
    private final NamespacedKey ownerKey;

    BankNoteService(DorsaTraPlugin plugin, BankService bankService, BankDatabase database) {
        this.plugin = plugin;
        this.bankService = bankService;
        this.database = database;
        this.serialKey = new NamespacedKey(plugin, "banknote_serial");
        this.amountKey = new NamespacedKey(plugin, "banknote_amount");
        this.ownerKey = new NamespacedKey(plugin, "banknote_owner");
    }

    ItemStack create(BigDecimal amount, String ownerName) {
        // Serial is the first 16 hex digits of a random UUID with hyphens dropped, upper-cased
        // with ROOT so the letters do not depend on the server locale.
        String serial = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        // An unknown or unmatched material name in config falls back to PAPER rather than failing
        // item creation.
        Material material = Material.matchMaterial(plugin.getConfig().getString("banknote.material", "PAPER"));
        if (material == null) {
            material = Material.PAPER;
        }
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        String display = plugin.getConfig().getString("banknote.display-name", "&a&lDorsaTra Banknote &7• &f%amount%");
        meta.setDisplayName(TextUtil.colorize(display.replace("%amount%", bankService.format(amount))));
        List<String> lore = new ArrayList<>();
        for (String line : plugin.getConfig().getStringList("banknote.lore")) {
            lore.add(TextUtil.colorize(line
                    .replace("%amount%", bankService.format(amount))
                    .replace("%serial%", serial)
                    .replace("%owner%", ownerName == null ? "Unknown" : ownerName)));
        }
        meta.setLore(lore);
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(serialKey, PersistentDataType.STRING, serial);
        // toPlainString avoids exponent notation, e.g. 1E+3 is stored as "1000", and handlePickup
        // reads it back with new BigDecimal.
        pdc.set(amountKey, PersistentDataType.STRING, amount.toPlainString());
        // A null owner is stored as "Unknown", the same text the lore shows.
        pdc.set(ownerKey, PersistentDataType.STRING, ownerName == null ? "Unknown" : ownerName);
        item.setItemMeta(meta);
        return item;
    }

    boolean isNote(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return false;
        }
        PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
        // Only serial and amount decide whether a stack is a note; the owner tag is not required.
        return pdc.has(serialKey, PersistentDataType.STRING) && pdc.has(amountKey, PersistentDataType.STRING);
    }

    void handlePickup(Player player, Item entity) {
        ItemStack stack = entity.getItemStack();
        if (!isNote(stack)) {
            return;
        }
        // A stack holding more than one note is destroyed and reported invalid instead of being
        // paid, so only single notes are ever redeemed.
        if (stack.getAmount() != 1) {
            entity.remove();
            player.sendMessage(plugin.message("note-invalid"));
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String serial = pdc.get(serialKey, PersistentDataType.STRING);
        String rawAmount = pdc.get(amountKey, PersistentDataType.STRING);
        if (serial == null || rawAmount == null) {
            return;
        }
        // An unparsable amount or a non-positive one leaves the item on the ground untouched and
        // sends no message.
        BigDecimal amount;
        try {
            amount = new BigDecimal(rawAmount);
        } catch (NumberFormatException ex) {
            return;
        }
        // Skip notes whose serial is already being claimed by another pickup
        if (amount.signum() <= 0 || !claiming.add(serial)) {
            return;
        }
        // claimNote may complete off the main thread, so the callback hops back with runTask
        // before touching the player, the item entity or the economy.
        database.claimNote(serial).whenComplete((claimed, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                if (throwable != null) {
                    plugin.getLogger().warning("Could not validate banknote " + serial + ": " + throwable.getMessage());
                    player.sendMessage(plugin.message("error"));
                    return;
                }
                // Any result other than TRUE removes the dropped item and reports the note as
                // invalid, without releasing anything.
                if (!Boolean.TRUE.equals(claimed)) {
                    if (entity.isValid()) {
                        entity.remove();
                    }
                    player.sendMessage(plugin.message("note-invalid"));
                    return;
                }
                if (!player.isOnline()) {
                    database.releaseNoteClaim(serial);
                    return;
                }
                // Any setting other than BANK, compared case-insensitively, pays into Vault cash.
                String redeemTo = plugin.getConfig().getString("banknote.redeem-to", "VAULT");
                BankService.Result result;
                if ("BANK".equalsIgnoreCase(redeemTo)) {
                    // Checking headroom first lets a full bank release the claim and show
                    // note-vault-full while the note stays redeemable. If the account is not
                    // loaded this passes and redeemNoteToBank returns INVALID instead.
                    if (!bankService.canReceiveNote(player, amount)) {
                        database.releaseNoteClaim(serial);
                        player.sendMessage(plugin.message("note-vault-full"));
                        return;
                    }
                    result = bankService.redeemNoteToBank(player, amount);
                } else {
                    result = bankService.redeemNoteToVault(player, amount);
                }
                // On failure the database claim is released so the same note can be picked up
                // again later.
                if (!result.success()) {
                    database.releaseNoteClaim(serial);
                    if (result.code() == BankService.ResultCode.LIMIT) {
                        player.sendMessage(plugin.message("note-vault-full"));
                    } else {
                        player.sendMessage(plugin.message("error"));
                    }
                    return;
                }
                if (entity.isValid()) {
                    entity.remove();
                }
                // The player may have gone offline during the payout, so this is checked again
                // before messaging.
                if (player.isOnline()) {
                    player.sendMessage(plugin.message("note-redeemed", "%amount%", bankService.format(amount)));
                }
                plugin.playSound(player, "note-pickup");
            } finally {
                // Runs on every path, including the early returns, so the serial never stays
                // locked in memory.
                claiming.remove(serial);
            }
        }));
    }

    String serial(ItemStack stack) {
        if (!isNote(stack)) {
            return null;
        }
        return stack.getItemMeta().getPersistentDataContainer().get(serialKey, PersistentDataType.STRING);
    }
}
