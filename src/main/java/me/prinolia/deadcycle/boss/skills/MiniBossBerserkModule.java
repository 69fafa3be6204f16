package me.prinolia.deadcycle.boss.skills;

import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Function;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Berserk mini-boss skills: rage buffs, a blood dash that hits on arrival and an execution that
 * hits harder when the owner is low. Each public skill does nothing when the mini or the owner is
 * null.
 */
public class MiniBossBerserkModule {
    private final DeadCyclePlugin plugin;
    private final Random rng;
    private final DoubleSupplier hpSupplier;
    private final BooleanSupplier activeSupplier;
    private final Function<UUID, Zombie> miniResolver;

    public MiniBossBerserkModule(DeadCyclePlugin plugin, Random rng, DoubleSupplier hpSupplier,
                                 BooleanSupplier activeSupplier, Function<UUID, Zombie> miniResolver) {
        this.plugin = plugin;
        this.rng = rng;
        this.hpSupplier = hpSupplier;
        this.activeSupplier = activeSupplier;
        this.miniResolver = miniResolver;
    }

    /**
     * Passive rage: below half of the configured mini-boss health the mini gets Strength I for
     * 40 ticks, renewed on every sync.
     */
    public void tickPassiveBerserk(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        if (mini.getHealth() > hpSupplier.getAsDouble() * 0.5) return;
        mini.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 40, 0, true, false, true));
    }

    public void mimicBerserk(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        mini.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 100, 0, true, false, true));
        mini.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 0, true, false, true));
        mini.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, mini.getLocation().add(0, 1, 0), 10, 0.3, 0.4, 0.3, 0.02);
        mini.getWorld().playSound(mini.getLocation(), Sound.ENTITY_ZOGLIN_ATTACK, 0.9f, 0.8f);
        mini.setTarget(owner);
    }

    /**
     * The mini lunges at the owner (0.9 to 1.2 horizontal speed) and, 6 ticks later, hits him for
     * 3 if he is within 2.5 blocks of the mini, looked up again by the owner's UUID.
     */
    public void mimicBerserkBloodDash(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        Vector dir = owner.getLocation().toVector().subtract(mini.getLocation().toVector()).setY(0);
        if (dir.lengthSquared() > 0.0001) {
            mini.setVelocity(dir.normalize().multiply(0.9 + rng.nextDouble() * 0.3).setY(0.15));
        }
        mini.getWorld().playSound(mini.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.9f, 0.7f);
        mini.setTarget(owner);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!activeSupplier.getAsBoolean()) return;
            Zombie current = miniResolver.apply(owner.getUniqueId());
            if (current == null || !owner.isOnline() || owner.isDead()) return;
            if (current.getWorld() != owner.getWorld() || current.getLocation().distance(owner.getLocation()) > 2.5) return;
            owner.damage(3.0, current);
            owner.getWorld().spawnParticle(Particle.CRIT, owner.getLocation().add(0, 1, 0), 12, 0.3, 0.3, 0.3, 0.05);
        }, 6L);
    }

    /** Hits for 4 when the owner is at or below 40 % of his max health, else for 2. */
    public void mimicBerserkExecution(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        boolean low = owner.getHealth() <= owner.getMaxHealth() * 0.4;
        owner.damage(low ? 4.0 : 2.0, mini);
        owner.getWorld().spawnParticle(Particle.SWEEP_ATTACK, owner.getLocation().add(0, 1, 0), low ? 4 : 2);
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, low ? 0.6f : 1.0f);
        mini.setTarget(owner);
    }
}
