/*
 * Implements a timed skill for one kit: when it is activated, the caster briefly stands still and
 * nearby hostile targets are held in place until the time runs out. Activation moves a sword into
 * the main hand, ends any running state for the caster, stores a new state, starts a one-tick
 * repeating task, plays a ring-particle intro and sets the cooldown. Each tick the task gives the
 * caster speed and freezes targets in range: their velocity is zeroed, they are slowed, and any
 * mob with AI has it switched off and its UUID recorded in the state. The static map keyed by
 * caster UUID holds every state. stopState is the only place that removes a state from that map,
 * cancels its task and gives recorded mobs their AI back, and expiry, kit change, death, quit and
 * reset all end a state through it. A move listener pins the caster's position during the short
 * intro window.
 */
package me.prinolia.deadcycle.kit.cursed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Serves as both the skill and the event listener for its own state. The constructor registers the
 * listener right after loading config.
 */
public class CursedTimeLockSkill implements Skill, Listener {
    /**
     * Holds one activation's data: the id of its tick task, wall-clock expiry times for the whole
     * lock and for the intro hold, the spot the caster is held at, and the UUIDs of mobs whose AI
     * this activation switched off, so that only those get their AI back.
     */
    private static final class TimeLockState {
        int taskId;
        long untilMs;
        long introLockUntilMs;
        Location introLockLocation;
        Set<UUID> frozenMobs = new HashSet<>();
    }

    /**
     * Static, so it is shared by every instance. It holds at most one state per caster because
     * activate stops any earlier state before putting a new one.
     */
    private static final Map<UUID, TimeLockState> ACTIVE = new HashMap<>();

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int durationSeconds;
    private double freezeRadius;

