// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.util;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vector(int x, int y, int z) { this((double) x, y, z); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
    public Vector setX(int x) { return setX((double) x); }
    public Vector setY(int y) { return setY((double) y); }
    public Vector setZ(int z) { return setZ((double) z); }

    public Vector add(Vector o) { x += o.x; y += o.y; z += o.z; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(Vector o) { x *= o.x; y *= o.y; z *= o.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(float m) { return multiply((double) m); }
    public Vector divide(Vector o) { x /= o.x; y /= o.y; z /= o.z; return this; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }
    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }
    public float angle(Vector o) {
        double d = dot(o) / (length() * o.length());
        return (float) Math.acos(Math.max(-1, Math.min(1, d)));
    }
    public Vector crossProduct(Vector o) {
        double nx = y * o.z - o.y * z, ny = z * o.x - o.z * x, nz = x * o.y - o.x * y;
        x = nx; y = ny; z = nz;
        return this;
    }
    public Vector getCrossProduct(Vector o) { return clone().crossProduct(o); }
    public Vector normalize() {
        double len = length();
        if (len == 0) return this;
        x /= len; y /= len; z /= len;
        return this;
    }
    public Vector zero() { x = y = z = 0; return this; }
    public boolean isZero() { return x == 0 && y == 0 && z == 0; }
    public Vector midpoint(Vector o) { x = (x + o.x) / 2; y = (y + o.y) / 2; z = (z + o.z) / 2; return this; }
    public Vector rotateAroundY(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x + sin * z, nz = -sin * x + cos * z;
        x = nx; z = nz;
        return this;
    }
    public Vector rotateAroundX(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double ny = cos * y - sin * z, nz = sin * y + cos * z;
        y = ny; z = nz;
        return this;
    }
    public Vector rotateAroundZ(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x - sin * y, ny = sin * x + cos * y;
        x = nx; y = ny;
        return this;
    }
    public Vector rotateAroundAxis(Vector axis, double angle) {
        Vector a = axis.clone().normalize();
        double cos = Math.cos(angle), sin = Math.sin(angle), d = dot(a);
        Vector cross = a.clone().crossProduct(this);
        double nx = x * cos + cross.x * sin + a.x * d * (1 - cos);
        double ny = y * cos + cross.y * sin + a.y * d * (1 - cos);
        double nz = z * cos + cross.z * sin + a.z * d * (1 - cos);
        x = nx; y = ny; z = nz;
        return this;
    }
    public boolean isInAABB(Vector min, Vector max) {
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y && z >= min.z && z <= max.z;
    }
    public org.bukkit.Location toLocation(org.bukkit.World world) { return new org.bukkit.Location(world, x, y, z); }
    public org.bukkit.Location toLocation(org.bukkit.World world, float yaw, float pitch) {
        return new org.bukkit.Location(world, x, y, z, yaw, pitch);
    }
    public void checkFinite() {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("not finite");
    }

    @Override
    public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector v)) return false;
        return Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }
    @Override
    public int hashCode() { return java.util.Objects.hash(Math.round(x * 1e5), Math.round(y * 1e5), Math.round(z * 1e5)); }
    @Override
    public String toString() { return x + "," + y + "," + z; }
}
