// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Only the listed suffixes and types give 1 and only ender pearls give 16; every other item
     * gives 64 here, so shovels, hoes and snowballs differ from Paper, where they stack to 1, 1
     * and 16.
     */
    public int getMaxStackSize() {
        String n = type.name();
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE") || n.endsWith("_HELMET")
                || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS") || n.equals("BOW")
                || n.equals("CROSSBOW") || n.equals("TRIDENT") || n.equals("SHIELD") || n.equals("MACE")
                || n.equals("POTION") || n.equals("TOTEM_OF_UNDYING")) {
            return 1;
        }
        return type == Material.ENDER_PEARL ? 16 : 64;
    }

    /** A copy of the meta, as on Paper: changes count only after setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    /**
     * Always true in this stub; Paper returns false when the meta does not fit the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public int getEnchantmentLevel(Enchantment e) { return meta == null ? 0 : meta.getEnchantLevel(e); }
    public void addUnsafeEnchantment(Enchantment e, int level) {
        ItemMeta m = getItemMeta();
        m.addEnchant(e, level, true);
        setItemMeta(m);
    }

    public int removeEnchantment(Enchantment e) {
        int level = getEnchantmentLevel(e);
        if (meta != null) meta.removeEnchant(e);
        return level;
    }

    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        ItemMeta a = meta == null ? new ItemMeta() : meta, b = o.meta == null ? new ItemMeta() : o.meta;
        return type == o.type && a.equals(b);
    }
    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type)).append(" x").append(amount);
        if (meta != null && meta.hasDisplayName()) sb.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta != null && !meta.getPersistentDataContainer().isEmpty()) sb.append(" {").append(meta.getPersistentDataContainer()).append('}');
        return sb.toString();
    }
}
