// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's state; the stand-in keeps the material only. */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }
    public Material getMaterial() { return material; }
    @Override
    public BlockData clone() { return new BlockData(material); }
    @Override
    public boolean equals(Object o) { return o instanceof BlockData d && d.material == material; }
    @Override
    public int hashCode() { return material.hashCode(); }
}
