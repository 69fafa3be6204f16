// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public class Item extends Entity {
    private ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(location, null);
        this.itemStack = itemStack.clone();
    }
    @Override
    public EntityType getType() { return EntityType.ITEM; }
    public ItemStack getItemStack() { return itemStack.clone(); }
    public void setItemStack(ItemStack stack) { this.itemStack = stack.clone(); }
}
