/*
 * Runs four yin-yang moves that a mini-boss zombie copies against its owner, each doing nothing if
 * either argument is null.
 */
package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiniBossYinYangModule {
    public MiniBossYinYangModule(DeadCyclePlugin plugin) {}

    public void mimicYinYangPolarityShift(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, true, false, true));
        owner.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.WITCH, owner.getLocation().add(0, 1, 0), 18);
        mini.setTarget(owner);
    }

    /**
     * Deals only a flat 2 damage credited to the zombie; this move and mimicYangDrive leave the
     * zombie's target unchanged.
     */
    public void mimicYinCleave(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.damage(2.0, mini);
        owner.getWorld().spawnParticle(Particle.CRIT, owner.getLocation().add(0, 1, 0), 10);
    }

    public void mimicYangDrive(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        mini.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 80, 0, true, false, true));
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8f, 1.0f);
    }

    public void mimicGrayFusion(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // Amplifier 1 gives the owner Slowness II for 40 ticks (2 s).
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, false, true));
        mini.setTarget(owner);
    }
}
