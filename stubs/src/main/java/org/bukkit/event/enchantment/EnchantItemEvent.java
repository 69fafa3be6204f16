// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.event.enchantment;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends Event implements Cancellable {
    private final Player enchanter;
    private final ItemStack item;
    private final int button;
    /**
     * No setter changes it here, while Bukkit lets a handler change the level cost with
     * setExpLevelCost.
     */
    private int levelCost;
    private final Map<Enchantment, Integer> enchantsToAdd;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public EnchantItemEvent(Player enchanter, ItemStack item, int levelCost, Map<Enchantment, Integer> enchantsToAdd, int button) {
        this.enchanter = enchanter;
        this.item = item;
        this.levelCost = levelCost;
        this.enchantsToAdd = enchantsToAdd;
        this.button = button;
    }
    public Player getEnchanter() { return enchanter; }
    public int getExpLevelCost() { return levelCost; }
    public Map<Enchantment, Integer> getEnchantsToAdd() { return enchantsToAdd; }
    public int whichButton() { return button; }
}
