/*
 * Implements a held grab for the NANOKIBORG kit. activate takes a given target or finds one along
 * the gaze within grabRange, records its gravity and AI flags, turns its gravity off and starts
 * one repeating sync task per player. Each run checks the owner, kit, held item and hold window,
 * then charges XP, applies debuffs, pulls the target to a point ahead of the eyes and deals
 * periodic damage. Maps keyed by the owner's UUID share this state, and stopChannel cancels the
 * task, clears them and restores the target. Repeat activate calls extend the hold window.
 */
package me.prinolia.deadcycle.kit.nanokiborg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.Skill;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Телекинез.
 * Захват цели взглядом (по умолчанию до 3 блоков), удержание (ПКМ) тянет цель
 * и периодически наносит ей урон.
 * Цена: XP (мана) за каждый тик удержания.
 */
public class NanokiborgTelekinesisSkill implements Skill {
    /**
     * Five seconds at 20 ticks per second; each debuff pass reapplies effects of this length.
     */
    private static final int DEBUFF_DURATION_TICKS = 5 * 20;
    /**
     * Each activate call keeps the channel alive for this long even if the hand is not seen as
     * raised.
     */
    private static final long HOLD_BUFFER_MS = 400L;

    private final DeadCyclePlugin plugin;
    private final Map<UUID, Integer> channelTasks = new ConcurrentHashMap<>();
    /**
     * Owner UUID to grabbed entity UUID; the entity is looked up again on each run, so a despawned
     * target reads as lost.
     */
    private final Map<UUID, UUID> grabbedTargets = new ConcurrentHashMap<>();
    /**
     * Gravity and AI flags of the target at grab time, restored by stopChannel.
     */
    private final Map<UUID, Boolean> grabbedGravityState = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> grabbedAiState = new ConcurrentHashMap<>();
    /**
     * Owner UUID to the time at which the hold window ends.
     */
    private final Map<UUID, Long> holdUntil = new ConcurrentHashMap<>();

    private int manaPerTick;
    private double damagePerHit;
    private int damageEveryTicks;
    private int tickInterval;
    private double grabRange;
    private double holdDistance;

    public NanokiborgTelekinesisSkill(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Config values are clamped from below: at least 2 XP per run, 0.5 damage, 1-tick periods, a
     * 1-block grab range and a 1.5-block hold distance.
     */
    private void loadConfig() {
        this.manaPerTick = Math.max(2, plugin.getConfig().getInt("skills.nanokiborg.telekinesis.xp_cost_per_tick", 6));
        this.damagePerHit = Math.max(0.5, plugin.getConfig().getDouble("skills.nanokiborg.telekinesis.damage_per_hit", 1.0));
        this.damageEveryTicks = Math.max(1, plugin.getConfig().getInt("skills.nanokiborg.telekinesis.damage_every_ticks", 10));
        this.tickInterval = Math.max(1, plugin.getConfig().getInt("skills.nanokiborg.telekinesis.tick_interval", 2));
        this.grabRange = Math.max(1.0, plugin.getConfig().getDouble("skills.nanokiborg.telekinesis.grab_range", 3.0));
        this.holdDistance = Math.max(1.5, plugin.getConfig().getDouble("skills.nanokiborg.telekinesis.hold_distance", 3.0));
    }

    @Override public String getId() { return "nanokiborg_telekinesis"; }
    @Override public String getDisplayName() { return "§bТелекинез (Незерид)"; }
    @Override public double getManaCost(Player p) { return 0.0; }
    @Override public long getCooldownMs(Player p) { return 0L; }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (!isNanokiborg(p)) return false;
        // An active channel passes without an XP check, so repeat input can still refresh
        // holdUntil; XP is charged per run instead.
        if (channelTasks.containsKey(p.getUniqueId())) return true;
        return plugin.mana().hasXp(p, manaPerTick);
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (!plugin.mana().hasXp(p, manaPerTick)) return "§cНедостаточно маны!";
        return null;
    }

    @Override
    public void activate(Player p) { activate(p, null); }

