/*
 * Runs a 27-slot armor upgrade menu that spends 5000 nanorobots from the player's pool to unlock
 * nano armor and fills a reserve of the same size. The menu and its click handler share the layout
 * of info in slot 13, craft in slot 11 and back in slot 22. They also share the player-data keys
 * that the damage listener reads, drains and resets. Clicks are matched to the menu by its
 * color-stripped title. After a craft or any other click the info item is rebuilt from the stored
 * values.
 */
package me.prinolia.deadcycle.nanorobot;

import java.util.Arrays;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class NanorobotArmorMenu implements Listener {
    private final DeadCyclePlugin plugin;

    public NanorobotArmorMenu(DeadCyclePlugin plugin) { this.plugin = plugin; }

    public void open(Player p) {
        if (p == null || !p.isOnline()) return;
        String title = ChatColor.DARK_GREEN + "Дерево брони";
        // No holder is given, so the title text is the only thing onClick can use to recognise
        // this inventory.
        Inventory inv = Bukkit.createInventory(null, 27, title);
        // Info (slot 13)
        inv.setItem(13, infoItem(p));
        // Craft slot (slot 11)
        inv.setItem(11, item(Material.IRON_CHESTPLATE, ChatColor.YELLOW + "Сделать броню из нанороботов", ChatColor.GRAY + "Стоимость: 5000 нанороботов"));
        // Back slot (slot 22)
        inv.setItem(22, item(Material.BARRIER, ChatColor.RED + "Назад"));
        p.openInventory(inv);
    }

    private ItemStack infoItem(Player p) {
        int robots = 0;
        int armorUnlocked = 0;
        int armorRobots = 0;
        try {
            // When the nanorobot service is missing, the pool count stays 0; any exception leaves
            // all three counts at their defaults.
            if (plugin.nanorobot() != null) robots = plugin.nanorobot().getRobots(p.getUniqueId());
            armorUnlocked = plugin.playerData().getInt(p.getUniqueId(), "nanokiborg.upgrades.armor.unlocked", 0);
            armorRobots = plugin.playerData().getInt(p.getUniqueId(), "nanokiborg.armor.robots", 0);
        } catch (Throwable ignored) {}
        return item(Material.IRON_CHESTPLATE, ChatColor.GOLD + "Броня: " + (armorUnlocked==1?ChatColor.GREEN+"Разблокирована":ChatColor.RED+"Не разблокирована"),
                ChatColor.YELLOW + "Нанороботов: " + ChatColor.WHITE + robots,
                ChatColor.GRAY + "Резерв в броне: " + ChatColor.AQUA + armorRobots);
    }

    private ItemStack item(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name);
            // An empty varargs call, as for the back button, leaves the item with no lore.
            if (lore != null && lore.length > 0) im.setLore(Arrays.asList(lore));
            it.setItemMeta(im);
        }
        return it;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getView().getTitle() == null) return;
        String title = ChatColor.stripColor(e.getView().getTitle());
        // Color codes are stripped before the case-insensitive compare, so the colored title from
        // open matches.
        if (!"Дерево брони".equalsIgnoreCase(title)) return;
        // Cancels before any slot check, so clicks on empty slots and in the player's own
        // inventory below raw slot 27 are also blocked.
        e.setCancelled(true);
        if (e.getCurrentItem() == null) return;
        int slot = e.getRawSlot();
        UUID uid = p.getUniqueId();
        if (slot == 22) { // back
            if (plugin.nanorobotMenu() != null) plugin.nanorobotMenu().open(p);
            return;
        }
        // Without the nanorobot service the handler returns early, and the info item is not
        // refreshed.
        if (plugin.nanorobot() == null) return;
        int robots = plugin.nanorobot().getRobots(uid);
        if (slot == 11) { // craft
            int cost = 5000;
            int unlocked = plugin.playerData().getInt(uid, "nanokiborg.upgrades.armor.unlocked", 0);
            if (unlocked == 1) { p.sendMessage(ChatColor.GRAY + "Броня уже сделана"); return; }
            if (robots < cost) {
                p.sendMessage(ChatColor.RED + "Недостаточно нанороботов");
                p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.8f, 0.9f);
                return;
            }
            // Example: a pool of 7200 drops to 2200, and the armor reserve below is set to 5000
            // and not added to the old value.
            plugin.nanorobot().setRobots(uid, robots - cost);
            // unlock armor
            plugin.playerData().setInt(uid, "nanokiborg.upgrades.armor.unlocked", 1);
            // The reserve must be written before giveArmor, because that method reads it for the
            // lore.
            plugin.playerData().setInt(uid, "nanokiborg.armor.robots", cost);
            // give armor items
            giveArmor(p);
            p.sendMessage(ChatColor.GREEN + "Наноброня собрана из " + cost + " нанороботов");
        }
        // refresh
        try { Inventory top = e.getView().getTopInventory(); top.setItem(13, infoItem(p)); } catch (Throwable ignored) {}
    }

    /**
     * Fills all four armor slots; pieces worn before go to the inventory, or drop when it is full.
     * It does nothing unless the upgrade is unlocked, and the lore shows the reserve at the time of
     * the call.
     */
    public void giveArmor(Player p) {
        if (p == null || !p.isOnline()) return;
        UUID uid = p.getUniqueId();
        int unlocked = plugin.playerData().getInt(uid, "nanokiborg.upgrades.armor.unlocked", 0);
        if (unlocked != 1) return;
        int armorRobots = plugin.playerData().getInt(uid, "nanokiborg.armor.robots", 0);
        // create full iron armor pieces
        ItemStack helm = item(Material.IRON_HELMET, ChatColor.GOLD + "Наношлем", ChatColor.GRAY + "Резерв роботов: " + ChatColor.AQUA + armorRobots);
        // Each piece name contains "Нан", which the damage listener's name check relies on to find
        // the pieces to update or remove.
        ItemStack chest = item(Material.IRON_CHESTPLATE, ChatColor.GOLD + "Наногрудь", ChatColor.GRAY + "Резерв роботов: " + ChatColor.AQUA + armorRobots);
        ItemStack legs = item(Material.IRON_LEGGINGS, ChatColor.GOLD + "Наноштаны", ChatColor.GRAY + "Резерв роботов: " + ChatColor.AQUA + armorRobots);
        ItemStack boots = item(Material.IRON_BOOTS, ChatColor.GOLD + "Наноботы", ChatColor.GRAY + "Резерв роботов: " + ChatColor.AQUA + armorRobots);
        try {
            // Any worn pieces, old nano pieces included, are moved first; addItem returns the
            // stacks that did not fit, and each of those is dropped at the player's feet.
            for (ItemStack worn : p.getInventory().getArmorContents())
                if (worn != null) p.getInventory().addItem(worn).values().forEach(left -> p.getWorld().dropItem(p.getLocation(), left));
            // The slots are overwritten only after the old pieces are stashed, so nothing worn is
            // lost.
            p.getInventory().setHelmet(helm);
            p.getInventory().setChestplate(chest);
            p.getInventory().setLeggings(legs);
            p.getInventory().setBoots(boots);
        } catch (Throwable ignored) {}
    }
}
