/*
 * Runs a per-player stack of up to six limiter slots, each with its own red-mana pool, for players
 * on the CURSED kit. Activating the skill opens the lowest closed slot that still has mana and
 * makes it the top of the stack. Skill costs are paid from the top slot only. A repeating task
 * every 10 ticks regenerates closed slots, drains open ones, closes empty top slots, and applies
 * buffs and particle auras. State lives in static maps keyed by player UUID, so the static
 * accessors and every instance share it. LIMITER_RUNTIME is the working state, and OPENED_LIMITERS
 * and LIMITER_MANA mirror its open count and top-slot mana.
 */
package me.prinolia.deadcycle.kit.cursed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Acts both as the skill and as an event listener. The constructor registers the listener and
 * starts the repeating task, so simply creating an instance has effects on the server.
 */
public class CursedLimiterSkill implements Skill, Listener {

    /**
     * Bounds the slot arrays, the level cap in getMaxLimiterByLevel, the explosion radius clamp
     * and the capacity index clamp.
     */
    private static final int MAX_LIMITERS = 6;
    /**
     * Slot i holds (i + 1) times this amount, so slot 0 holds 5000 and slot 5 holds 30000.
     */
    private static final int LIMITER_MANA_PER_STACK = 5000;

    /**
     * Per-player slot state. openOrder holds exactly the slots whose openBySlot flag is true, in
     * the order they were opened, and its last entry is the top slot. Every method that opens or
     * closes a slot updates both together.
     */
    private static final class LimiterRuntime {
        /**
         * Each slot keeps its own mana, including while closed. Closed slots refill toward
         * capacity, and open slots are spent by drain and skill costs.
         */
        private final int[] manaBySlot = new int[MAX_LIMITERS];
        private final boolean[] openBySlot = new boolean[MAX_LIMITERS];
        /**
         * Carries fractional regeneration between ticks for closed slots. It is reset to zero
         * whenever a slot closes or is already full.
         */
        private final double[] regenAccumulatorBySlot = new double[MAX_LIMITERS];
        private final ArrayList<Integer> openOrder = new ArrayList<>();

        /**
         * Every slot starts full, so a player's first activation can open slot 0 right away.
         */
        private LimiterRuntime() {
            for (int i = 0; i < MAX_LIMITERS; i++) {
                manaBySlot[i] = getTomoeCapacityBySlot(i);
            }
        }
    }

    /**
     * Mirror of the open count, written only through syncLegacyCaches. getOpenedLimiter and
     * getLimiterMana fall back to it when no runtime exists, and getRuntime seeds a new runtime
     * from it.
     */
    private static final Map<UUID, Integer> OPENED_LIMITERS = new HashMap<>();
    /**
     * Mirror of the top open slot's mana, removed together with the count when nothing is open.
     */
    private static final Map<UUID, Integer> LIMITER_MANA = new HashMap<>();
    /**
     * Fractional drain carried between ambient ticks for each player. It is removed when all slots
     * close, so a later opening starts the drain from zero.
     */
    private static final Map<UUID, Double> LIMITER_DRAIN_ACCUMULATOR = new HashMap<>();
    /**
     * Working per-player state. It is created only by activate, through getRuntime with
     * createIfMissing true, and removed on death, quit or reset.
     */
    private static final Map<UUID, LimiterRuntime> LIMITER_RUNTIME = new HashMap<>();

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    /**
     * Read from the xp_cost config key and forced to at least 1. The same number is charged
     * against XP levels or red mana, depending on whether any limiter is open.
     */
    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    /**
     * Sets both the drain rate of open slots and the regeneration rate of closed slots. Zero turns
     * both off.
     */
    private int manaDrainPerSecond;
    /**
     * -1 means no repeating task is scheduled. stopAmbientTask depends on this to avoid cancelling
     * a stale id.
     */
    private int ambientTaskId = -1;

    private boolean limiterAuraEnabled;
    private int limiterAuraDensity;
    private double limiterAuraRadius;
    private double limiterAuraHeight;
    private double limiterAuraRotationSpeed;

    private boolean limiterTomoeEnabled;
    private int limiterTomoePoints;
    private double limiterTomoeSize;
    private double limiterTomoeSideOffset;
    private double limiterTomoeVerticalStep;

