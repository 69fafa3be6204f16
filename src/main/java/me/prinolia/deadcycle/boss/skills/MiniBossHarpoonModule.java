/*
 * Yanks the owner toward the mini-boss zombie like a harpoon pull, then slows him and plays a
 * reel-in sound.
 */
package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MiniBossHarpoonModule {
    private final DeadCyclePlugin plugin;

    public MiniBossHarpoonModule(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public void mimicHarpoonControl(Zombie mini, Player owner) {
        Vector toMini = mini.getLocation().toVector().subtract(owner.getLocation().toVector());
        if (toMini.lengthSquared() > 0.0001) {
            // The new velocity keeps 30% of the owner's current velocity and adds 0.95 toward the
            // zombie with a fixed 0.20 lift; the check above skips the pull when both stand on the
            // same spot.
            owner.setVelocity(owner.getVelocity().multiply(0.30).add(toMini.normalize().multiply(0.95).setY(0.20)));
        }
        // Amplifier 1 means Slowness II, lasting 40 ticks (2 s).
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, true, false, true));
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_FISHING_BOBBER_RETRIEVE, 0.9f, 0.85f);
    }
}
