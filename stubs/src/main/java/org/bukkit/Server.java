// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: worlds, players, the scheduler and the plug-in manager. Every game action runs while holding
 * this object's lock; the ticker thread takes it 20 times a second.
 */
public class Server {
    private final File root;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger;
    private int entityIds;
    private Thread ticker;
    private volatile boolean running;

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.logger = newLogger("Server");
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }
    private Logger newLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { print(getFormatter().format(r).stripTrailing()); }
            @Override
            public void flush() {
            }
            @Override
            public void close() {
            }
        });
        l.getHandlers()[0].setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String s = "[" + r.getLevel() + "] [" + name + "] " + formatMessage(r);
                if (r.getThrown() != null) {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                    s += "\n" + sw;
                }
                return s;
            }
        });
        return l;
    }

    public Logger getLogger() { return logger; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public int nextEntityId() { return ++entityIds; }

    // --- Worlds ---
    /** Loads the world of that name, making it on first use. */
    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new World(n, new File(root, n.replace(':', '_'))));
    }
    /**
     * Looks the name up case-sensitively, whereas CraftBukkit lower-cases world names for this
     * lookup.
     */
    public World getWorld(String name) { return worlds.get(name); }
    public World getWorld(UUID uid) {
        for (World w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    // --- Players and entities ---
    /** A player joins: the same name is the same player, with the state he left with. */
    public Player join(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p != null && p.isOnline()) return p;
        if (p == null) {
            p = new Player(name, getWorlds().get(0).getSpawnLocation());
            players.put(name.toLowerCase(Locale.ROOT), p);
        }
        p.setOnline(true);
        p.getWorld().addEntity(p);
        PlayerJoinEvent e = pluginManager.callEvent(new PlayerJoinEvent(p, name + " joined the game"));
        if (e.getJoinMessage() != null) print("[server] " + e.getJoinMessage());
        return p;
    }
    public void quit(Player p) {
        if (!p.isOnline()) return;
        if (p.getOpenMenu() != null) pluginManager.callEvent(new InventoryCloseEvent(p.getOpenMenu()));
        PlayerQuitEvent e = pluginManager.callEvent(new PlayerQuitEvent(p, p.getName() + " left the game"));
        p.setOnline(false);
        p.getWorld().removeEntity(p);
        if (e.getQuitMessage() != null) print("[server] " + e.getQuitMessage());
    }
    /** Any player the server has seen, online or not. */
    public Player getKnownPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public Collection<Player> getOnlinePlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : players.values()) if (p.isOnline()) out.add(p);
        return out;
    }
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }
    public Player getPlayerExact(String name) {
        Player p = getKnownPlayer(name);
        return p != null && p.isOnline() ? p : null;
    }
    public Entity getEntity(UUID id) {
        for (World w : worlds.values()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }
    public Entity getEntity(int entityId) {
        for (World w : worlds.values()) for (Entity e : w.getEntities()) if (e.getEntityId() == entityId) return e;
        return null;
    }

    // --- Factories ---
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new Inventory(holder, size, title);
    }
    public BossBar createBossBar(String title, BarColor color, BarStyle style) { return new BossBar(title, color, style); }
    public BlockData createBlockData(Material material) { return new BlockData(material); }

    // --- Commands ---
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand cmd = commands.get(label);
        if (cmd == null) {
            for (PluginCommand c : commands.values()) if (c.getAliases().contains(label)) cmd = c;
        }
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        try {
            return cmd.execute(sender, label, args);
        } catch (RuntimeException ex) {
            cmd.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    // --- Plug-ins ---
    /** Loads a plug-in jar as Paper does: plugin.yml, the main class by reflection, its data folder and commands. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File jar) throws Exception {
        Map<String, Object> desc;
        try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(desc.get("main"))).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        Object cmds = desc.get("commands");
        if (cmds instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                String cname = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                PluginCommand pc = new PluginCommand(cname, plugin);
                if (e.getValue() instanceof Map<?, ?> props) {
                    if (props.get("usage") != null) pc.setUsage(String.valueOf(props.get("usage")));
                    if (props.get("description") != null) pc.setDescription(String.valueOf(props.get("description")));
                    if (props.get("aliases") instanceof List<?> al) pc.setAliases((List<String>) al);
                }
                own.put(cname, pc);
            }
        }
        // A later plug-in's command with the same name replaces the earlier one, and no
        // plugin:command fallback labels are registered, unlike Bukkit's command map.
        commands.putAll(own);
        plugin.init(this, name, new File(new File(root, "plugins"), name), jar, loader, own, newLogger(name));
        plugins.add(plugin);
        // onLoad runs and the plug-in is enabled at once, one plug-in at a time, whereas Paper
        // calls onLoad for every plug-in before enabling any; an exception from onLoad is not
        // caught here.
        plugin.onLoad();
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, ex);
            plugin.setEnabled(false);
        }
        return plugin;
    }
    public List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins); }

    // --- Ticking ---
    public synchronized void tick() {
        scheduler.tick();
        for (World w : getWorlds()) w.tick();
        notifyAll();
    }
    public long getCurrentTick() { return scheduler.getCurrentTick(); }
    /** Starts the clock: 20 ticks a second of wall time. */
    public void start() {
        running = true;
        ticker = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                try {
                    tick();
                } catch (RuntimeException ex) {
                    logger.log(Level.SEVERE, "Exception while ticking the server", ex);
                }
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
    }
    /** Waits (without holding the lock) until n more ticks have run. */
    public synchronized void waitTicks(long n) throws InterruptedException {
        long target = getCurrentTick() + n;
        while (getCurrentTick() < target) wait(1000);
    }
    /** Disables the plug-ins (onDisable) and stops the clock. */
    public void shutdown() {
        synchronized (this) {
            // Plug-ins are disabled in load order here, while Bukkit's plugin manager disables
            // them in reverse order.
            for (JavaPlugin p : plugins) {
                try {
                    p.setEnabled(false);
                } catch (Throwable ex) {
                    p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), ex);
                }
                scheduler.cancelTasks(p);
                pluginManager.unregisterAll(p);
            }
        }
        running = false;
        if (ticker != null) ticker.interrupt();
    }
}
