package me.prinolia.deadcycle.boss.skills;

import java.util.function.DoubleSupplier;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiniBossSummonerModule {
    private final DeadCyclePlugin plugin;
    private final DoubleSupplier hpSupplier;

    public MiniBossSummonerModule(DeadCyclePlugin plugin, DoubleSupplier hpSupplier) {
        this.plugin = plugin;
        this.hpSupplier = hpSupplier;
    }

    public void mimicSummonerPressure(Zombie mini, Player owner) {
        // The three effects are ambient, hide their particles and show an icon; amplifier 0 means
        // level I.
        mini.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 50, 0, true, false, true));
        mini.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 0, true, false, true));
        owner.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 50, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.SOUL, owner.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0.02);
        mini.setTarget(owner);
    }
}
