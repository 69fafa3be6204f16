/*
 * Runs a tower-climbing survival mode in one configured world. Players enter through join, which
 * opens a kit menu, or through enterFromWait with a kit already chosen. startRun then moves them
 * from the selecting set into the runs map and gives them a height boss bar. The externally called
 * tick keeps the world at night, spawns marked zombies through maybeSpawn, updates each runner's
 * height record and drops runners who fall or go offline. A separate timer started in the
 * constructor drives every marked zombie through driveZombie. When runs and selecting are both
 * empty, concludeSession sends spectators to the lobby and cleanupWorld removes zombies and the
 * spruce scaffold they placed.
 */
package me.prinolia.deadcycle.onlyup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.KitMenu;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Режим «Только вверх».
 *
 * Игрок выбирает кит и строит башню вверх из дубовых досок; после форы вокруг арены
 * появляются зомби, пачки которых со временем растут. За каждого убитого зомби игрок
 * получает дубовые доски. Задача — подняться как можно выше, не свалиться и не погибнуть.
 *
 * Зомби ведёт свой ИИ (не ванильный): идёт к игроку, ломает мешающие деревянные блоки
 * и ставит еловые доски под ногами, поднимаясь за игроком.
 *
 * Для режима пишется датапак высокого измерения (высота 2032 блока). Он подхватывается
 * только после рестарта сервера; мир режима назначается вручную: /dc world set <мир> onlyup.
 */
public class OnlyUpManager implements Listener {

