/*
 * Counts the blocks of the current level's wall and gate materials still standing in the wall
 * band. Once none are left and the level is below the maximum, it writes base.wall_level plus one
 * to the config and saves it to disk.
 */
package me.prinolia.deadcycle.base;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * The global wall level: counts the wall and gate blocks of the current level still standing in
 * the wall band and raises base.wall_level once none are left.
 */
public class WallUpgradeGui {

    private final DeadCyclePlugin plugin;

    public WallUpgradeGui(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public int getRemainingBlocksForCurrentLevel() {
        Location center = plugin.base().getCenter();
        if (center == null) return 0;
        World world = center.getWorld();
        int radius = plugin.base().getRadius();
        int level = WallMaterialResolver.getCurrentWallLevel(plugin);
        Material wall = WallMaterialResolver.getWallMaterialForLevel(plugin, level);
        Material gate = WallMaterialResolver.getGateMaterialForLevel(plugin, level);
        // The square reaches radius + 3 because the band's outer edge is radius + 2. With radius
        // 20 that is 47 × 47 columns, each scanned over the full y range.
        int reach = radius + 3;
        int yMin = center.getBlockY() + plugin.getConfig().getInt("wall_upgrade.scan_y_min_offset", -5);
        int yMax = center.getBlockY() + plugin.getConfig().getInt("wall_upgrade.scan_y_max_offset", 15);
        int count = 0;
        for (int x = center.getBlockX() - reach; x <= center.getBlockX() + reach; x++) {
            for (int z = center.getBlockZ() - reach; z <= center.getBlockZ() + reach; z++) {
                // The band test depends only on horizontal distance and on y being in range.
                // Testing one y per column is therefore enough, and yMin is that y.
                if (!BaseBlockManager.inWallBand(plugin, center, radius, new Location(world, x, yMin, z))) continue;
                for (int y = yMin; y <= yMax; y++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    // Blocks of either material count, so a level is finished only when neither
                    // wall nor gate blocks of it remain in the band.
                    if (type == wall || type == gate) count++;
                }
            }
        }
        return count;
    }

    /** Уровень стен +1 (и сохранение конфига), когда блоков текущего уровня не осталось. */
    public boolean tryAdvanceGlobalWallLevelIfCompleted() {
        if (plugin.base().getCenter() == null) return false;
        int level = WallMaterialResolver.getCurrentWallLevel(plugin);
        // The config maximum is clamped to at least 1; at or above it the level never advances.
        if (level >= Math.max(1, plugin.getConfig().getInt("wall_upgrade.max_level", 5))) return false;
        if (getRemainingBlocksForCurrentLevel() > 0) return false;
        plugin.getConfig().set("base.wall_level", level + 1);
        // Saved at once so the new level survives a restart.
        plugin.saveConfig();
        return true;
    }
}
