/*
 * A BossDuelContext holds the shared duel state; the helper services read it, and the fight loop
 * reads and writes the mode flags here through getter and setter lambdas. Each end path goes
 * through finishDuel. It hands every task handle to BossDuelPlayerEventService.endDuel along with
 * clean-up callbacks, then clears the boss bar and exit passes. Other code calls
 * registerSkillUsage, which queues counted skill uses; a two-tick task drains that queue. Player
 * events are forwarded to the player-event service, while the boss's own death is handled here.
 */
package me.prinolia.deadcycle.boss;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Дуэль с боссом: на каждую N-ю ночь один игрок игрового мира уходит на арену против босса.
 * INIT (арена, игрок и босс на местах) → FREEZE (отсчёт, игрок стоит) → FIGHT (задачи боя,
 * босс-бар, подмога) → END (через BossDuelPlayerEventService.endDuel). Босс учится на повторяемых
 * навыках игрока и отвечает на них уклонением или отскоком.
 */
public class BossDuelManager implements Listener {

    public enum Stage { NONE, INIT, FREEZE, FIGHT, END }

    /**
     * One counted skill use, queued until the next adaptation check decides whether to counter it.
     */
    private record SkillUse(UUID playerUuid, String skillId) { }

    private final DeadCyclePlugin plugin;
    /** Package-private so a test in this package can seed the counter rolls. */
    final Random rng = new Random();
    private final NamespacedKey bossMarkKey;
    /**
     * Read once at construction, so changing boss_duel.radius needs a restart. A configured value
     * of 4 becomes 6.
     */
    private final int duelRadius;

    /**
     * Built before the services, which capture this instance so they all see the same state.
     */
    private final BossDuelContext context = new BossDuelContext();
    private final BossDuelAssistService assistService;
    private final BossDuelTargetingService targetingService;
    private final BossDuelNarrationService narrationService;
    private final BossDuelArenaService arenaService = new BossDuelArenaService();
    private final BossDuelUnarmedComboService unarmedComboService;
    private final BossDuelFightLoopService fightLoop;
    private final BossDuelMovementService movementService;
    private final BossDuelPlayerEventService playerEventService;

    /**
     * Owned here but passed to BossDuelPlayerEventService, which does the reading and writing.
     */
    private final Map<UUID, Long> warnCooldown = new HashMap<>();
    /**
     * Holds UUIDs that may make exactly one teleport out of the arena; cleared by finishDuel.
     */
    private final Set<UUID> arenaExitPasses = new HashSet<>();
    /** Counted uses of each tracked skill, oldest first; kept across duels unless cleared by the end. */
    private final Map<String, Deque<Long>> skillUses = new HashMap<>();
    /**
     * Filled by registerSkillUsage and drained every two ticks by runAdaptationCheck.
     */
    private final Deque<SkillUse> pendingCounters = new ArrayDeque<>();

    /**
     * Handles are kept so finishDuel can cancel them; each is set back to null afterwards.
     */
    private BukkitTask freezeTask;
    private BukkitTask lookTask;
    private BukkitTask barrierTask;
    private BukkitTask targetTask;
    private BukkitTask mobilityTask;
    private BukkitTask bossClampTask;
    private BukkitTask zombieCleanerTask;
    private BukkitTask phaseTask;
    private BukkitTask regenTask;
    private BukkitTask bossBarTask;
    private BukkitTask helpItemTask;
    private BukkitTask adaptationTask;
    private BossBar bossBar;

    /**
     * Fight-loop state, reached by the services through lambdas and zeroed by resetCombatModeFlags
     * at the end.
     */
    private boolean dashPreparing;
    private long nextDashAt;
    private boolean interestMode;
    private boolean seriousMode;
    private boolean rageMode;
    private boolean helpItemGiven;

