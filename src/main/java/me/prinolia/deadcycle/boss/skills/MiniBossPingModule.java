package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MiniBossPingModule {
    private final DeadCyclePlugin plugin;

    public MiniBossPingModule(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The mini blinks to 1.5 blocks in front of the owner (horizontal view direction, +Z when he
     * looks straight up or down) and the owner is dazed: Nausea and Slowness for 40 ticks.
     */
    public void mimicPingDisrupt(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        Vector ahead = owner.getLocation().getDirection().setY(0);
        if (ahead.lengthSquared() < 0.0001) ahead = new Vector(0, 0, 1);
        Location to = owner.getLocation().add(ahead.normalize().multiply(1.5));
        mini.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, mini.getLocation().add(0, 1, 0), 10, 0.2, 0.4, 0.2, 0.02);
        mini.teleport(to.setDirection(owner.getLocation().toVector().subtract(to.toVector())));
        owner.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 40, 0, true, false, true));
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 0, true, false, true));
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.6f);
        mini.setTarget(owner);
    }
}
