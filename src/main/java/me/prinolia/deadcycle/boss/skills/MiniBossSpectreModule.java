/*
 * Runs four spectre moves that a mini-boss zombie copies against its owner. Each move returns at
 * once if either argument is null; otherwise it applies its damage or effect and then makes the
 * zombie target the owner.
 */
package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiniBossSpectreModule {
    public MiniBossSpectreModule(DeadCyclePlugin plugin) {}

    public void mimicSpectreShadowStep(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // The offset is 1.2 blocks back along the full look direction, with no height reset, so an
        // owner looking up gets the zombie below and behind him.
        mini.teleport(owner.getLocation().clone().add(owner.getLocation().getDirection().multiply(-1.2)));
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.9f);
        mini.setTarget(owner);
    }

    public void mimicSpectreReversal(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.damage(2.2, mini);
        owner.getWorld().spawnParticle(Particle.CRIT, owner.getLocation().add(0, 1, 0), 12);
        mini.setTarget(owner);
    }

    public void mimicSpectreBladeStorm(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.damage(1.6, mini);
        owner.getWorld().spawnParticle(Particle.SWEEP_ATTACK, owner.getLocation().add(0, 1, 0), 10);
        mini.setTarget(owner);
    }

    public void mimicSpectreAbyssMode(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // Invisibility lasts 100 ticks (5 s); the smoke spawns at the owner, not at the zombie.
        mini.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 100, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.SMOKE, owner.getLocation().add(0, 1, 0), 15);
        mini.setTarget(owner);
    }
}