    /**
     * Both menu handlers compare this text against the view title after stripping colours,
     * ignoring case, so any inventory whose title matches is treated as the kit menu.
     */
    private static final String KIT_MENU_TITLE = "Только вверх: выбор кита";
    private static final long ZOMBIE_ACTION_CD_MS = 550;
    /**
     * cleanupWorld only clears scaffold locations that still hold this material, so a spot a
     * player has since replaced is left alone.
     */
    private static final Material ZOMBIE_BLOCK = Material.SPRUCE_PLANKS; // что зомби кладёт под ноги
    // Слоты китов подобраны так, чтобы не попадать в рамку (0-8, 45-53, боковые).
    private static final int[] KIT_SLOTS = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31};
    // Порядок китов в меню.
    private static final List<KitManager.Kit> KIT_ORDER = List.of(
            KitManager.Kit.FIGHTER, KitManager.Kit.MINER, KitManager.Kit.BUILDER, KitManager.Kit.ARCHER,
            KitManager.Kit.BERSERK, KitManager.Kit.GRAVITATOR, KitManager.Kit.DUELIST, KitManager.Kit.CLONER,
            KitManager.Kit.SUMMONER, KitManager.Kit.PING, KitManager.Kit.HARPOONER, KitManager.Kit.NANOKIBORG,
            KitManager.Kit.MEDIC, KitManager.Kit.EXORCIST, KitManager.Kit.CURSED, KitManager.Kit.DIRECTOR,
            KitManager.Kit.SPECTRE, KitManager.Kit.YINYANG);

    private final DeadCyclePlugin plugin;
    /**
     * A zombie belongs to the mode only if its persistent data holds byte 1 under this key;
     * spawnClimber writes it and isOnlyUpZombie reads it.
     */
    private final NamespacedKey zombieKey;

    /**
     * Per-runner state created in startRun: start time in milliseconds for the timers, the floor
     * level used as height zero, the best height reached above it, and a bar shown only to that
     * player.
     */
    private static final class Run {
        long startMs;
        int startY;
        int maxHeight;
        BossBar bar;
    }

    /**
     * Keyed by player UUID. startRun removes a player from selecting before adding them here, so a
     * player is never in both.
     */
    private final Map<UUID, Run> runs = new HashMap<>();
    private final Set<UUID> selecting = ConcurrentHashMap.newKeySet();   // ждёт выбор кита
    private final Set<UUID> spectators = ConcurrentHashMap.newKeySet();  // выбыл — наблюдает до конца забега
    /**
     * Holds the locations of spruce planks placed by zombies; breakBlocking drops the entries it
     * breaks and cleanupWorld clears the rest.
     */
    private final Set<Location> scaffold = ConcurrentHashMap.newKeySet(); // доски, которые ставит зомби (для cleanup)
    /**
     * Time in milliseconds of each zombie's last successful block break; entries go on death or in
     * cleanupWorld.
     */
    private final Map<UUID, Long> zombieCd = new HashMap<>();          // cd на «ломание блока»
    /**
     * Counts maybeSpawn calls made after the grace period and is never reset; with spawn_period 4
     * a batch is tried on every fourth such call.
     */
    private int spawnCounter = 0;

    /**
     * The datapack is written on every construction. The zombie AI timer first runs after 20 ticks
     * and then every 2 ticks for the plugin's lifetime.
     */
    public OnlyUpManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.zombieKey = new NamespacedKey(plugin, "deadcycle_onlyup_zombie");
        ensureDatapack();
        Bukkit.getScheduler().runTaskTimer(plugin, this::aiTick, 20L, 2L); // ИИ зомби ~каждые 2 тика
    }

    /**
     * Scans every entity in the mode world on each call and drives only marked zombies; with no
     * active runs the scan is skipped.
     */
    private void aiTick() {
        if (runs.isEmpty()) return; // нет активных забегов — ничего не делаем
        World w = world();
        if (w == null) return;
        for (Entity e : w.getEntities()) {
            if (!isOnlyUpZombie(e)) continue;
            driveZombie((Zombie) e, w);
        }
    }

    /**
     * Resolved fresh on each call through the lobby flow. It is null when that flow is absent or
     * has no world, and every entry point checks for this.
     */
    private World world() { return plugin.lobbyFlow() == null ? null : plugin.lobbyFlow().resolveOnlyUpWorld(); }
    /**
     * True only while spawnClimber's spawn call runs and reset in its finally block; readable
     * through isOnlyUpSpawning.
     */
    private volatile boolean spawning = false;

    /**
     * Non-zombies, zombies without the marker and zombies holding any other byte all return false.
     */
    public boolean isOnlyUpZombie(Entity e) {
        if (!(e instanceof Zombie)) return false;
        Byte m = e.getPersistentDataContainer().get(zombieKey, PersistentDataType.BYTE);
        return m != null && m == 1;
    }

    /** True во время спавна зомби «Только вверх». */
    public boolean isOnlyUpSpawning() { return spawning; }

    public NamespacedKey zombieMarkKey() { return zombieKey; }

    /** Зомби ломают только дерево и доски (дуб и ель). */
    private boolean isBreakableForZombie(Material m) {
        // Used both to pick blocks a zombie may break and, in driveZombie, as a reason to jump.
        return switch (m) {
            case OAK_PLANKS, OAK_LOG, OAK_WOOD, OAK_SLAB, OAK_STAIRS, OAK_FENCE, OAK_FENCE_GATE,
                 SPRUCE_PLANKS, SPRUCE_LOG, SPRUCE_SLAB, SPRUCE_STAIRS, SPRUCE_FENCE -> true;
            default -> false;
        };
    }

    /**
     * Reads onlyup.start_y (default 64), raised to at least four blocks above the world minimum;
     * with a minimum of -64 and a config of -100 the result is -60.
     */
    private int startY(World w) { return Math.max(w.getMinHeight() + 4, plugin.getConfig().getInt("onlyup.start_y", 64)); }

    /** Шаг 1: арена, сброс игрока и меню выбора кита (строит игрок сам). */
    public void join(Player p) {
        // Step one only: the player is reset and parked in selecting; the run itself starts in
        // startRun once a kit is clicked.
        if (p == null) return;
        World w = world();
        if (w == null) { p.sendMessage("§cРежим «Только вверх» не настроен. Админ: §e/dc world set <мир> onlyup"); return; }
        // A player who is already choosing or already running is refused, so a second join cannot
        // reset them mid-run.
        if (runs.containsKey(p.getUniqueId()) || selecting.contains(p.getUniqueId())) {
            p.sendMessage("§eТы уже в режиме «Только вверх».");
            return;
        }
        // Всегда ночь.
        forceNight(w);
        // ensureArena builds the floor only on first use and always returns the same spot above
        // its centre.
        Location start = ensureArena(w);
        // Снимаем эффекты, восстанавливаем здоровье и голод, чистим инвентарь.
        for (PotionEffect ef : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(ef.getType());
        p.setGameMode(GameMode.SURVIVAL);
        p.setFireTicks(0); p.setFoodLevel(20); p.setSaturation(20f);
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) {}
        // Stays invulnerable while choosing; startRun clears this, and onQuit clears it if the
        // player leaves from the menu.
        p.setInvulnerable(true); // до выбора кита
        p.teleport(start);
        // Added before the menu opens, so the close handler sees the player as still choosing and
        // reopens the menu.
        selecting.add(p.getUniqueId());
        openKitMenu(p);
        p.sendMessage("§a§lТОЛЬКО ВВЕРХ §7— выбери кит, затем строй башню вверх!");
    }

    /** Вход с уже выбранным китом: сразу на арену и старт, без меню выбора. */
    public void enterFromWait(Player p, KitManager.Kit kit) {
        // A null kit falls back to FIGHTER.
        if (p == null) return;
        if (kit == null) kit = KitManager.Kit.FIGHTER;
        World w = world();
        if (w == null) { p.sendMessage("§cРежим «Только вверх» не настроен. Админ: §e/dc world set <мир> onlyup"); return; }
        // Only an active run blocks entry here; a player still in selecting is taken straight into
        // a run.
        if (runs.containsKey(p.getUniqueId())) return;
        forceNight(w);
        Location start = ensureArena(w);
        for (PotionEffect ef : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(ef.getType());
        p.setGameMode(GameMode.SURVIVAL);
        p.setFireTicks(0); p.setFoodLevel(20); p.setSaturation(20f);
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) {}
        p.setInvulnerable(false);
        p.teleport(start);
        // startRun proceeds only for players in selecting, so the player has to be added first
        // even though no menu is shown.
        selecting.add(p.getUniqueId());
        startRun(p, kit); // кит + доски + таймер + бар (мгновенно, без меню)
        p.sendMessage("§a§lТОЛЬКО ВВЕРХ §7— строй башню вверх и держись!");
    }

    /** Меню 6×9 выбора кита (слот → кит). Оформление по всему периметру. */
    public void openKitMenu(Player p) {
        // A 54-slot chest: rows 0 and 5 and columns 0 and 8 form the frame, and kits sit in the
        // inner slots.
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_GREEN + KIT_MENU_TITLE);
        ItemStack frame = simpleItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 9; i++) { inv.setItem(i, frame); inv.setItem(45 + i, frame); }
        // Side columns of rows 1 to 4; for r = 1 these are slots 9 and 17.
        for (int r = 1; r < 5; r++) { inv.setItem(r * 9, frame); inv.setItem(r * 9 + 8, frame); }
        // Overwrites the frame pane in slot 4 with the info ladder.
        inv.setItem(4, simpleItem(Material.LADDER, ChatColor.GREEN + "Выбери кит",
                ChatColor.GRAY + "Строй дубовую башню вверх.",
                ChatColor.GRAY + "Зомби лезут к тебе и ломают дуб."));
        // Bounded by both lists, so extra kits or extra slots are ignored; 18 kits currently fill
        // all 18 slots.
        for (int i = 0; i < KIT_ORDER.size() && i < KIT_SLOTS.length; i++) {
            KitManager.Kit kit = KIT_ORDER.get(i);
            // Uses the enum name when the kit manager is missing.
            String name = ChatColor.AQUA + (plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name());
            inv.setItem(KIT_SLOTS[i], simpleItem(KitMenu.iconForKit(kit), name, ChatColor.GRAY + "Нажми, чтобы выбрать"));
        }
        p.openInventory(inv);
    }

    /**
     * Linear lookup: frame slots, the info slot and raw slots of the player's own inventory all
     * return null.
     */
    private KitManager.Kit kitBySlot(int slot) {
        for (int i = 0; i < KIT_SLOTS.length && i < KIT_ORDER.size(); i++) {
            if (KIT_SLOTS[i] == slot) return KIT_ORDER.get(i);
        }
        return null;
    }

    // ===== выбор кита =====
    @EventHandler
    public void onKitMenuClick(InventoryClickEvent e) {
        if (e.getView().getTitle() == null) return;
        if (!KIT_MENU_TITLE.equalsIgnoreCase(ChatColor.stripColor(e.getView().getTitle()))) return;
        // Every click in this view is cancelled, including clicks in the player's inventory part,
        // so no item can be taken or moved.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Raw slots 0–53 are the menu; higher numbers belong to the player's inventory and never
        // match a kit slot.
        KitManager.Kit chosen = kitBySlot(e.getRawSlot());
        if (chosen == null) return;
        // startRun ignores players no longer in selecting, so repeated clicks after a kit is
        // chosen do nothing.
        startRun(p, chosen);
    }

    @EventHandler
    public void onKitMenuClose(InventoryCloseEvent e) {
        if (e.getView().getTitle() == null) return;
        if (!KIT_MENU_TITLE.equalsIgnoreCase(ChatColor.stripColor(e.getView().getTitle()))) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        // Если закрыл меню, не выбрав кит (а ещё ждёт выбора) — переоткрываем через 3 тика.
        if (!selecting.contains(p.getUniqueId())) return;
        // Reopening waits 3 ticks so the new menu opens after the current close has finished; the
        // check is repeated because the player may have chosen, quit or been reset by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && selecting.contains(p.getUniqueId())) openKitMenu(p);
        }, 3L);
    }

    /** Шаг 2: после выбора кита — выдать кит + стартовые доски/меч, запустить таймер и бар высоты. */
    private void startRun(Player p, KitManager.Kit kit) {
        // Removing from selecting is the guard that lets each selection start at most one run.
        if (!selecting.remove(p.getUniqueId())) return;
        World w = world();
        if (w == null) { p.sendMessage("§cМир режима недоступен."); return; }
        // By now the player is out of selecting, so the close event raised here does not reopen
        // the menu.
        p.closeInventory();
        p.setInvulnerable(false); // теперь можно получать урон (зомби)
        Run r = new Run();

        // Кит
        if (plugin.kit() != null) plugin.kit().giveKit(p, kit);
        // Стартовые средства: дубовые доски + каменный меч.
        int startOak = Math.max(1, plugin.getConfig().getInt("onlyup.start_oak", 64));
        p.getInventory().addItem(new ItemStack(Material.OAK_PLANKS, startOak));
        p.getInventory().addItem(new ItemStack(Material.STONE_SWORD));
        try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) {}
        p.setFoodLevel(20);

        r.startMs = System.currentTimeMillis();
        // Same level as the arena floor, so a player standing on the floor (block Y = startY + 1)
        // has height 1.
        r.startY = startY(w);
        r.maxHeight = 0;
        r.bar = Bukkit.createBossBar(ChatColor.YELLOW + "Только вверх", BarColor.GREEN, BarStyle.SOLID);
        r.bar.setProgress(0.0);
        r.bar.addPlayer(p);
        // Registered last; from here on tick tracks height and maybeSpawn counts this run's time.
        runs.put(p.getUniqueId(), r);

        // Only announced here; maybeSpawn is what holds back zombies for this many seconds.
        int grace = Math.max(0, plugin.getConfig().getInt("onlyup.grace_seconds", 10));
        p.sendTitle("§a§lСТРОЙ ВВЕРХ!", "§7Кит: " + (plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name()), 0, 40, 12);
        p.sendMessage("§eФора §a" + grace + "с §e— успей начать стройку, потом полезут зомби!");
        p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.6f, 1.3f);
    }

    // ===== геометрия =====

    /** Вечная ночь в мире забега. */
    private void forceNight(World w) {
        // Any failure in changing rules or time is swallowed, so joining goes on in the current
        // weather and time.
        try {
            w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            w.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
            w.setGameRule(GameRule.DO_MOB_SPAWNING, false);
            w.setStorm(false);
            // tick resets the time to this value whenever it drifts outside 13000–23000.
            w.setTime(18000L); // полночь
        } catch (Throwable ignored) {}
    }

    /** Пол-арена 15x15 с бортиком и фонарями в углах. Возвращает точку игрока (над полом). */
    private Location ensureArena(World w) {
        // The arena is centred on the world spawn's X/Z at startY, the same centre maybeSpawn
        // uses.
        Location c = w.getSpawnLocation().clone();
        int cx = c.getBlockX(), cz = c.getBlockZ();
        int baseY = startY(w);
        int half = 7; // пол 15x15
        // строим только если пол ещё не стоит
        if (w.getBlockAt(cx, baseY, cz).getType() == Material.AIR) {
            for (int x = -half; x <= half; x++) {
                for (int z = -half; z <= half; z++) {
                    // With half = 7, any cell with |x| = 7 or |z| = 7 is rim, which gets stone
                    // bricks plus a wall block above.
                    boolean edge = Math.abs(x) == half || Math.abs(z) == half;
                    w.getBlockAt(cx + x, baseY, cz + z).setType(edge ? Material.STONE_BRICKS : Material.SMOOTH_STONE, false);
                    if (edge) w.getBlockAt(cx + x, baseY + 1, cz + z).setType(Material.STONE_BRICK_WALL, false);
                }
            }
            // заборы с фонарями в 4 углах внутри бортика
            int[] s = {-half + 1, half - 1};
            for (int sx : s) for (int sz : s) {
                w.getBlockAt(cx + sx, baseY + 1, cz + sz).setType(Material.OAK_FENCE, false);
                w.getBlockAt(cx + sx, baseY + 2, cz + sz).setType(Material.LANTERN, false);
            }
        }
        // Centre of the block above the floor, so the player stands at X/Z .5.
        return new Location(w, cx + 0.5, baseY + 1, cz + 0.5);
    }

    // ===== конец забега / возврат =====

    private void enterSpectator(Player p, String reason) {
        if (p == null) return;
        selecting.remove(p.getUniqueId());
        Run r = runs.remove(p.getUniqueId());
        if (r != null && r.bar != null) r.bar.removeAll();

        try {
            p.setInvulnerable(false);
            for (PotionEffect ef : new ArrayList<>(p.getActivePotionEffects())) {
                p.removePotionEffect(ef.getType());
            }
            p.setFireTicks(0); p.setFoodLevel(20);
            try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}

        if (r != null) {
            // Whole seconds, rounded down by integer division.
            long secs = (System.currentTimeMillis() - r.startMs) / 1000L;
            if (reason != null) p.sendMessage(reason);
            p.sendTitle("§cТы выбыл", "§7Высота: §a" + r.maxHeight + " §7| Время: §b" + secs + "с", 0, 60, 20);
            p.sendMessage("§6Только вверх — твой итог: §eвысота " + r.maxHeight + "§6, время §b" + secs + "с");
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
        }

        // runs already excludes this player, so non-empty means someone else is still climbing.
        if (!runs.isEmpty()) {
            // Есть живые раннеры — оставляем режим наблюдателя до конца забега.
            p.getInventory().clear();
            p.getInventory().setArmorContents(null);
            p.setGameMode(GameMode.SPECTATOR);
            spectators.add(p.getUniqueId());
            // Teleports to the first online runner found, if any.
            Player alive = anyRunPlayer();
            if (alive != null) p.teleport(alive.getLocation());
            p.sendMessage("§7Ты в режиме наблюдателя — дождись окончания забега остальных.");
        } else {
            // Последний выбыл — забег окончен: возвращаем в лобби сразу.
            spectators.add(p.getUniqueId());
            concludeSession();
        }
    }

    /**
     * Returns the first online runner in hash order, or null if none is online.
     */
    private Player anyRunPlayer() {
        for (UUID id : runs.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) return p;
        }
        return null;
    }

    /** Все раннеры закончили — всех наблюдателей в лобби, мир чистим. */
    private void concludeSession() {
        // Works on a copy of the set; offline spectators are skipped but still removed by the
        // clear that follows.
        for (UUID id : new ArrayList<>(spectators)) {
            Player sp = Bukkit.getPlayer(id);
            if (sp != null) resetAndLobby(sp);
        }
        spectators.clear();
        cleanupWorld();
    }

    /** Вызывать после выхода из runs/selecting: если все закончили — завершаем сессию. */
    private void concludeIfNoRuns() {
        // A player still choosing a kit keeps the session open, even with no runs left.
        if (runs.isEmpty() && selecting.isEmpty()) {
            if (!spectators.isEmpty()) concludeSession(); else cleanupWorld();
        }
    }

    /**
     * Restores the player to survival with empty inventory and full health, then hands them to the
     * lobby flow and the mana and nanorobot resets; each outside call is wrapped so one failure
     * does not stop the rest.
     */
    private void resetAndLobby(Player p) {
        if (p == null) return;
        try {
            p.setInvulnerable(false);
            p.setGameMode(GameMode.SURVIVAL);
            for (PotionEffect ef : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(ef.getType());
            p.getInventory().clear();
            p.getInventory().setArmorContents(null);
            p.setFireTicks(0); p.setFoodLevel(20);
            try { p.setHealth(p.getMaxHealth()); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        if (plugin.lobbyFlow() != null) plugin.lobbyFlow().sendToLobby(p);
        try { if (plugin.mana() != null) plugin.mana().applyCarryoverOnLobbyReturn(p); } catch (Throwable ignored) {}
        try { if (plugin.nanorobot() != null) plugin.nanorobot().resetPlayerForMatch(p.getUniqueId()); } catch (Throwable ignored) {}
    }

    /**
     * Removes marked zombies from the mode world, then clears only the scaffold spots still made
     * of spruce planks, and resets both tracking collections.
     */
    private void cleanupWorld() {
        World w = world();
        if (w != null) {
            for (Entity e : w.getEntities()) if (isOnlyUpZombie(e)) e.remove();
        }
        for (Location loc : new ArrayList<>(scaffold)) {
            Block b = loc.getBlock();
            if (b.getType() == ZOMBIE_BLOCK) b.setType(Material.AIR, false);
        }
        scaffold.clear();
        zombieCd.clear();
    }

    // ===== тик и спавн =====

    public void tick() {
        // With no one in any state there is nothing to do, and the world lookup is skipped.
        if (runs.isEmpty() && selecting.isEmpty() && spectators.isEmpty()) return;
        World w = world();
        // If the mode's world is gone, spectators go to the lobby and all state is reset. Runners
        // are dropped with their height bars removed; selecting players are simply dropped.
        if (w == null) {
            for (UUID id : new ArrayList<>(spectators)) { Player sp = Bukkit.getPlayer(id); if (sp != null) resetAndLobby(sp); }
            for (Run r : runs.values()) if (r.bar != null) r.bar.removeAll();
            runs.clear(); selecting.clear(); spectators.clear();
            return;
        }
        // Держим ночь.
        if (w.getTime() < 13000L || w.getTime() > 23000L) w.setTime(18000L);

        // Spawning runs before the height updates in the same tick.
        maybeSpawn(w);

        long now = System.currentTimeMillis();
        // Loops over a copy of the keys because enterSpectator removes entries from runs during
        // the loop.
        for (UUID id : new ArrayList<>(runs.keySet())) {
            Player p = Bukkit.getPlayer(id);
            // An offline runner is dropped with their bar removed, but is neither made a spectator
            // nor sent to the lobby.
            if (p == null || !p.isOnline()) {
                Run offlineRun = runs.remove(id);
                if (offlineRun != null && offlineRun.bar != null) offlineRun.bar.removeAll();
                continue;
            }
            // A runner in another world keeps their run, but their height, bar and fall check are
            // not updated.
            if (p.getWorld() != w) continue;
            Run r = runs.get(id);
            // h can be negative below the floor; the bar shows it clamped at 0, while maxHeight
            // only grows.
            int h = p.getLocation().getBlockY() - r.startY;
            if (h > r.maxHeight) r.maxHeight = h;
            long secs = (now - r.startMs) / 1000L;
            if (r.bar != null) {
                r.bar.setTitle("§eВысота: §a" + Math.max(0, h)
                        + "  §7| §eРекорд: §a" + r.maxHeight
                        + "  §7| §eВремя: §b" + secs + "с");
                // The bar fills once per 50 blocks: h = 73 gives 23 / 50 = 0.46, and h = 100 gives
                // 0.
                r.bar.setProgress(Math.max(0.0, Math.min(1.0, (Math.max(0, h) % 50) / 50.0)));
            }
            // упал ниже стартовой площадки → выбыл (к наблюдателям)
            if (p.getLocation().getY() < r.startY - 6) {
                enterSpectator(p, "§cТы сорвался вниз!");
            }
        }
        // Closes the session if this tick's falls or drops left no runs and no one choosing.
        concludeIfNoRuns();
    }

    /** Спавн зомби вокруг центра арены: размер пачки растёт со временем. */
    private void maybeSpawn(World w) {
        // Grace is measured from the longest-running run, so a later joiner does not push back the
        // zombies.
        if (runs.isEmpty()) return;
        int grace = Math.max(0, plugin.getConfig().getInt("onlyup.grace_seconds", 10));
        long maxSecs = 0;
        for (Run r : runs.values()) maxSecs = Math.max(maxSecs, (System.currentTimeMillis() - r.startMs) / 1000L);
        if (maxSecs < grace) return; // фора для стройки

        spawnCounter++;
        int spawnPeriod = Math.max(1, plugin.getConfig().getInt("onlyup.spawn_period", 4));
        // Only every spawn_period-th post-grace call may spawn; a value of zero or less is treated
        // as 1.
        if (spawnCounter % spawnPeriod != 0) return;
        int alive = 0;
        for (Entity e : w.getEntities()) if (isOnlyUpZombie(e)) alive++;
        // onlyup.max_zombies is clamped to at least 4, and live marked zombies in the world are
        // counted against it.
        int cap = Math.max(4, plugin.getConfig().getInt("onlyup.max_zombies", 40));
        if (alive >= cap) return;

        // каждые 45с после форы пачка больше на одного зомби (от 1 до 5).
        long effSecs = maxSecs - grace;
        // One extra zombie per 45 seconds after grace, capped at 5: grace 10 and maxSecs 100 give
        // effSecs 90 and a batch of 1 + 2 = 3.
        int batch = (int) Math.min(5, 1 + effSecs / 45);
        Location c = w.getSpawnLocation();
        int cx = c.getBlockX(), cz = c.getBlockZ();
        // One block above the floor, the level a player stands on.
        int baseY = startY(w) + 1;
        // Offsets run from -6 to 6, which keeps spawns inside the rim at 7.
        int half = 6;
        // alive grows with each spawn, so a batch stops early once the cap is reached.
        for (int i = 0; i < batch && alive < cap; i++, alive++) {
            int sx = cx + (int) Math.round((Math.random() * 2 - 1) * half);
            int sz = cz + (int) Math.round((Math.random() * 2 - 1) * half);
            spawnClimber(w, new Location(w, sx + 0.5, baseY, sz + 0.5));
        }
    }

    /** Не твёрдый ли блок (воздух, вода, трава и т.п.). */
    private boolean isPassable(Block b) {
        // Treats every non-solid material as open, so scaffold can be placed into water or plants
        // as well as air.
        Material m = b.getType();
        return m == Material.AIR || !m.isSolid();
    }

    /** Безопасный lookup атрибута по ключам (разные версии Bukkit по-разному называют). */
    private Attribute attr(String... keys) {
        // Tries each key in turn in the attribute registry, skipping any lookup that throws;
        // returns null if none matches.
        for (String k : keys) {
            try {
                var a = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(k));
                if (a != null) return a;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private void spawnClimber(World w, Location loc) {
        // Damage and health come from config, each clamped to at least 1.0.
        double dmg = Math.max(1.0, plugin.getConfig().getDouble("onlyup.zombie_damage", 3.0));
        double hp = Math.max(1.0, plugin.getConfig().getDouble("onlyup.zombie_hp", 8.0));
        spawning = true;
        try {
        // The consumer runs before the zombie is added to the world, so the marker and stats are
        // already set when other spawn listeners see it.
        w.spawn(loc, Zombie.class, z -> {
            z.getPersistentDataContainer().set(zombieKey, PersistentDataType.BYTE, (byte) 1);
            z.setCanPickupItems(false);
            z.setShouldBurnInDay(false);
            z.setAdult();
            // Hour-long Speed I, marked ambient with no particles and no icon.
            z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 3600, 0, true, false, false));
            // урон/здоровье — через безопасный lookup (не падает, если имя атрибута другое)
            var ad = z.getAttribute(attr("attack_damage", "generic.attack_damage"));
            if (ad != null) ad.setBaseValue(dmg);
            var mh = z.getAttribute(attr("max_health", "generic.max_health"));
            // Health is set only after the maximum is raised or lowered to hp, so the zombie
            // starts at full configured health.
            if (mh != null) { mh.setBaseValue(hp); z.setHealth(hp); }
        });
        } catch (Throwable ignored) {
        } finally {
            spawning = false;
        }
    }

    /** Кастомный ИИ: лезть к игроку по X/Z, ломать мешающее, строить пол под ногами. */
    private void driveZombie(Zombie z, World w) {
        // Only runners within 48 blocks horizontally are targets; without one the zombie loses
        // levitation and stays idle this call.
        Player target = nearestRunPlayer(z, w);
        if (target == null) {
            z.removePotionEffect(PotionEffectType.LEVITATION);
            return;
        }
        z.setTarget(target);

        Location zl = z.getLocation();
        Location tl = target.getLocation();
        double dx = tl.getX() - zl.getX(), dz = tl.getZ() - zl.getZ(), dy = tl.getY() - zl.getY();
        double horiz = Math.sqrt(dx * dx + dz * dz);

        long now = System.currentTimeMillis();
        // onlyup.block_break_cooldown_ms is clamped to at least 200 ms; with a zombie driven every
        // 2 ticks this caps how often it breaks blocks.
        long breakCd = Math.max(200, plugin.getConfig().getLong("onlyup.block_break_cooldown_ms", 1500));
        long lastBreak = zombieCd.getOrDefault(z.getUniqueId(), 0L);

        // Действия «ломание блока» — с cd.
        if (now - lastBreak >= breakCd) {
            // The cooldown starts only when a block was actually broken, so a zombie with nothing
            // to break tries again on the next call.
            if (breakBlocking(z)) zombieCd.put(z.getUniqueId(), now);
        }

        // Three branches: far horizontally (more than 1.6) walks; close but with the player over
        // 1.5 blocks higher climbs; otherwise it nudges closer on the level.
        if (horiz > 1.6) {
            z.removePotionEffect(PotionEffectType.LEVITATION);
            // Sets horizontal speed to 0.21 blocks per tick toward the target while keeping the
            // current vertical speed.
            Vector dir = new Vector(dx, 0, dz).normalize().multiply(0.21);
            Vector v = z.getVelocity();
            v.setX(dir.getX());
            v.setZ(dir.getZ());
            // если впереди твёрдый или ломаемый блок — прыжок «на ступеньку»
            if (z.isOnGround()) {
                // Probes the block 0.9 blocks ahead along the direction to the target.
                Block front = zl.clone().add(new Vector(dx, 0, dz).normalize().multiply(0.9)).getBlock();
                // An upward speed of 0.42 lifts the zombie about one block, enough to step onto
                // the block ahead.
                if (front.getType().isSolid() || isBreakableForZombie(front.getType())) v.setY(0.42);
            }
            z.setVelocity(v);
        } else if (dy > 1.5) {
            // подняться к игроку: левитация + ставить еловые доски под собой
            z.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 14, 1, true, false, false));
            Block under = w.getBlockAt(zl.getBlockX(), zl.getBlockY() - 1, zl.getBlockZ());
            // Places spruce only into a non-solid block and records it in scaffold for later
            // cleanup.
            if (isPassable(under)) { under.setType(ZOMBIE_BLOCK, false); scaffold.add(under.getLocation()); }
            // сломать перекрывающие доски прямо над головой (если ещё есть)
            Block head = w.getBlockAt(zl.getBlockX(), zl.getBlockY() + 2, zl.getBlockZ());
            // Clears breakable wood two blocks above the feet at once, outside the break cooldown,
            // so the rising zombie is not blocked.
            if (isBreakableForZombie(head.getType())) head.setType(Material.AIR, false);
            Vector v = z.getVelocity();
            // Horizontal drift is cut to 40% so the zombie stays over its own column while rising.
            v.setX(v.getX() * 0.4);
            v.setZ(v.getZ() * 0.4);
            z.setVelocity(v);
        } else {
            z.removePotionEffect(PotionEffectType.LEVITATION);
            // Within 0.8 blocks horizontally the zombie is no longer pushed.
            if (horiz > 0.8) {
                Vector dir = new Vector(dx, 0, dz).normalize().multiply(0.20);
                Vector v = z.getVelocity();
                v.setX(dir.getX());
                v.setZ(dir.getZ());
                z.setVelocity(v);
            }
        }
    }

    /**
     * Picks the runner nearest on X/Z only, ignoring height, within 48 blocks; spectator-mode
     * players are skipped.
     */
    private Player nearestRunPlayer(Zombie z, World w) {
        Player best = null;
        double bestSq = 48.0 * 48.0;
        for (UUID id : runs.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline() || p.getWorld() != w) continue;
            if (p.getGameMode() == GameMode.SPECTATOR) continue;
            double dx = p.getLocation().getX() - z.getLocation().getX();
            double dz = p.getLocation().getZ() - z.getLocation().getZ();
            double d = dx * dx + dz * dz;
            // Uses <=, so a runner exactly 48 blocks away still counts, and on equal distance the
            // one met later wins.
            if (d <= bestSq) { bestSq = d; best = p; }
        }
        return best;
    }

    /** Сломать один деревянный блок над головой или вокруг на уровне корпуса. */
    private boolean breakBlocking(Zombie z) {
        Location base = z.getLocation();
        int[][] offs = {{0, 2, 0}, {0, 1, 0}, {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1}};
        for (int[] o : offs) {
            Block b = base.clone().add(o[0], o[1], o[2]).getBlock();
            if (isBreakableForZombie(b.getType())) {
                Location fx = b.getLocation().clone().add(0.5, 0.5, 0.5);
                b.getWorld().spawnParticle(Particle.BLOCK, fx, 12, 0.3, 0.3, 0.3, 0, b.getBlockData());
                b.getWorld().playSound(fx, Sound.BLOCK_WOOD_BREAK, 0.8f, 1.0f);
                b.setType(Material.AIR, false);
                scaffold.remove(b.getLocation());
                return true;
            }
        }
        return false;
    }

    // ===== публичные =====

    public boolean isInRun(UUID id) { return runs.containsKey(id); }
    public boolean isSelecting(UUID id) { return selecting.contains(id); }
    public boolean isSpectating(UUID id) { return spectators.contains(id); }

    /** HUD: {высота, рекорд, секунды} или null, если не в забеге. */
    public int[] getHud(UUID id) {
        Run r = runs.get(id);
        if (r == null) return null;
        Player p = Bukkit.getPlayer(id);
        int h = 0;
        if (p != null) h = Math.max(0, p.getLocation().getBlockY() - r.startY);
        int secs = (int) ((System.currentTimeMillis() - r.startMs) / 1000L);
        return new int[]{h, r.maxHeight, secs};
    }

    // ===== события =====

    @EventHandler
    public void onSpawnCombust(EntityCombustEvent e)
    {
        // Зомби «Только вверх» не горят.
        if (isOnlyUpZombie(e.getEntity())) e.setCancelled(true);
    }

    @EventHandler
    public void onZombieDeath(EntityDeathEvent e) {
        if (!isOnlyUpZombie(e.getEntity())) return;
        // Clears this zombie's break cooldown entry.
        zombieCd.remove(e.getEntity().getUniqueId());
        // без дропа и опыта
        e.getDrops().clear();
        e.setDroppedExp(0);
        Player killer = e.getEntity().getKiller();
        // Only a killer who is in an active run gets planks; onlyup.oak_per_kill is at least 1.
        if (killer != null && isInRun(killer.getUniqueId())) {
            // Убийце из забега — дубовые доски.
            int oak = Math.max(1, plugin.getConfig().getInt("onlyup.oak_per_kill", 3));
            killer.getInventory().addItem(new ItemStack(Material.OAK_PLANKS, oak));
        }
    }

    /**
     * Runs at HIGH priority and only for hits that are still uncancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onZombieHit(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        if (!isInRun(victim.getUniqueId())) return;
        if (!isOnlyUpZombie(e.getDamager())) return;
        double dmg = Math.max(1.0, plugin.getConfig().getDouble("onlyup.zombie_damage", 3.0));
        // Raises damage to the configured minimum but never lowers a stronger hit.
        if (e.getDamage() < dmg) e.setDamage(dmg);
    }

    /**
     * Runs at HIGHEST priority, so it sees the damage after lower-priority listeners have changed
     * it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethal(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player victim)) return;
        if (!isInRun(victim.getUniqueId())) return;
        // Final damage includes armour and effects; a hit that would leave exactly 0 health counts
        // as lethal.
        if (victim.getHealth() - e.getFinalDamage() > 0) return; // не смертельно — обычная механика
        // Смертельно: игрок выбывает в режим наблюдателя.
        e.setCancelled(true);
        enterSpectator(victim, "§cТебя одолели зомби!");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // A quitting player leaves every state. If that ends the last run, the session is closed.
        // A player still in the kit menu also drops the invulnerability set in join.
        if (selecting.remove(id)) e.getPlayer().setInvulnerable(false);
        spectators.remove(id);
        Run r = runs.remove(id);
        if (r != null && r.bar != null) r.bar.removeAll();
        // Closes the session if this quit left no runs and no one choosing.
        concludeIfNoRuns();
    }

    // ===== мелочи =====

    private ItemStack simpleItem(Material mat, String name, String... lore) {
        // Display name is always set when the item has meta; lore only when at least one line is
        // given.
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name);
            if (lore != null && lore.length > 0) im.setLore(Arrays.asList(lore));
            it.setItemMeta(im);
        }
        return it;
    }

    /** Запись датапака высокого измерения в папку первого мира; при ошибке — предупреждение в лог. */
    private void ensureDatapack() {
        try {
            if (Bukkit.getWorlds().isEmpty()) return;
            File worldFolder = Bukkit.getWorlds().get(0).getWorldFolder();
            File dpRoot = new File(worldFolder, "datapacks/deadcycle_onlyup");
            File dimType = new File(dpRoot, "data/deadcycle/dimension_type");
            File dim = new File(dpRoot, "data/deadcycle/dimension");
            // mkdirs creates any missing parent folders; its result is not checked, and a failed
            // write lands in the warning branch.
            dimType.mkdirs();
            dim.mkdirs();
            write(new File(dpRoot, "pack.mcmeta"),
                    "{\"pack\":{\"description\":\"DeadCycle Only Up tall dimension\","
                            + "\"pack_format\":81,\"min_format\":[1,0],\"max_format\":[99,99]}}");
            // Dimension type with height and logical height 2032 starting at Y 0.
            write(new File(dimType, "onlyup.json"),
                    "{\"ultrawarm\":false,\"natural\":true,\"coordinate_scale\":1.0,"
                            + "\"has_skylight\":true,\"has_ceiling\":false,\"ambient_light\":0.0,"
                            + "\"monster_spawn_light_level\":7,\"monster_spawn_block_light_limit\":0,"
                            + "\"piglin_safe\":false,\"bed_works\":true,\"respawn_anchor_works\":false,"
                            + "\"has_raids\":false,"
                            + "\"logical_height\":2032,\"min_y\":0,\"height\":2032,"
                            + "\"infiniburn\":\"#minecraft:infiniburn_overworld\","
                            + "\"effects\":\"minecraft:overworld\"}");
            // Flat generator with one air layer and no lakes, features or structures, so the
            // dimension is empty.
            write(new File(dim, "onlyup.json"),
                    "{\"type\":\"deadcycle:onlyup\",\"generator\":{\"type\":\"minecraft:flat\","
                            + "\"settings\":{\"biome\":\"minecraft:plains\",\"lakes\":false,"
                            + "\"features\":false,"
                            + "\"layers\":[{\"block\":\"minecraft:air\",\"height\":1}],"
                            + "\"structure_overrides\":[]}}}");
            plugin.getLogger().info("[OnlyUp] Датапак высокого измерения записан. Нужен рестарт сервера, затем /dc world set <deadcycle:onlyup> onlyup (или используй фолбэк-мир).");
        } catch (Throwable t) {
            plugin.getLogger().warning("[OnlyUp] Не удалось записать датапак: " + t.getMessage());
        }
    }

    /**
     * Each write replaces the file's contents as UTF-8, and try-with-resources closes the writer
     * even on failure.
     */
    private void write(File f, String content) throws IOException {
        try (FileWriter fw = new FileWriter(f, StandardCharsets.UTF_8)) { fw.write(content); }
    }
}
