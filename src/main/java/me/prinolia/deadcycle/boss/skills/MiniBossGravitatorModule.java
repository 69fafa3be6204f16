/*
 * Gives a mini two gravity moves against its owner. The crush deals damage, pulls him down and
 * slows him with Slowness II. The lift sets Levitation on him. Each ends with the mini targeting
 * the owner, and neither does anything when either entity is null.
 */
package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MiniBossGravitatorModule {
    private final DeadCyclePlugin plugin;

    public MiniBossGravitatorModule(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /** A hit for 2.5 that presses the owner down and slows him (Slowness II, 40 ticks). */
    public void mimicGravityCrush(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.damage(2.5, mini);
        Vector v = owner.getVelocity();
        // Keeps a fifth of the horizontal motion and replaces vertical speed with a fixed -0.8, so
        // even a jumping owner is driven down at once; for example, velocity (1, 0.4, -0.5)
        // becomes (0.2, -0.8, -0.1).
        owner.setVelocity(new Vector(v.getX() * 0.2, -0.8, v.getZ() * 0.2));
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, false, true));
        owner.getWorld().spawnParticle(Particle.PORTAL, owner.getLocation().add(0, 0.5, 0), 24, 0.4, 0.3, 0.4, 0.1);
        owner.getWorld().playSound(owner.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.7f, 0.6f);
        mini.setTarget(owner);
    }

    /** The owner floats up for 30 ticks (Levitation I). */
    public void mimicLevitation(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 30, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.END_ROD, owner.getLocation().add(0, 0.5, 0), 12, 0.3, 0.2, 0.3, 0.02);
        mini.setTarget(owner);
    }
}