    /**
     * Config is loaded before the task starts so the first tick already sees the clamped values.
     */
    public CursedLimiterSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        startAmbientTask();
    }

    /**
     * Each value is clamped up to a floor with Math.max. For example, cooldown_ms set to 100
     * becomes 300, and tomoe_points set to 2 becomes 6. No upper bounds are applied.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.cursed.open_limiter.xp_cost", 22));
        cooldownMs = Math.max(300L, plugin.getConfig().getLong("skills.cursed.open_limiter.cooldown_ms", 1400L));
        cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.cursed.open_limiter.cooldown_reduce_per_level_ms", 0L));
        minCooldownMs = Math.max(250L, plugin.getConfig().getLong("skills.cursed.open_limiter.cooldown_min_ms", 700L));
        manaDrainPerSecond = Math.max(0, plugin.getConfig().getInt("skills.cursed.open_limiter.mana_drain_per_second", 30));
        limiterAuraEnabled = plugin.getConfig().getBoolean("skills.cursed.open_limiter.visuals.persistent_aura_enabled", true);
        limiterAuraDensity = Math.max(4, plugin.getConfig().getInt("skills.cursed.open_limiter.visuals.persistent_aura_density", 10));
        limiterAuraRadius = Math.max(0.25d, plugin.getConfig().getDouble("skills.cursed.open_limiter.visuals.persistent_aura_radius", 0.72d));
        limiterAuraHeight = Math.max(0.1d, plugin.getConfig().getDouble("skills.cursed.open_limiter.visuals.persistent_aura_height", 1.15d));
        limiterAuraRotationSpeed = Math.max(0.01d, plugin.getConfig().getDouble("skills.cursed.open_limiter.visuals.persistent_aura_rotation_speed", 0.18d));
        limiterTomoeEnabled = plugin.getConfig().getBoolean("skills.cursed.open_limiter.visuals.tomoe_enabled", true);
        limiterTomoePoints = Math.max(6, plugin.getConfig().getInt("skills.cursed.open_limiter.visuals.tomoe_points", 9));
        limiterTomoeSize = Math.max(0.1d, plugin.getConfig().getDouble("skills.cursed.open_limiter.visuals.tomoe_size", 0.26d));
        limiterTomoeSideOffset = Math.max(0.2d, plugin.getConfig().getDouble("skills.cursed.open_limiter.visuals.tomoe_side_offset", 0.82d));
        limiterTomoeVerticalStep = Math.max(0.1d, plugin.getConfig().getDouble("skills.cursed.open_limiter.visuals.tomoe_vertical_step", 0.44d));
    }

    @Override
    public String getId() {
        return "cursed_open_limiter";
    }

    @Override
    public String getDisplayName() {
        return "§5Открыть ограничитель";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    /**
     * Subtracts the per-level reduction for each level above 1 and never goes below minCooldownMs.
     * With base 1400, a reduction of 100 and level 5, the result is 1400 - 4 * 100 = 1000. At
     * level 1 or below there is no reduction.
     */
    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    /**
     * Checks run in order: online, kit, level gate, mana, then slot count. The mana check uses red
     * mana as soon as any limiter is open. getOpenedLimiter can also close emptied top slots as a
     * side effect.
     */
    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return false;
        }
        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        if (getMaxLimiterByLevel(level) <= 0) {
            return false;
        }
        if (!hasEnoughSkillMana(p, manaCost)) {
            return false;
        }
        int current = getOpenedLimiter(p.getUniqueId());
        return current < getMaxLimiterByLevel(level);
    }

    /**
     * Mirrors the checks in canUse but tests the slot count before mana, so when both fail the
     * count message is returned. null means the skill can be used.
     */
    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return "§cЭтот навык доступен только киту Проклятый богами.";
        }
        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        // Level minus 3, clamped to 0..6, so the gate only opens from kit level 4.
        int maxAllowed = CursedLimiterSkill.getMaxLimiterByLevel(level);
        if (maxAllowed <= 0) {
            return "§cОграничители открываются только с 4 уровня кита.";
        }
        int current = CursedLimiterSkill.getOpenedLimiter(p.getUniqueId());
        if (current >= maxAllowed) {
            return "§cНа этом уровне больше нельзя открыть ограничителей (макс: " + maxAllowed + ").";
        }
        if (!CursedLimiterSkill.hasEnoughSkillMana(p, manaCost)) {
            return CursedLimiterSkill.getManaErrorMessage(p, manaCost);
        }
        return null;
    }

    /**
     * Repeats the count check instead of relying on canUse having been called. Creates the runtime
     * if it is missing, seeding it from the mirror maps.
     */
    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        UUID playerId = p.getUniqueId();
        int level = plugin.progress().getKitLevel(playerId, KitManager.Kit.CURSED);
        int maxAllowed = getMaxLimiterByLevel(level);
        LimiterRuntime runtime = getRuntime(playerId, true);
        int current = countOpen(runtime);
        // Sums the mana of every open slot. manaAfter, by contrast, is only the new top slot's
        // mana from getLimiterMana.
        int manaBefore = getActiveMana(runtime);
        if (maxAllowed <= 0 || current >= maxAllowed) {
            return;
        }
        // Picks the lowest-numbered closed slot below maxAllowed that holds at least 1 mana, so
        // the slot number need not match the count. With slots 0 and 2 open and slot 1 charged,
        // slot 1 opens and becomes the top.
        int slotToOpen = findFirstClosedChargedSlot(runtime, maxAllowed, 1);
        if (slotToOpen < 0) {
            p.sendActionBar(Component.text("§cНет заряженного томоэ для открытия"));
            p.sendMessage("§8[Лимитер] §fСначала восстанови ману закрытых томоэ.");
            return;
        }

        runtime.openBySlot[slotToOpen] = true;
        // Removing before adding keeps the slot listed once and moves it to the end as the new
        // top. Integer.valueOf makes this List.remove(Object); a plain int would remove by index.
        runtime.openOrder.remove(Integer.valueOf(slotToOpen));
        runtime.openOrder.add(slotToOpen);
        int next = countOpen(runtime);
        // Updates the mirror maps immediately so the fallback readers agree with the runtime.
        syncLegacyCaches(playerId, runtime);
        int maxMana = getLimiterMaxMana(playerId);
        int manaAfter = getLimiterMana(playerId);
        // The burst grows with the new open count: 5 blocks per open slot, up to 30.
        spawnLimiterOpeningExplosionRed(p, next);
        p.sendActionBar(Component.text("Ограничитель открыт: " + next + "/" + maxAllowed + " | §cМана: " + manaAfter + "/" + maxMana));
        p.sendMessage("§5[Проклятие] §fТы открыл ограничитель §d" + (slotToOpen + 1) + "§f. Сейчас открыто: §d" + next + "§f/" + maxAllowed + "§f.");
        p.sendMessage("§c[Лимитер] §fМана до открытия: §c" + manaBefore + "§f, сейчас: §c" + manaAfter + "§f/" + maxMana);
        p.sendMessage("§c[Лимитер] §fКрасная мана: §c" + manaAfter + "§f/" + maxMana);
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }
        // The cooldown is only set after a slot actually opens. The early returns above leave no
        // cooldown.
        long cooldown = getCooldownMs(p);
        skillManager.setCooldown(playerId, getId(), System.currentTimeMillis() + cooldown);
    }

    /**
     * Schedules six frames at delays of 0 to 5 ticks. Each frame looks the player up again by UUID
     * and draws nothing if they have left or died. The radius grows as explosionRadius * (0.12 +
     * 0.88 * t) with t = (frame + 1) / 6, so for radius 10 the first frame is about 2.67 and the
     * last is 10.
     */
    private void spawnLimiterOpeningExplosionRed(Player p, int limiter) {
        if (p == null || !p.isOnline() || limiter <= 0) {
            return;
        }
        try {
            UUID playerId = p.getUniqueId();
            final double explosionRadius = getOpeningExplosionRadius(limiter);
            final int frames = 6;
            for (int frame = 0; frame < frames; frame++) {
                final int currentFrame = frame;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    Player live = Bukkit.getPlayer(playerId);
                    if (live == null || !live.isOnline() || live.isDead()) {
                        return;
                    }
                    World world = live.getWorld();
                    Location center = live.getLocation().clone().add(0.0d, 1.0d, 0.0d);
                    double t = (currentFrame + 1.0d) / frames;
                    double radius = explosionRadius * (0.12d + 0.88d * t);
                    // The point count follows the radius, clamped to 70..260. For example, a
                    // radius of 10 gives 70 + 40 = 110 points.
                    int shellPoints = Math.max(70, Math.min(260, (int) Math.round(70.0d + radius * 4.0d)));
                    // For two open slots on the last frame: 1.2 + 0.24 + 1.25 = 2.69, below the
                    // 3.4 cap. The inner shell uses 78% of that, but never less than 0.9.
                    float outerSize = (float) Math.min(3.4d, 1.2d + limiter * 0.12d + t * 1.25d);
                    float innerSize = Math.max(0.9f, outerSize * 0.78f);
                    spawnSphereShellRed(world, center, radius, shellPoints, Color.fromRGB(255, 24, 40), outerSize);
                    spawnSphereShellRed(world, center, radius * 0.56d, Math.max(24, shellPoints / 3), Color.fromRGB(245, 18, 34), innerSize);
                    // Sounds play once, on the final frame. The heartbeat gets louder by 0.05 per
                    // open limiter.
                    if (currentFrame == frames - 1) {
                        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.55f, 1.65f);
                        world.playSound(center, Sound.ENTITY_WARDEN_HEARTBEAT, 0.48f + limiter * 0.05f, 1.20f);
                    }
                }, frame);
            }
        } catch (RuntimeException ignored) {
            // ignore VFX failures
        }
    }

    /**
     * Draws one particle per point on a sphere. y steps evenly from 1 down to -1, and the ring
     * radius at that height is sqrt(1 - y^2). Requiring more than one point keeps the points - 1
     * divisor from being zero.
     */
    private void spawnSphereShellRed(World world, Location center, double radius, int points, Color color, float size) {
        if (world == null || center == null || radius <= 0.0d || points <= 1) {
            return;
        }
        Particle.DustOptions dust = new Particle.DustOptions(color, size);
        // Points spread evenly over the sphere using the golden angle
        double goldenAngle = Math.PI * (3.0d - Math.sqrt(5.0d));
        for (int i = 0; i < points; i++) {
            double y = 1.0d - (2.0d * i) / (points - 1.0d);
            double radial = Math.sqrt(Math.max(0.0d, 1.0d - y * y));
            double theta = goldenAngle * i;
            double x = Math.cos(theta) * radial;
            double z = Math.sin(theta) * radial;
            Location point = center.clone().add(x * radius, y * radius, z * radius);
            world.spawnParticle(Particle.DUST, point, 1, 0.0, 0.0, 0.0, 0.0, dust);
        }
    }

    /**
     * Five blocks per open limiter. The input is clamped to 1..6, so 0 or less gives 5 and
     * anything above 6 gives 30.
     */
    private double getOpeningExplosionRadius(int limiter) {
        return switch (Math.max(1, Math.min(MAX_LIMITERS, limiter))) {
            case 1 -> 5.0d;
            case 2 -> 10.0d;
            case 3 -> 15.0d;
            case 4 -> 20.0d;
            case 5 -> 25.0d;
            default -> 30.0d;
        };
    }

    /**
     * Closes the most recently opened slot, not the highest-numbered one. The slot keeps its
     * remaining mana and refills on later ambient ticks. Returns false, without creating a
     * runtime, when nothing is open.
     */
    public boolean closeOneLimiter(Player p) {
        if (p == null || !p.isOnline()) {
            return false;
        }
        UUID playerId = p.getUniqueId();
        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime == null || runtime.openOrder.isEmpty()) {
            p.sendMessage("§8[Лимитер] §fНет открытых ограничителей для закрытия.");
            return false;
        }
        int lastIdx = runtime.openOrder.size() - 1;
        // lastIdx is an int, so this removes by index and returns the slot number.
        int slot = runtime.openOrder.remove(lastIdx);
        runtime.openBySlot[slot] = false;
        // Clearing the accumulator makes the slot's regeneration start fresh from this point.
        runtime.regenAccumulatorBySlot[slot] = 0.0d;
        syncLegacyCaches(playerId, runtime);
        int opened = countOpen(runtime);
        int currentMana = getLimiterMana(playerId);
        int maxMana = getLimiterMaxMana(playerId);
        p.sendMessage("§8[Лимитер] §fОграничитель §d" + (slot + 1) + "§f закрыт. Он начал восстанавливать ману.");
        if (opened > 0) {
            // The denominator here is MAX_LIMITERS, not the player's level cap.
            p.sendActionBar(Component.text("§8Лимитер закрыт §7| §4Открыто: " + opened + "/" + MAX_LIMITERS + " §8| §cМана: " + currentMana + "/" + maxMana));
        } else {
            p.sendActionBar(Component.text("§8Все ограничители закрыты"));
        }
        return true;
    }

    @EventHandler
    public void onNoHeal(EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) return;
        if (e.getAmount() <= 0.0d) return;
        e.setCancelled(true);
        p.sendActionBar(Component.text("Проклятие богов: лечение недоступно"));
    }

    /**
     * Drops all per-player state, so the next activation builds a fresh runtime with full slots.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        clearLimiterState(e.getEntity().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        clearLimiterState(e.getPlayer().getUniqueId());
    }

    /**
     * Stops the task, wipes the static maps for every player, reloads config, then schedules the
     * task again so it runs with the new values.
     */
    @Override
    public void reset() {
        stopAmbientTask();
        OPENED_LIMITERS.clear();
        LIMITER_MANA.clear();
        LIMITER_DRAIN_ACCUMULATOR.clear();
        LIMITER_RUNTIME.clear();
        loadConfig();
        startAmbientTask();
    }

    /**
     * Not a pure read. It first closes emptied slots from the top and syncs the mirrors if any
     * closed. With no runtime it returns the mirrored count, never below 0.
     */
    public static int getOpenedLimiter(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime != null) {
            int closed = closeDepletedFromTop(runtime);
            if (closed > 0) {
                syncLegacyCaches(playerId, runtime);
            }
            return countOpen(runtime);
        }
        return Math.max(0, OPENED_LIMITERS.getOrDefault(playerId, 0));
    }

    /**
     * Returns the capacity of the top open slot only, not the sum. A top slot of 2 gives 15000.
     * Without a runtime, the count stands in for the slot: 3 open gives slot 2, which is 15000.
     */
    public static int getLimiterMaxMana(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime == null) {
            int opened = getOpenedLimiter(playerId);
            return opened > 0 ? getTomoeCapacityBySlot(opened - 1) : 0;
        }
        int topSlot = getTopOpenSlot(runtime);
        return topSlot >= 0 ? getTomoeCapacityBySlot(topSlot) : 0;
    }

    /**
     * Returns the top slot's mana after closing emptied top slots, capped at that slot's capacity.
     * Without a runtime, the mirrored value is used, defaulting to and capped at the mirrored
     * maximum.
     */
    public static int getLimiterMana(UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime == null) {
            int max = getLimiterMaxMana(playerId);
            int currentLegacy = Math.max(0, LIMITER_MANA.getOrDefault(playerId, max));
            return Math.min(max, currentLegacy);
        }
        int closed = closeDepletedFromTop(runtime);
        if (closed > 0) {
            syncLegacyCaches(playerId, runtime);
        }
        int max = getLimiterMaxMana(playerId);
        int current = Math.max(0, getTopOpenMana(runtime));
        if (current > max) {
            current = max;
            LIMITER_MANA.put(playerId, current);
        }
        return current;
    }

    /**
     * Charges only the top slot and never spends partially. A top slot holding 300 fails a cost of
     * 500 even if lower slots hold more. Emptied tops are closed first so they cannot block the
     * check.
     */
    public static boolean consumeLimiterMana(UUID playerId, int amount) {
        if (playerId == null) return false;
        if (amount <= 0) return true;
        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime == null) {
            return false;
        }
        closeDepletedFromTop(runtime);
        int currentTop = getTopOpenMana(runtime);
        if (currentTop < amount) {
            // Syncs before failing because closing emptied slots above may already have changed
            // the open count.
            syncLegacyCaches(playerId, runtime);
            return false;
        }
        int topSlot = getTopOpenSlot(runtime);
        if (topSlot < 0) {
            return false;
        }
        runtime.manaBySlot[topSlot] = currentTop - amount;
        // A top slot spent to exactly 0 closes here, so the previously opened slot becomes the
        // top. For example, 5000 minus 5000 closes slot 0.
        closeDepletedFromTop(runtime);
        syncLegacyCaches(playerId, runtime);
        return true;
    }

    /**
     * Refills open slots from the top downward, each up to its own capacity. Any amount beyond the
     * free space in open slots is dropped, and closed slots receive nothing.
     */
    public static void addLimiterMana(UUID playerId, int amount) {
        if (playerId == null || amount <= 0) {
            return;
        }
        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime == null) {
            return;
        }
        addToOpenSlots(runtime, amount);
        syncLegacyCaches(playerId, runtime);
    }

    /**
     * Chooses the pool. While any limiter is open, red mana on the top slot is checked; otherwise
     * the player's XP level is. Amounts of zero or less always pass.
     */
    public static boolean hasEnoughSkillMana(Player p, int amount) {
        if (p == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        if (usesLimiterMana(p)) {
            return getLimiterMana(p.getUniqueId()) >= amount;
        }
        return p.getLevel() >= amount;
    }

    /**
     * Uses the same pool choice as hasEnoughSkillMana, so the message matches the check that
     * failed.
     */
    public static String getManaErrorMessage(Player p, int amount) {
        if (p == null) return "§cИгрок не в сети.";
        if (usesLimiterMana(p)) {
            int activeTomoe = getActiveTomoeNumber(p.getUniqueId());
            int current = getLimiterMana(p.getUniqueId());
            int max = getLimiterMaxMana(p.getUniqueId());
            return "§cНедостаточно красной маны! Томоэ " + activeTomoe + ": " + current + "/" + max + " (нужно " + amount + ")";
        }
        return "§cНедостаточно маны! Нужно: " + amount + ", есть: " + p.getLevel();
    }

    /**
     * One-based number of the top open slot, or 0 when none is open or there is no runtime.
     */
    public static int getActiveTomoeNumber(UUID playerId) {
        if (playerId == null) return 0;
        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime == null) return 0;
        int slot = getTopOpenSlot(runtime);
        return slot >= 0 ? (slot + 1) : 0;
    }

    public static boolean usesLimiterMana(Player p) {
        if (p == null) {
            return false;
        }
        return getOpenedLimiter(p.getUniqueId()) > 0;
    }

    /**
     * Level 4 gives 1 slot, level 9 gives 6, level 12 stays at 6, and level 3 or below gives 0.
     */
    public static int getMaxLimiterByLevel(int level) {
        return Math.max(0, Math.min(MAX_LIMITERS, level - 3));
    }

    /**
     * Adds 18% per open limiter, with negative counts treated as 0. Three open gives 1.54.
     */
    public static double getDamageScale(int openedLimiter) {
        return 1.0d + Math.max(0, openedLimiter) * 0.18d;
    }

    /**
     * Adds 8% per open limiter. Three open gives 1.24.
     */
    public static double getRadiusScale(int openedLimiter) {
        return 1.0d + Math.max(0, openedLimiter) * 0.08d;
    }

    /**
     * Adds 16% per open limiter. Three open gives 1.48.
     */
    public static double getVisualScale(int openedLimiter) {
        return 1.0d + Math.max(0, openedLimiter) * 0.16d;
    }

    /**
     * Cancels any previous task first so calling this twice never leaves two tasks ticking. Runs
     * every 10 ticks after an initial delay of 10 ticks.
     */
    private void startAmbientTask() {
        stopAmbientTask();
        ambientTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tickAmbientEffects, 10L, 10L);
    }

    private void stopAmbientTask() {
        if (ambientTaskId >= 0) {
            Bukkit.getScheduler().cancelTask(ambientTaskId);
            ambientTaskId = -1;
        }
    }

    /**
     * For each online CURSED player with a runtime, closed slots regenerate first, even when none
     * are open. Then the top slot is checked, drain is applied, and buffs, tomoe particles and the
     * action bar follow. Players who have never activated the skill have no runtime and are
     * skipped.
     */
    private void tickAmbientEffects() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p == null || !p.isOnline() || p.isDead()) continue;
            if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) continue;

            UUID playerId = p.getUniqueId();
            LimiterRuntime runtime = getRuntime(playerId, false);
            if (runtime == null) continue;
            if (manaDrainPerSecond > 0) {
                // Regeneration uses the same rate setting as the drain, so a zero drain rate also
                // stops regeneration.
                regenerateClosedLimiters(runtime);
            }
            int limiter = countOpen(runtime);
            if (limiter <= 0) continue;
            int currentMana = getLimiterMana(playerId);
            // Counted again because getLimiterMana may just have closed emptied top slots.
            limiter = countOpen(runtime);
            if (limiter <= 0) continue;
            if (currentMana <= 0) {
                collapseLimiters(p);
                continue;
            }

            if (manaDrainPerSecond > 0) {
                // Runs every 10 ticks, so half of the per-second drain is applied each time
                double accum = LIMITER_DRAIN_ACCUMULATOR.getOrDefault(playerId, 0.0d);
                // Half the per-second rate is added each tick and the whole part is spent. At 25
                // per second, the first tick spends 12 and carries 0.5, and the next spends 13 and
                // carries 0.
                accum += manaDrainPerSecond / 2.0d;
                int drainNow = (int) Math.floor(accum);
                if (drainNow > 0) {
                    // Spends from the top slot downward, so one tick's drain can spill into lower
                    // open slots. If every open slot runs dry, less than drainNow is spent and the
                    // rest stays in the accumulator.
                    int spent = spendFromOpenSlots(runtime, drainNow);
                    accum -= spent;
                    // Closes the slots this drain emptied, starting at the top, and tells the
                    // player.
                    int closed = closeDepletedFromTop(runtime);
                    if (closed > 0) {
                        p.sendActionBar(Component.text("§8Томоэ исчерпано: закрыт верхний ограничитель"));
                    }
                    syncLegacyCaches(playerId, runtime);
                }
                LIMITER_DRAIN_ACCUMULATOR.put(playerId, Math.max(0.0d, accum));
                limiter = countOpen(runtime);
                if (limiter <= 0) {
                    LIMITER_DRAIN_ACCUMULATOR.remove(playerId);
                    continue;
                }
                currentMana = getLimiterMana(playerId);
                if (currentMana <= 0) {
                    collapseLimiters(p);
                    continue;
                }
            }

            int amp = Math.max(0, limiter - 1);
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 28, amp, true, false, true));
            p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 28, amp, true, false, true));
            p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 28, amp, true, false, true));
            emitLimiterTomoeAura(p, limiter);

            int maxMana = getLimiterMaxMana(playerId);
            int activeTomoe = getActiveTomoeNumber(playerId);
            p.sendActionBar(Component.text("§4Открыто: " + limiter + "/" + MAX_LIMITERS + " §8| §cТомоэ " + activeTomoe + ": " + currentMana + "/" + maxMana));
        }
    }

    /**
     * Closes every open slot but keeps the runtime and each slot's mana, so the slots refill
     * afterward. With no count or no runtime, it discards all state instead.
     */
    private void collapseLimiters(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        UUID playerId = p.getUniqueId();
        int limiter = getOpenedLimiter(playerId);
        if (limiter <= 0) {
            clearLimiterState(playerId);
            return;
        }

        LimiterRuntime runtime = getRuntime(playerId, false);
        if (runtime == null) {
            clearLimiterState(playerId);
            return;
        }
        closeAllOpen(runtime);
        syncLegacyCaches(playerId, runtime);
        LIMITER_DRAIN_ACCUMULATOR.remove(playerId);

        p.sendMessage("§8[Лимитер] §fКрасная мана иссякла. Ограничители снова закрыты.");
        p.sendActionBar(Component.text("§8Ограничители закрылись"));
    }

    /**
     * Removes the player from all four maps. Unlike collapseLimiters, slot mana is lost and the
     * next runtime starts full.
     */
    private void clearLimiterState(UUID playerId) {
        OPENED_LIMITERS.remove(playerId);
        LIMITER_MANA.remove(playerId);
        LIMITER_DRAIN_ACCUMULATOR.remove(playerId);
        LIMITER_RUNTIME.remove(playerId);
    }

    /**
     * Adds half of manaDrainPerSecond to each closed slot per tick, keeping the fraction between
     * ticks. At 30 per second, an empty slot 0 takes 334 ticks of this task to reach 5000. Open
     * slots are skipped entirely.
     */
    private void regenerateClosedLimiters(LimiterRuntime runtime) {
        if (runtime == null) {
            return;
        }
        double regenPerTick = Math.max(0.0d, manaDrainPerSecond / 2.0d);
        if (regenPerTick <= 0.0d) {
            return;
        }
        for (int slot = 0; slot < MAX_LIMITERS; slot++) {
            if (runtime.openBySlot[slot]) {
                continue;
            }
            int current = runtime.manaBySlot[slot];
            int slotMax = getTomoeCapacityBySlot(slot);
            // A full slot drops its carry so leftover fractions never build up past capacity.
            if (current >= slotMax) {
                runtime.regenAccumulatorBySlot[slot] = 0.0d;
                continue;
            }
            double accum = runtime.regenAccumulatorBySlot[slot] + regenPerTick;
            int addNow = (int) Math.floor(accum);
            if (addNow > 0) {
                int canAdd = slotMax - current;
                int applied = Math.min(canAdd, addNow);
                runtime.manaBySlot[slot] = current + applied;
                accum -= applied;
            }
            runtime.regenAccumulatorBySlot[slot] = Math.max(0.0d, accum);
        }
    }

    /**
     * With createIfMissing false this returns null, so read paths never create state. A new
     * runtime opens slots 0 to n-1 in order, where n is the mirrored count. Each opened slot
     * starts full except the top, which gets the mirrored mana clamped to its capacity. For
     * example, a count of 2 and mana of 4000 gives slot 0 at 5000 and slot 1 at 4000.
     */
    private static LimiterRuntime getRuntime(UUID playerId, boolean createIfMissing) {
        LimiterRuntime existing = LIMITER_RUNTIME.get(playerId);
        if (existing != null || !createIfMissing) {
            return existing;
        }
        // Build a fresh runtime, carrying over any state kept in the legacy maps
        LimiterRuntime created = new LimiterRuntime();
        int legacyOpen = Math.max(0, Math.min(MAX_LIMITERS, OPENED_LIMITERS.getOrDefault(playerId, 0)));
        int defaultLegacyTopMana = legacyOpen > 0 ? getTomoeCapacityBySlot(legacyOpen - 1) : 0;
        int legacyMana = Math.max(0, LIMITER_MANA.getOrDefault(playerId, defaultLegacyTopMana));
        if (legacyOpen > 0) {
            for (int slot = 0; slot < legacyOpen; slot++) {
                created.openBySlot[slot] = true;
                created.openOrder.add(slot);
                created.manaBySlot[slot] = getTomoeCapacityBySlot(slot);
            }
            int topSlot = created.openOrder.get(created.openOrder.size() - 1);
            created.manaBySlot[topSlot] = Math.max(0, Math.min(getTomoeCapacityBySlot(topSlot), legacyMana));
        }
        LIMITER_RUNTIME.put(playerId, created);
        syncLegacyCaches(playerId, created);
        return created;
    }

    /**
     * Scans upward, so lower slots are opened first. The bound is clamped to 0..6, and -1 means no
     * closed slot is charged.
     */
    private static int findFirstClosedChargedSlot(LimiterRuntime runtime, int maxAllowed, int minMana) {
        if (runtime == null) {
            return -1;
        }
        int upper = Math.max(0, Math.min(MAX_LIMITERS, maxAllowed));
        for (int slot = 0; slot < upper; slot++) {
            if (!runtime.openBySlot[slot] && runtime.manaBySlot[slot] >= minMana) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Relies on openOrder matching openBySlot, so its size is the open count.
     */
    private static int countOpen(LimiterRuntime runtime) {
        if (runtime == null) return 0;
        return Math.max(0, runtime.openOrder.size());
    }

    /**
     * Adds up the mana of every open slot, ignoring out-of-range entries and counting negative
     * values as 0.
     */
    private static int getActiveMana(LimiterRuntime runtime) {
        if (runtime == null) return 0;
        int sum = 0;
        for (int slot : runtime.openOrder) {
            if (slot < 0 || slot >= MAX_LIMITERS) continue;
            sum += Math.max(0, runtime.manaBySlot[slot]);
        }
        return Math.max(0, sum);
    }

    /**
     * The top is the last-opened slot. An out-of-range entry is treated as no top at all.
     */
    private static int getTopOpenSlot(LimiterRuntime runtime) {
        if (runtime == null || runtime.openOrder.isEmpty()) {
            return -1;
        }
        int slot = runtime.openOrder.get(runtime.openOrder.size() - 1);
        if (slot < 0 || slot >= MAX_LIMITERS) return -1;
        return slot;
    }

    private static int getTopOpenMana(LimiterRuntime runtime) {
        int slot = getTopOpenSlot(runtime);
        if (slot < 0) return 0;
        return Math.max(0, runtime.manaBySlot[slot]);
    }

    /**
     * Clamps the slot to 0..5, so capacity always lies between 5000 and 30000. A slot of -1 gives
     * 5000.
     */
    private static int getTomoeCapacityBySlot(int slot) {
        int idx = Math.max(0, Math.min(MAX_LIMITERS - 1, slot));
        return (idx + 1) * LIMITER_MANA_PER_STACK;
    }

    /**
     * Returns the amount actually taken. With slot 0 at 5000 and slot 1 on top at 20, spending 50
     * takes 20 from slot 1 and 30 from slot 0, leaving 4970, and returns 50.
     */
    private static int spendFromOpenSlots(LimiterRuntime runtime, int amount) {
        if (runtime == null || amount <= 0) {
            return 0;
        }
        int left = amount;
        for (int i = runtime.openOrder.size() - 1; i >= 0 && left > 0; i--) {
            int slot = runtime.openOrder.get(i);
            if (slot < 0 || slot >= MAX_LIMITERS) continue;
            int current = Math.max(0, runtime.manaBySlot[slot]);
            if (current <= 0) continue;
            int take = Math.min(current, left);
            runtime.manaBySlot[slot] = current - take;
            left -= take;
        }
        return amount - left;
    }

    /**
     * Walks down from the top, closing slots at zero mana, and stops at the first slot that still
     * has mana. An empty slot below a charged one therefore stays open. Removing index i while
     * counting down leaves the lower indices valid.
     */
    private static int closeDepletedFromTop(LimiterRuntime runtime) {
        if (runtime == null) {
            return 0;
        }
        int closed = 0;
        for (int i = runtime.openOrder.size() - 1; i >= 0; i--) {
            int slot = runtime.openOrder.get(i);
            if (slot < 0 || slot >= MAX_LIMITERS) {
                continue;
            }
            if (runtime.manaBySlot[slot] > 0) {
                break;
            }
            runtime.openBySlot[slot] = false;
            runtime.regenAccumulatorBySlot[slot] = 0.0d;
            runtime.openOrder.remove(i);
            closed++;
        }
        return closed;
    }

    /**
     * Clears the open flags and the regeneration carry but leaves each slot's mana as it was, so
     * refilling resumes from the current levels.
     */
    private static void closeAllOpen(LimiterRuntime runtime) {
        if (runtime == null) {
            return;
        }
        for (int slot : runtime.openOrder) {
            if (slot < 0 || slot >= MAX_LIMITERS) continue;
            runtime.openBySlot[slot] = false;
            runtime.regenAccumulatorBySlot[slot] = 0.0d;
        }
        runtime.openOrder.clear();
    }

    private static void addToOpenSlots(LimiterRuntime runtime, int amount) {
        if (runtime == null || amount <= 0) {
            return;
        }
        int left = amount;
        for (int i = runtime.openOrder.size() - 1; i >= 0 && left > 0; i--) {
            int slot = runtime.openOrder.get(i);
            if (slot < 0 || slot >= MAX_LIMITERS) continue;
            int current = Math.max(0, runtime.manaBySlot[slot]);
            int slotMax = getTomoeCapacityBySlot(slot);
            if (current >= slotMax) continue;
            int canAdd = slotMax - current;
            int add = Math.min(canAdd, left);
            runtime.manaBySlot[slot] = current + add;
            left -= add;
        }
    }

    /**
     * Must run after every runtime change for the fallback readers to stay correct. When nothing
     * is open, both entries are removed rather than set to 0.
     */
    private static void syncLegacyCaches(UUID playerId, LimiterRuntime runtime) {
        if (playerId == null || runtime == null) {
            return;
        }
        int opened = countOpen(runtime);
        int mana = getTopOpenMana(runtime);
        if (opened <= 0) {
            OPENED_LIMITERS.remove(playerId);
            LIMITER_MANA.remove(playerId);
            return;
        }
        OPENED_LIMITERS.put(playerId, opened);
        LIMITER_MANA.put(playerId, mana);
    }

    /**
     * Draws only while the main-hand item's material name ends in _SWORD. Particle counts grow
     * with the limiter count: 5 + limiter dust and 2 + limiter / 2 flames, using integer division,
     * so 3 open gives 3 flames.
     */
    private void emitSwordAura(Player p, int limiter) {
        if (p == null || limiter <= 0) return;
        if (p.getInventory().getItemInMainHand() == null || p.getInventory().getItemInMainHand().getType() == null) return;
        String name = p.getInventory().getItemInMainHand().getType().name();
        if (!name.endsWith("_SWORD")) return;
        try {
            Location hand = p.getEyeLocation().clone()
                .add(p.getLocation().getDirection().normalize().multiply(0.55d))
                .add(0.0d, -0.32d, 0.0d);
            p.getWorld().spawnParticle(Particle.DUST, hand, 5 + limiter, 0.10d, 0.10d, 0.10d, 0.0d,
                new Particle.DustOptions(Color.fromRGB(250, 28, 46), 0.95f + limiter * 0.06f));
            p.getWorld().spawnParticle(Particle.FLAME, hand, 2 + limiter / 2, 0.05d, 0.06d, 0.05d, 0.002d);
        } catch (RuntimeException ignored) {
            // ignore VFX failures
        }
    }

    /**
     * Draws two rings around the body. The lower ring sits 0.18 below center; the upper sits 0.16
     * above it, 0.14 wider and with 2 more points. The phase comes from ticks lived times the
     * rotation speed, so the rings turn between calls. With density 10 and 2 open, the rings have
     * 12 and 14 points, with a flame at every fourth point.
     */
    private void emitLimiterBodyAura(Player p, int limiter) {
        if (!limiterAuraEnabled || p == null || limiter <= 0) return;
        try {
            World world = p.getWorld();
            Location center = p.getLocation().clone().add(0.0d, limiterAuraHeight, 0.0d);
            long ticks = p.getTicksLived();
            double phase = ticks * limiterAuraRotationSpeed;
            int points = limiterAuraDensity + limiter;
            double radius = limiterAuraRadius + limiter * 0.045d;
            for (int ring = 0; ring < 2; ring++) {
                double yOffset = ring == 0 ? -0.18d : 0.16d;
                double ringRadius = radius + ring * 0.14d;
                int ringPoints = points + ring * 2;
                for (int i = 0; i < ringPoints; i++) {
                    double angle = (Math.PI * 2.0d * i / ringPoints) + phase + ring * 0.35d;
                    double wobble = 0.05d * Math.sin(phase + i * 0.45d);
                    Location point = center.clone().add(
                        Math.cos(angle) * (ringRadius + wobble),
                        yOffset + 0.04d * Math.sin(phase * 1.35d + i * 0.4d),
                        Math.sin(angle) * (ringRadius + wobble));
                    world.spawnParticle(Particle.DUST, point, 1, 0.0d, 0.0d, 0.0d, 0.0d,
                        new Particle.DustOptions(Color.fromRGB(248, 30, 46), 0.95f + limiter * 0.08f));
                    if (i % 4 == 0) {
                        world.spawnParticle(Particle.FLAME, point.clone().add(0.0d, 0.04d, 0.0d), 1, 0.01d, 0.02d, 0.01d, 0.001d);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // ignore VFX failures
        }
    }

    /**
     * Flattens the look direction to the horizontal plane, falling back to +Z when it has no
     * horizontal length, as when looking straight up or down. One side gets half the count rounded
     * up, capped at 3, and the other gets the rest. Five open gives 3 and 2; one open gives 1 and
     * 0.
     */
    private void emitLimiterTomoeAura(Player p, int limiter) {
        if (!limiterTomoeEnabled || p == null || limiter <= 0) return;
        int totalTomoe = Math.max(0, Math.min(MAX_LIMITERS, limiter));
        if (totalTomoe <= 0) return;
        try {
            World world = p.getWorld();
            Vector forward = p.getLocation().getDirection().clone();
            if (forward.lengthSquared() < 0.0001d) {
                forward = new Vector(0.0d, 0.0d, 1.0d);
            }
            forward.setY(0.0d);
            if (forward.lengthSquared() < 0.0001d) {
                forward = new Vector(0.0d, 0.0d, 1.0d);
            }
            forward.normalize();
            Vector up = new Vector(0.0d, 1.0d, 0.0d);
            // Up crossed with forward gives the horizontal axis perpendicular to forward. Positive
            // offsets place tomoe on one side and negative offsets on the other.
            Vector right = up.clone().crossProduct(forward).normalize();

            int rightTomoe = Math.min(3, (totalTomoe + 1) / 2);
            int leftTomoe = Math.min(3, totalTomoe - rightTomoe);
            double baseY = 1.06d;
            double phase = p.getTicksLived() * 0.22d;
            double sideSpacing = limiterTomoeSideOffset + 0.22d;
            double verticalSpacing = limiterTomoeVerticalStep + 0.10d;
            for (int i = 0; i < rightTomoe; i++) {
                Location anchor = buildTomoeAnchor(p.getLocation(), right, forward, sideSpacing, rightTomoe, i, baseY, verticalSpacing, phase);
                spawnTomoeShape(world, anchor, forward, up, limiterTomoeSize, phase + i * 0.26d, true);
            }
            for (int i = 0; i < leftTomoe; i++) {
                // Shifting the phase by pi makes this side bob opposite to the first side.
                Location anchor = buildTomoeAnchor(p.getLocation(), right, forward, -sideSpacing, leftTomoe, i, baseY, verticalSpacing, phase + Math.PI);
                spawnTomoeShape(world, anchor, forward, up, limiterTomoeSize, phase + i * 0.26d, false);
            }
        } catch (RuntimeException ignored) {
            // ignore VFX failures
        }
    }

    /**
     * Centres the stack on baseY. With 3 per side, indices become -1, 0 and 1, so with the default
     * step of 0.54 the heights are 0.52, 1.06 and 1.60. Depth sways by up to 0.07 along forward,
     * and a null base yields null, which spawnTomoeShape ignores.
     */
    private Location buildTomoeAnchor(Location base, Vector right, Vector forward, double sideOffset, int sideCount, int index, double baseY, double verticalStep, double phase) {
        if (base == null) return null;
        double centered = index - (sideCount - 1) * 0.5d;
        double y = baseY + centered * verticalStep;
        double depth = 0.07d * Math.sin(phase + index * 0.8d);
        return base.clone()
            .add(right.clone().multiply(sideOffset))
            .add(forward.clone().multiply(depth))
            .add(0.0d, y, 0.0d);
    }

    /**
     * Builds one comma shape in the forward-up plane. First comes a small ring head of at least 4
     * points, then a tail that sweeps 1.55 pi radians while its radius shrinks from 0.58 to 0.14
     * of size, it moves back from 0.10 to 0.84 of size, and it rises from 0.06 to 0.36. A brighter
     * tip particle finishes it. The clockwise flag flips the forward sign to mirror the shape, and
     * requiring at least 6 points keeps points - 1 above zero.
     */
    private void spawnTomoeShape(World world, Location anchor, Vector forward, Vector up, double size, double phase, boolean clockwise) {
        if (world == null || anchor == null || forward == null || up == null) return;
        int points = Math.max(6, limiterTomoePoints);
        double direction = clockwise ? 1.0d : -1.0d;
        Vector fwd = forward.clone().normalize();
        Vector vUp = up.clone().normalize();
        double start = phase * 0.26d;

        Location head = anchor.clone()
            .add(fwd.clone().multiply(direction * size * 0.36d))
            .add(vUp.clone().multiply(size * 0.04d));
        int headPoints = Math.max(4, points / 2);
        for (int i = 0; i < headPoints; i++) {
            double a = (Math.PI * 2.0d * i) / headPoints;
            Location point = head.clone()
                .add(fwd.clone().multiply(Math.cos(a) * size * 0.14d))
                .add(vUp.clone().multiply(Math.sin(a) * size * 0.14d));
            world.spawnParticle(Particle.DUST, point, 1, 0.0d, 0.0d, 0.0d, 0.0d,
                new Particle.DustOptions(Color.fromRGB(244, 34, 50), 1.05f));
        }

        for (int i = 0; i < points; i++) {
            double t = i / (double) (points - 1);
            double angle = start + direction * (0.45d + t * (Math.PI * 1.55d));
            double radius = size * (0.58d - t * 0.44d);
            double back = size * (0.10d + t * 0.74d);
            double lift = size * (0.06d + t * 0.30d);
            Location point = anchor.clone()
                .add(fwd.clone().multiply((direction * Math.cos(angle) * radius) - (direction * back)))
                .add(vUp.clone().multiply((Math.sin(angle) * radius * 0.92d) + lift));
            world.spawnParticle(Particle.DUST, point, 1, 0.0d, 0.0d, 0.0d, 0.0d,
                new Particle.DustOptions(Color.fromRGB(248, 42, 56), 1.0f));
        }

        Location tailTip = anchor.clone()
            .add(fwd.clone().multiply(-direction * size * 0.76d))
            .add(vUp.clone().multiply(size * 0.34d));
        world.spawnParticle(Particle.DUST, tailTip, 2, 0.01d, 0.01d, 0.01d, 0.0d,
            new Particle.DustOptions(Color.fromRGB(255, 56, 68), 1.18f));
    }

    /**
     * Schedules 10 + limiter frames, one tick apart, each re-fetching the player by UUID. Each
     * frame places 12 + 2 * limiter spikes of three segments, narrowing by 28% per segment up to a
     * height that pulses with the phase, with a flame on the top segment.
     */
    private void scheduleLimiterIgnitionAura(Player source, int limiter) {
        if (source == null || !source.isOnline() || limiter <= 0) return;
        UUID playerId = source.getUniqueId();
        int frames = 10 + limiter;
        for (int frame = 0; frame < frames; frame++) {
            final int currentFrame = frame;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player live = Bukkit.getPlayer(playerId);
                if (live == null || !live.isOnline() || live.isDead()) return;
                World world = live.getWorld();
                Location base = live.getLocation().clone().add(0.0d, 0.1d, 0.0d);
                int spikes = 12 + limiter * 2;
                double phase = currentFrame * 0.34d;
                double shellRadius = 0.62d + limiter * 0.05d;
                for (int i = 0; i < spikes; i++) {
                    double angle = (Math.PI * 2.0d * i / spikes) + phase;
                    double radius = shellRadius + 0.12d * Math.sin(phase + i * 0.55d);
                    double burstHeight = 0.50d + Math.abs(Math.sin(phase * 1.2d + i * 0.8d)) * (1.0d + limiter * 0.16d);
                    for (int segment = 0; segment < 3; segment++) {
                        double y = segment * (burstHeight / 2.0d);
                        double segmentRadius = radius * (1.0d - segment * 0.28d);
                        Location flamePoint = base.clone().add(
                            Math.cos(angle) * segmentRadius,
                            y,
                            Math.sin(angle) * segmentRadius);
                        world.spawnParticle(Particle.DUST, flamePoint, 1, 0.0d, 0.0d, 0.0d, 0.0d,
                            new Particle.DustOptions(Color.fromRGB(255, 30, 44), 1.05f + limiter * 0.06f));
                        if (segment == 2) {
                            world.spawnParticle(Particle.FLAME, flamePoint, 1, 0.01d, 0.02d, 0.01d, 0.001d);
                        }
                    }
                }
            }, frame);
        }
    }

    /**
     * Draws three rings at delays of 2, 4 and 6 ticks. The radius is 0.9 + 0.55 * pulse + 0.08 *
     * limiter, so two open limiters give 1.61 on the first pulse.
     */
    private void scheduleReleasePulse(Player source, int limiter) {
        if (source == null || !source.isOnline()) return;
        UUID playerId = source.getUniqueId();
        for (int i = 1; i <= 3; i++) {
            int pulse = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player live = Bukkit.getPlayer(playerId);
                if (live == null || !live.isOnline() || live.isDead()) return;
                Location fx = live.getLocation().clone().add(0.0d, 1.0d, 0.0d);
                double radius = 0.9d + pulse * 0.55d + limiter * 0.08d;
                int points = 18 + limiter * 2;
                for (int k = 0; k < points; k++) {
                    double angle = (Math.PI * 2.0d * k) / points;
                    Location point = fx.clone().add(
                        Math.cos(angle) * radius,
                        0.04d * pulse,
                        Math.sin(angle) * radius);
                    live.getWorld().spawnParticle(Particle.DUST, point, 1, 0.0d, 0.0d, 0.0d, 0.0d,
                        new Particle.DustOptions(Color.fromRGB(255, 24, 40), 1.15f + pulse * 0.14f));
                }
            }, i * 2L);
        }
    }

    /**
     * Pushes valid targets outward. With 2 open, the radius is 4.0, the horizontal push 1.18 and
     * the upward push 0.30. The search is a box of that radius horizontally and 2.6 vertically,
     * not a sphere.
     */
    private void emitLimiterShockwave(Player source, int limiter) {
        if (source == null || !source.isOnline()) return;
        Location center = source.getLocation().clone().add(0.0d, 0.9d, 0.0d);
        double radius = 3.1d + limiter * 0.45d;
        double pushHorizontal = 0.90d + limiter * 0.14d;
        double pushUp = 0.24d + limiter * 0.03d;
        int ringPoints = 24 + limiter * 3;
        for (int i = 0; i < ringPoints; i++) {
            double angle = (Math.PI * 2.0d * i) / ringPoints;
            Location point = center.clone().add(Math.cos(angle) * radius, 0.05d, Math.sin(angle) * radius);
            source.getWorld().spawnParticle(Particle.DUST, point, 2, 0.01d, 0.01d, 0.01d, 0.0d,
                new Particle.DustOptions(Color.fromRGB(255, 36, 52), 1.25f + limiter * 0.10f));
            if (i % 3 == 0) {
                source.getWorld().spawnParticle(Particle.SWEEP_ATTACK, point.clone().add(0.0d, 0.05d, 0.0d), 1, 0.0d, 0.0d, 0.0d, 0.0d);
            }
        }

        int affected = 0;
        for (Entity entity : source.getWorld().getNearbyEntities(source.getLocation(), radius, 2.6d, radius)) {
            if (!(entity instanceof LivingEntity target)) continue;
            if (!isShockwaveTarget(source, target)) continue;
            // A target standing exactly on the source has no outward direction, so the source's
            // look direction is used instead.
            Vector away = target.getLocation().toVector().subtract(source.getLocation().toVector());
            if (away.lengthSquared() < 0.0001d) {
                away = source.getLocation().getDirection().clone();
            }
            // setY replaces the vertical part after scaling, so every target gets the same lift.
            // Only a quarter of the target's existing velocity is kept.
            Vector impulse = away.normalize().multiply(pushHorizontal).setY(pushUp);
            target.setVelocity(target.getVelocity().multiply(0.25d).add(impulse));
            source.getWorld().spawnParticle(Particle.CRIT, target.getLocation().clone().add(0.0d, 1.0d, 0.0d), 4, 0.18d, 0.24d, 0.18d, 0.02d);
            affected++;
        }
        source.getWorld().playSound(source.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 0.35f, 1.8f);
        if (affected > 0) {
            source.sendActionBar(Component.text("Красный выброс отбросил: " + affected));
        }
    }

    /**
     * Never targets the source or dead or invalid entities. Players count only when the duel
     * system exists and allows damage between the two. Monsters, boss-marked zombies and marked
     * companions also qualify.
     */
    private boolean isShockwaveTarget(Player source, LivingEntity target) {
        if (source == null || target == null) return false;
        if (target.getUniqueId().equals(source.getUniqueId())) return false;
        if (!target.isValid() || target.isDead()) return false;
        if (target instanceof Player other) {
            return plugin.duels() != null
                && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId());
        }
        if (target instanceof Monster) return true;
        if (isBoss(target)) return true;
        return isPlayerOwnedCompanion(target);
    }

    /**
     * A boss is a zombie carrying byte 1 under the boss-duel mark key. Without the boss-duel
     * component, nothing counts as a boss.
     */
    private boolean isBoss(LivingEntity target) {
        if (!(target instanceof Zombie zombie)) return false;
        if (plugin.bossDuel() == null) return false;
        Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
        return bossMark != null && bossMark == (byte) 1;
    }

    /**
     * Mobs with awareness turned off are excluded before any mark is checked; entities that are
     * not mobs skip that test. Otherwise an entity qualifies if it carries byte 1 under either the
     * clone or the summon mark key.
     */
    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        if (target instanceof Mob mob && !mob.isAware()) {
            return false;
        }
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == (byte) 1) {
                return true;
            }
        }
        return false;
    }
}
