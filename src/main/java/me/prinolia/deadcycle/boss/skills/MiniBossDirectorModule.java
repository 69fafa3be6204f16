package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class MiniBossDirectorModule {
    public MiniBossDirectorModule(DeadCyclePlugin plugin) { }

    public void mimicDirectorSceneShift(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // Places the mini 1.8 blocks opposite the owner's look direction. The direction includes
        // pitch, so an owner looking down puts the mini behind and above them; facing +Z on the
        // level puts it at z − 1.8.
        mini.teleport(owner.getLocation().clone().add(owner.getLocation().getDirection().multiply(-1.8)));
        owner.getWorld().spawnParticle(Particle.CLOUD, owner.getLocation().add(0, 1, 0), 12, 0.4, 0.3, 0.4);
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.9f, 1.0f);
        mini.setTarget(owner);
    }

    public void mimicDirectorPropSurge(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // Visual-only blast effect
        owner.getWorld().spawnParticle(Particle.CRIT, owner.getLocation().add(0,1,0), 16, 0.3, 0.5, 0.3);
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.1f);
        mini.setTarget(owner);
    }

    public void mimicDirectorMontage(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // Single hit with a sweep effect
        owner.damage(2.0, mini);
        owner.getWorld().spawnParticle(Particle.SWEEP_ATTACK, owner.getLocation().add(0,1,0), 10);
        mini.setTarget(owner);
    }

    public void mimicDirectorDomain(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        // Brief resistance for the mini-boss with a smoke aura around the owner
        mini.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 80, 0, true, false, true));
        owner.getWorld().spawnParticle(Particle.SMOKE, owner.getLocation().add(0,1,0), 20);
        mini.setTarget(owner);
    }
}
