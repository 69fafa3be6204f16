package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiniBossBuilderModule {
    public MiniBossBuilderModule(DeadCyclePlugin plugin) { }

    public void mimicBuilderSelfRepair(Zombie mini, Player owner) {
        if (mini == null) return;
        // Caps the heal at maximum health; for example, 18 of 20 becomes 20, not 22.
        double healed = Math.min(mini.getMaxHealth(), mini.getHealth() + 4.0);
        mini.setHealth(healed);
        mini.getWorld().spawnParticle(Particle.HEART, mini.getLocation().add(0, 1, 0), 6);
    }

    public void mimicBuilderSelfUpgrade(Zombie mini, Player owner) {
        if (mini == null) return;
        mini.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 0, true, false, true));
        mini.getWorld().playSound(mini.getLocation(), Sound.ENTITY_VILLAGER_YES, 0.9f, 1.0f);
    }
}
