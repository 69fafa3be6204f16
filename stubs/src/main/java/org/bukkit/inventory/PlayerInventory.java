// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** Slots 0-8 hotbar, 9-35 storage, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class PlayerInventory extends Inventory {
    private final HumanEntity owner;
    private int heldItemSlot;
    private final EntityEquipment equipment = new EntityEquipment() {
        @Override
        public ItemStack getItem(EquipmentSlot slot) { return PlayerInventory.this.getItem(slot); }
        @Override
        public void setItem(EquipmentSlot slot, ItemStack item) { PlayerInventory.this.setItem(slot, item); }
    };

    public PlayerInventory(HumanEntity owner) {
        super(null, 41, "Inventory");
        this.owner = owner;
    }

    public EntityEquipment asEquipment() { return equipment; }
    @Override
    protected int storageSize() { return 36; }

    private static int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
            case HAND -> -1;
        };
    }
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = getItem(slot == EquipmentSlot.HAND ? heldItemSlot : slotOf(slot));
        return s == null ? new ItemStack(Material.AIR) : s;
    }
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slot == EquipmentSlot.HAND ? heldItemSlot : slotOf(slot), item);
    }

    public int getHeldItemSlot() { return heldItemSlot; }
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
    public ItemStack getChestplate() { return getItem(38); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public ItemStack getLeggings() { return getItem(37); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public ItemStack getBoots() { return getItem(36); }
    public void setBoots(ItemStack item) { setItem(36, item); }
    public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
    public void setArmorContents(ItemStack[] items) {
        // null clears the armour, as in Paper.
        for (int i = 0; i < 4; i++) setItem(36 + i, items != null && i < items.length ? items[i] : null);
    }
    @Override
    public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(contents, 36); }
    /**
     * Silently drops entries past 36, whereas Paper throws IllegalArgumentException for an array
     * longer than the storage.
     */
    @Override
    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < 36; i++) setItem(i, i < items.length ? items[i] : null);
    }
}
