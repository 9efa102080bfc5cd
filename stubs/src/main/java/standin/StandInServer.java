/*
 * Plays a Bukkit server for one plugin in one process. plugin.yml supplies the commands and
 * permission defaults. Console lines become joins, chats, clicks, deaths and pickups fired as
 * events, and tick runs due tasks on the calling thread. All output is printed and kept in
 * printed.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in Minecraft server, not a game: it loads one plugin from its plugin.yml, runs a main thread
 * that ticks every 50 ms, and plays the players from typed console lines (see the README).
 */
public final class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    /**
     * One world whose minimum height is fixed at -64; "die" with "void" puts the player 10 blocks
     * below it.
     */
    static final World WORLD = () -> -64;

    private final File folder;
    private final PrintStream out;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<ListenerMethod> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<Integer, GroundItem> ground = new TreeMap<>();
    private final StandInEconomy economy = new StandInEconomy();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(final String message) {
            print("[console] " + ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(final String name) {
            return true;
        }
    };
    private Map<String, String> permissionDefaults = Map.of();
    private JavaPlugin plugin;
    private long currentTick;
    private int lastTaskId;
    private int lastItemNumber;
    private volatile boolean running = true;

    public StandInServer(final File folder, final PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Usage: StandInServer <plugin jar> [server folder]; console lines come from standard input. */
    public static void main(final String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "."), System.out);
        server.load(new File(args[0]));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server all the same.
            }
            input.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                server.tick();
            } else {
                server.print("> " + line);
                server.line(line);
            }
        }
    }

    /** Loads the main class named by plugin.yml in a class loader over the jar or class folder, and enables it. */
    public JavaPlugin load(final File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        // Only the command names from plugin.yml are registered, so aliases do not reach a command
        // here as they would in Bukkit.
        description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name)));
        permissionDefaults = description.getPermissionDefaults();
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                print("[" + description.getName() + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger);
        print("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    /** Runs one console line on the calling thread, which acts as the main thread. */
    public void line(final String line) {
        String[] words = line.stripLeading().split(" +", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "wait" -> {
                    for (long i = Long.parseLong(words[1].trim()); i > 0; i--) {
                        Thread.sleep(50);
                        tick();
                    }
                }
                case "join" -> join(words[1].trim());
                case "quit" -> quit(player(words[1]));
                case "op" -> player(words[1]).op = true;
                case "perm" -> {
                    String[] perm = words[2].trim().split(" +");
                    player(words[1]).permissions.put(perm[0], Boolean.parseBoolean(perm[1]));
                }
                case "money" -> money(player(words[1]), words.length > 2 ? words[2].trim() : "");
                case "chat" -> chat(player(words[1]), words[2]);
                case "tab" -> tab(player(words[1]), words[2]);
                case "click" -> interact(player(words[1]), "click " + words[2].trim(),
                        view -> new InventoryClickEvent(view, Integer.parseInt(words[2].trim())));
                case "drag" -> interact(player(words[1]), "drag", InventoryDragEvent::new);
                case "die" -> die(player(words[1]), words.length > 2 ? words[2] : "");
                case "items" -> ground.values().forEach(item -> print("item " + item.number() + ": " + describe(item.getItemStack())));
                case "pickup" -> pickup(player(words[1]), item(words[2].trim()));
                case "dupe" -> {
                    String[] dupe = line.strip().split(" +");
                    ItemStack copy = item(dupe[1]).getItemStack().clone();
                    copy.setAmount(dupe.length > 2 ? Integer.parseInt(dupe[2]) : copy.getAmount());
                    drop(copy);
                }
                case "papi" -> print(PlaceholderAPI.setPlaceholders(player(words[1]), words[2]));
                default -> dispatch(console, line.strip());
            }
        } catch (Exception ex) {
            print("Could not run '" + line + "': " + ex);
        }
    }

    /** Ticks the main thread until the condition holds; false when the time-out passes first. */
    public boolean until(final BooleanSupplier condition, final long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            tick();
            Thread.sleep(1);
        }
        return true;
    }

    public List<String> printed() {
        return printed;
    }

    public void tick() {
        List<Task> due;
        synchronized (tasks) {
            currentTick++;
            due = tasks.stream().filter(task -> task.due <= currentTick).toList();
            for (Task task : due) {
                if (task.period > 0) {
                    task.due = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                print("Task " + task.id + " failed: " + ex);
            }
        }
    }

    void print(final String text) {
        printed.add(text);
        out.println(text);
    }

    String permissionDefault(final String node) {
        return permissionDefaults.getOrDefault(node, "op");
    }

    private void stop() {
        if (plugin != null) {
            disablePlugin(plugin);
        }
        running = false;
        print("Server stopped");
    }

    private StandInPlayer player(final String name) {
        StandInPlayer player = players.get(name.trim().toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name.trim() + " has joined");
        }
        return player;
    }

    private GroundItem item(final String number) {
        GroundItem item = ground.get(Integer.parseInt(number.trim()));
        if (item == null) {
            throw new IllegalArgumentException("no item " + number.trim() + " on the ground");
        }
        return item;
    }

    private void join(final String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
        player.online = true;
        print(player.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void quit(final StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        player.view = null;
        print(player.getName() + " left the game");
    }

    private void money(final StandInPlayer player, final String amount) {
        if (!amount.isEmpty()) {
            economy.set(player.getUniqueId(), new BigDecimal(amount));
        }
        print("[" + player.getName() + "] cash: " + economy.cash(player.getUniqueId()).toPlainString());
    }

    private void chat(final StandInPlayer player, final String text) throws InterruptedException {
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        Thread thread = new Thread(() -> callEvent(event), "Async Chat Thread");
        thread.start();
        thread.join();
        // The line is printed as typed, whatever the handlers did to the event's message, format
        // or recipients, whereas Bukkit sends the event's formatted message to its recipients.
        if (!event.isCancelled()) {
            print("<" + player.getName() + "> " + text);
        }
    }

    private void dispatch(final CommandSender sender, final String commandLine) {
        String[] parts = commandLine.split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || !plugin.isEnabled() || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The return value of onCommand is dropped and the command's permission is not checked;
        // Bukkit's PluginCommand tests the permission first and sends the usage text when the
        // executor returns false.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void tab(final StandInPlayer player, final String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> result = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(player, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("[" + player.getName() + "] tab: " + result);
    }

    /** Fires a click or drag on the open menu and says whether it was cancelled. */
    private void interact(final StandInPlayer player, final String what, final Function<InventoryView, InventoryInteractEvent> event) {
        if (player.view == null) {
            print("[" + player.getName() + "] has no menu open");
            return;
        }
        InventoryInteractEvent fired = event.apply(player.view);
        callEvent(fired);
        print("[" + player.getName() + "] " + what + (fired.isCancelled() ? " cancelled" : " allowed"));
    }

    private void die(final StandInPlayer player, final String flags) {
        player.y = flags.contains("void") ? WORLD.getMinHeight() - 10 : 64;
        // Drops start empty whatever the player carries, unlike Bukkit, which fills them from the
        // inventory unless it is kept, so only drops added by handlers land on the ground.
        PlayerDeathEvent event = new PlayerDeathEvent(player, new ArrayList<>(), flags.contains("keep"));
        callEvent(event);
        print(player.getName() + " died");
        event.getDrops().forEach(this::drop);
        player.y = 64;
    }

    private void drop(final ItemStack stack) {
        GroundItem item = new GroundItem(this, ++lastItemNumber, stack);
        ground.put(item.number(), item);
        print("item " + item.number() + " on the ground: " + describe(stack));
    }

    private void pickup(final StandInPlayer player, final GroundItem item) {
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        callEvent(event);
        if (event.isCancelled()) {
            print("[" + player.getName() + "] pickup of item " + item.number() + " cancelled");
            return;
        }
        item.remove();
        // Bukkit does not pick up into a full inventory; here the item leaves the ground even when
        // add finds no empty slot and keeps nothing.
        player.own.add(item.getItemStack());
        print("[" + player.getName() + "] picked up item " + item.number());
    }

    boolean onGround(final GroundItem item) {
        return ground.get(item.number()) == item;
    }

    void removeFromGround(final GroundItem item) {
        if (ground.remove(item.number(), item)) {
            print("item " + item.number() + " removed");
        }
    }

    static String describe(final ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        StringBuilder text = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        if (meta.getDisplayName() != null) {
            text.append(" '").append(ChatColor.stripColor(meta.getDisplayName())).append('\'');
        }
        if (meta.getLore() != null) {
            meta.getLore().forEach(line -> text.append(" | ").append(ChatColor.stripColor(line)));
        }
        return text.toString();
    }

    // ---- Server

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(final UUID uuid) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(final String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, uuid));
    }

    @Override
    public Inventory createInventory(final InventoryHolder owner, final int size, final String title) {
        // Size is not checked, unlike Bukkit, which requires a multiple of 9 from 9 to 54.
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(final String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- PluginManager

    @Override
    public void registerEvents(final Listener listener, final Plugin owner) {
        // Only public methods, inherited ones included, are found; Bukkit also registers
        // non-public handler methods declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new ListenerMethod(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Runs the handlers by priority; ignoreCancelled handlers are skipped once the event is cancelled. */
    @Override
    public void callEvent(final Event event) {
        // Threads are not checked, unlike Bukkit, which refuses an asynchronous event fired from
        // the main thread and a synchronous one fired from another thread; a handler's exception
        // is printed and the remaining handlers still run.
        for (ListenerMethod handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                print("Could not pass " + event.getClass().getSimpleName() + ": " + ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Vault and PlaceholderAPI count as present. */
    @Override
    public boolean isPluginEnabled(final String name) {
        return name.equals("Vault") || name.equals("PlaceholderAPI") || plugin != null && plugin.getName().equals(name) && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(final Plugin owner) {
        // Only the enabled flag changes; Bukkit's disablePlugin also cancels the plugin's tasks
        // and unregisters its listeners and services, so here its listeners keep getting events
        // and its tasks keep running.
        print("Disabling " + owner.getName());
        ((JavaPlugin) owner).setEnabled(false);
    }

    // ---- ServicesManager: the stand-in Vault economy is the economy provider

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
        // Any service but Economy gives null, and Economy always gives the economy field, with no
        // choice among providers.
        return service == Economy.class ? new RegisteredServiceProvider<>(service.cast(economy)) : null;
    }

    // ---- BukkitScheduler

    @Override
    public BukkitTask runTask(final Plugin owner, final Runnable task) {
        return schedule(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin owner, final Runnable task, final long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin owner, final Runnable task, final long delay, final long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(final int taskId) {
        synchronized (tasks) {
            tasks.removeIf(task -> task.id == taskId);
        }
    }

    private BukkitTask schedule(final Runnable runnable, final long delay, final long period) {
        synchronized (tasks) {
            Task task = new Task(++lastTaskId, runnable, currentTick + Math.max(1, delay), period);
            tasks.add(task);
            return task;
        }
    }

    private record ListenerMethod(Listener listener, Method method, EventHandler info) {
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Runnable runnable;
        private final long period;
        private long due;

        Task(final int id, final Runnable runnable, final long due, final long period) {
            this.id = id;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }
}
