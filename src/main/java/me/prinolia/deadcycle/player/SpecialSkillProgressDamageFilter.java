/*
 * Decides which entities count for special-skill progress damage, both as the damager and as the
 * one hit. Projectiles are first traced back to an entity shooter. Players are excluded, and so
 * are entities carrying a clone or summon marker byte of 1. Only zombies or monsters pass.
 */
package me.prinolia.deadcycle.player;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;

final class SpecialSkillProgressDamageFilter {
    private final DeadCyclePlugin plugin;

    SpecialSkillProgressDamageFilter(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A projectile shot by an entity is judged by its shooter. Otherwise the damager itself is
     * judged, so a projectile with a non-entity shooter is checked as the projectile.
     */
    boolean isValidProgressDamageSource(Entity damager) {
        Entity source = resolveSourceEntity(damager);
        if (source == null) {
            return false;
        }
        if (source instanceof Player) {
            return false;
        }
        // Marked companions are hostile-type mobs too, so they must be excluded before the type
        // check below.
        if (isPlayerOwnedCompanion(source)) {
            return false;
        }
        return source instanceof Zombie || source instanceof Monster;
    }

    boolean isValidProgressDamageTarget(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof Player) {
            return false;
        }
        if (isPlayerOwnedCompanion(entity)) {
            return false;
        }
        return entity instanceof Zombie || entity instanceof Monster;
    }

    private Entity resolveSourceEntity(Entity source) {
        // Only an entity shooter replaces the source, e.g. a skeleton's arrow resolves to the
        // skeleton.
        if (source instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return source;
    }

    /**
     * The cloneKit and summonerKit each supply a key only when present. A missing kit skips its
     * check, and only a stored byte of exactly 1 counts as a companion.
     */
    private boolean isPlayerOwnedCompanion(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (plugin.cloneKit() != null) {
            Byte cloneMark = entity.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = entity.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == (byte) 1) {
                return true;
            }
        }
        return false;
    }
}
