/*
 * Heals the mini-boss zombie by 5, hurts the owner slightly and weakens him, and shows hearts over
 * the zombie.
 */
package me.prinolia.deadcycle.boss.skills;

import java.util.function.DoubleSupplier;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiniBossMedicModule {
    private final DeadCyclePlugin plugin;
    /**
     * hpSupplier gives the health cap for the heal; it must not exceed the zombie's maximum
     * health, since setHealth rejects values above that.
     */
    private final DoubleSupplier hpSupplier;

    public MiniBossMedicModule(DeadCyclePlugin plugin, DoubleSupplier hpSupplier) {
        this.plugin = plugin;
        this.hpSupplier = hpSupplier;
    }

    public void mimicMedicDiscipline(Zombie mini, Player owner) {
        // Because of the min, a zombie already above the supplied cap is set down to it.
        double healed = Math.min(hpSupplier.getAsDouble(), mini.getHealth() + 5.0);
        mini.setHealth(healed);
        owner.damage(1.2, mini);
        owner.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 45, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.HEART, mini.getLocation().add(0, 1, 0), 4, 0.2, 0.2, 0.2, 0.01);
    }
}
