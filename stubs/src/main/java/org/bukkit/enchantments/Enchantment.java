// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Only three fixed constants exist here; Paper looks enchantments up in its registry.
 */
public final class Enchantment implements Keyed {
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment SMITE = new Enchantment("smite", 5);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }
    @Override
    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }
    @Override
    public String toString() { return key.toString(); }
}
