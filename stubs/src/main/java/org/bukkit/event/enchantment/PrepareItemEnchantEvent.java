// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.event.enchantment;

import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PrepareItemEnchantEvent extends Event implements Cancellable {
    private final Player enchanter;
    /**
     * Stored but no getter reads it here; Bukkit returns it through getItem.
     */
    private final ItemStack item;
    private final EnchantmentOffer[] offers;
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public PrepareItemEnchantEvent(Player enchanter, ItemStack item, EnchantmentOffer[] offers) {
        this.enchanter = enchanter;
        this.item = item;
        this.offers = offers;
    }
    public Player getEnchanter() { return enchanter; }
    public EnchantmentOffer[] getOffers() { return offers; }
}