    /**
     * Активация с явно указанной целью (например, LivingEntity, удержанный ПКМ).
     */
    public void activate(Player p, LivingEntity target) {
        if (p == null || !p.isOnline()) return;
        if (!isNanokiborg(p)) return;
        UUID id = p.getUniqueId();
        // Refreshed before the running-channel check, so repeat calls only extend the hold; it is
        // removed again below if no target is found, so no stale window is left.
        holdUntil.put(id, System.currentTimeMillis() + HOLD_BUFFER_MS);
        if (channelTasks.containsKey(id)) return;

        // Если цель не передана — ищем по лучу взгляда по bounding box
        if (target == null) {
            target = findTargetInView(p, grabRange);
        }
        if (target == null) {
            holdUntil.remove(id);
            p.sendActionBar(net.kyori.adventure.text.Component.text("Нет цели для телекинеза"));
            return;
        }
        grabbedTargets.put(id, target.getUniqueId());
        // Сохраняем исходное состояние гравитации цели и выключаем на время телекинеза
        grabbedGravityState.put(id, target.hasGravity());
        grabbedAiState.put(id, target.hasAI());
        // Gravity stays off for the whole grab, so the per-run velocity pull keeps the target in
        // the air.
        target.setGravity(false);

        if (plugin.achievements() != null) {
            plugin.achievements().recordKitSignature(p, 1);
        }

        // A single-element array lets the lambda change the counter; it counts game ticks, not
        // runs.
        final int[] sinceLastDamage = {0};
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            Player owner = Bukkit.getPlayer(id);
            if (owner == null || !owner.isOnline()) {
                stopChannel(id);
                return;
            }
            if (!isNanokiborg(owner)) {
                stopChannel(id);
                return;
            }
            if (!getId().equals(plugin.kit().getSkillIdFromItem(owner.getInventory().getItemInMainHand()))) {
                stopChannel(id);
                return;
            }
            long until = holdUntil.getOrDefault(id, 0L);
            // The channel stays alive while the 400 ms window from the last activate call is open
            // or the hand is raised.
            boolean holding = System.currentTimeMillis() <= until || owner.isHandRaised();
            if (!holding) {
                stopChannel(id);
                return;
            }

            LivingEntity le = getGrabbedTarget(owner);
            if (le == null) {
                owner.sendActionBar(net.kyori.adventure.text.Component.text("Цель потеряна"));
                stopChannel(id);
                return;
            }

            if (!plugin.mana().consumeXp(owner, manaPerTick)) {
                owner.sendActionBar(net.kyori.adventure.text.Component.text("Недостаточно маны"));
                stopChannel(id);
                return;
            }

            // дебаффы: если цель-игрок и мана у неё есть, списываем вместе, иначе дебаффы
            if (le instanceof Player targetPlayer) {
                // A target player with enough XP pays manaPerTick as well and escapes the debuffs
                // for this run; only a player who cannot pay is debuffed.
                if (!plugin.mana().consumeXp(targetPlayer, manaPerTick)) {
                    applyDebuffs(targetPlayer);
                }
            }
            // The owner is debuffed too, and a target that is not a player. Each run refreshes the
            // 100-tick effects, so they last about 5 s past the channel's end.
            applyDebuffs(owner);
            if (!(le instanceof Player)) applyDebuffs(le);

            // держим цель на фиксированной дистанции
            Location eye = owner.getEyeLocation();
            Vector direction = eye.getDirection().normalize();
            // The anchor lies holdDistance blocks along the gaze from the eyes; with the default
            // 3.0 it sits 3 blocks ahead.
            Location anchor = eye.clone().add(direction.multiply(holdDistance));
            Vector pull = anchor.toVector().subtract(le.getLocation().toVector());
            // Velocity is 35% of the gap per run, so a target 2 blocks from the anchor moves at
            // 0.7 blocks per tick; within 0.1 block (0.01 squared) it is held still.
            if (pull.lengthSquared() > 0.01) {
                le.setVelocity(pull.multiply(0.35));
            } else {
                le.setVelocity(new Vector(0,0,0));
            }

            // урон раз в damageEveryTicks
            sinceLastDamage[0] += tickInterval;
            if (sinceLastDamage[0] >= damageEveryTicks) {
                sinceLastDamage[0] = 0;
                try {
                    // Clearing the invulnerability ticks lets each hit apply even right after
                    // other damage; any exception from damage is swallowed and the run continues.
                    le.setNoDamageTicks(0);
                    le.damage(damagePerHit);
                } catch (Throwable ignored) {
                }
            }

            owner.getWorld().spawnParticle(org.bukkit.Particle.PORTAL, le.getLocation().add(0,0.5,0), 6, 0.2,0.2,0.2, 0.01);
            owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.4f, 1.1f);
        }, 0L, tickInterval);

        channelTasks.put(id, taskId);
    }

    private void stopChannel(UUID id) {
        Integer tid = channelTasks.remove(id);
        if (tid != null) Bukkit.getScheduler().cancelTask(tid);
        holdUntil.remove(id);
        // Entries are removed before the entity lookup, so the restore happens at most once per
        // grab.
        UUID targetId = grabbedTargets.remove(id);
        Boolean gravityState = grabbedGravityState.remove(id);
        Boolean aiState = grabbedAiState.remove(id);
        if (targetId != null) {
            Entity ent = Bukkit.getEntity(targetId);
            // The restore needs a live entity and a recorded gravity flag; fall distance is zeroed
            // so the drop after suspension starts a fresh fall, and a small downward velocity sets
            // it falling.
            if (ent instanceof LivingEntity le && le.isValid() && !le.isDead() && gravityState != null) {
                le.setGravity(gravityState);
                le.setAI(aiState);
                le.setFallDistance(0);
                le.setVelocity(new Vector(0, -0.15, 0));
            }
        }
    }

    /**
     * Returns null when no grab is recorded or the entity is gone, invalid or dead; the task
     * treats that as a lost target.
     */
    private LivingEntity getGrabbedTarget(Player owner) {
        if (owner == null) return null;
        UUID targetId = grabbedTargets.get(owner.getUniqueId());
        if (targetId == null) return null;
        Entity ent = Bukkit.getEntity(targetId);
        if (ent instanceof LivingEntity le && le.isValid() && !le.isDead()) {
            return le;
        }
        return null;
    }

    /**
     * Ищем сущность попаданием взглядом по bounding box на каждом шаге луча
     * с поправкой +0.55 к размеру bounding box для устойчивости к "чуть мимо".
     */
    private LivingEntity findTargetInView(Player p, double maxDist) {
        Location eye = p.getEyeLocation();
        Vector dir = eye.getDirection().normalize();

        List<LivingEntity> candidates = new ArrayList<>();
        // Candidates are gathered from a box reaching maxDist+1 in each direction from the player
        // before the ray march.
        for (Entity e : p.getNearbyEntities(maxDist + 1, maxDist + 1, maxDist + 1)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (le.getUniqueId().equals(p.getUniqueId())) continue;
            if (!le.isValid() || le.isDead()) continue;
            candidates.add(le);
        }
        if (candidates.isEmpty()) return null;

        double tolerance = 0.55; // допуск, чтобы не промахиваться мимо цели
        // Samples the gaze ray every 0.2 blocks from the eye outward, so the first box hit is the
        // nearest along the ray; with the default range of 3 that is about 16 samples, and at one
        // sample the earlier candidate wins.
        for (double d = 0; d <= maxDist; d += 0.2) {
            Vector point = eye.toVector().add(dir.clone().multiply(d));
            for (LivingEntity le : candidates) {
                // expand grows each side by 0.55, so a point up to 0.55 blocks outside the real
                // box still counts.
                BoundingBox box = le.getBoundingBox().expand(tolerance);
                if (box.contains(point)) {
                    return le;
                }
            }
        }
        return null;
    }

    private boolean isNanokiborg(Player p) {
        return p != null && plugin.kit() != null
                && plugin.kit().getKit(p.getUniqueId()) == me.prinolia.deadcycle.kit.KitManager.Kit.NANOKIBORG;
    }

    /**
     * Effects are level I, ambient, and show neither particles nor an icon; reapplying them each
     * run keeps the five-second duration topped up.
     */
    private void applyDebuffs(LivingEntity target) {
        if (target == null) return;
        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, DEBUFF_DURATION_TICKS, 0, true, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, DEBUFF_DURATION_TICKS, 0, true, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, DEBUFF_DURATION_TICKS, 0, true, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, DEBUFF_DURATION_TICKS, 0, true, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, DEBUFF_DURATION_TICKS, 0, true, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, DEBUFF_DURATION_TICKS, 0, true, false, false));
    }

    @Override
    public void reset() {
        // stopChannel restores grabbed targets; the clears after it drop any entries that have no
        // running task.
        for (UUID id : channelTasks.keySet()) stopChannel(id);
        grabbedTargets.clear();
        grabbedGravityState.clear();
        grabbedAiState.clear();
        holdUntil.clear();
        loadConfig();
    }
}
