// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public BoundingBox expand(double d) { return expand(d, d, d); }
    public BoundingBox expand(double x, double y, double z) {
        // Bukkit clamps an axis shrunk past zero width; this code does not, so min can end up
        // above max.
        minX -= x; minY -= y; minZ -= z; maxX += x; maxY += y; maxZ += z;
        return this;
    }
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public boolean contains(Vector v) { return contains(v.x, v.y, v.z); }
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Slab test; null when the ray misses the box within maxDistance. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        Vector dir = direction.clone().normalize();
        double tMin = 0, tMax = maxDistance;
        double[] s = {start.x, start.y, start.z}, d = {dir.x, dir.y, dir.z};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i], t2 = (hi[i] - s[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return null;
        }
        // A start inside the box gives the start point here, because tMin is held at 0, and no hit
        // face. Bukkit gives the exit point and its BlockFace.
        return new RayTraceResult(start.clone().add(dir.multiply(tMin)), null, null);
    }
    @Override
    public BoundingBox clone() {
        try { return (BoundingBox) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
}