    public CursedTimeLockSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Each value is clamped to a floor: cost at least 1, base cooldown at least 3000 ms, per-level
     * cut at least 0, minimum cooldown at least 6000 ms, duration at least 1 s, radius at least 2
     * blocks. The minimum cooldown may end up above the base, e.g. base 3000 and minimum 6000
     * always yields 6000.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.cursed.time_lock.xp_cost", 24));
        this.cooldownMs = Math.max(3000L, plugin.getConfig().getLong("skills.cursed.time_lock.cooldown_ms", 28000L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.cursed.time_lock.cooldown_reduce_per_level_ms", 220L));
        this.minCooldownMs = Math.max(6000L, plugin.getConfig().getLong("skills.cursed.time_lock.cooldown_min_ms", 14000L));
        this.durationSeconds = Math.max(1, plugin.getConfig().getInt("skills.cursed.time_lock.duration_seconds", 10));
        this.freezeRadius = Math.max(2.0, plugin.getConfig().getDouble("skills.cursed.time_lock.freeze_radius", 12.0));
    }

    @Override
    public String getId() {
        return "cursed_time_lock";
    }

    @Override
    public String getDisplayName() {
        return "§5Поглощение времени";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // Level 1 or below gets no reduction. With the defaults, level 11 gives 28000 - 10*220 =
        // 25800 ms, while level 65 gives 28000 - 64*220 = 13920, which is raised to the 14000
        // floor.
        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        long reduced = cooldownMs - (Math.max(0, level - 1) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        // The checks run in the same order as getErrorMessage, so the message shown matches the
        // first check that fails here. The concentration check refuses a second activation while a
        // lock is still running.
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return false;
        }
        if (isConcentrationActive(p.getUniqueId())) {
            return false;
        }
        return CursedLimiterSkill.hasEnoughSkillMana(p, manaCost);
    }

    @Override
    public String getErrorMessage(Player p) {
        // Returns null exactly when canUse would return true.
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return "§cЭтот навык доступен только киту Проклятый богами.";
        }
        if (isConcentrationActive(p.getUniqueId())) {
            return "§cКонцентрация уже активна.";
        }
        if (!CursedLimiterSkill.hasEnoughSkillMana(p, manaCost)) {
            return CursedLimiterSkill.getManaErrorMessage(p, manaCost);
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        equipSwordInMainHand(p);

        UUID playerId = p.getUniqueId();
        // Ends any earlier state first so its task is cancelled and its frozen mobs get their AI
        // back. Without this, the old task would keep ticking by player id against the new state,
        // and its recorded mobs would never be restored.
        stopState(playerId, false);

        TimeLockState state = new TimeLockState();
        // The duration is multiplied as a long, so the default of 10 s gives an expiry 10000 ms
        // ahead. The 650 ms intro hold lasts about 13 ticks, which outlasts the 10-tick intro
        // animation.
        state.untilMs = System.currentTimeMillis() + (durationSeconds * 1000L);
        state.introLockUntilMs = System.currentTimeMillis() + 650L;
        state.introLockLocation = p.getLocation().clone();
        // The task id is kept so stopState can cancel it. A sync task runs on the main thread
        // after activate returns, so the state is already in the map before the first tick.
        state.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tickState(playerId), 0L, 1L);
        ACTIVE.put(playerId, state);

        // The opened limiter level scales the visuals. For example, limiter 2 adds 16 + 6 = 22 red
        // dust particles of size 1.4, and it also enlarges the intro ring.
        int limiter = CursedLimiterSkill.getOpenedLimiter(playerId);
        playSwordAbsorptionIntro(p, limiter);

        Location fx = p.getLocation().clone().add(0, 1, 0);
        p.getWorld().spawnParticle(Particle.SOUL, fx, 18, 0.32, 0.3, 0.32, 0.02);
        p.getWorld().spawnParticle(Particle.DUST, fx, 20, 0.28, 0.24, 0.28, 0,
                new Particle.DustOptions(Color.fromRGB(135, 170, 255), 1.25f));
        if (limiter > 0) {
            p.getWorld().spawnParticle(Particle.DUST, fx, 16 + (limiter * 3), 0.3, 0.26, 0.3, 0,
                    new Particle.DustOptions(Color.fromRGB(235, 30, 45), 1.2f + (limiter * 0.1f)));
        }
        p.getWorld().playSound(fx, Sound.BLOCK_BEACON_POWER_SELECT, 0.9f, 0.8f);
        p.getWorld().playSound(fx, Sound.ENTITY_ILLUSIONER_PREPARE_BLINDNESS, 0.8f, 1.2f);

        p.sendActionBar(Component.text("Поглощение времени: " + durationSeconds + "с"));
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        // The cooldown is computed from the caster's level at this moment and stored as an
        // absolute end timestamp.
        long cooldown = getCooldownMs(p);
        skillManager.setCooldown(playerId, getId(), System.currentTimeMillis() + cooldown);
    }

