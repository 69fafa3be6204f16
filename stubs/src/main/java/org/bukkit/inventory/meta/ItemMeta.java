// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class ItemMeta implements PersistentDataHolder, Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Boolean glintOverride;
    private boolean unbreakable;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }
    /**
     * Without ignoreLevelRestriction only levels above the maximum are refused; Paper also refuses
     * levels below the enchantment's start level.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
        return !Objects.equals(enchants.put(e, level), level);
    }
    public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glintOverride = glint; }
    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /** True when nothing is set (an item without meta). */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && glintOverride == null && !unbreakable && pdc.isEmpty();
    }
    @Override
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.pdc = new PersistentDataContainer();
            pdc.copyTo(m.pdc);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && Objects.equals(glintOverride, m.glintOverride)
                && unbreakable == m.unbreakable && pdc.equals(m.pdc);
    }
    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, pdc); }
}
