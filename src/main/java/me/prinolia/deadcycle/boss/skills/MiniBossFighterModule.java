/*
 * Imitates a fighter combo from the mini on its owner: a hit credited to the mini, a flat shove
 * away from it, hit particles and sound, and then the mini targets the owner again.
 */
package me.prinolia.deadcycle.boss.skills;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.util.Vector;

public class MiniBossFighterModule {
    private final DeadCyclePlugin plugin;

    public MiniBossFighterModule(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /** One hit for 2.5 and a 0.6 push away from the mini with a 0.25 lift. */
    public void mimicFighterCombo(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        owner.damage(2.5, mini);
        Vector away = owner.getLocation().toVector().subtract(mini.getLocation().toVector()).setY(0);
        // A near-zero offset means both stand on the same column, where normalizing a zero vector
        // would give NaN components, so the push is skipped and only the damage lands.
        if (away.lengthSquared() > 0.0001) {
            owner.setVelocity(away.normalize().multiply(0.6).setY(0.25));
        }
        owner.getWorld().spawnParticle(Particle.CRIT, owner.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0.05);
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 0.9f, 1.0f);
        mini.setTarget(owner);
    }
}
