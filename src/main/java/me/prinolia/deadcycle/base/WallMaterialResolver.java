/*
 * Maps a wall tier to the block materials for walls and gates, reading per-level names from the
 * plugin config and falling back to built-in defaults. The current tier is base.wall_level clamped
 * into 1..wall_upgrade.max_level, and the current-material helpers pass it to the per-level
 * lookups. Gate lookup tries its own key first, then derives a gate from the same tier's wall. The
 * membership checks scan every tier up to the configured maximum, so they agree with the lookups.
 */
package me.prinolia.deadcycle.base;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Material;

/**
 * Resolves config-driven wall / gate materials per wall level.
 */
public final class WallMaterialResolver {

    private WallMaterialResolver() {
    }

    /**
     * Clamps the stored tier into 1..max, where max is at least 1 even if it is configured as 0 or
     * negative; with max 5, a stored 7 gives 5 and a stored 0 gives 1. A null plugin yields tier
     * 1.
     */
    public static int getCurrentWallLevel(DeadCyclePlugin plugin) {
        if (plugin == null) {
            return 1;
        }
        int configuredMax = Math.max(1, plugin.getConfig().getInt("wall_upgrade.max_level", 5));
        int current = plugin.getConfig().getInt("base.wall_level", 1);
        if (current < 1) {
            return 1;
        }
        return Math.min(current, configuredMax);
    }

    /** Wall block material for the given tier (configurable per level). */
    public static Material getWallMaterialForLevel(DeadCyclePlugin plugin, int level) {
        if (plugin == null) {
            return defaultWallMaterial(level);
        }
        // Keys look like wall_upgrade.levels.l3; a missing key, or a name matchMaterial cannot
        // resolve, falls through to the built-in default for the tier.
        String key = "wall_upgrade.levels.l" + level;
        String raw = plugin.getConfig().getString(key);
        Material mat = raw == null ? null : Material.matchMaterial(raw);
        if (mat != null) {
            return mat;
        }
        return defaultWallMaterial(level);
    }

    /** Gate block material for the same tier (configurable per level). */
    public static Material getGateMaterialForLevel(DeadCyclePlugin plugin, int level) {
        // An explicit gate entry wins; without one the gate follows the wall, so level 2 with no
        // config resolves to SPRUCE_PLANKS and then SPRUCE_FENCE.
        if (plugin != null) {
            String key = "wall_upgrade.gate_levels.l" + level;
            String raw = plugin.getConfig().getString(key);
            Material configured = raw == null ? null : Material.matchMaterial(raw);
            if (configured != null) {
                return configured;
            }
        }
        Material wall = getWallMaterialForLevel(plugin, level);
        return deriveGateMaterial(wall);
    }

    public static Material getCurrentWallMaterial(DeadCyclePlugin plugin) {
        return getWallMaterialForLevel(plugin, getCurrentWallLevel(plugin));
    }

    public static Material getCurrentGateMaterial(DeadCyclePlugin plugin) {
        return getGateMaterialForLevel(plugin, getCurrentWallLevel(plugin));
    }

    /** True if the material is the wall block of any tier, or stone. */
    public static boolean isWallMaterial(DeadCyclePlugin plugin, Material material) {
        if (material == null || plugin == null) {
            return false;
        }
        // Compares against each tier's resolved material, so both config overrides and defaults
        // are recognized; STONE is accepted even when no tier uses it.
        int configuredMax = Math.max(1, plugin.getConfig().getInt("wall_upgrade.max_level", 5));
        for (int level = 1; level <= configuredMax; level++) {
            if (getWallMaterialForLevel(plugin, level) == material) {
                return true;
            }
        }
        return material == Material.STONE;
    }

    public static boolean isGateMaterial(DeadCyclePlugin plugin, Material material) {
        if (material == null || plugin == null) {
            return false;
        }
        int configuredMax = Math.max(1, plugin.getConfig().getInt("wall_upgrade.max_level", 5));
        for (int level = 1; level <= configuredMax; level++) {
            if (getGateMaterialForLevel(plugin, level) == material) {
                return true;
            }
        }
        // OAK_FENCE is accepted as well, since it is the fallback gate that deriveGateMaterial
        // returns for unmapped walls.
        return material == Material.OAK_FENCE;
    }

    private static Material defaultWallMaterial(int level) {
        return switch (level) {
            case 1 -> Material.OAK_PLANKS;
            case 2 -> Material.SPRUCE_PLANKS;
            case 3 -> Material.COBBLESTONE;
            case 4 -> Material.STONE;
            case 5 -> Material.STONE_BRICKS;
            // Tiers outside 1..5, such as levels 6 and 7 reached with a configured max of 7, fall
            // back to oak planks.
            default -> Material.OAK_PLANKS;
        };
    }

    private static Material deriveGateMaterial(Material wallMaterial) {
        if (wallMaterial == null) {
            return Material.OAK_FENCE;
        }
        return switch (wallMaterial) {
            case OAK_PLANKS -> Material.OAK_FENCE;
            case SPRUCE_PLANKS -> Material.SPRUCE_FENCE;
            case BIRCH_PLANKS -> Material.BIRCH_FENCE;
            case JUNGLE_PLANKS -> Material.JUNGLE_FENCE;
            case ACACIA_PLANKS -> Material.ACACIA_FENCE;
            case DARK_OAK_PLANKS -> Material.DARK_OAK_FENCE;
            case MANGROVE_PLANKS -> Material.MANGROVE_FENCE;
            case CHERRY_PLANKS -> Material.CHERRY_FENCE;
            case BAMBOO_PLANKS -> Material.BAMBOO_FENCE;
            case CRIMSON_PLANKS -> Material.CRIMSON_FENCE;
            case WARPED_PLANKS -> Material.WARPED_FENCE;
            case COBBLESTONE -> Material.COBBLESTONE_WALL;
            case STONE, STONE_BRICKS -> Material.STONE_BRICK_WALL;
            // Other plank types are mapped by swapping the _PLANKS suffix for _FENCE and looking
            // that name up; a plank without a matching fence, or any non-plank block, gets
            // OAK_FENCE.
            default -> {
                String name = wallMaterial.name();
                if (name.endsWith("_PLANKS")) {
                    String candidate = name.replace("_PLANKS", "_FENCE");
                    Material derived = Material.matchMaterial(candidate);
                    if (derived != null) {
                        yield derived;
                    }
                }
                yield Material.OAK_FENCE;
            }
        };
    }
}
