/*
 * Implements a Yin-Yang kit skill driven by Bukkit events and scheduler tasks. Holding sneak runs
 * a repeating meditation task for each player that adds yin and yang flow, renews resistance and
 * draws an aura until sneaking, presence or the kit ends. A melee hit may instead be cancelled and
 * replaced by a cinematic that freezes nearby living entities and draws a beam each tick. It then
 * deals delayed damage and knockback and restores the frozen entities. A hit taken may be parried
 * and answered with counter damage. The task-id map and the two UUID sets are the shared state,
 * and quitting clears a player's entries.
 */
package me.prinolia.deadcycle.kit.yinyang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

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
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Serves both as the skill that SkillManager activates and as the listener for sneaking, damage
 * and quit events. Config values are read in the constructor and again on reset.
 */
public class YinYangPolaritySkill implements Skill, Listener {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Maps a player to the id of their running meditation task. An entry means meditation is
     * running, and startMeditation relies on that to avoid scheduling a second task.
     */
    private final Map<UUID, Integer> meditationTasks = new HashMap<>();
    /**
     * Attackers whose yin cinematic is in progress. While an attacker is in this set, their own
     * hits skip the strike roll and hits they take skip the parry roll.
     */
    private final Set<UUID> yinCinematicActive = ConcurrentHashMap.newKeySet();
    /** Entities a running cinematic has frozen; only that cinematic records and restores their state. */
    private final Set<UUID> frozenByCinematic = ConcurrentHashMap.newKeySet();

    /**
     * Tuning values filled by loadConfig. Each one is floored or clamped there, so config cannot
     * push it below a usable minimum.
     */
    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int meditationPeriodTicks;
    private int meditationGain;
    private double yinStrikeChance;
    private double yangParryChance;
    private int cinematicDurationTicks;
    private double cinematicFreezeRadius;
    private double yinDamageBase;
    private double yinDamagePerLevel;
    private double yinKnockback;
    private double yangParryDamageBase;
    private double yangParryDamagePerLevel;

