package me.prinolia.deadcycle.boss;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * Builds the arena (a stone floor disc with free air above it) and remembers every block it
 * changed, so restoreArena puts the terrain back as it was.
 */
final class BossDuelArenaService {
    private static final int CLEAR_HEIGHT = 4;

    private final Map<Block, BlockData> originals = new LinkedHashMap<>();

    /** center is the point players stand on: the floor goes one block below it. */
    void buildArena(Location center, int radius) {
        restoreArena();
        World world = center.getWorld();
        if (world == null) return;
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                place(world.getBlockAt(cx + dx, cy - 1, cz + dz), Material.STONE_BRICKS);
                for (int dy = 0; dy < CLEAR_HEIGHT; dy++) {
                    Block above = world.getBlockAt(cx + dx, cy + dy, cz + dz);
                    if (!above.getType().isAir()) place(above, Material.AIR);
                }
            }
        }
    }

    void restoreArena() {
        List<Map.Entry<Block, BlockData>> placed = new ArrayList<>(originals.entrySet());
        for (int i = placed.size() - 1; i >= 0; i--) {
            placed.get(i).getKey().setBlockData(placed.get(i).getValue(), false);
        }
        originals.clear();
    }

    private void place(Block block, Material type) {
        if (block.getType() == type) return;
        originals.putIfAbsent(block, block.getBlockData());
        block.setType(type, false);
    }
}
