// Stand-in for a Paper server (not Paper itself, nor a Minecraft server): it loads one plug-in and
// plays its players from lines of text; see README.md.
package standin;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * The server folder holds plugins/NAME/ for the plug-in's data. Actions come as lines (see
 * execute); everything a person at the server would see is written to the output, a line each.
 * Tests run it in-process: load the plug-in from a class loader, then execute lines and tick.
 */
public final class ConsoleServer implements Server, PluginManager, BukkitScheduler {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final File folder;
    private final Consumer<String> output;
    private final World world = () -> "world";
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    /**
     * Permissions set with perm, by player name; they last across rejoins, as a permissions
     * plug-in keeps them.
     */
    private final Map<String, Map<String, Boolean>> permissions = new HashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final Queue<Task> newTasks = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new ConsoleSender();
    private JavaPlugin plugin;
    private volatile boolean enabled;
    private volatile long currentTick;
    private volatile boolean running = true;

    public ConsoleServer(File folder, Consumer<String> output) {
        this.folder = folder;
        this.output = output;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin-server.jar PLUGIN.jar  (run in the server folder)");
            System.exit(2);
        }
        ConsoleServer server = new ConsoleServer(new File("."), System.out::println);
        URL jar = new File(args[0]).toURI().toURL();
        server.load(new URLClassLoader(new URL[] {jar}, ConsoleServer.class.getClassLoader()));

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException ex) {
                System.err.println("Console input failed: " + ex.getMessage());
            }
            input.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        // The main thread: 20 ticks a second; the lines that arrived run at the start of a tick.
        while (server.running) {
            long start = System.nanoTime();
            for (String line = input.poll(); line != null && server.running; line = input.poll()) {
                server.execute(line);
            }
            server.tick();
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - start) / 1_000_000L));
        }
        System.exit(0);
    }

    /**
     * Reads plugin.yml from the loader, creates the main class and enables it.
     */
    public void load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        Map<String, PluginCommand> byName = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                String commandName = entry.getKey().toString().toLowerCase(Locale.ROOT);
                PluginCommand command = new PluginCommand(commandName);
                byName.put(commandName, command);
                // Commands answer only to their bare names and aliases here; Bukkit also registers
                // each under the plug-in's lowercase name as a prefix, as in name:command.
                commands.put(commandName, command);
                if (entry.getValue() instanceof Map<?, ?> settings && settings.get("aliases") instanceof List<?> aliases) {
                    aliases.forEach(alias -> commands.put(alias.toString().toLowerCase(Locale.ROOT), command));
                }
            }
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                // Only each node's default is read; Bukkit also applies the children listed under
                // a permission node.
                Object value = entry.getValue() instanceof Map<?, ?> settings ? settings.get("default") : null;
                permissionDefaults.put(entry.getKey().toString(), value == null ? "op" : value.toString().toLowerCase(Locale.ROOT));
            }
        }

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                out("[" + name + "/" + record.getLevel() + "] " + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, () -> version, new File(folder, "plugins/" + name), logger, byName);
        enabled = true;
        plugin.onEnable();
    }

    /**
     * One action a line, as README.md lists them. Blank lines and lines starting with # are skipped.
     */
    public void execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank() || words[0].startsWith("#") || !running) {
            return;
        }
        try {
            dispatch(line, words);
        } catch (RuntimeException ex) {
            out("[server] Cannot run: " + line + " (" + ex + ")");
        }
    }

    private void dispatch(String line, String[] words) {
        if (words[0].startsWith("/")) {
            command(console, line.trim());
            return;
        }
        switch (words[0]) {
            case "stop" -> stop();
            case "join" -> join(words);
            case "tab" -> {
                // The command keeps its trailing space: "/gatepass info " completes the second argument.
                String[] parts = line.stripLeading().split(" ", 3);
                CommandSender sender = parts[1].equals("console") ? console : online(parts[1]);
                if (sender == null) {
                    out("[server] Player not online: " + parts[1]);
                } else {
                    tab(sender, parts[2]);
                }
            }
            default -> {
                // "NAME /COMMAND ARGS" types a command; anything else is "ACTION NAME ...".
                boolean typed = words.length > 1 && words[1].startsWith("/");
                StandInPlayer player = words.length > 1 ? online(typed ? words[0] : words[1]) : null;
                if (player == null) {
                    out("[server] Unknown action or player not online: " + line);
                } else if (typed) {
                    command(player, line.trim().substring(words[0].length()).trim());
                } else {
                    playerAction(player, line.trim(), words);
                }
            }
        }
    }

    private void playerAction(StandInPlayer player, String line, String[] words) {
        switch (words[0]) {
            case "quit" -> quit(player);
            case "perm" -> {
                if (words.length == 4) {
                    player.setPermission(words[2], Boolean.parseBoolean(words[3]));
                }
            }
            case "click" -> {
                Map<String, String> values = new HashMap<>();
                for (String pair : Arrays.copyOfRange(words, Math.min(3, words.length), words.length)) {
                    int equals = pair.indexOf('=');
                    values.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
                }
                click(player, words.length > 2 ? words[2] : "", values);
            }
            case "chat" -> {
                String text = line.split("\\s+", 3)[2];
                // This chat event is fired on the main thread during a tick, while Paper fires
                // AsyncChatEvent for player chat off the main thread.
                if (!fire(new AsyncChatEvent(player, Component.text(text))).isCancelled()) {
                    players.values().forEach(other -> other.sendMessage(Component.text("<" + player.getName() + "> " + text)));
                } else {
                    out("[" + player.getName() + "] chat cancelled");
                }
            }
            case "move" -> {
                Location from = player.getLocation();
                Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
                if (fire(new PlayerMoveEvent(player, from, to)).isCancelled()) {
                    out("[" + player.getName() + "] move cancelled");
                } else {
                    player.moveTo(to);
                    out("[" + player.getName() + " moved] " + to);
                }
            }
            case "break" -> outcome(player, "break", new BlockBreakEvent(player));
            case "place" -> outcome(player, "place", new BlockPlaceEvent(player));
            case "interact" -> outcome(player, "interact", new PlayerInteractEvent(player));
            case "drop" -> outcome(player, "drop", new PlayerDropItemEvent(player));
            case "hurt" -> outcome(player, "hurt", new EntityDamageEvent(player));
            case "status" -> out("[" + player.getName() + " status] " + player.status());
            default -> out("[server] Unknown action: " + line);
        }
    }

    private void outcome(StandInPlayer player, String action, Event event) {
        out("[" + player.getName() + "] " + action + (fire(event).isCancelled() ? " cancelled" : " done"));
    }

    private void join(String[] words) {
        if (words.length < 2 || players.containsKey(words[1].toLowerCase(Locale.ROOT))) {
            out("[server] Cannot join: " + String.join(" ", words));
            return;
        }
        String name = words[1];
        String ip = words.length > 2 && !words[2].equals("op") ? words[2] : "127.0.0.1";
        boolean op = Arrays.asList(words).subList(2, words.length).contains("op");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, id, ip, op, new Location(world, 10, 64, 10, 0F, 0F),
                permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new HashMap<>()));
        players.put(name.toLowerCase(Locale.ROOT), player);
        out("[server] " + name + " joined the game");
        fire(new PlayerJoinEvent(player));
    }

    void quit(StandInPlayer player) {
        if (players.remove(player.getName().toLowerCase(Locale.ROOT)) != null) {
            player.setOffline();
            out("[server] " + player.getName() + " left the game");
            fire(new PlayerQuitEvent(player));
        }
    }

    private void click(StandInPlayer player, String key, Map<String, String> values) {
        Dialog dialog = player.openDialog();
        boolean isButton = dialog != null && dialog.type().buttons().stream()
                .anyMatch(button -> button.action().id().asString().equals(key));
        if (!isButton) {
            out("[" + player.getName() + "] click refused: " + key + " is not a button of the open dialog");
            return;
        }
        List<String> inputs = dialog.base().inputs().stream().map(DialogInput::key).toList();
        player.closeDialog();
        PlayerGameConnection connection = () -> player;
        fire(new PlayerCustomClickEvent(Key.key(key), connection, id -> inputs.contains(id) ? values.getOrDefault(id, "") : null));
    }

    private void command(CommandSender sender, String line) {
        if (sender instanceof Player player && fire(new PlayerCommandPreprocessEvent(player, line)).isCancelled()) {
            out("[" + sender.getName() + "] command cancelled: " + line);
            return;
        }
        String[] parts = line.substring(1).trim().split("\\s+");
        PluginCommand command = enabled ? commands.get(parts[0].toLowerCase(Locale.ROOT)) : null;
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: /" + parts[0]));
            return;
        }
        try {
            // The returned boolean is ignored, and no permission from plugin.yml is checked;
            // Bukkit tests the command's permission first and sends its usage text when the
            // executor returns false.
            command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            report("Unhandled exception executing " + line, ex);
        }
    }

    private void tab(CommandSender sender, String line) {
        String[] parts = line.substring(1).split(" ", -1);
        PluginCommand command = enabled ? commands.get(parts[0].toLowerCase(Locale.ROOT)) : null;
        // A command without a completer gets no completions here; Bukkit then asks the executor if
        // it is a TabCompleter, and otherwise offers the names of online players, as it also does
        // when the completer returns null.
        List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        out("[" + sender.getName() + " tab] " + String.join(" ", completions));
    }

    public void stop() {
        if (enabled) {
            disablePlugin(plugin);
        }
        running = false;
    }

    /**
     * One tick of the main thread: runs every task that is due.
     */
    public void tick() {
        currentTick++;
        for (Task task = newTasks.poll(); task != null; task = newTasks.poll()) {
            tasks.add(task);
        }
        for (Task task : List.copyOf(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException ex) {
                    report("Task threw an exception", ex);
                }
                task.nextTick += task.period;
                task.cancelled |= task.period <= 0;
            }
            if (task.cancelled) {
                tasks.remove(task);
            }
        }
    }

    <T extends Event> T fire(T event) {
        for (RegisteredHandler handler : List.copyOf(handlers)) {
            if (handler.type() == event.getClass()) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException ex) {
                    report("Could not pass " + event.getClass().getSimpleName() + " to the plug-in", ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return event;
    }

    boolean defaultPermission(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only the spelling "not op" grants the node to non-operators here; Bukkit also reads
            // "notop" and "!op" that way, and those fall to the operator-only default in this
            // stub.
            case "not op" -> !op;
            default -> op;
        };
    }

    synchronized void out(String line) {
        output.accept(line);
    }

    static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    private void report(String message, Throwable error) {
        out("[server/SEVERE] " + message + ": " + error);
        error.printStackTrace();
    }

    private StandInPlayer online(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot copy, while Bukkit returns a live view, so a collection kept by a
        // caller here does not reflect later joins and quits.
        return List.copyOf(players.values());
    }

    /**
     * The whole name, in any case.
     */
    @Override
    public Player getPlayerExact(String name) {
        return online(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, in the order reflection gives, with no priorities; Bukkit
        // also registers the listener class's own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(method.getParameterTypes()[0], method, listener));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin target) {
        if (enabled && target == plugin) {
            enabled = false;
            try {
                plugin.onDisable();
            } finally {
                handlers.clear();
                tasks.forEach(BukkitTask::cancel);
                newTasks.forEach(BukkitTask::cancel);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskTimer(owner, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return runTaskTimer(owner, task, delay, 0L);
    }

    /**
     * A task scheduled for a disabled plug-in never runs.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        // A period of zero or below makes the task run once here (see tick); Bukkit treats a
        // period of zero as one tick, so there runTaskTimer with period 0 repeats every tick.
        Task task = new Task(runnable, currentTick + Math.max(1L, delay), period);
        // A task scheduled while the plug-in is disabled is silently cancelled here and never
        // runs; Bukkit throws an IllegalPluginAccessException instead.
        task.cancelled = !enabled;
        newTasks.add(task);
        return task;
    }

    private record RegisteredHandler(Class<?> type, Method method, Listener listener) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out("[console] " + plain(message));
        }
    }
}
