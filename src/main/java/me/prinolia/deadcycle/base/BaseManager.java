package me.prinolia.deadcycle.base;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * The base: its centre in the game world and its radius, both from the config.
 */
public class BaseManager {

    private final DeadCyclePlugin plugin;

    public BaseManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("base.enabled", true);
    }

    /**
     * Центр базы в игровом мире (worlds.game): base.center.x/y/z, без них — точка спавна этого
     * мира. Null, пока игровой мир не назначен или не загружен.
     */
    public Location getCenter() {
        String worldName = plugin.getConfig().getString("worlds.game");
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) return null;
        Location spawn = world.getSpawnLocation();
        return new Location(world,
                plugin.getConfig().getDouble("base.center.x", spawn.getX()),
                plugin.getConfig().getDouble("base.center.y", spawn.getY()),
                plugin.getConfig().getDouble("base.center.z", spawn.getZ()));
    }

    public int getRadius() {
        return plugin.getConfig().getInt("base.radius", 20);
    }

    /** Horizontal distance to the centre at most the radius, in the centre's world. */
    public boolean isOnBase(Location loc) {
        Location center = getCenter();
        if (loc == null || center == null || loc.getWorld() == null || !center.getWorld().equals(loc.getWorld())) return false;
        double dx = loc.getX() - center.getX();
        double dz = loc.getZ() - center.getZ();
        int radius = getRadius();
        return dx * dx + dz * dz <= (double) radius * radius;
    }
}
