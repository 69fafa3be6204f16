/*
 * Geometry helpers for a spherical zone around a center Location: same-world checks, radius
 * containment, and positions moved toward the center or onto the boundary. All methods are static.
 * Every returned Location is a fresh clone, so inputs stay unchanged.
 */
package me.prinolia.deadcycle.boss;

import org.bukkit.Location;
import org.bukkit.util.Vector;

final class BossDuelArenaHelper {
    private BossDuelArenaHelper() {
    }

    static boolean sameWorld(Location center, Location loc) {
        if (center == null || center.getWorld() == null || loc == null || loc.getWorld() == null) {
            return false;
        }
        return loc.getWorld().getUID().equals(center.getWorld().getUID());
    }

    /**
     * Runs sameWorld first because Bukkit's distanceSquared throws across worlds. It compares
     * squared distances, and a negative extra is ignored. Example: radius 10 with extra 2 checks
     * distance² ≤ 144.
     */
    static boolean isInside(Location center, Location loc, double radius, double extra) {
        if (!sameWorld(center, loc)) {
            return false;
        }
        double r = radius + Math.max(0.0D, extra);
        return loc.distanceSquared(center) <= (r * r);
    }

    static Location fallbackInside(Location preferred, Location center) {
        if (preferred != null) {
            return preferred.clone();
        }
        return center != null ? center.clone() : null;
    }

    static Location stepTowardsCenter(Location center, Location from, double step) {
        if (center == null || from == null) {
            return null;
        }
        Vector back = center.toVector().subtract(from.toVector());
        // A near-zero offset means the point is already at the center, and normalizing it would
        // yield NaN.
        if (back.lengthSquared() < 0.0001D) {
            return from.clone();
        }
        back.normalize();
        return from.clone().add(back.multiply(step));
    }

    static Location edgePoint(Location center, Location target, double radius) {
        if (center == null) {
            return null;
        }
        if (target == null) {
            return center.clone();
        }
        Vector dir = target.toVector().subtract(center.toVector());
        // A target sitting on the center has no direction, so +X is used.
        if (dir.lengthSquared() < 0.0001D) {
            dir = new Vector(1, 0, 0);
        }
        return center.clone().add(dir.normalize().multiply(radius));
    }
}
