/*
 * Punishes the owner for the exorcist move that a mini-boss zombie copies: a small hit credited to
 * the zombie, short Weakness and Glowing, a soul-flame burst with a sound, and then the zombie
 * targets the owner.
 */
package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiniBossExorcistModule {
    private final DeadCyclePlugin plugin;

    public MiniBossExorcistModule(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Both arguments are used without a null check; Weakness lasts 55 ticks and Glowing 60, about
     * 2.75 and 3 seconds.
     */
    public void mimicExorcistWrath(Zombie mini, Player owner) {
        owner.damage(2.1, mini);
        owner.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 55, 0, true, false, true));
        owner.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, owner.getLocation().add(0, 1, 0), 18, 0.35, 0.35, 0.35, 0.02);
        owner.getWorld().playSound(owner.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.7f, 1.45f);
        mini.setTarget(owner);
    }
}
