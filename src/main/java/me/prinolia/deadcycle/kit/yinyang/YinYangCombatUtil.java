/*
 * Provides static targeting helpers for the yin-yang kit. The validity rules match the Spectre
 * shadow-step check, but a source that is offline or dead is also rejected. The front-target
 * search uses a wider cone and slightly different score weights.
 */
package me.prinolia.deadcycle.kit.yinyang;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class YinYangCombatUtil {
    private YinYangCombatUtil() {}

    static boolean isValidTarget(DeadCyclePlugin plugin, Player source, LivingEntity target) {
        // Rejects a null, offline or dead source, so callers can pass a player who logged out or
        // died without any other check.
        if (source == null || target == null || !source.isOnline() || source.isDead()) return false;
        if (!target.isValid() || target.isDead()) return false;
        if (source.getUniqueId().equals(target.getUniqueId())) return false;

        // Other players are hit only when the duel system allows damage between the pair, or when
        // both are participants in an active boss duel. Spectators are never hit.
        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) return true;
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                return plugin.bossDuel().isDuelPlayer(source.getUniqueId()) && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
        }

        // Monsters are always valid. Zombies with the boss mark and entities with the clone or
        // summon mark equal to 1 are also valid, each mark checked only when its manager is
        // present.
        if (target instanceof Monster) return true;
        if (target instanceof Zombie zombie && plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == (byte) 1) return true;
        }
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) return true;
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == (byte) 1) return true;
        }
        return false;
    }

    /**
     * Scans a box of range blocks horizontally and 4 blocks vertically, aims at 60% of the
     * target's height (at least 0.8), and keeps targets within range whose dot product is at least
     * 0.40, roughly 66 degrees off the view line. A lower score wins. For example, 5 blocks with
     * dot 0.9 scores 4.5 - 1.98 = 2.52. Returns null if no entity qualifies.
     */
    static LivingEntity findNearestFrontTarget(DeadCyclePlugin plugin, Player source, double range) {
        Location eye = source.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        for (Entity entity : source.getNearbyEntities(range, 4.0, range)) {
            if (!(entity instanceof LivingEntity target) || !isValidTarget(plugin, source, target)) continue;
            Location aimPoint = target.getLocation().clone().add(0, Math.max(0.8, target.getHeight() * 0.60), 0);
            Vector toTarget = aimPoint.toVector().subtract(eye.toVector());
            double distance = toTarget.length();
            if (distance > range || distance < 0.01) continue;
            Vector dir = toTarget.clone().normalize();
            double dot = dir.dot(look);
            if (dot < 0.40) continue;
            double score = (distance * 0.90) - (dot * 2.20);
            if (score < bestScore) {
                bestScore = score;
                best = target;
            }
        }
        return best;
    }
}
