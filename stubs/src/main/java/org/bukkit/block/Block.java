// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A position in a world; its type lives in the world's block map. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored and neighbouring blocks get no update; on Paper, passing true
     * triggers physics on the surrounding blocks.
     */
    public void setType(Material type, boolean applyPhysics) { world.setTypeAt(x, y, z, type); }
    public BlockData getBlockData() { return new BlockData(getType()); }
    public void setBlockData(BlockData data, boolean applyPhysics) { setType(data.getMaterial()); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public boolean isSolid() { return getType().isSolid(); }
    /**
     * A fixed short list counts as replaceable here; on Paper each material's own properties
     * decide.
     */
    public boolean isReplaceable() {
        Material m = getType();
        return m.isAir() || m == Material.WATER || m == Material.LAVA || m == Material.SHORT_GRASS
                || m == Material.TALL_GRASS || m == Material.FIRE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override
    public String toString() { return getType() + "@" + world.getName() + " " + x + " " + y + " " + z; }
}