    /**
     * Stop conditions are checked before any effect is applied, so a caster who is gone, dead or
     * has changed kit gets nothing more this tick. Only plain expiry ends the state with the steam
     * effect.
     */
    private void tickState(UUID playerId) {
        TimeLockState state = ACTIVE.get(playerId);
        if (state == null) {
            return;
        }

        Player p = Bukkit.getPlayer(playerId);
        if (p == null || !p.isOnline() || p.isDead()) {
            stopState(playerId, false);
            return;
        }
        if (plugin.kit().getKit(playerId) != KitManager.Kit.CURSED) {
            stopState(playerId, false);
            return;
        }

        long leftMs = state.untilMs - System.currentTimeMillis();
        if (leftMs <= 0L) {
            stopState(playerId, true);
            return;
        }

        // The amplifier is read from config on every tick rather than cached by loadConfig. The
        // 8-tick speed is renewed each tick, so it fades shortly after the state ends.
        int speedAmplifier = Math.max(0, plugin.getConfig().getInt("skills.cursed.time_lock.speed_amplifier", 1));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 8, speedAmplifier, true, false, true));
        if (System.currentTimeMillis() < state.introLockUntilMs) {
            // Zeroing velocity each tick works together with onMove, which pulls the caster back
            // to the held spot.
            p.setVelocity(new Vector(0, 0, 0));
        }

        freezeAround(p, state);

        // Integer division makes this true once less than 4000 ms remain, e.g. 3999 / 1000 = 3.
        // From then on it replaces the duration text in the action bar.
        if ((leftMs / 1000L) <= 3L) {
            p.sendActionBar(Component.text("Время возвращается..."));
        }
    }

    private void freezeAround(Player owner, TimeLockState state) {
        Location center = owner.getLocation().clone().add(0, 1, 0);
        owner.getWorld().spawnParticle(Particle.END_ROD, center, 3, 0.22, 0.22, 0.22, 0.01);
        owner.getWorld().spawnParticle(Particle.DUST, center, 6, 0.35, 0.22, 0.35, 0,
                new Particle.DustOptions(Color.fromRGB(180, 205, 255), 1.1f));

        // The search area is a box: freezeRadius horizontally and 4.5 blocks vertically in each
        // direction, not a sphere around the caster.
        for (Entity entity : owner.getWorld().getNearbyEntities(owner.getLocation(), freezeRadius, 4.5, freezeRadius)) {
            if (!(entity instanceof LivingEntity target)) {
                continue;
            }
            if (!isTimeLockTarget(owner, target)) {
                continue;
            }

            target.setVelocity(new Vector(0, 0, 0));
            // Raises the target's no-damage ticks to at least 2 and never lowers a longer value
            // already set.
            target.setNoDamageTicks(Math.max(target.getNoDamageTicks(), 2));
            if (target instanceof Mob mob) {
                // Only mobs that still have AI are switched off and recorded. A mob whose AI was
                // already off is left out, so stopState never turns on AI that this skill did not
                // turn off.
                if (mob.hasAI()) {
                    mob.setAI(false);
                    state.frozenMobs.add(mob.getUniqueId());
                }
            }

            // Slowness 10 and mining fatigue 2 last 6 ticks and are renewed every tick, so they
            // wear off within 6 ticks once a target leaves the box. AI stays off until stopState,
            // though.
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 6, 10, true, false, false));
            target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 6, 2, true, false, false));
        }
    }

    private boolean isTimeLockTarget(Player source, LivingEntity target) {
        if (target == null || source == null) {
            return false;
        }
        if (target.getUniqueId().equals(source.getUniqueId())) {
            return false;
        }
        if (!target.isValid() || target.isDead()) {
            return false;
        }

        // Players are checked first, so a player never reaches the monster or companion checks. A
        // player counts only when the duel manager exists and allows damage between the two.
        if (target instanceof Player other) {
            return plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId());
        }
        if (target instanceof Monster) {
            return true;
        }
        if (isBoss(target)) {
            return true;
        }
        // Any other living entity counts only if it carries a clone or summon mark.
        return isPlayerOwnedCompanion(target);
    }

    private boolean isBoss(LivingEntity target) {
        // Only zombies with a BYTE mark of 1 under the boss duel key count as bosses. Without a
        // boss duel manager, none do.
        if (target instanceof Zombie zombie) {
            if (plugin.bossDuel() == null) {
                return false;
            }
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            return bossMark != null && bossMark == 1;
        }
        return false;
    }

    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        // The clone and summoner managers may each be absent and are checked independently. A
        // clone mark of 1 wins before the summon mark is read.
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            return summonMark != null && summonMark == 1;
        }
        return false;
    }

    private void stopState(UUID playerId, boolean withSteamFx) {
        // Removing the state first makes repeated calls do nothing, so a death followed by a quit,
        // or a tick after onDeath, finds no state and returns.
        TimeLockState state = ACTIVE.remove(playerId);
        if (state == null) {
            return;
        }

        Bukkit.getScheduler().cancelTask(state.taskId);

        for (UUID mobId : state.frozenMobs) {
            // Mobs that can't be found or are no longer valid or alive are skipped.
            Entity e = Bukkit.getEntity(mobId);
            if (e instanceof Mob mob && mob.isValid() && !mob.isDead()) {
                mob.setAI(true);
            }
        }

        Player p = Bukkit.getPlayer(playerId);
        // Only the expiry path passes true. The burst is shown at both the body and the sword
        // anchor.
        if (withSteamFx && p != null && p.isOnline()) {
            Location fx = p.getLocation().clone().add(0, 1, 0);
            Location sword = getSwordAnchor(p);
            p.getWorld().spawnParticle(Particle.CLOUD, fx, 28, 0.35, 0.35, 0.35, 0.03);
            p.getWorld().spawnParticle(Particle.SMOKE, fx, 16, 0.30, 0.25, 0.30, 0.02);
            p.getWorld().spawnParticle(Particle.END_ROD, sword, 20, 0.20, 0.22, 0.20, 0.02);
            p.getWorld().spawnParticle(Particle.DUST, sword, 26, 0.24, 0.26, 0.24, 0,
                    new Particle.DustOptions(Color.fromRGB(245, 245, 255), 1.2f));
            p.getWorld().spawnParticle(Particle.CLOUD, sword, 18, 0.20, 0.20, 0.20, 0.02);
            p.getWorld().playSound(fx, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 0.8f);
            p.getWorld().playSound(sword, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.55f, 1.8f);
            p.sendActionBar(Component.text("Пар вырвался из меча"));
        }
    }

    private void playSwordAbsorptionIntro(Player player, int limiter) {
        if (player == null || !player.isOnline()) {
            return;
        }
        UUID playerId = player.getUniqueId();
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.55f, 1.4f);

        // Ten frames are scheduled at delays of 0 to 9 ticks. Each one looks the player up again
        // by UUID and does nothing if they are gone or dead. The limiter value is the one captured
        // at activation.
        for (int step = 0; step < 10; step++) {
            final int frame = step;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player live = Bukkit.getPlayer(playerId);
                if (live == null || !live.isOnline() || live.isDead()) {
                    return;
                }
                Location sword = getSwordAnchor(live);
                // Progress runs from 0.1 to 1.0, so the ring shrinks toward the sword. With
                // limiter 0, frame 0 has a radius of 1.15*0.9 = 1.035 and frame 9 has 0, which is
                // raised to 0.12.
                double progress = (frame + 1) / 10.0;
                double radius = Math.max(0.12, (1.15 + (limiter * 0.05)) * (1.0 - progress));
                int points = 12 + (limiter * 2);
                for (int i = 0; i < points; i++) {
                    // Each frame turns the ring 0.28 rad further. The height offset cycles through
                    // -0.22, -0.17 and -0.12 as i % 3 goes 0, 1, 2.
                    double angle = (Math.PI * 2.0 * i / points) + (frame * 0.28);
                    Location ring = sword.clone().add(
                            Math.cos(angle) * radius,
                            -0.22 + (0.05 * (i % 3)),
                            Math.sin(angle) * radius
                    );
                    live.getWorld().spawnParticle(Particle.END_ROD, ring, 1, 0, 0, 0, 0);
                    live.getWorld().spawnParticle(Particle.DUST, ring, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.fromRGB(246, 246, 255), 0.8f));
                }
                live.getWorld().spawnParticle(Particle.DUST, sword, 4 + limiter, 0.08, 0.1, 0.08, 0,
                        new Particle.DustOptions(Color.fromRGB(250, 250, 255), 1.0f));
                if (frame == 9) {
                    live.getWorld().playSound(sword, Sound.BLOCK_BEACON_ACTIVATE, 0.65f, 1.55f);
                }
            }, step);
        }
    }

    private Location getSwordAnchor(Player player) {
        // The anchor is a point 0.58 blocks along the view direction from the eyes and 0.35 blocks
        // lower, roughly where a held blade would be.
        Vector look = player.getLocation().getDirection().normalize();
        return player.getEyeLocation().clone().add(look.multiply(0.58)).add(0, -0.35, 0);
    }

    /**
     * Sources are tried in order and the first sword found wins: the main hand (nothing to do),
     * the hotbar slots 0 to 8 (only the selection changes), the main inventory slots 9 to 35
     * (swapped into the held slot), and finally the off hand (swapped with the main hand).
     */
    private void equipSwordInMainHand(Player p) {
        if (p == null) {
            return;
        }
        ItemStack main = p.getInventory().getItemInMainHand();
        if (isSword(main)) {
            return;
        }

        for (int slot = 0; slot <= 8; slot++) {
            if (isSword(p.getInventory().getItem(slot))) {
                p.getInventory().setHeldItemSlot(slot);
                return;
            }
        }

        for (int slot = 9; slot <= 35; slot++) {
            ItemStack invItem = p.getInventory().getItem(slot);
            if (!isSword(invItem)) {
                continue;
            }
            // For example, a sword in slot 20 while holding an apple in slot 3 leaves the sword in
            // slot 3 and the apple in slot 20.
            int heldSlot = p.getInventory().getHeldItemSlot();
            ItemStack heldItem = p.getInventory().getItem(heldSlot);
            p.getInventory().setItem(heldSlot, invItem);
            p.getInventory().setItem(slot, heldItem);
            p.getInventory().setHeldItemSlot(heldSlot);
            return;
        }

        ItemStack off = p.getInventory().getItemInOffHand();
        if (isSword(off)) {
            p.getInventory().setItemInOffHand(main);
            p.getInventory().setItemInMainHand(off);
        }
    }

    private boolean isSword(ItemStack item) {
        // Matches any material whose name ends in _SWORD, so every sword tier qualifies.
        return item != null && item.getType() != null && item.getType().name().endsWith("_SWORD");
    }

    /**
     * Used by canUse and getErrorMessage to block a new activation while one is running.
     */
    public static boolean isConcentrationActive(UUID playerId) {
        TimeLockState state = ACTIVE.get(playerId);
        if (state == null) {
            return false;
        }
        // Expiry uses the wall clock, so a state past untilMs counts as inactive even before its
        // tick task has stopped it. The state is left in place: the tick task ends it and gives
        // the frozen mobs their AI back.
        return System.currentTimeMillis() <= state.untilMs;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Death and quit end the state without the steam effect, but recorded mobs still get their
        // AI back.
        stopState(e.getEntity().getUniqueId(), false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        stopState(e.getPlayer().getUniqueId(), false);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (e.getPlayer() == null || e.getTo() == null) {
            return;
        }
        UUID playerId = e.getPlayer().getUniqueId();
        TimeLockState state = ACTIVE.get(playerId);
        if (state == null) {
            return;
        }
        // Once the intro window has passed, movement is left alone even though the state is still
        // active.
        if (System.currentTimeMillis() >= state.introLockUntilMs) {
            return;
        }
        Location lock = state.introLockLocation;
        if (lock == null) {
            return;
        }
        Location to = e.getTo();
        double dx = to.getX() - lock.getX();
        double dy = to.getY() - lock.getY();
        double dz = to.getZ() - lock.getZ();
        // Squared distance below 0.0001 means less than 0.01 blocks. Events that only turn the
        // head, and tiny drift, pass through unchanged.
        if ((dx * dx) + (dy * dy) + (dz * dz) < 0.0001) {
            return;
        }
        Location frozen = lock.clone();
        // Only the position is locked; the player can still look around.
        frozen.setYaw(to.getYaw());
        frozen.setPitch(to.getPitch());
        e.setTo(frozen);
        e.getPlayer().setVelocity(new Vector(0, 0, 0));
    }

    @Override
    public void reset() {
        // Iterates over a copy of the keys because stopState removes entries from the map. All
        // states end without the steam effect before config is reloaded.
        for (UUID playerId : new ArrayList<>(ACTIVE.keySet())) {
            stopState(playerId, false);
        }
        loadConfig();
    }
}
