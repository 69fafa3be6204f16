// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block = new BlockData(Material.AIR);

    public BlockDisplay(Location location) {
        super(location, null);
    }
    @Override
    public EntityType getType() { return EntityType.BLOCK_DISPLAY; }
    public void setBlock(BlockData block) { this.block = block; }
}
