/*
 * Builds the six-row chest menus for the bank: main, deposit, withdraw, transfer and paged
 * transaction history. Every menu comes from create(), which attaches a BankMenuHolder carrying
 * the menu type and page number and draws a border of filler panes. The click listener reads that
 * holder back to decide what a click does, so the slot numbers used here must match the slots it
 * switches on. Account data and history are fetched asynchronously, and each menu is then opened
 * from a task on the server thread.
 */
package me.dorsatra;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

final class BankGui {
    /**
     * Six rows of nine slots. The border test in create() and the bottom-row buttons at 45, 49 and
     * 53 all depend on this size.
     */
    private static final int SIZE = 54;
    /**
     * Times are formatted in the server's default zone, not the viewing player's.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final DorsaTraPlugin plugin;
    private final BankService bank;
    private final ChatInputService input;

    BankGui(DorsaTraPlugin plugin, BankService bank, ChatInputService input) {
        this.plugin = plugin;
        this.bank = bank;
        this.input = input;
    }

    /**
     * When the account is not cached yet, this shows a loading message and waits for the load. The
     * menu is then opened from a scheduler task on the server thread, whichever thread finished
     * the load. The online check skips players who left while the load was running.
     */
    void openMain(Player player) {
        BankAccount cached = bank.getLoaded(player.getUniqueId()).orElse(null);
        if (cached == null) {
            player.sendMessage(plugin.message("loading"));
            bank.ensureLoaded(player.getUniqueId()).whenComplete((loaded, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                if (error != null) {
                    player.sendMessage(plugin.message("error"));
                } else {
                    openMainNow(player);
                }
            }));
            return;
        }
        openMainNow(player);
    }

    private void openMainNow(Player player) {
        // The cache is read again rather than using the loaded value. If the account is still
        // absent, nothing opens and no message is sent.
        BankAccount account = bank.getLoaded(player.getUniqueId()).orElse(null);
        if (account == null) {
            return;
        }
        // This runs before any balance is read, so whatever it changes on the account is reflected
        // in every figure below.
        bank.applyInterestForGui(player, account);
        Inventory inv = create(BankMenuHolder.Type.MAIN, 0);
        BigDecimal cash = bank.cash(player);

        // Slots 29, 31, 33, 39 and 44 are the slots the main-menu click handler acts on. Items at
        // 13, 22 and 41 are display only.
        inv.setItem(13, head(player, account, cash));
        inv.setItem(22, item(Material.CHEST, "&a&lBank Balance", List.of("&7Protected money stored safely.", "", "&fBalance: &a" + bank.format(account.balance()))));
        inv.setItem(29, item(Material.LIME_DYE, "&a&lDeposit", List.of("&7Move cash into your bank.", "&eClick to continue")));
        inv.setItem(31, item(Material.RED_DYE, "&c&lWithdraw", List.of("&7Take money out of your bank.", "&eClick to continue")));
        inv.setItem(33, item(Material.EMERALD, "&b&lTransfer", List.of("&7Send bank money to a player.", "&eClick to continue")));
        inv.setItem(39, item(Material.BOOK, "&e&lTransactions", List.of("&7View recent bank activity.", "&eClick to continue")));
        inv.setItem(41, item(Material.NAME_TAG, "&f&lAccount Info", List.of(
                "&7Cash: &f" + bank.format(cash),
                "&7Bank: &f" + bank.format(account.balance()),
                "&7Total: &f" + bank.format(cash.add(account.balance())),
                "",
                "&7Bank limit: &f" + bank.format(bank.maxBalance())
        )));
        inv.setItem(44, item(Material.BARRIER, "&cClose", List.of("&7Close this menu.")));
        player.openInventory(inv);
    }

    void openDeposit(Player player) {
        Inventory inv = create(BankMenuHolder.Type.DEPOSIT, 0);
        // These labels only display amounts. The click handler computes its own amounts per slot,
        // so a value changed here must also be changed there.
        inv.setItem(20, amountButton(10, Material.PAPER, "Deposit"));
        inv.setItem(21, amountButton(100, Material.PAPER, "Deposit"));
        inv.setItem(22, amountButton(500, Material.PAPER, "Deposit"));
        inv.setItem(23, amountButton(1000, Material.PAPER, "Deposit"));
        inv.setItem(24, amountButton(5000, Material.PAPER, "Deposit"));
        inv.setItem(30, item(Material.NAME_TAG, "&e&lCustom Amount", List.of("&7Type an amount in chat.")));
        inv.setItem(32, item(Material.CHEST, "&a&lDeposit All", List.of("&7Deposit all available cash.")));
        inv.setItem(49, item(Material.ARROW, "&fBack", List.of("&7Return to the bank.")));
        player.openInventory(inv);
    }

    void openWithdraw(Player player) {
        Inventory inv = create(BankMenuHolder.Type.WITHDRAW, 0);
        inv.setItem(20, amountButton(10, Material.GOLD_NUGGET, "Withdraw"));
        inv.setItem(21, amountButton(100, Material.GOLD_NUGGET, "Withdraw"));
        inv.setItem(22, amountButton(500, Material.GOLD_NUGGET, "Withdraw"));
        inv.setItem(23, amountButton(1000, Material.GOLD_NUGGET, "Withdraw"));
        inv.setItem(24, amountButton(5000, Material.GOLD_NUGGET, "Withdraw"));
        inv.setItem(30, item(Material.NAME_TAG, "&e&lCustom Amount", List.of("&7Type an amount in chat.")));
        inv.setItem(32, item(Material.CHEST, "&a&lWithdraw All", List.of("&7Withdraw your full bank balance.")));
        inv.setItem(49, item(Material.ARROW, "&fBack", List.of("&7Return to the bank.")));
        player.openInventory(inv);
    }

    void openTransfer(Player player) {
        Inventory inv = create(BankMenuHolder.Type.TRANSFER, 0);
        // The single button leads to a chat prompt. The player then types a recipient and an
        // amount on one line.
        inv.setItem(22, item(Material.EMERALD, "&b&lTransfer Money", List.of("&7Send money directly from your bank.", "", "&eClick, then type: player amount")));
        inv.setItem(49, item(Material.ARROW, "&fBack", List.of("&7Return to the bank.")));
        player.openInventory(inv);
    }

    void openHistory(Player player, int page) {
        // Pages count from 0. The config value is kept within 1 to 28, so the paging arithmetic
        // never uses a page size of 0 and every record fetched gets one of the 28 slots below.
        int entries = Math.min(28, Math.max(1, plugin.getConfig().getInt("transaction-history.entries-per-page", 28)));
        player.sendMessage(plugin.message("loading"));
        bank.transactions(player.getUniqueId(), entries, page).whenComplete((records, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (error != null) {
                player.sendMessage(plugin.message("error"));
                return;
            }
            // The page index travels in the holder, so the click handler knows which page it is
            // paging from.
            Inventory inv = create(BankMenuHolder.Type.HISTORY, page);
            // These are the 28 interior slots left free by the border in create().
            int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
            for (int i = 0; i < records.size() && i < slots.length; i++) {
                inv.setItem(slots[i], transactionItem(records.get(i)));
            }
            // Labels are one-based while pages are zero-based. On page index 2, Previous reads "Go
            // to page 2" and Next reads "Go to page 4".
            if (page > 0) {
                inv.setItem(45, item(Material.ARROW, "&fPrevious", List.of("&7Go to page " + page)));
            }
            // Next appears only when this page came back full. A shorter page means no records
            // remain after it.
            if (records.size() == entries) {
                inv.setItem(53, item(Material.ARROW, "&fNext", List.of("&7Go to page " + (page + 2))));
            }
            inv.setItem(49, item(Material.BARRIER, "&cBack", List.of("&7Return to the bank.")));
            player.openInventory(inv);
        }));
    }

    /**
     * Four types count as incoming and get a green dye and a plus sign. Every other type,
     * including any unrecognised one, gets red and a minus sign. TRANSFER_IN is shown as "TRANSFER
     * IN +" followed by the formatted amount. The other player and the description lines appear
     * only when non-null, and the timestamp is always last.
     */
    private ItemStack transactionItem(TransactionRecord tx) {
        boolean positive = tx.type().equals("DEPOSIT") || tx.type().equals("TRANSFER_IN") || tx.type().equals("INTEREST") || tx.type().equals("CASH_REDEMPTION");
        Material material = positive ? Material.LIME_DYE : Material.RED_DYE;
        String sign = positive ? "+" : "-";
        String name = "&f" + tx.type().replace('_', ' ') + " &7" + sign + bank.format(tx.amount());
        List<String> lore = new ArrayList<>();
        if (tx.otherName() != null) {
            lore.add("&7Player: &f" + tx.otherName());
        }
        if (tx.description() != null) {
            lore.add("&7" + tx.description());
        }
        lore.add("&7" + DATE_FORMAT.format(Instant.ofEpochMilli(tx.createdAt())));
        return item(material, name, lore);
    }

    /**
     * This is the player's own skull showing cash, bank balance and their sum, the same figures as
     * the Account Info item.
     */
    private ItemStack head(Player player, BankAccount account, BigDecimal cash) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
        meta.setDisplayName(TextUtil.colorize("&a&l" + player.getName() + "'s Account"));
        meta.setLore(List.of(
                TextUtil.colorize("&7Cash: &f" + bank.format(cash)),
                TextUtil.colorize("&7Bank: &a" + bank.format(account.balance())),
                TextUtil.colorize("&7Total: &f" + bank.format(cash.add(account.balance())))
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack amountButton(double amount, Material material, String action) {
        // The amount is rounded half-up to the bank's decimal scale before formatting. With 2
        // decimals, 10 becomes 10.00. The listener uses the same rounding, so the label matches
        // the amount charged.
        BigDecimal value = BigDecimal.valueOf(amount).setScale(bank.decimals(), RoundingMode.HALF_UP);
        return item(material, "&a&l" + action + " " + bank.format(value), List.of("&7Click to use this amount."));
    }

    private Inventory create(BankMenuHolder.Type type, int page) {
        // The holder is created first and handed the inventory afterwards. It is the marker the
        // listener uses to recognise bank menus and recover their type and page.
        BankMenuHolder holder = new BankMenuHolder(type, page);
        String title = TextUtil.colorize(plugin.getConfig().getString("gui.title", "&8✦ &aDorsaTra &8✦"));
        Inventory inv = Bukkit.createInventory(holder, SIZE, title);
        holder.setInventory(inv);
        Material border = Material.matchMaterial(plugin.getConfig().getString("gui.border", "GRAY_STAINED_GLASS_PANE"));
        // A configured name that matches no material falls back to gray glass panes.
        if (border == null) {
            border = Material.GRAY_STAINED_GLASS_PANE;
        }
        ItemStack filler = item(border, "&r", List.of());
        for (int i = 0; i < SIZE; i++) {
            // This fills the top row (0-8), the bottom row (45-53), the left column (i % 9 == 0)
            // and the right column (i % 9 == 8). That leaves the 28 interior slots 10-16, 19-25,
            // 28-34 and 37-43. Buttons later placed at 45, 49 and 53 replace filler panes.
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, filler);
            }
        }
        return inv;
    }

    /**
     * The name and every lore line are colorized. An empty lore list produces an item with no lore
     * lines.
     */
    ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(TextUtil.colorize(name));
        meta.setLore(lore.stream().map(TextUtil::colorize).toList());
        item.setItemMeta(meta);
        return item;
    }

    void clickSound(Player player) {
        plugin.playSound(player, "click");
    }
}
