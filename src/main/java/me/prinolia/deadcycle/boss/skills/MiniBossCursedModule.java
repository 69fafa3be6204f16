/*
 * Melee skills for a cursed-themed mini-boss, scaled by the owner's CURSED kit level from the
 * plugin's progress data and by the owner's opened limiter from CursedLimiterSkill. The shield
 * skill passes a duration to the injected callback, keyed by the owner's UUID. It also gives the
 * mini Resistance and puts a shield in its off hand. The cut and the kick hit living entities in a
 * forward cone around the mini, and the kick also limits how far to the side a target may be and
 * pushes it away. Both point the mini at the owner only when something was hit.
 */
package me.prinolia.deadcycle.boss.skills;

import java.util.UUID;
import java.util.function.BiConsumer;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.cursed.CursedLimiterSkill;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MiniBossCursedModule {
    private final DeadCyclePlugin plugin;
    /**
     * Callback that receives the owner's UUID and a shield duration in milliseconds; when it is
     * null, that step is skipped.
     */
    private final BiConsumer<UUID, Long> shieldActivator;

    public MiniBossCursedModule(DeadCyclePlugin plugin, BiConsumer<UUID, Long> shieldActivator) {
        this.plugin = plugin;
        this.shieldActivator = shieldActivator;
    }

    /**
     * Unlike the other skills, this one has no null guard, so both arguments must be non-null.
     */
    public void mimicUnbreakableShield(Zombie mini, Player owner) {
        int limiter = CursedLimiterSkill.getOpenedLimiter(owner.getUniqueId());
        // Duration is 1.8 s plus 0.35 s per opened limiter, capped at 4.2 s. Limiter 3 gives 2.85
        // s (2850 ms), and any limiter of 7 or more hits the cap.
        double seconds = Math.min(4.2, 1.8 + (limiter * 0.35));
        long durationMs = (long) (seconds * 1000.0);

        if (shieldActivator != null) {
            shieldActivator.accept(owner.getUniqueId(), durationMs);
        }
        // Resistance II for the same time in ticks, at least 20; 2.85 s becomes 57 ticks.
        mini.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,
                Math.max(20, (int) (seconds * 20.0)), 1, true, false, true));
        mini.setTarget(owner);

        mini.getWorld().spawnParticle(Particle.END_ROD, mini.getLocation().add(0, 1.0, 0), 10, 0.3, 0.35, 0.3, 0.01);
        mini.getWorld().playSound(mini.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0f, 0.95f);

        EntityEquipment eq = mini.getEquipment();
        if (eq != null) {
            eq.setItemInOffHand(new ItemStack(Material.SHIELD));
            // Drop chance 0 keeps the shield from dropping when the mini dies.
            eq.setItemInOffHandDropChance(0.0f);
        }
    }

    public void mimicCursedCut(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        int level = plugin.progress().getKitLevel(owner.getUniqueId(), KitManager.Kit.CURSED);
        int limiter = CursedLimiterSkill.getOpenedLimiter(owner.getUniqueId());
        // Radius is 3.8 plus 0.08 per kit level above 1, capped at 5.5 before the limiter scale;
        // level 11 gives 4.6. Because of Math.max, levels 0 and 1 give the same result.
        double radius = Math.min(5.5, 3.8 + Math.max(0, level - 1) * 0.08) * CursedLimiterSkill.getRadiusScale(limiter);
        // Damage is 6 plus 0.4 per level above 1, so level 11 gives 10 before the limiter's damage
        // scale.
        double damage = (6.0 + Math.max(0, level - 1) * 0.4) * CursedLimiterSkill.getDamageScale(limiter);

        Vector look = mini.getLocation().getDirection().normalize();
        // Falls back to facing +Z if the direction comes out degenerate.
        if (look.lengthSquared() < 0.0001) look = new Vector(0, 0, 1);

        int hits = 0;
        // The box is not trimmed to a circle, so targets out to about radius × 1.41 on the
        // diagonals can still be hit.
        for (Entity entity : mini.getWorld().getNearbyEntities(mini.getLocation(), radius, 1.9, radius)) {
            if (!(entity instanceof LivingEntity target)) continue;
            if (target.getUniqueId().equals(mini.getUniqueId())) continue;
            if (!target.isValid() || target.isDead()) continue;

            Vector toTarget = target.getLocation().toVector().subtract(mini.getLocation().toVector());
            if (toTarget.lengthSquared() < 0.0001) continue;
            // Measured from the mini's feet, a dot product of at least 0.18 keeps targets within
            // about 80 degrees of where the mini faces.
            if (look.dot(toTarget.clone().normalize()) < 0.18) continue;

            target.damage(damage, mini);
            hits++;
        }

        mini.getWorld().spawnParticle(Particle.SWEEP_ATTACK, mini.getLocation().add(0, 1.0, 0), 5, 0.15, 0.15, 0.15, 0.01);
        mini.getWorld().spawnParticle(Particle.CRIT, mini.getLocation().add(0, 1.0, 0), 12, 0.3, 0.2, 0.3, 0.02);
        mini.getWorld().playSound(mini.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.9f, 1.1f);
        if (hits > 0) mini.setTarget(owner);
    }

    public void mimicCursedFrontKick(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        int level = plugin.progress().getKitLevel(owner.getUniqueId(), KitManager.Kit.CURSED);
        int limiter = CursedLimiterSkill.getOpenedLimiter(owner.getUniqueId());
        // Reach is 4 plus 0.1 per level above 1, capped at 6 before the limiter scale; damage is 5
        // plus 0.35 per level above 1.
        double range = Math.min(6.0, 4.0 + Math.max(0, level - 1) * 0.10) * CursedLimiterSkill.getRadiusScale(limiter);
        double damage = (5.0 + Math.max(0, level - 1) * 0.35) * CursedLimiterSkill.getDamageScale(limiter);
        // Push strength grows 14% per limiter; limiter 5 gives 1.2 × 1.7 = 2.04.
        double kickPower = 1.20 * (1.0 + limiter * 0.14);

        Vector look = mini.getLocation().getDirection().normalize();
        if (look.lengthSquared() < 0.0001) look = new Vector(0, 0, 1);
        // Horizontal vector at right angles to the facing, used to measure sideways offset. When
        // the mini looks straight up or down it would be zero, so +X is used instead.
        Vector right = new Vector(-look.getZ(), 0, look.getX());
        if (right.lengthSquared() < 0.0001) right = new Vector(1, 0, 0);
        right.normalize();

        int hits = 0;
        for (Entity entity : mini.getWorld().getNearbyEntities(mini.getLocation(), range, 1.8, range)) {
            if (!(entity instanceof LivingEntity target)) continue;
            if (target.getUniqueId().equals(mini.getUniqueId())) continue;
            if (!target.isValid() || target.isDead()) continue;

            Vector toTarget = target.getLocation().toVector().subtract(mini.getLocation().toVector());
            double distance = toTarget.length();
            if (distance <= 0.0001 || distance > range) continue;
            if (look.dot(toTarget.clone().normalize()) < 0.20) continue;
            // Targets more than 1.3 blocks to either side are skipped, which turns the cone into a
            // corridor about 2.6 blocks wide.
            if (Math.abs(toTarget.dot(right)) > 1.3) continue;

            target.damage(damage, mini);
            // Keeps 20% of the target's current velocity and adds the facing scaled by the push
            // strength, with the vertical part replaced by a fixed 0.18 lift.
            Vector kickVec = look.clone().multiply(kickPower).setY(0.18);
            target.setVelocity(target.getVelocity().multiply(0.20).add(kickVec));
            hits++;
        }

        mini.getWorld().spawnParticle(Particle.CLOUD, mini.getLocation().add(0, 0.2, 0), 8, 0.10, 0.05, 0.10, 0.02);
        mini.getWorld().spawnParticle(Particle.CRIT, mini.getLocation().add(0, 1.0, 0), 10, 0.2, 0.2, 0.2, 0.01);
        mini.getWorld().playSound(mini.getLocation(), Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 1.0f, 0.9f);
        mini.getWorld().playSound(mini.getLocation(), Sound.ENTITY_ZOGLIN_ATTACK, 0.65f, 1.1f);
        if (hits > 0) mini.setTarget(owner);
    }
}