    public YinYangPolaritySkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    private void loadConfig() {
        // Compared against the player's experience level in canUse, and floored at zero.
        this.manaCost = Math.max(0, plugin.getConfig().getInt("skills.yinyang.polarity_shift.xp_cost", 0));
        this.cooldownMs = Math.max(800L, plugin.getConfig().getLong("skills.yinyang.polarity_shift.cooldown_ms", 1_500L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.yinyang.polarity_shift.cooldown_reduce_per_level_ms", 0L));
        // The minimum is floored at 1500 ms, and getCooldownMs takes the larger of it and the
        // reduced value, so the effective cooldown never drops below 1.5 seconds whatever the
        // config says.
        this.minCooldownMs = Math.max(1_500L, plugin.getConfig().getLong("skills.yinyang.polarity_shift.cooldown_min_ms", 1_500L));
        this.meditationPeriodTicks = Math.max(10, plugin.getConfig().getInt("skills.yinyang.polarity_shift.meditation_period_ticks", 20));
        this.meditationGain = Math.max(1, plugin.getConfig().getInt("skills.yinyang.polarity_shift.meditation_gain", 6));
        // Clamped into 0..1 so the value can be compared directly against a random roll in the
        // damage handlers.
        this.yinStrikeChance = clamp01(plugin.getConfig().getDouble("skills.yinyang.polarity_shift.yin_strike_chance", 0.2));
        this.yangParryChance = clamp01(plugin.getConfig().getDouble("skills.yinyang.polarity_shift.yang_parry_chance", 0.2));
        this.cinematicDurationTicks = Math.max(8, plugin.getConfig().getInt("skills.yinyang.polarity_shift.cinematic_duration_ticks", 24));
        this.cinematicFreezeRadius = Math.max(3.0, plugin.getConfig().getDouble("skills.yinyang.polarity_shift.cinematic_freeze_radius", 6.0));
        this.yinDamageBase = Math.max(0.5, plugin.getConfig().getDouble("skills.yinyang.polarity_shift.yin_damage_base", 9.0));
        this.yinDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.yinyang.polarity_shift.yin_damage_per_level", 0.75));
        this.yinKnockback = Math.max(0.3, plugin.getConfig().getDouble("skills.yinyang.polarity_shift.yin_knockback", 1.05));
        this.yangParryDamageBase = Math.max(0.3, plugin.getConfig().getDouble("skills.yinyang.polarity_shift.yang_parry_damage_base", 5.0));
        this.yangParryDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.yinyang.polarity_shift.yang_parry_damage_per_level", 0.45));
    }

    @Override
    public String getId() {
        return "yinyang_polarity_shift";
    }

    @Override
    public String getDisplayName() {
        return "§7Медитация Инь-Ян";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        // Every level past the first takes one step off the base cooldown. For example, base 3000
        // ms, 200 ms per level and level 5 give 3000 - 4*200 = 2200 ms, while level 0 or 1 leaves
        // 3000 ms.
        int level = plugin.progress().getYinYangLevel(p.getUniqueId());
        long reduced = cooldownMs - (Math.max(0, level - 1) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG) return false;
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG) {
            return "§cЭтот навык доступен только киту Инь-Ян.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;

        // Meditation starts only if the player is already sneaking. Otherwise a hint is sent, and
        // the cooldown below is still set.
        if (p.isSneaking()) {
            startMeditation(p);
            p.sendActionBar(Component.text("Медитация: удерживай Shift"));
        } else {
            p.sendMessage("§7Медитация активируется при удержании §fShift§7.");
        }

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        // Stored as an absolute expiry time in epoch milliseconds.
        skillManager.setCooldown(p.getUniqueId(), getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        // Sneaking is the normal way in, so meditation works without activating the skill. The
        // guard in startMeditation stops activate and this handler from scheduling two tasks.
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.YINYANG) return;

        if (e.isSneaking()) {
            startMeditation(p);
        } else {
            stopMeditation(p.getUniqueId());
        }
    }

    private void startMeditation(Player p) {
        if (p == null) return;
        UUID playerId = p.getUniqueId();
        // At most one task per player, so a repeated start during meditation does nothing.
        if (meditationTasks.containsKey(playerId)) return;

        // Runs on the main thread with no initial delay, so the first gain arrives at once and
        // then every meditationPeriodTicks. The gain is read from the field on each run, so a
        // reset changes it live, but the period stays as scheduled until meditation restarts.
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            Player owner = Bukkit.getPlayer(playerId);
            // Each run re-checks presence, life, kit and sneaking and stops itself when any fails,
            // which also covers a missed unsneak event.
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                stopMeditation(playerId);
                return;
            }
            if (plugin.kit().getKit(playerId) != KitManager.Kit.YINYANG || !owner.isSneaking()) {
                stopMeditation(playerId);
                return;
            }

            YinYangFlowManager.addYin(playerId, meditationGain);
            YinYangFlowManager.addYang(playerId, meditationGain);
            // Resistance lasts six ticks longer than the period, so the next run renews it before
            // it expires.
            owner.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, meditationPeriodTicks + 6, 0, true, false, true));
            emitSplitAura(owner);
            owner.sendActionBar(Component.text(YinYangFlowManager.buildHud(playerId)));
            owner.getWorld().playSound(owner.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.30f, 1.9f);
        }, 0L, meditationPeriodTicks);

        meditationTasks.put(playerId, taskId);
    }

    private void stopMeditation(UUID playerId) {
        Integer taskId = meditationTasks.remove(playerId);
        // Bukkit returns a negative id when scheduling fails, so such an id is not passed to
        // cancelTask.
        if (taskId != null && taskId >= 0) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    private void emitSplitAura(Player p) {
        if (p == null || !p.isOnline()) return;
        Location base = p.getLocation().clone().add(0, 1.05, 0);
        // Only the horizontal part of the look is used. Looking straight up or down leaves it near
        // zero, so a fixed direction takes its place to keep normalize from dividing by zero.
        Vector look = p.getLocation().getDirection().setY(0);
        if (look.lengthSquared() < 0.0001) {
            look = new Vector(0, 0, 1);
        }
        look.normalize();
        // Crossing the horizontal look with straight up gives a sideways axis. Scaled to 0.36
        // blocks, it puts light dust on one side and dark dust on the other at chest height.
        Vector right = look.clone().crossProduct(new Vector(0, 1, 0)).normalize().multiply(0.36);
        Vector left = right.clone().multiply(-1);

        Location leftPos = base.clone().add(left);
        Location rightPos = base.clone().add(right);
        p.getWorld().spawnParticle(
                Particle.DUST,
                leftPos,
                2,
                0.02, 0.08, 0.02,
                new Particle.DustOptions(Color.fromRGB(242, 242, 242), 1.2f)
        );
        p.getWorld().spawnParticle(
                Particle.DUST,
                rightPos,
                2,
                0.02, 0.08, 0.02,
                new Particle.DustOptions(Color.fromRGB(22, 22, 22), 1.2f)
        );
    }

    @EventHandler
    public void onMeleeStrike(EntityDamageByEntityEvent e) {
        // Ignores a hit that another handler has already cancelled.
        if (e.isCancelled()) return;
        if (!(e.getDamager() instanceof Player attacker)) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;
        if (plugin.kit().getKit(attacker.getUniqueId()) != KitManager.Kit.YINYANG) return;
        // While a cinematic runs, the attacker's other hits do normal damage instead of starting
        // another one.
        if (yinCinematicActive.contains(attacker.getUniqueId())) return;
        if (!YinYangCombatUtil.isValidTarget(plugin, attacker, target)) return;
        // The strike goes ahead when the roll is at most the chance. With 0.2, a roll of 0.15
        // triggers it, while 0.5 lets the hit through as normal.
        if (ThreadLocalRandom.current().nextDouble() > yinStrikeChance) return;

        startYinCinematic(attacker, target, e);
    }

    @EventHandler
    public void onYangParry(EntityDamageByEntityEvent e) {
        if (e.isCancelled()) return;
        if (!(e.getEntity() instanceof Player defender)) return;
        if (plugin.kit().getKit(defender.getUniqueId()) != KitManager.Kit.YINYANG) return;
        if (yinCinematicActive.contains(defender.getUniqueId())) return;
        // Uses the same roll rule as the yin strike. The parry applies to any damaging entity,
        // including projectiles.
        if (ThreadLocalRandom.current().nextDouble() > yangParryChance) return;

        // The incoming hit is cancelled even if no valid counter target is found below.
        e.setCancelled(true);
        int level = plugin.progress().getYinYangLevel(defender.getUniqueId());
        // Level 3 with the defaults gives 5.0 + 2 * 0.45 = 5.9 counter damage.
        double counterDamage = yangParryDamageBase + (Math.max(0, level - 1) * yangParryDamagePerLevel);
        LivingEntity attacker = resolveAttacker(e.getDamager());
        if (attacker != null && YinYangCombatUtil.isValidTarget(plugin, defender, attacker)) {
            attacker.damage(counterDamage, defender);
            // The push runs from defender to attacker, and if the two overlap the defender's look
            // is used instead. setY after scaling replaces the vertical part with a fixed 0.18
            // lift, and the attacker keeps a quarter of its old velocity.
            Vector away = attacker.getLocation().toVector().subtract(defender.getLocation().toVector());
            if (away.lengthSquared() < 0.0001) away = defender.getLocation().getDirection().clone();
            attacker.setVelocity(attacker.getVelocity().multiply(0.25).add(away.normalize().multiply(0.80).setY(0.18)));
        }

        // Yang flow is granted on every successful parry roll, whether or not the counter landed.
        YinYangFlowManager.addYang(defender.getUniqueId(), 14);
        Location fx = defender.getLocation().clone().add(0, 1.0, 0);
        defender.getWorld().spawnParticle(
                Particle.DUST,
                fx,
                24,
                0.33, 0.30, 0.33,
                new Particle.DustOptions(Color.fromRGB(245, 245, 245), 1.25f)
        );
        defender.getWorld().spawnParticle(Particle.FIREWORK, fx, 12, 0.28, 0.20, 0.28, 0.02);
        defender.getWorld().playSound(defender.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0f, 1.45f);
        defender.sendMessage("§fЯн §7парирование сработало.");
        defender.sendActionBar(Component.text(YinYangFlowManager.buildHud(defender.getUniqueId())));
    }

    private void startYinCinematic(Player attacker, LivingEntity target, EntityDamageByEntityEvent event) {
        // The ordinary hit is cancelled first, so damage comes only from the delayed impact below.
        event.setCancelled(true);
        UUID attackerId = attacker.getUniqueId();
        // The set's add works as a lock: a second cinematic for the same attacker stops here.
        if (!yinCinematicActive.add(attackerId)) return;

        int level = plugin.progress().getYinYangLevel(attackerId);
        // The freeze lasts eight ticks beyond the cinematic, so entities stay held through the
        // impact tick. unfreezeAll ends it when the cinematic finishes.
        List<FrozenState> frozen = freezeAround(attacker, target, cinematicFreezeRadius, cinematicDurationTicks + 8);
        attacker.sendMessage("§8Инь §7поглощает поле боя...");
        attacker.sendActionBar(
                Component.text("Инь: касцена удара")
        );
        attacker.getWorld().playSound(attacker.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8f, 0.65f);

        // A one-element array so the lambda can count how many beam ticks have been drawn.
        final int[] lived = {0};
        // Runs every tick from now on. Whether it ends by abort or by impact, it cancels itself,
        // unfreezes the recorded entities and then clears the attacker's flag, so no entity stays
        // frozen and the attacker can trigger again.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (!attacker.isOnline() || attacker.isDead() || !target.isValid() || target.isDead()) {
                task.cancel();
                unfreezeAll(frozen);
                yinCinematicActive.remove(attackerId);
                return;
            }

            if (lived[0] >= cinematicDurationTicks) {
                // With the default 24-tick duration, runs 0 to 23 draw the beam and the 25th run
                // deals the blow. Level 4 gives 9.0 + 3 * 0.75 = 11.25 damage.
                double damage = yinDamageBase + (Math.max(0, level - 1) * yinDamagePerLevel);
                target.damage(damage, attacker);

                // Knockback points from attacker to target and is scaled by yinKnockback with a
                // fixed 0.35 lift. It is added to a quarter of the target's current velocity.
                Vector kb = target.getLocation().toVector().subtract(attacker.getLocation().toVector());
                if (kb.lengthSquared() < 0.0001) kb = attacker.getLocation().getDirection().clone();
                target.setVelocity(target.getVelocity().multiply(0.25).add(kb.normalize().multiply(yinKnockback).setY(0.35)));

                // The impact point sits at 55 percent of the target's height, but never lower than
                // 0.9 blocks; a 1.8-block target gives 0.99.
                Location impact = target.getLocation().clone().add(0, Math.max(0.9, target.getHeight() * 0.55), 0);
                target.getWorld().spawnParticle(Particle.EXPLOSION, impact, 4, 0.25, 0.20, 0.25, 0.0);
                target.getWorld().spawnParticle(
                        Particle.DUST,
                        impact,
                        34,
                        0.40, 0.32, 0.40,
                        new Particle.DustOptions(Color.fromRGB(16, 16, 16), 1.4f)
                );
                target.getWorld().spawnParticle(Particle.SMOKE, impact, 32, 0.40, 0.35, 0.40, 0.04);
                target.getWorld().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 0.9f, 0.6f);

                YinYangFlowManager.addYin(attackerId, 20);
                attacker.sendActionBar(Component.text("Инь-взрыв завершен"));
                attacker.sendMessage(YinYangFlowManager.buildHud(attackerId));

                task.cancel();
                unfreezeAll(frozen);
                yinCinematicActive.remove(attackerId);
                return;
            }

            Location from = attacker.getLocation().clone().add(0, 1.0, 0);
            Location to = target.getLocation().clone().add(0, Math.max(0.9, target.getHeight() * 0.55), 0);
            // Eleven evenly spaced dust points, with t going from 0 to 1 in steps of 0.1 and both
            // ends included.
            for (int i = 0; i <= 10; i++) {
                double t = i / 10.0;
                double x = from.getX() + (to.getX() - from.getX()) * t;
                double y = from.getY() + (to.getY() - from.getY()) * t;
                double z = from.getZ() + (to.getZ() - from.getZ()) * t;
                attacker.getWorld().spawnParticle(
                        Particle.DUST,
                        x, y, z,
                        1,
                        new Particle.DustOptions(Color.fromRGB(18, 18, 18), 1.2f)
                );
            }
            attacker.getWorld().spawnParticle(Particle.SMOKE, to, 6, 0.12, 0.12, 0.12, 0.01);

            // Frozen entities have velocity zeroed and freeze ticks renewed every tick, so any
            // motion picked up between ticks is cleared.
            for (FrozenState state : frozen) {
                if (state.entity == null || !state.entity.isValid()) continue;
                state.entity.setVelocity(new Vector(0, 0, 0));
                state.entity.setFreezeTicks(20);
            }

            lived[0]++;
        }, 0L, 1L);
    }

    private List<FrozenState> freezeAround(Player attacker, LivingEntity target, double radius, int freezeTicks) {
        List<FrozenState> list = new ArrayList<>();
        // Box is centred on the attacker–target midpoint. Attacker and target are caught whenever
        // they lie within radius of it, so both get frozen too. An entity another running
        // cinematic holds is left to it, so its pre-freeze state is recorded only once.
        Location center = attacker.getLocation().clone().add(target.getLocation()).multiply(0.5);
        // getNearbyEntities searches a box with half-size radius, so its corners reach farther
        // than radius from the centre.
        for (Entity entity : attacker.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (!(entity instanceof LivingEntity living)) continue;
            if (living.isDead() || !living.isValid()) continue;
            if (!frozenByCinematic.add(living.getUniqueId())) continue;

            FrozenState state = new FrozenState();
            state.entity = living;
            // Gravity and AI are recorded before being changed, so unfreezeAll restores the
            // earlier values instead of forcing them on.
            state.wasGravity = living.hasGravity();
            state.wasAi = living.hasAI();
            state.player = living instanceof Player;

            living.setVelocity(new Vector(0, 0, 0));
            living.setGravity(false);
            living.setFreezeTicks(freezeTicks);

            // Non-players lose AI. Players keep theirs and instead get Slowness amplifier 9
            // lasting ten ticks past the freeze.
            if (!state.player) {
                living.setAI(false);
            } else {
                living.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, freezeTicks + 10, 9, true, false, true));
                state.addedSlow = true;
            }

            list.add(state);
        }
        return list;
    }

    private void unfreezeAll(List<FrozenState> frozen) {
        for (FrozenState state : frozen) {
            if (state == null || state.entity == null) continue;
            LivingEntity entity = state.entity;
            // Released from the shared set before the validity check, so entities that died or
            // unloaded during the cinematic are not left marked.
            frozenByCinematic.remove(entity.getUniqueId());
            if (!entity.isValid()) continue;

            entity.setGravity(state.wasGravity);
            // Freeze ticks are set to zero rather than restored to an earlier value.
            entity.setFreezeTicks(0);
            if (!state.player) {
                entity.setAI(state.wasAi);
            } else if (state.addedSlow) {
                entity.removePotionEffect(PotionEffectType.SLOWNESS);
            }
        }
    }

    private LivingEntity resolveAttacker(Entity damager) {
        // A living damager counts directly. For a projectile, its shooter is used when that
        // shooter is living; any other source gives null, and the parry then skips the counter.
        if (damager instanceof LivingEntity living) return living;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity shooter) {
            return shooter;
        }
        return null;
    }

    private double clamp01(double value) {
        // Keeps a value in 0..1: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        if (value < 0.0) return 0.0;
        return Math.min(1.0, value);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // A running cinematic timer sees the attacker offline on its next tick and unfreezes its
        // entities itself. Clearing the flag here only lets the player start fresh after
        // rejoining.
        stopMeditation(e.getPlayer().getUniqueId());
        yinCinematicActive.remove(e.getPlayer().getUniqueId());
        YinYangFlowManager.clear(e.getPlayer().getUniqueId());
    }

    @Override
    public void reset() {
        // Reloads tuning values only. Running meditation tasks keep their scheduled period, while
        // values read on each run, such as the gain, the chances and the cinematic duration, take
        // effect at once.
        loadConfig();
    }

    /**
     * Per-entity record of what a cinematic changed, so unfreezeAll can undo exactly that.
     */
    private static final class FrozenState {
        private LivingEntity entity;
        private boolean wasAi;
        private boolean wasGravity;
        private boolean player;
        private boolean addedSlow;
    }
}
