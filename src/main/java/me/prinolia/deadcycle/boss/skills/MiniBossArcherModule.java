/*
 * Gives a zombie mini-boss four ranged skills that play out around the player it belongs to:
 * arrows dropped from above, a glowing mark on a creature in the owner's view, a slowing net, and
 * a ricochet hit between two nearby entities. Each skill returns at once if the mini or the owner
 * is null. When a skill goes through, it ends by pointing the mini's target at the owner or at the
 * entity it picked. The injected Random places the falling arrows, and the plugin config supplies
 * the mark range. The private line helper draws the ricochet's particle trail.
 */
package me.prinolia.deadcycle.boss.skills;

import java.util.Random;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MiniBossArcherModule {
    private final DeadCyclePlugin plugin;
    /**
     * Injected Random; only the arrow rain uses it, to pick each arrow's position.
     */
    private final Random rng;

    public MiniBossArcherModule(DeadCyclePlugin plugin, Random rng) {
        this.plugin = plugin;
        this.rng = rng;
    }

    // ════════════════════════════════════════════
    // Каскадный ливень — 4 стрелы
    // ════════════════════════════════════════════

    public void mimicArcherRain(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        Location center = owner.getLocation();
        World world = owner.getWorld();
        // Each of the four arrows starts at a random angle on a ring 1.5 to 3.7 blocks from the
        // owner and 9 to 11 blocks up, then flies straight down at speed 2.2 with spread 0.8. For
        // example, angle 0 and dist 1.5 put the arrow at offset (1.5, 9..11, 0).
        for (int i = 0; i < 4; i++) {
            double angle = rng.nextDouble() * Math.PI * 2.0;
            double dist  = 1.5 + rng.nextDouble() * 2.2;
            Location from = center.clone().add(Math.cos(angle) * dist, 9.0 + rng.nextDouble() * 2.0, Math.sin(angle) * dist);
            Arrow arrow = world.spawnArrow(from, new Vector(0, -1, 0), 2.2f, 0.8f);
            // Players cannot pick up the spent arrows.
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
            // Setting the mini as shooter credits any hit to the mini.
            arrow.setShooter(mini);
        }
        world.playSound(center, Sound.ENTITY_ARROW_SHOOT, 0.8f, 0.9f);
        mini.setTarget(owner);
    }

    // ════════════════════════════════════════════
    // Метка охотника — GLOWING на цель
    // ════════════════════════════════════════════

    public void mimicArcherMark(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // Search radius from config, 18 blocks by default.
        double range = plugin.getConfig().getDouble("skills.archer.mark.range_base", 18.0);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        Location eye = owner.getEyeLocation();
        Vector dir = eye.getDirection().normalize();

        // The nearby-entities query is a box with half-size range, so the distance check below
        // trims its corners down to a sphere.
        for (Entity e : owner.getWorld().getNearbyEntities(eye, range, range, range)) {
            if (!(e instanceof LivingEntity living)) continue;
            if (living.getUniqueId().equals(mini.getUniqueId())) continue;
            if (!living.isValid() || living.isDead()) continue;
            // Aims at the entity's mid-height, at least 0.6 blocks above its feet, so short mobs
            // are not measured at floor level.
            Location center = living.getLocation().clone().add(0, Math.max(0.6, living.getHeight() * 0.5), 0);
            Vector to = center.toVector().subtract(eye.toVector());
            double dist = to.length();
            if (dist > range || dist < 0.001) continue;
            double dot = dir.dot(to.clone().normalize());
            // A dot product of at least 0.22 keeps only entities within about 77 degrees of where
            // the owner is looking.
            if (dot < 0.22) continue;
            if (!owner.hasLineOfSight(living)) continue;
            // Lower scores win, which favours entities that are close and near the centre of view.
            // An entity 10 blocks dead ahead (dot 1) scores 7.2, while one 8 blocks away at dot
            // 0.3 scores 7.16 and narrowly wins.
            double score = dist - dot * 2.8;
            if (score < bestScore) {
                bestScore = score;
                best = living;
            }
        }

        // With no candidate, the owner gets a chat message and the mini's target is left
        // unchanged.
        if (best == null) {
            owner.sendMessage("§6Мини-босс: нет подходящей цели для метки");
            return;
        }
        // Glowing for 80 ticks (4 s) at level I, ambient, with no particles but with the effect
        // icon shown.
        best.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 80, 0, true, false, true));
        Location fx = best.getLocation().clone().add(0, Math.max(0.8, best.getHeight() * 0.6), 0);
        best.getWorld().spawnParticle(Particle.GLOW, fx, 18, 0.35, 0.35, 0.35, 0.02);
        best.getWorld().playSound(fx, Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.45f);
        mini.setTarget(best);
    }

    // ════════════════════════════════════════════
    // Сеть-капкан — замедление зоны вокруг цели
    // ════════════════════════════════════════════

    public void mimicArcherTrapArrow(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        Location at = owner.getLocation().clone();

        // Ищем первую попавшуюся цель поблизости для центра ловушки
        LivingEntity target = null;
        // Takes whichever living entity the box search returns first, not the nearest one; only
        // the mini is skipped.
        for (Entity e : owner.getWorld().getNearbyEntities(owner.getLocation(), 6.0, 3.0, 6.0)) {
            if (e instanceof LivingEntity le && !le.getUniqueId().equals(mini.getUniqueId())) {
                target = le; break;
            }
        }
        // With no entity found, the trap stays centred on the owner's own position.
        if (target != null) at = target.getLocation().clone();

        // Визуал сети
        owner.getWorld().spawnParticle(Particle.SQUID_INK, at.clone().add(0, 0.2, 0), 12, 0.25, 0.1, 0.25, 0.02);
        owner.getWorld().playSound(at, Sound.BLOCK_CHAIN_PLACE, 0.65f, 1.35f);

        // SLOW зона для ближайших врагов
        for (Entity e : owner.getWorld().getNearbyEntities(at, 2.8, 2.0, 2.8)) {
            if (e instanceof LivingEntity le && !le.getUniqueId().equals(mini.getUniqueId())) {
                le.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, false, true));
            }
        }
        mini.setTarget(owner);
    }

    // ════════════════════════════════════════════
    // Рикошет охотника — урон рикошетом по соседу первичной цели
    // ════════════════════════════════════════════

    public void mimicArcherRicochet(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;

        // Ищем первую попавшуюся цель рядом с владельцем
        Location center = owner.getLocation().clone();
        LivingEntity primary = null;
        // As with the trap, the first living entity found in an 8×4×8 half-size box becomes the
        // primary, not the nearest.
        for (Entity e : owner.getWorld().getNearbyEntities(center, 8.0, 4.0, 8.0)) {
            if (e instanceof LivingEntity le && !le.getUniqueId().equals(mini.getUniqueId())) {
                primary = le; break;
            }
        }
        // Without a primary there is nothing to bounce from, so the owner is told and the mini
        // keeps its current target.
        if (primary == null) {
            owner.sendMessage("§6Мини-босс: рикошет: нет первичной цели");
            return;
        }

        // Ищем вторую цель в радиусе от первой (для рикошета)
        LivingEntity secondary = null;
        double best = Double.MAX_VALUE;
        // Picks the living entity nearest the primary, other than the primary and the mini.
        // Distances are squared to avoid a square root.
        for (Entity e : primary.getWorld().getNearbyEntities(primary.getLocation(), 6.0, 4.0, 6.0)) {
            if (e instanceof LivingEntity le && !le.getUniqueId().equals(primary.getUniqueId()) && !le.getUniqueId().equals(mini.getUniqueId())) {
                double d = le.getLocation().distanceSquared(primary.getLocation());
                if (d < best) { best = d; secondary = le; }
            }
        }

        // Рикошет
        if (secondary != null) {
            // Only the secondary takes damage, a flat 4.0 credited to the mini; the primary itself
            // is not hit here.
            secondary.damage(4.0, mini);
            // Визуальная линия от первой цели ко второй
            Location from = primary.getLocation().clone().add(0, Math.max(0.7, primary.getHeight() * 0.5), 0);
            Location to   = secondary.getLocation().clone().add(0, Math.max(0.7, secondary.getHeight() * 0.5), 0);
            spawnRicochetLine(from, to);
            secondary.getWorld().playSound(to, Sound.ENTITY_ARROW_HIT_PLAYER, 0.75f, 1.3f);
        }
        mini.setTarget(primary);
    }

    /**
     * Draws 11 evenly spaced particle points from one location to the other, ends included. For a
     * 5-block gap the points are 0.5 blocks apart. The method returns without drawing if either
     * location or its world is null, or if the two locations are in different worlds.
     */
    private void spawnRicochetLine(Location from, Location to) {
        if (from == null || to == null) return;
        if (from.getWorld() == null || to.getWorld() == null) return;
        if (!from.getWorld().getUID().equals(to.getWorld().getUID())) return;
        Vector delta  = to.toVector().subtract(from.toVector());
        int    points = 10;
        Vector step   = delta.multiply(1.0 / points);
        // Works on a clone because add() changes the Location in place; without it, the caller's
        // from location would be moved.
        Location cur  = from.clone();
        for (int i = 0; i <= points; i++) {
            from.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, cur, 1, 0.01, 0.01, 0.01, 0.0);
            from.getWorld().spawnParticle(Particle.CRIT, cur, 1, 0.02, 0.02, 0.02, 0.0);
            cur = cur.add(step);
        }
    }
}
