package me.prinolia.deadcycle.nanorobot;

import java.util.List;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Drains the nano armor's robot reserve whenever a player with the armor upgrade takes damage; the
 * reserve lives in player data, not on the items.
 */
public class NanorobotArmorListener implements Listener {
    private final DeadCyclePlugin plugin;

    public NanorobotArmorListener(DeadCyclePlugin plugin) { this.plugin = plugin; }

    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        UUID uid = p.getUniqueId();
        // Only the exact value 1 counts as unlocked; the menu sets it to 1 on craft and this
        // listener resets it to 0.
        int unlocked = plugin.playerData().getInt(uid, "nanokiborg.upgrades.armor.unlocked", 0);
        if (unlocked != 1) return;
        // nano armor is recognised by the chestplate's display name
        ItemStack chest = p.getInventory().getChestplate();
        if (chest == null || chest.getItemMeta() == null || chest.getItemMeta().getDisplayName() == null) return;
        // Only the chestplate is checked; the one given by the menu is named "Наногрудь", so it
        // matches.
        if (!chest.getItemMeta().getDisplayName().contains("Нан")) return;

        int armorRobots = plugin.playerData().getInt(uid, "nanokiborg.armor.robots", 0);
        if (armorRobots <= 0) return;
        // consume a portion proportional to damage
        int damage = (int)Math.ceil(e.getFinalDamage());
        int robotsLost = Math.max(1, damage * 50); // 50 robots per damage point
        // The reserve is clamped so it never goes below zero.
        armorRobots = Math.max(0, armorRobots - robotsLost);
        plugin.playerData().setInt(uid, "nanokiborg.armor.robots", armorRobots);
        // The nano pieces are cleared; other armor stays. Resetting the flag lets the menu craft the
        // armor again.
        if (armorRobots <= 0) {
            // armor destroyed: remove armor pieces
                try {
                // remove armor pieces from player and unequip
                if (isNano(p.getInventory().getHelmet())) p.getInventory().setHelmet(null);
                p.getInventory().setChestplate(null);
                if (isNano(p.getInventory().getLeggings())) p.getInventory().setLeggings(null);
                if (isNano(p.getInventory().getBoots())) p.getInventory().setBoots(null);
            } catch (Throwable ignored) {}
            plugin.playerData().setInt(uid, "nanokiborg.upgrades.armor.unlocked", 0);
            p.sendMessage("§cНаноброня полностью разрушена — её нанороботы уничтожены");
        } else {
            // update lore on armor pieces to reflect remaining robots
            try {
                ItemStack helm = p.getInventory().getHelmet();
                ItemStack chestplate = p.getInventory().getChestplate();
                ItemStack legs = p.getInventory().getLeggings();
                ItemStack boots = p.getInventory().getBoots();
                // Replaces the whole lore of each nano piece with the new count and writes the item
                // back into its slot.
                if (isNano(helm)) {
                    ItemMeta im = helm.getItemMeta();
                    im.setLore(List.of("Резерв роботов: " + armorRobots));
                    helm.setItemMeta(im);
                    p.getInventory().setHelmet(helm);
                }
                if (chestplate != null && chestplate.getItemMeta() != null) {
                    ItemMeta im = chestplate.getItemMeta();
                    im.setLore(List.of("Резерв роботов: " + armorRobots));
                    chestplate.setItemMeta(im);
                    p.getInventory().setChestplate(chestplate);
                }
                if (isNano(legs)) {
                    ItemMeta im = legs.getItemMeta();
                    im.setLore(List.of("Резерв роботов: " + armorRobots));
                    legs.setItemMeta(im);
                    p.getInventory().setLeggings(legs);
                }
                if (isNano(boots)) {
                    ItemMeta im = boots.getItemMeta();
                    im.setLore(List.of("Резерв роботов: " + armorRobots));
                    boots.setItemMeta(im);
                    p.getInventory().setBoots(boots);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** A nano piece is named like the chestplate: "Нан" in its display name. */
    private static boolean isNano(ItemStack piece) {
        return piece != null && piece.getItemMeta() != null && piece.getItemMeta().getDisplayName() != null
                && piece.getItemMeta().getDisplayName().contains("Нан");
    }
}
