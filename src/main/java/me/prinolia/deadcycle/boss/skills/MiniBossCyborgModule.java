/*
 * A two-phase slam for a zombie mini-boss. First the mini is launched upward at once. Eight ticks
 * later, a scheduled task checks the injected active flag, looks up the owner's current mini
 * through the resolver, and returns if there is none or the owner is offline or dead. Otherwise it
 * teleports that mini beside the owner, deals 2.4 damage, and knocks the owner away.
 */
package me.prinolia.deadcycle.boss.skills;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.util.Vector;

public class MiniBossCyborgModule {
    private final DeadCyclePlugin plugin;
    private final Function<UUID, Zombie> miniResolver;
    private final BooleanSupplier activeSupplier;

    public MiniBossCyborgModule(DeadCyclePlugin plugin,
                                Function<UUID, Zombie> miniResolver,
                                BooleanSupplier activeSupplier) {
        this.plugin = plugin;
        this.miniResolver = miniResolver;
        this.activeSupplier = activeSupplier;
    }

    /**
     * Neither argument is null-checked, so both must be non-null.
     */
    public void mimicCyborgSlam(Zombie mini, Player owner) {
        // Phase 1: jump up
        mini.setVelocity(mini.getVelocity().setY(0.9));

        // Phase 2: with delay snap to target and slam damage
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!activeSupplier.getAsBoolean()) return;
            // Looks up the mini again by owner UUID rather than reusing the captured one, because
            // the mini passed in may no longer be the current one when the task runs.
            Zombie current = miniResolver.apply(owner.getUniqueId());
            if (current == null || !owner.isOnline() || owner.isDead()) return;

            // The 0.2 offset on X and Z keeps the mini from landing exactly on the owner, so the
            // push direction below is not zero.
            current.teleport(owner.getLocation().clone().add(0.2, 0.0, 0.2));
            owner.damage(2.4, current);
            // Horizontal direction from the mini to the owner; it is pushed 0.9 outward and 0.3
            // up.
            Vector away = owner.getLocation().toVector().subtract(current.getLocation().toVector()).setY(0.0);
            if (away.lengthSquared() > 0.0001) {
                owner.setVelocity(away.normalize().multiply(0.9).setY(0.3));
            }
            owner.getWorld().spawnParticle(Particle.EXPLOSION, owner.getLocation().add(0, 0.8, 0), 2, 0.1, 0.1, 0.1, 0.0);
            owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);
        }, 8L);
    }
}
