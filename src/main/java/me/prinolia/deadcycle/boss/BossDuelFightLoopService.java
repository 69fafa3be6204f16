/*
 * Runs the repeating scheduler tasks of a boss duel fight: re-aiming the boss, its movement with a
 * telegraphed dash, pulling it back into the arena, removing other zombies nearby, health-based
 * phase changes, regeneration and a particle ring marking the barrier. Each start method returns
 * its own BukkitTask, and the caller must cancel it. The boss, the target choice and every mode
 * flag or cooldown come in as suppliers and setters, so the class holds no fight state of its own.
 * Each run re-reads the shared duel context and does nothing unless the duel is active; most tasks
 * also require the FIGHT stage.
 */
package me.prinolia.deadcycle.boss;

import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.ObjDoubleConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

final class BossDuelFightLoopService {

    private final DeadCyclePlugin plugin;
    private final BossDuelContext context;
    /**
     * Arena radius in blocks, used both as the boss clamp limit and as the radius of the barrier
     * particle ring.
     */
    private final int duelRadius;

    BossDuelFightLoopService(DeadCyclePlugin plugin, BossDuelContext context, int duelRadius) {
        this.plugin = plugin;
        this.context = context;
        this.duelRadius = duelRadius;
    }

    /**
     * Re-aims the boss at the picked target every 40 ticks, starting after 20 ticks. A null boss
     * or a null target leaves the current target untouched.
     */
    BukkitTask startTargetScan(Supplier<Zombie> bossSupplier, Function<Zombie, LivingEntity> targetPicker) {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!context.isActive() || context.getStage() != BossDuelManager.Stage.FIGHT) return;
            Zombie boss = bossSupplier.get();
            if (boss == null) return;
            LivingEntity target = targetPicker.apply(boss);
            if (target == null) return;
            boss.setTarget(target);
        }, 20L, 40L);
    }

    /**
     * Every 4 ticks keeps the boss's AI on and aimed, then starts an unarmed combo or, failing
     * that, may begin a dash. The dash flag and the next-dash time live with the caller and are
     * touched only through the getter and setter pairs. The preparing flag is what stops a second
     * dash being queued during a windup.
     */
    BukkitTask startMobility(
            Supplier<Zombie> bossSupplier,
            Function<Zombie, LivingEntity> targetPicker,
            BossDuelUnarmedComboService unarmedComboService,
            Supplier<Boolean> dashPreparingGetter,
            Consumer<Boolean> dashPreparingSetter,
            LongSupplier nextDashAtGetter,
            LongConsumer nextDashAtSetter,
            int dashCooldownTicks,
            int dashWindupTicks,
            double dashSpeed,
            BiFunction<Zombie, Double, Boolean> nearArenaEdgeChecker
    ) {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!context.isActive() || context.getStage() != BossDuelManager.Stage.FIGHT) return;

            Zombie boss = bossSupplier.get();
            if (boss == null || boss.isDead()) return;
            LivingEntity target = targetPicker.apply(boss);
            if (target == null) return;

            boss.setAI(true);
            boss.setTarget(target);

            long now = System.currentTimeMillis();
            // A started combo ends this run, so a dash never begins on the same tick as a combo.
            if (unarmedComboService.tryStartUnarmedCombo(boss, target, now)) {
                return;
            }

            if (!dashPreparingGetter.get() && now >= nextDashAtGetter.getAsLong()) {
                // A dash needs the boss on the ground and 3 to 20 blocks from the target.
                // Otherwise this run ends and the check repeats 4 ticks later.
                if (!boss.isOnGround()) return;
                double dist = boss.getLocation().distance(target.getLocation());
                if (dist < 3.0 || dist > 20.0) return;

                // The flag goes up before the delayed task is scheduled, so the following runs
                // during the windup skip this branch.
                dashPreparingSetter.accept(true);
                Location telegraph = boss.getLocation().add(0, 1, 0);
                boss.getWorld().spawnParticle(Particle.CRIT, telegraph, 18, 0.35, 0.3, 0.35, 0.05);
                boss.getWorld().spawnParticle(Particle.SMOKE, telegraph, 10, 0.25, 0.2, 0.25, 0.01);
                boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR, 0.9f, 0.8f);

                // After dashWindupTicks the dash resolves. The flag is cleared first, so it is
                // released even when the duel has left FIGHT or the boss is gone. The boss and
                // target are looked up again because either may have changed during the windup.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    dashPreparingSetter.accept(false);
                    if (!context.isActive() || context.getStage() != BossDuelManager.Stage.FIGHT) return;
                    Zombie currentBoss = bossSupplier.get();
                    LivingEntity dashTarget = currentBoss != null ? targetPicker.apply(currentBoss) : null;
                    if (currentBoss == null || dashTarget == null || currentBoss.isDead()) return;

                    Vector dir = dashTarget.getLocation().toVector()
                            .subtract(currentBoss.getLocation().toVector()).setY(0);
                    // A target at the boss's horizontal position gives no direction to normalise,
                    // so the dash is dropped.
                    if (dir.lengthSquared() < 0.0001) return;
                    dir.normalize();

                    // Горизонтальный рывок к цели, у края арены ослабляется.
                    Vector slide = dir.multiply(dashSpeed).setY(0);
                    // Boolean.TRUE.equals treats a null result from the checker as not near the
                    // edge. Within 3 blocks of the edge the slide keeps 60% of dashSpeed.
                    if (Boolean.TRUE.equals(nearArenaEdgeChecker.apply(currentBoss, 3.0))) {
                        slide = slide.multiply(0.6);
                    }
                    currentBoss.setVelocity(slide);

                    Location fx = currentBoss.getLocation().add(0, 0.2, 0);
                    currentBoss.getWorld().spawnParticle(Particle.CLOUD, fx, 16, 0.35, 0.08, 0.35, 0.02);
                    currentBoss.getWorld().playSound(currentBoss.getLocation(), Sound.ENTITY_ZOMBIE_HURT, 0.7f, 0.6f);

                    // Ticks become milliseconds at 50 ms each, e.g. 100 ticks gives a 5000 ms
                    // cooldown. The cooldown is set only when a dash fires, so an aborted windup
                    // keeps the old time and the next run may telegraph again at once.
                    nextDashAtSetter.accept(System.currentTimeMillis() + dashCooldownTicks * 50L);
                }, dashWindupTicks);
            }
        }, 0L, 4L);
    }

    /**
     * Every 10 ticks, when the boss is in the arena's world but not inside duelRadius (margin 0),
     * teleports it to the location stepTowardsCenter returns for a step of 2.0. A null result
     * leaves the boss where it is. This task checks only that the duel is active, not the stage.
     */
    BukkitTask startBossClamp(Supplier<Zombie> bossSupplier) {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Location center = context.getDuelCenter();
            if (!context.isActive() || center == null) return;
            Zombie boss = bossSupplier.get();
            if (boss == null) return;
            if (!BossDuelArenaHelper.sameWorld(center, boss.getLocation())) return;
            if (BossDuelArenaHelper.isInside(center, boss.getLocation(), duelRadius, 0.0)) return;

            Location newLoc = BossDuelArenaHelper.stepTowardsCenter(center, boss.getLocation(), 2.0);
            if (newLoc != null) {
                boss.teleport(newLoc);
            }
        }, 20L, 10L);
    }

    /**
     * Every 60 ticks removes each zombie that keepPredicate rejects, within 70 blocks horizontally
     * and 30 vertically of the centre in each direction. The predicate alone decides whether the
     * boss and any wanted zombies survive.
     */
    BukkitTask startZombieCleaner(Predicate<Zombie> keepPredicate) {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!context.isActive() || context.getDuelCenter() == null) return;
            World world = context.getDuelCenter().getWorld();
            if (world == null) return;

            double clearRadius = 70.0;

            for (Entity ent : world.getNearbyEntities(context.getDuelCenter(), clearRadius, 30.0, clearRadius)) {
                if (ent instanceof Zombie z && !keepPredicate.test(z)) {
                    z.remove();
                }
            }
        }, 20L, 60L);
    }

    /**
     * Every 10 ticks compares health with max health and enters each phase once, at 90%, 50% and
     * 5%. Each phase sets its flag, speed and damage and sends its line; the 50% phase also arms
     * the weapon. No flag is cleared here, so healing never undoes a phase. Several thresholds
     * passed in one run all fire in order, and the last one's values stay. For example, max 200
     * and hp 90 give a ratio of 0.45, so interest and then serious fire, and speedSerious remains.
     */
    BukkitTask startPhaseMonitor(
            Supplier<Zombie> bossSupplier,
            ToDoubleFunction<Zombie> maxHealthGetter,
            BooleanSupplier interestModeGetter,
            Consumer<Boolean> interestModeSetter,
            BooleanSupplier seriousModeGetter,
            Consumer<Boolean> seriousModeSetter,
            BooleanSupplier rageModeGetter,
            Consumer<Boolean> rageModeSetter,
            Consumer<Zombie> equipBossWeaponIfNeeded,
            ObjDoubleConsumer<Zombie> speedSetter,
            ObjDoubleConsumer<Zombie> damageSetter,
            Consumer<String> bossMessageSender,
            double speedInterest,
            double speedSerious,
            double speedRage,
            double damageInterest,
            double damageSerious,
            double damageRage
    ) {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!context.isActive() || context.getStage() != BossDuelManager.Stage.FIGHT) return;
            Zombie boss = bossSupplier.get();
            if (boss == null) return;

            double max = maxHealthGetter.applyAsDouble(boss);
            // A non-positive max would make the ratio meaningless, so the run is skipped.
            if (max <= 0) return;
            double hp = boss.getHealth();
            double ratio = hp / max;

            if (!interestModeGetter.getAsBoolean() && ratio <= 0.90) {
                interestModeSetter.accept(true);
                speedSetter.accept(boss, speedInterest);
                damageSetter.accept(boss, damageInterest);
                bossMessageSender.accept("Интересно...");
            }

            if (!seriousModeGetter.getAsBoolean() && ratio <= 0.50) {
                seriousModeSetter.accept(true);
                equipBossWeaponIfNeeded.accept(boss);
                speedSetter.accept(boss, speedSerious);
                damageSetter.accept(boss, damageSerious);
                bossMessageSender.accept("Хватит игр.");
            }

            if (!rageModeGetter.getAsBoolean() && ratio <= 0.05) {
                rageModeSetter.accept(true);
                speedSetter.accept(boss, speedRage);
                damageSetter.accept(boss, damageRage);
                bossMessageSender.accept("Ярость.");
            }
        }, 20L, 10L);
    }

    /**
     * Once a second (20 ticks) heals the boss by an amount chosen by the highest phase flag set:
     * 1.0 in rage, 0.8 serious, 0.6 interest, 0.4 otherwise. The result is capped at max, e.g. hp
     * 99.5 of 100 in rage becomes 100, not 100.5.
     */
    BukkitTask startRegen(
            Supplier<Zombie> bossSupplier,
            ToDoubleFunction<Zombie> maxHealthGetter,
            BooleanSupplier interestModeGetter,
            BooleanSupplier seriousModeGetter,
            BooleanSupplier rageModeGetter
    ) {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!context.isActive() || context.getStage() != BossDuelManager.Stage.FIGHT) return;
            Zombie boss = bossSupplier.get();
            if (boss == null || boss.isDead()) return;

            double max = maxHealthGetter.applyAsDouble(boss);
            if (max <= 0) return;
            double hp = boss.getHealth();
            if (hp >= max) return;

            double add = rageModeGetter.getAsBoolean() ? 1.0
                : (seriousModeGetter.getAsBoolean() ? 0.8
                : (interestModeGetter.getAsBoolean() ? 0.6 : 0.4));
            boss.setHealth(Math.min(max, hp + add));
        }, 20L, 20L);
    }

    /**
     * Every 10 ticks draws 18 portal particles 20 degrees apart on a circle of duelRadius around
     * the centre, one block above it.
     */
    BukkitTask startBarrierEffects() {
        return Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!context.isActive() || context.getDuelCenter() == null) return;
            World world = context.getDuelCenter().getWorld();
            if (world == null) return;

            int points = 18;
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2 * i / points;
                double x = context.getDuelCenter().getX() + Math.cos(angle) * duelRadius;
                double z = context.getDuelCenter().getZ() + Math.sin(angle) * duelRadius;
                double y = context.getDuelCenter().getY() + 1;
                world.spawnParticle(Particle.PORTAL, x, y, z, 1, 0, 0, 0, 0);
            }
        }, 20L, 10L);
    }
}
