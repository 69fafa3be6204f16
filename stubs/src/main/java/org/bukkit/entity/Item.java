// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public class Item extends Entity {
    private ItemStack itemStack;
    private int pickupDelay = 10;

    public Item(Location location, ItemStack itemStack) {
        super(location, null);
        this.itemStack = itemStack.clone();
    }
    @Override
    public EntityType getType() { return EntityType.ITEM; }
    public ItemStack getItemStack() { return itemStack.clone(); }
    public void setItemStack(ItemStack stack) { this.itemStack = stack.clone(); }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int delay) { this.pickupDelay = delay; }
}
