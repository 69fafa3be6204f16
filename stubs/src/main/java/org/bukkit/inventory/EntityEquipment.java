// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

/** A mob's equipment; a player's reads and writes his inventory. */
public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    /**
     * Returns the stored stack itself, so changing it changes the slot; Paper returns a copy.
     */
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = items.get(slot);
        return s == null ? new ItemStack(org.bukkit.Material.AIR) : s;
    }
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType().isAir()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }
    public void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }
    public void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }
    public void clear() {
        for (EquipmentSlot s : EquipmentSlot.values()) setItem(s, null);
    }

    /**
     * Stores any chance for any holder, including a player's equipment, unlike Paper, which
     * rejects drop chances for entities that are not mobs.
     */
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public void setItemInMainHandDropChance(float c) { setDropChance(EquipmentSlot.HAND, c); }
    public void setItemInOffHandDropChance(float c) { setDropChance(EquipmentSlot.OFF_HAND, c); }
    public void setHelmetDropChance(float c) { setDropChance(EquipmentSlot.HEAD, c); }
    public void setChestplateDropChance(float c) { setDropChance(EquipmentSlot.CHEST, c); }
    public void setLeggingsDropChance(float c) { setDropChance(EquipmentSlot.LEGS, c); }
    public void setBootsDropChance(float c) { setDropChance(EquipmentSlot.FEET, c); }
}
