package me.prinolia.deadcycle.shop;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * The shop's items as the rest of the plug-in sees them: the base scroll carries BYTE 1 under the
 * key "base_scroll".
 */
public class ShopGui {

    private final NamespacedKey baseScrollKey;

    public ShopGui(DeadCyclePlugin plugin) {
        this.baseScrollKey = new NamespacedKey(plugin, "base_scroll");
    }

    public boolean isBaseScroll(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        Byte tag = item.getItemMeta().getPersistentDataContainer().get(baseScrollKey, PersistentDataType.BYTE);
        return tag != null && tag == 1;
    }

    /** Одним меньше в той руке, что держит этот предмет. */
    public void consumeOne(Player p, ItemStack item) {
        if (p == null || item == null) return;
        PlayerInventory inv = p.getInventory();
        boolean mainHand = item.isSimilar(inv.getItemInMainHand());
        ItemStack held = mainHand ? inv.getItemInMainHand() : inv.getItemInOffHand();
        if (!item.isSimilar(held)) return;
        ItemStack left = held.getAmount() > 1 ? held.clone() : null;
        if (left != null) left.setAmount(held.getAmount() - 1);
        if (mainHand) inv.setItemInMainHand(left);
        else inv.setItemInOffHand(left);
    }
}
