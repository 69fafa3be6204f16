/*
 * Builds the main nanorobot chest menu, which shows the player's robot count and has buttons that
 * open the armor tree, open the regen tree or close the menu. The click handler recognizes the
 * menu by its title with colors stripped, cancels every click while it is open so no item can be
 * moved, and then routes by raw slot. Right-clicking with an item named in gold after this menu or
 * after the armor tree opens the matching menu straight from the hand.
 */
package me.prinolia.deadcycle.nanorobot;

import java.util.Arrays;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class NanorobotMenu implements Listener {
    private final DeadCyclePlugin plugin;

    public NanorobotMenu(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player p) {
        if (p == null || !p.isOnline()) return;
        String title = ChatColor.DARK_AQUA + "Меню нанороботов";
        // 27 slots means 3 rows. Slots 11, 13, 15 and 22 must match the checks in onClick.
        Inventory inv = Bukkit.createInventory(null, 27, title);

        // The count is read once when the menu opens; nothing here updates it while the menu stays
        // open.
        inv.setItem(13, infoItem(p));
        inv.setItem(11, item(Material.DIAMOND_CHESTPLATE, ChatColor.GREEN + "Дерево брони", ChatColor.GRAY + "Открыть дерево прокачки брони"));
        inv.setItem(15, item(Material.POTION, ChatColor.GREEN + "Дерево регена", ChatColor.GRAY + "Открыть дерево прокачки регенерации"));
        inv.setItem(22, item(Material.BARRIER, ChatColor.RED + "Закрыть"));

        p.openInventory(inv);
    }

    /**
     * Shows 0 when the manager is missing or throws.
     */
    private ItemStack infoItem(Player p) {
        int count = 0;
        try {
            if (plugin.nanorobot() != null) count = plugin.nanorobot().getRobots(p.getUniqueId());
        } catch (Throwable ignored) {}
        return item(Material.NETHER_STAR, ChatColor.YELLOW + "Нанороботы: " + ChatColor.AQUA + count, ChatColor.GRAY + "Используйте для апгрейдов и умений");
    }

    /**
     * Item meta can be null for some materials, such as air, and then the item comes back without
     * a name or lore. Lore is set only when at least one line is given.
     */
    private ItemStack item(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name);
            if (lore != null && lore.length > 0) im.setLore(Arrays.asList(lore));
            it.setItemMeta(im);
        }
        return it;
    }

    @EventHandler
    public void onClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getView().getTitle() == null) return;
        String title = ChatColor.stripColor(e.getView().getTitle());
        // Any inventory whose title reads this text, in any color or letter case, is handled as
        // this menu.
        if (!"Меню нанороботов".equalsIgnoreCase(title)) return;
        // Cancelling before the null-item check also blocks clicks on empty slots and in the
        // player's own inventory while the menu is open.
        e.setCancelled(true);
        if (e.getCurrentItem() == null) return;
        // Raw slots 0–26 are the menu. The player's inventory has higher raw numbers, so 11, 15
        // and 22 only match menu slots.
        int slot = e.getRawSlot();
        if (slot == 22) { p.closeInventory(); return; }
        // Without the manager, only the close button works.
        if (plugin.nanorobot() == null) return;
        if (slot == 11) {
            if (plugin.nanorobotArmorMenu() != null) plugin.nanorobotArmorMenu().open(p);
            return;
        }
        // The regen menu keeps no state of its own; the registered instance handles its clicks.
        if (slot == 15) new NanorobotRegenMenu(plugin).open(p);
    }

    @EventHandler
    public void onUse(org.bukkit.event.player.PlayerInteractEvent e) {
        // Left clicks and physical actions are ignored.
        if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_AIR && e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) return;
        // Always a Player.
        Player p = e.getPlayer();
        ItemStack it = p.getInventory().getItemInMainHand();
        if (it == null || !it.hasItemMeta()) return;
        ItemMeta im = it.getItemMeta();
        if (im == null) return;
        String name = im.getDisplayName();
        if (name == null) return;
        // The name must match exactly, gold color code included, so an item with the same text in
        // another color does nothing.
        if (name.equals(ChatColor.GOLD + "Меню нанороботов")) {
            open(p);
            // Cancelled so that the held item's normal right-click use does not also happen.
            e.setCancelled(true);
        } else if (name.equals(ChatColor.GOLD + "Дерево брони")) {
            if (plugin.nanorobotArmorMenu() != null) plugin.nanorobotArmorMenu().open(p);
            e.setCancelled(true);
        }
    }
}