    public BossDuelManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.bossMarkKey = new NamespacedKey(plugin, "boss_mark");
        this.duelRadius = Math.max(6, plugin.getConfig().getInt("boss_duel.radius", 20));
        this.assistService = new BossDuelAssistService(plugin, context, duelRadius);
        // The services get method references rather than Player objects, so each call looks the
        // player up again by UUID.
        this.targetingService = new BossDuelTargetingService(context, this::duelPlayer, this::allyPlayer);
        this.narrationService = new BossDuelNarrationService(this::duelPlayer, this::allyPlayer);
        this.unarmedComboService = new BossDuelUnarmedComboService(plugin, context);
        this.fightLoop = new BossDuelFightLoopService(plugin, context, duelRadius);
        this.movementService = new BossDuelMovementService(rng, context, duelRadius,
                () -> plugin.getConfig().getDouble("boss_duel.dodge_slide_min", 0.7),
                () -> plugin.getConfig().getDouble("boss_duel.dodge_slide_max", 1.1),
                () -> plugin.getConfig().getDouble("boss_duel.backstep_slide_min", 0.6),
                () -> plugin.getConfig().getDouble("boss_duel.backstep_slide_max", 0.9));
        // endWithBossWin is passed in so the event service can end the duel as a loss, for example
        // on quit.
        this.playerEventService = new BossDuelPlayerEventService(plugin, context, assistService, targetingService,
                narrationService, arenaService, duelRadius, warnCooldown, this::isDuelPlayer, this::duelPlayer,
                this::allyPlayer, this::endWithBossWin);
    }

    public boolean isDuelActive() {
        return context.isActive();
    }

    /** The main player or the ally of the running duel. */
    public boolean isDuelPlayer(UUID uuid) {
        // Checks both slots; a null UUID never matches.
        return uuid != null && (uuid.equals(context.getDuelPlayerUuid()) || uuid.equals(assistService.getAllyPlayerUuid()));
    }

    public NamespacedKey bossMarkKey() {
        return bossMarkKey;
    }

    /** Called by PhaseManager at each nightfall with the day number. */
    public void onNightfall(int day) {
        int every = Math.max(1, plugin.getConfig().getInt("boss_duel.every_days", 5));
        // With every 5, duels fall on days 5, 10, 15 and so on. Day 0 or below never starts one,
        // and no duel starts while another runs.
        if (day <= 0 || day % every != 0 || context.isActive()) return;
        List<Player> candidates = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
            // Without a lobby-flow manager every living, non-spectator online player is a
            // candidate.
            if (plugin.lobbyFlow() != null && !plugin.lobbyFlow().isGameWorld(p.getWorld())) continue;
            candidates.add(p);
        }
        if (candidates.isEmpty()) return;
        // Each candidate is equally likely.
        startDuel(candidates.get(rng.nextInt(candidates.size())), day);
    }

    // ── INIT ───────────────────────────────────────────────────────
    private void startDuel(Player main, int day) {
        World world = main.getWorld();
        // Арена — в стороне от базы (по умолчанию в 300 блоках от её центра или от спавна мира).
        Location base = plugin.base() != null ? plugin.base().getCenter() : null;
        // The base centre is used only when it is in the chosen player's world; otherwise the
        // world spawn is the anchor.
        Location anchor = base != null && base.getWorld() == world ? base : world.getSpawnLocation();
        int x = (int) Math.floor(plugin.getConfig().getDouble("boss_duel.arena.x", anchor.getX() + 300.0));
        int z = (int) Math.floor(plugin.getConfig().getDouble("boss_duel.arena.z", anchor.getZ()));
        // Anchor (100, 64, -40) with no arena config gives x 400 and z -40. The centre is then
        // (400.5, top + 1, -40.5), standing on the highest block, and the floor is built one below
        // it.
        Location center = new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5);

        context.setActive(true);
        context.setStage(Stage.INIT);
        context.setDuelDay(day);
        context.setDuelCenter(center);
        context.setDuelPlayerUuid(main.getUniqueId());
        arenaService.buildArena(center, duelRadius);

        // Player and boss stand 6 blocks either side of the centre along x, each facing the other.
        Location playerSpot = center.clone().add(-6.0, 0.0, 0.0).setDirection(new Vector(1, 0, 0));
        Location bossSpot = center.clone().add(6.0, 0.0, 0.0).setDirection(new Vector(-1, 0, 0));
        // Seeded with the start spot before the teleport, so the player event service already has
        // a value for it.
        context.setLastInsideLocation(playerSpot.clone());
        main.teleport(playerSpot);
        // Clears any momentum carried into the teleport.
        main.setVelocity(new Vector(0, 0, 0));
        // The consumer runs prepareBoss before the zombie is added to the world, so it never
        // appears unmarked or with default stats.
        Zombie boss = world.spawn(bossSpot, Zombie.class, this::prepareBoss);
        context.setBossUuid(boss.getUniqueId());

        main.sendMessage("§4§lНочь " + day + ": §cбосс вызывает тебя на дуэль!");
        startFreeze();
    }

    private void prepareBoss(Zombie z) {
        // This persistent mark identifies the boss to other code, which gets the key through
        // bossMarkKey().
        z.getPersistentDataContainer().set(bossMarkKey, PersistentDataType.BYTE, (byte) 1);
        z.setCustomName("§4§lБосс");
        z.setCustomNameVisible(true);
        // Clamped to at least 1. The health is set after the max-health attribute so it is not
        // capped at the zombie's default.
        double hp = Math.max(1.0, plugin.getConfig().getDouble("boss_duel.boss_hp", 300.0));
        setAttribute(z, Attribute.MAX_HEALTH, hp);
        z.setHealth(hp);
        setAttribute(z, Attribute.MOVEMENT_SPEED, 0.26);
        setAttribute(z, Attribute.ATTACK_DAMAGE, 4.0);
        z.setAdult();
        z.setShouldBurnInDay(false);
        z.setRemoveWhenFarAway(false);
        z.setPersistent(true);
        z.setCanPickupItems(false);
        // AI stays off through INIT and FREEZE; startFight turns it on.
        z.setAI(false);
        EntityEquipment eq = z.getEquipment();
        if (eq != null) {
            // Starts unarmed; equipBossWeaponIfNeeded hands it a sword later.
            eq.clear();
            eq.setItemInMainHandDropChance(0.0f);
        }
    }

    // ── FREEZE ─────────────────────────────────────────────────────
    private void startFreeze() {
        context.setStage(Stage.FREEZE);
        // A one-element array lets the timer lambda count down a captured value.
        int[] secondsLeft = {Math.max(1, plugin.getConfig().getInt("boss_duel.freeze_seconds", 3))};
        // Босс смотрит на игрока, пока тот стоит (движение гасит BossDuelPlayerEventService.onMove).
        lookTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Zombie boss = boss();
            Player main = duelPlayer();
            if (boss == null || main == null || !BossDuelArenaHelper.sameWorld(boss.getLocation(), main.getLocation())) return;
            Location look = boss.getLocation().setDirection(main.getEyeLocation().toVector().subtract(boss.getEyeLocation().toVector()));
            boss.setRotation(look.getYaw(), look.getPitch());
        }, 0L, 2L);
        freezeTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!context.isActive() || context.getStage() != Stage.FREEZE) return;
            // With 3 seconds, the runs at ticks 0, 20 and 40 show 3, 2 and 1. The run at tick 60
            // finds 0 and starts the fight.
            if (secondsLeft[0] <= 0) {
                startFight();
                return;
            }
            Player main = duelPlayer();
            if (main != null) main.sendTitle("§c" + secondsLeft[0], "§7Приготовься к бою с боссом", 0, 25, 5);
            secondsLeft[0]--;
        }, 0L, 20L);
    }

    // ── FIGHT ──────────────────────────────────────────────────────
    private void startFight() {
        // Both freeze tasks are cancelled first, so startFight runs only once.
        cancel(freezeTask);
        cancel(lookTask);
        freezeTask = null;
        lookTask = null;
        context.setStage(Stage.FIGHT);
        Zombie boss = boss();
        Player main = duelPlayer();
        if (boss == null) {
            // Ends without a win message to either side.
            finishDuel("boss_missing");
            return;
        }
        boss.setAI(true);
        if (main != null) {
            boss.setTarget(main);
            main.sendTitle("§4§lБОЙ!", "§7Победи босса", 0, 30, 10);
        }
        narrationService.say("Посмотрим, чего ты стоишь.");

        targetTask = fightLoop.startTargetScan(this::boss, targetingService::pickTarget);
        mobilityTask = fightLoop.startMobility(this::boss, targetingService::pickTarget, unarmedComboService,
                () -> dashPreparing, v -> dashPreparing = v, () -> nextDashAt, v -> nextDashAt = v,
                plugin.getConfig().getInt("boss_duel.dash_cooldown_ticks", 100),
                plugin.getConfig().getInt("boss_duel.dash_windup_ticks", 12),
                plugin.getConfig().getDouble("boss_duel.dash_speed", 1.3),
                movementService::isBossNearArenaEdge);
        bossClampTask = fightLoop.startBossClamp(this::boss);
        zombieCleanerTask = fightLoop.startZombieCleaner(z -> z.getUniqueId().equals(context.getBossUuid()));
        // The trailing numbers are movement-speed and attack-damage values handed to the phase
        // monitor. prepareBoss starts the boss at 0.26 and 4.0.
        phaseTask = fightLoop.startPhaseMonitor(this::boss, this::maxHealth,
                () -> interestMode, v -> interestMode = v,
                () -> seriousMode, v -> seriousMode = v,
                () -> rageMode, v -> rageMode = v,
                this::equipBossWeaponIfNeeded,
                (z, v) -> setAttribute(z, Attribute.MOVEMENT_SPEED, v),
                (z, v) -> setAttribute(z, Attribute.ATTACK_DAMAGE, v),
                narrationService::say,
                0.28, 0.31, 0.35,
                5.0, 7.0, 9.0);
        regenTask = fightLoop.startRegen(this::boss, this::maxHealth, () -> interestMode, () -> seriousMode, () -> rageMode);
        barrierTask = fightLoop.startBarrierEffects();

        // Created empty; updateBossBar adds the duel's players on its first run.
        bossBar = Bukkit.createBossBar("§4§lБосс", BarColor.RED, BarStyle.SEGMENTED_10);
        bossBarTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateBossBar, 0L, 10L);
        helpItemTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkHelpItem, 20L, 20L);
        // Runs every 2 ticks, so queued skill uses are answered within about a tenth of a second.
        adaptationTask = Bukkit.getScheduler().runTaskTimer(plugin, this::runAdaptationCheck, 1L, 2L);
    }

    private void updateBossBar() {
        Zombie boss = boss();
        if (boss == null || bossBar == null) return;
        double max = maxHealth(boss);
        // Clamped to 0–1 for setProgress; 150 of 300 health shows 0.5.
        if (max > 0) bossBar.setProgress(Math.max(0.0, Math.min(1.0, boss.getHealth() / max)));
        // When several flags are set, rage wins over serious, and serious over interest.
        bossBar.setTitle(rageMode ? "§4§lБосс §c— ярость" : seriousMode ? "§4§lБосс §6— всерьёз"
                : interestMode ? "§4§lБосс §e— интерес" : "§4§lБосс");
        for (Player p : bossBar.getPlayers()) {
            // Drops anyone no longer in either slot, such as an ally who was removed.
            if (!isDuelPlayer(p.getUniqueId())) bossBar.removePlayer(p);
        }
        for (Player p : new Player[]{duelPlayer(), allyPlayer()}) {
            if (p != null && p.isOnline()) bossBar.addPlayer(p);
        }
    }

    /** Подмога: главный игрок при низком здоровье один раз за дуэль получает золотое яблоко. */
    private void checkHelpItem() {
        if (helpItemGiven || context.getStage() != Stage.FIGHT) return;
        Player main = duelPlayer();
        // Triggers at 35% of max health or below, so 7 or less with 20 max. The flag is set before
        // the apple is given, so it fires once per duel.
        if (main == null || main.isDead() || main.getHealth() > main.getMaxHealth() * 0.35) return;
        helpItemGiven = true;
        ItemStack apple = new ItemStack(Material.GOLDEN_APPLE);
        ItemMeta meta = apple.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6Подмога арены");
            apple.setItemMeta(meta);
        }
        main.getInventory().addItem(apple);
        main.sendMessage("§6Арена помогает тебе: §eзолотое яблоко§6. Держись!");
    }

    private void equipBossWeaponIfNeeded(Zombie boss) {
        EntityEquipment eq = boss.getEquipment();
        if (eq == null) return;
        ItemStack hand = eq.getItemInMainHand();
        // Only an empty hand is filled, so repeated calls keep the weapon the boss already holds.
        if (hand != null && !hand.getType().isAir()) return;
        eq.setItemInMainHand(new ItemStack(Material.NETHERITE_SWORD));
        eq.setItemInMainHandDropChance(0.0f);
    }

    // ── Adaptation ─────────────────────────────────────────────────
    /**
     * SkillManager (and some skills themselves) report every skill use here. During the fight a
     * use of a skill tracked for the player's kit is counted, at most once per learning interval,
     * and the next adaptation check decides whether the boss counters it.
     */
    public void registerSkillUsage(Player player, String skillId) {
        if (player == null || skillId == null) return;
        if (!context.isActive() || context.getStage() != Stage.FIGHT || !isDuelPlayer(player.getUniqueId())) return;
        KitManager.Kit kit = plugin.kit() != null ? plugin.kit().getKit(player.getUniqueId()) : null;
        // Skills not tracked for the player's kit by BossAdaptationRules are ignored.
        if (!Arrays.asList(BossAdaptationRules.getTrackedSkillsForKit(kit)).contains(skillId)) return;
        long now = System.currentTimeMillis();
        Deque<Long> uses = skillUses.computeIfAbsent(skillId, k -> new ArrayDeque<>());
        Long last = uses.peekLast();
        // Uses closer than the learning interval to the last counted one are dropped. With the
        // 1500 ms default, uses at 0, 1000 and 2000 ms count only 0 and 2000.
        if (last != null && now - last < BossAdaptationRules.getLearningIntervalMs(skillId, 1_500L)) return;
        uses.addLast(now);
        // Each counted use queues exactly one counter attempt.
        pendingCounters.addLast(new SkillUse(player.getUniqueId(), skillId));
    }

    private void runAdaptationCheck() {
        SkillUse use;
        // The whole queue is drained each run; each attempt is judged on its own.
        while ((use = pendingCounters.pollFirst()) != null) {
            tryCounter(use);
        }
    }

    private void tryCounter(SkillUse use) {
        if (!context.isActive() || context.getStage() != Stage.FIGHT) return;
        Player player = Bukkit.getPlayer(use.playerUuid());
        Zombie boss = boss();
        Deque<Long> uses = skillUses.get(use.skillId());
        if (player == null || boss == null || uses == null) return;
        if (!BossDuelArenaHelper.sameWorld(boss.getLocation(), player.getLocation())) return;
        long now = System.currentTimeMillis();
        long window = BossAdaptationRules.getRecentSkillWindowMs(use.skillId(), 10_000L);
        while (!uses.isEmpty() && now - uses.peekFirst() > window) uses.pollFirst();
        int tier = BossAdaptationRules.resolveAdaptationTier(use.skillId(), uses.size());
        // Tier 0 never counters; otherwise the narration service's shared cooldown must also have
        // run out.
        if (tier <= 0 || !narrationService.isCounterReady(now)) return;
        // A failed roll uses up the attempt, and the use stays counted for later tiers.
        if (rng.nextDouble() >= BossAdaptationRules.getCounterChance(use.skillId(), tier)) return;
        // Вплотную босс отскакивает назад, издалека уходит в сторону.
        if (boss.getLocation().distanceSquared(player.getLocation()) <= 16.0) {
            movementService.backstepFromPlayer(boss, player);
        } else {
            movementService.dodgeBossFromPlayer(boss, player);
        }
        // Starts the per-tier cooldown that isCounterReady checks on later attempts.
        narrationService.announceCounter(tier, now, BossAdaptationRules.getCounterCooldownMs(use.skillId(), tier, 2_500L));
    }

    private void stopAdaptationCheck() {
        cancel(adaptationTask);
        adaptationTask = null;
        // Clearing the queue keeps uses from one duel from being countered in the next.
        pendingCounters.clear();
    }

    // ── Arena exit pass ────────────────────────────────────────────
    /** The base scroll's one-shot pass out of the arena (BaseScrollListener, before its teleport). */
    public void allowArenaExitTeleport(UUID uuid) {
        // Passes are granted only to a participant of the running duel.
        if (uuid != null && context.isActive() && isDuelPlayer(uuid)) arenaExitPasses.add(uuid);
    }

    /**
     * Uses up the pass: the teleport goes through and the player leaves the duel. The main player
     * leaving ends it as the boss's win; an ally is only dropped.
     */
    public boolean consumeArenaExitTeleport(UUID uuid) {
        // remove makes the pass one-shot; without a pass the method returns false.
        if (uuid == null || !arenaExitPasses.remove(uuid)) return false;
        // Also returns true when the UUID is in neither slot any more, so the teleport still goes
        // through.
        if (uuid.equals(context.getDuelPlayerUuid())) {
            endWithBossWin("teleport");
        } else if (uuid.equals(assistService.getAllyPlayerUuid())) {
            assistService.clearForEnd();
            Player ally = Bukkit.getPlayer(uuid);
            if (ally != null) ally.sendMessage("§7Ты покинул дуэль с боссом.");
        }
        return true;
    }

    // ── END ────────────────────────────────────────────────────────
    private void endWithBossWin(String reason) {
        // Returns at once after the duel has ended, so a second end call does nothing.
        if (!context.isActive()) return;
        String why = switch (reason) {
            case "quit" -> "боец покинул сервер";
            case "teleport" -> "арена покинута";
            case "all_players_dead" -> "все бойцы пали";
            // An unknown reason is shown to players as the raw string.
            default -> reason;
        };
        for (Player p : new Player[]{duelPlayer(), allyPlayer()}) {
            if (p != null && p.isOnline()) p.sendMessage("§4§lБосс победил: §c" + why + ".");
        }
        finishDuel(reason);
    }

    private void finishDuel(String reason) {
        // adaptationTask is not in this list; it is cancelled through the stopAdaptationCheck
        // callback.
        playerEventService.endDuel(reason, this::boss, this::stopAdaptationCheck, skillUses::clear,
                this::resetCombatModeFlags, () -> helpItemGiven = false,
                freezeTask, lookTask, barrierTask, targetTask, mobilityTask, bossClampTask, zombieCleanerTask,
                phaseTask, regenTask, bossBarTask, helpItemTask);
        freezeTask = lookTask = barrierTask = targetTask = mobilityTask = bossClampTask = null;
        zombieCleanerTask = phaseTask = regenTask = bossBarTask = helpItemTask = null;
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
        // Any pass not used dies with the duel.
        arenaExitPasses.clear();
    }

    private void resetCombatModeFlags() {
        interestMode = false;
        seriousMode = false;
        rageMode = false;
        dashPreparing = false;
        // 0 makes the next duel's first dash available without waiting.
        nextDashAt = 0L;
    }

    // ── Events ─────────────────────────────────────────────────────
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        playerEventService.onMove(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        playerEventService.onTeleport(e);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        playerEventService.onQuit(e);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        playerEventService.onPlayerDeath(e);
    }

    @EventHandler
    public void onBossDeath(EntityDeathEvent e) {
        // Only the tracked boss counts; its drops are cleared, so it leaves no loot.
        if (!context.isActive() || !e.getEntity().getUniqueId().equals(context.getBossUuid())) return;
        e.getDrops().clear();
        for (Player p : new Player[]{duelPlayer(), allyPlayer()}) {
            if (p == null || !p.isOnline()) continue;
            p.sendTitle("§a§lПОБЕДА!", "§7Босс повержен", 0, 40, 10);
            p.sendMessage("§a§lБосс повержен! §aТы победил в дуэли.");
        }
        finishDuel("boss_dead");
    }

    // ── Helpers ────────────────────────────────────────────────────
    private Zombie boss() {
        UUID id = context.getBossUuid();
        Entity e = id != null ? Bukkit.getEntity(id) : null;
        // A dead or missing boss is reported as null, so callers treat both cases the same way.
        return e instanceof Zombie z && !z.isDead() ? z : null;
    }

    private Player duelPlayer() {
        UUID id = context.getDuelPlayerUuid();
        return id != null ? Bukkit.getPlayer(id) : null;
    }

    private Player allyPlayer() {
        UUID id = assistService.getAllyPlayerUuid();
        return id != null ? Bukkit.getPlayer(id) : null;
    }

    private double maxHealth(Zombie z) {
        AttributeInstance attr = z.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to the entity's own max health when it has no max-health attribute.
        return attr != null ? attr.getValue() : z.getMaxHealth();
    }

    private static void setAttribute(Zombie z, Attribute attribute, double value) {
        AttributeInstance attr = z.getAttribute(attribute);
        // Only the base value changes; any modifiers on the attribute stay as they are.
        if (attr != null) attr.setBaseValue(value);
    }

    private static void cancel(BukkitTask task) {
        if (task != null) task.cancel();
    }
}
