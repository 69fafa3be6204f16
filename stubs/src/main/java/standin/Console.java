// Part of the stand-in for the Paper server (not Paper itself): its start and console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

/**
 * Boots the stand-in server with the world "world", loads the plug-in jar given as the argument and reads one action
 * a line from standard input. Lines: see README.md.
 */
public final class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -cp <stand-in classpath> standin.Console <plugin.jar>");
            System.exit(2);
        }
        Server server = boot(new File(System.getProperty("standin.dir", ".")), new File(args[0]), System.out);
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("stop")) break;
            console.execute(line);
        }
        server.shutdown();
        server.print("[server] stopped");
    }

    /** A running server in the folder root with the plug-in loaded; shutdown() stops it. */
    public static Server boot(File root, File pluginJar, java.io.PrintStream out) throws Exception {
        Server server = new Server(root, out);
        Bukkit.setServer(server);
        server.createWorld("world");
        synchronized (server) {
            server.loadPlugin(pluginJar);
        }
        server.start();
        return server;
    }

    /** Runs one console line. */
    public void execute(String line) {
        List<String> t = tokens(line.trim());
        if (t.isEmpty() || t.get(0).startsWith("#")) return;
        try {
            if (t.get(0).equals("tick")) {
                server.waitTicks(t.size() > 1 ? Long.parseLong(t.get(1)) : 1);
                return;
            }
            synchronized (server) {
                if (line.trim().startsWith("/")) server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1));
                else if (!serverLine(t)) playerLine(t, line.trim());
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            server.print("[console] error: " + ex);
        }
    }

    private boolean serverLine(List<String> t) {
        switch (t.get(0)) {
            case "world" -> server.print("[console] world " + server.createWorld(t.get(1)).getName() + " loaded");
            case "spawn" -> {
                World w = world(t, 5);
                Entity e = w.spawnEntity(new Location(w, num(t, 2), num(t, 3), num(t, 4)),
                        EntityType.valueOf(t.get(1).toUpperCase(Locale.ROOT)));
                server.print("[console] spawned " + t.get(1).toLowerCase(Locale.ROOT) + " #" + e.getEntityId());
            }
            case "setblock" -> {
                world(t, 5).getBlockAt((int) num(t, 1), (int) num(t, 2), (int) num(t, 3)).setType(material(t.get(4)));
                server.print("[console] block set");
            }
            case "block" -> server.print("[console] " + world(t, 4).getBlockAt((int) num(t, 1), (int) num(t, 2), (int) num(t, 3)));
            case "entities" -> {
                for (Entity e : world(t, 1).getEntities()) server.print("[console] " + describe(e));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void playerLine(List<String> t, String raw) {
        String name = t.get(0);
        String verb = t.size() > 1 ? t.get(1) : "";
        if (verb.equals("join")) {
            server.join(name);
            return;
        }
        Player p = server.getKnownPlayer(name);
        if (p == null || !p.isOnline()) {
            server.print("[console] " + name + " is not online (or unknown line: " + raw + ")");
            return;
        }
        String rest = raw.substring(raw.indexOf(' ') + 1).trim();
        if (verb.startsWith("/")) {
            server.dispatchCommand(p, rest.substring(1));
            return;
        }
        switch (verb) {
            case "quit" -> server.quit(p);
            case "respawn" -> p.respawn();
            case "say" -> chat(p, rest.substring(3).trim());
            case "state" -> state(p);
            case "xp" -> p.setLevel(Integer.parseInt(t.get(2)));
            case "give" -> give(p, t);
            case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(t.get(2)));
            case "use" -> use(p, t);
            case "useon" -> {
                Entity e = entity(t.get(2));
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, e, EquipmentSlot.HAND));
            }
            case "hit" -> hit(p, t);
            case "click" -> click(p, t);
            case "close" -> p.closeInventory();
            case "sneak", "unsneak" -> {
                PlayerToggleSneakEvent e = server.getPluginManager().callEvent(new PlayerToggleSneakEvent(p, verb.equals("sneak")));
                if (!e.isCancelled()) p.setSneaking(e.isSneaking());
            }
            case "drop" -> drop(p, t.size() > 2 && t.get(2).equals("all"));
            case "move" -> {
                World w = t.size() > 5 ? server.getWorld(t.get(5)) : p.getWorld();
                Location to = new Location(w, num(t, 2), num(t, 3), num(t, 4), p.getLocation().getYaw(), p.getLocation().getPitch());
                if (w != p.getWorld()) p.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND);
                else p.moveByClient(to);
            }
            case "look" -> {
                Location to = p.getLocation();
                to.setYaw((float) num(t, 2));
                to.setPitch((float) num(t, 3));
                p.moveByClient(to);
            }
            case "break" -> {
                Block b = p.getWorld().getBlockAt((int) num(t, 2), (int) num(t, 3), (int) num(t, 4));
                // The block turns to air with no drops and no check of tool or game mode, unlike a
                // player breaking a block in the game.
                if (!server.getPluginManager().callEvent(new BlockBreakEvent(b, p)).isCancelled()) b.setType(Material.AIR);
            }
            case "kick" -> {
                String reason = rest.substring(4).trim();
                PlayerKickEvent e = server.getPluginManager().callEvent(new PlayerKickEvent(p, reason, PlayerKickEvent.Cause.PLUGIN));
                if (e.isCancelled()) {
                    server.print("[console] kick of " + name + " was cancelled");
                } else {
                    server.quit(p);
                    server.print("[server] " + name + " was kicked: " + e.getReason());
                }
            }
            case "enchant" -> enchant(p, Integer.parseInt(t.get(2)));
            default -> server.print("[console] unknown action: " + raw);
        }
    }

    // --- Player actions ---
    private void chat(Player p, String message) {
        Set<Player> recipients = new java.util.LinkedHashSet<>(server.getOnlinePlayers());
        // The event is fired on the console thread with the async flag false. In Paper, a player's
        // chat event arrives asynchronously, off the main thread.
        AsyncPlayerChatEvent e = server.getPluginManager().callEvent(new AsyncPlayerChatEvent(false, p, message, recipients));
        if (e.isCancelled()) return;
        String text = String.format(e.getFormat(), p.getDisplayName(), e.getMessage());
        server.print("[chat] " + text);
        for (Player r : e.getRecipients()) r.sendMessage(text);
    }

    private void give(Player p, List<String> t) {
        ItemStack item = new ItemStack(material(t.get(2)), t.size() > 3 && t.get(3).matches("\\d+") ? Integer.parseInt(t.get(3)) : 1);
        ItemMeta meta = item.getItemMeta();
        for (String opt : t.subList(3, t.size())) {
            if (opt.startsWith("name=")) meta.setDisplayName(opt.substring(5));
            if (opt.startsWith("tag=")) meta.getPersistentDataContainer().set(new NamespacedKey(plugin(), opt.substring(4)), PersistentDataType.BYTE, (byte) 1);
        }
        item.setItemMeta(meta);
        Map<Integer, ItemStack> left = p.getInventory().addItem(item);
        if (!left.isEmpty()) server.print("[console] inventory full");
    }

    private void use(Player p, List<String> t) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        ItemStack item = hand.getType().isAir() ? null : hand;
        Block block = t.size() > 4 ? p.getWorld().getBlockAt((int) num(t, 2), (int) num(t, 3), (int) num(t, 4)) : null;
        if (block == null && item == null) {
            server.print("[console] nothing in hand to use");
            return;
        }
        // The clicked face is always UP and the hand always the main hand, whichever block is
        // given.
        server.getPluginManager().callEvent(new PlayerInteractEvent(p, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                item, block, block == null ? null : BlockFace.UP, EquipmentSlot.HAND));
    }

    private void hit(Player p, List<String> t) {
        Entity target = entity(t.get(2));
        if (!(target instanceof LivingEntity le) || target == p) {
            server.print("[console] nothing to hit");
            return;
        }
        if (target instanceof Player && !p.getWorld().getPVP()) {
            server.print("[console] PvP is off in " + p.getWorld().getName());
            return;
        }
        // The damage is flat base weapon damage. Attack cooldown, critical hits, enchantments and
        // effects do not change it as they do in the game.
        double damage = t.size() > 3 ? num(t, 3) : weaponDamage(p.getInventory().getItemInMainHand().getType());
        le.damage(damage, p);
        server.print("[console] " + describe(target));
    }

    private static double weaponDamage(Material m) {
        String n = m.name();
        if (n.endsWith("_SWORD")) {
            return n.startsWith("NETHERITE") ? 8 : n.startsWith("DIAMOND") ? 7 : n.startsWith("IRON") ? 6 : n.startsWith("STONE") ? 5 : 4;
        }
        if (n.endsWith("_AXE")) return n.startsWith("NETHERITE") ? 10 : n.startsWith("WOODEN") || n.startsWith("GOLDEN") ? 7 : 9;
        return 1;
    }

    private void click(Player p, List<String> t) {
        InventoryView view = p.getOpenMenu();
        if (view == null) {
            server.print("[console] " + p.getName() + " has no menu open");
            return;
        }
        int raw = Integer.parseInt(t.get(2));
        String how = t.size() > 3 ? t.get(3) : "left";
        ClickType click = how.equals("right") ? ClickType.RIGHT : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        InventoryAction action = click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF
                : click == ClickType.SHIFT_LEFT ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        InventoryClickEvent e = server.getPluginManager().callEvent(new InventoryClickEvent(view, raw, click, action));
        ItemStack current = view.getItem(raw);
        if (e.isCancelled() || current == null || p.getOpenMenu() != view) return;
        // Not cancelled: the vanilla move (to the cursor, or shift-click to the other inventory).
        view.setItem(raw, null);
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            Inventory other = view.getInventory(raw) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            other.addItem(current).values().forEach(left -> view.setItem(raw, left));
        } else {
            // A right-click also takes the whole stack, and any item already on the cursor is
            // overwritten. In the game, a right-click takes half, and a held cursor item is placed
            // or swapped.
            p.setItemOnCursor(current);
        }
    }

    private void drop(Player p, boolean all) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) return;
        ItemStack dropped = hand.clone();
        dropped.setAmount(all ? hand.getAmount() : 1);
        hand.setAmount(hand.getAmount() - dropped.getAmount());
        p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        Item entity = p.getWorld().dropItem(p.getEyeLocation(), dropped);
        if (server.getPluginManager().callEvent(new PlayerDropItemEvent(p, entity)).isCancelled()) {
            entity.remove();
            p.getInventory().addItem(entity.getItemStack());
        }
    }

    /** Vanilla enchanting: the offers grow with the bookshelves around the nearest enchanting table. */
    private void enchant(Player p, int button) {
        ItemStack item = p.getInventory().getItemInMainHand();
        Block table = nearTable(p);
        if (table == null || item.getType().isAir()) {
            server.print("[console] needs an item in hand and an enchanting table within 5 blocks");
            return;
        }
        // Only shelves on the table's own level, in the ring two blocks out, are counted. The game
        // also counts the level above and needs open space between shelf and table.
        int shelves = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if ((Math.abs(dx) == 2 || Math.abs(dz) == 2) && table.getRelative(dx, 0, dz).getType() == Material.BOOKSHELF) shelves++;
            }
        }
        // Offers and costs are fixed rather than random as in the game. The offers are Unbreaking,
        // then Sharpness II and IV, and the top cost is twice the shelves, capped at 15. For
        // example, 15 shelves give costs 10/21/30 and 4 shelves give 2/6/8.
        int top = Math.max(1, Math.min(15, shelves) * 2);
        EnchantmentOffer[] offers = {
                new EnchantmentOffer(Enchantment.UNBREAKING, 1, Math.max(1, top / 3)),
                new EnchantmentOffer(Enchantment.SHARPNESS, 2, top * 2 / 3 + 1),
                new EnchantmentOffer(Enchantment.SHARPNESS, 4, top)};
        if (server.getPluginManager().callEvent(new PrepareItemEnchantEvent(p, item, offers)).isCancelled()) return;
        EnchantmentOffer offer = offers[button];
        server.print("[console] offers " + offers[0].getCost() + "/" + offers[1].getCost() + "/" + offers[2].getCost());
        boolean creative = p.getGameMode() == GameMode.CREATIVE;
        if (!creative && p.getLevel() < offer.getCost()) {
            server.print("[console] " + p.getName() + " needs level " + offer.getCost());
            return;
        }
        Map<Enchantment, Integer> add = new HashMap<>(Map.of(offer.getEnchantment(), offer.getEnchantmentLevel()));
        EnchantItemEvent e = server.getPluginManager().callEvent(new EnchantItemEvent(p, item, offer.getCost(), add, button));
        if (e.isCancelled()) return;
        // Takes button + 1 levels as the game does, but no lapis is needed or used.
        if (!creative) p.setLevel(p.getLevel() - (button + 1));
        e.getEnchantsToAdd().forEach(item::addUnsafeEnchantment);
        server.print("[console] enchanted " + item.getType() + " " + e.getEnchantsToAdd());
    }

    private static Block nearTable(Player p) {
        Location l = p.getLocation();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -5; dz <= 5; dz++) {
                    Block b = l.getBlock().getRelative(dx, dy, dz);
                    if (b.getType() == Material.ENCHANTING_TABLE) return b;
                }
            }
        }
        return null;
    }

    private void state(Player p) {
        Location l = p.getLocation();
        p.standinOutput("state", String.format(Locale.ROOT, "world=%s loc=%.2f %.2f %.2f health=%.1f/%.1f level=%d exp=%.2f mode=%s food=%d held=%d list=%s%s",
                p.getWorld().getName(), l.getX(), l.getY(), l.getZ(), p.getHealth(), p.getMaxHealth(), p.getLevel(), p.getExp(),
                p.getGameMode(), p.getFoodLevel(), p.getInventory().getHeldItemSlot(), p.getPlayerListName(),
                p.isDead() ? " DEAD" : "") + (p.isInvulnerable() ? " invulnerable" : ""));
        StringBuilder fx = new StringBuilder();
        for (PotionEffect e : p.getActivePotionEffects()) fx.append(fx.length() == 0 ? "" : ", ").append(e);
        if (fx.length() > 0) p.standinOutput("state", "effects: " + fx);
        ItemStack[] inv = p.getInventory().getContents();
        for (int i = 0; i < inv.length; i++) if (inv[i] != null) p.standinOutput("state", "slot " + i + ": " + item(inv[i]));
        InventoryView menu = p.getOpenMenu();
        if (menu != null) printMenu(p, menu);
    }

    /** Prints a menu's title and its filled slots (also done when a menu opens). */
    public static void printMenu(Player p, InventoryView view) {
        p.standinOutput("menu", view.getTitle());
        Inventory top = view.getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            if (top.getItem(i) != null) p.standinOutput("menu", "  " + i + ": " + item(top.getItem(i)));
        }
    }

    /** An item as the console shows it: type, amount, name, lore and the plug-in's tags. */
    public static String item(ItemStack s) {
        StringBuilder sb = new StringBuilder(s.getType() + " x" + s.getAmount());
        ItemMeta m = s.getItemMeta();
        if (m == null) return sb.toString();
        if (m.hasDisplayName()) sb.append(" \"").append(m.getDisplayName()).append('"');
        if (m.hasLore()) sb.append(" lore=").append(String.join(" / ", m.getLore()));
        if (!m.getPersistentDataContainer().isEmpty()) sb.append(" {").append(m.getPersistentDataContainer()).append('}');
        if (m.hasEnchants()) sb.append(" ench=").append(m.getEnchants());
        return sb.toString();
    }

    private static String describe(Entity e) {
        Location l = e.getLocation();
        String s = String.format(Locale.ROOT, "#%d %s %s %.2f %.2f %.2f", e.getEntityId(), e.getType(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
        if (e instanceof LivingEntity le) s += String.format(Locale.ROOT, " hp=%.1f/%.1f", le.getHealth(), le.getMaxHealth());
        if (e.isDead()) s += " dead";
        if (!e.getPersistentDataContainer().isEmpty()) s += " {" + e.getPersistentDataContainer() + "}";
        return s;
    }

    // --- Parsing ---
    private JavaPlugin plugin() { return server.getPlugins().get(0); }
    private World world(List<String> t, int index) {
        World w = t.size() > index ? server.getWorld(t.get(index)) : server.getWorlds().get(0);
        if (w == null) throw new IllegalArgumentException("no world " + t.get(index));
        return w;
    }
    private Entity entity(String ref) {
        Entity e = ref.matches("\\d+") ? server.getEntity(Integer.parseInt(ref)) : server.getPlayerExact(ref);
        if (e == null) throw new IllegalArgumentException("no entity " + ref);
        return e;
    }
    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no material " + name);
        return m;
    }
    private static double num(List<String> t, int index) { return Double.parseDouble(t.get(index)); }

    /** Splits on spaces; double quotes keep spaces together (name="§6Меню нанороботов"). */
    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (c == ' ' && !quoted) {
                if (cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
