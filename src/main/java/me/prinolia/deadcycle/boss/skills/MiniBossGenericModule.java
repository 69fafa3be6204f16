package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Imitations shared by several kits, and the fallback for every skill without its own module.
 */
public class MiniBossGenericModule {
    private final DeadCyclePlugin plugin;

    public MiniBossGenericModule(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /** A cut for 2 that leaves the owner weakened for 40 ticks. */
    public void mimicRitualCut(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.damage(2.0, mini);
        owner.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.SWEEP_ATTACK, owner.getLocation().add(0, 1, 0), 3);
        mini.setTarget(owner);
    }

    /** The mini speeds up for 60 ticks and the owner is slowed for as long. */
    public void mimicCircleTrance(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        mini.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 0, true, false, true));
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.ENCHANT, owner.getLocation().add(0, 1, 0), 16, 0.5, 0.3, 0.5, 0.02);
        mini.setTarget(owner);
    }

    /** The answer to any other skill: slowness for 40 ticks and the mini's attention. */
    public void mimicGenericPressure(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 0, true, false, true));
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 1.0f);
        mini.setTarget(owner);
    }
}
