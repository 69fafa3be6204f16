/*
 * Runs the regen upgrade tree: a chest menu whose info slot shows the unlock flag, the level and
 * the robot count, with buy buttons for unlocking regen and for raising its level. Both purchases
 * cost 5 robots, taken through the manager's setRobots, which also stores the new count and
 * refreshes the hotbar item. The upgrade value is then written to playerData and slot 13 is
 * redrawn in place. The back button reopens the main menu, and clicks are matched by stripped
 * title and cancelled as in the main menu.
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

public class NanorobotRegenMenu implements Listener {
    private final DeadCyclePlugin plugin;

    public NanorobotRegenMenu(DeadCyclePlugin plugin) { this.plugin = plugin; }

    public void open(Player p) {
        if (p == null || !p.isOnline()) return;
        String title = ChatColor.DARK_AQUA + "Дерево регена";
        Inventory inv = Bukkit.createInventory(null, 27, title);
        inv.setItem(13, infoItem(p));
        // Buy buttons: slots 11 and 15 must match the checks in onClick.
        inv.setItem(11, item(Material.GOLDEN_APPLE, ChatColor.YELLOW + "Разблокировать регенерацию", ChatColor.GRAY + "Стоимость: 5 нанороботов"));
        inv.setItem(15, item(Material.EXPERIENCE_BOTTLE, ChatColor.YELLOW + "Повысить уровень регена", ChatColor.GRAY + "Стоимость: 5 нанороботов"));
        inv.setItem(22, item(Material.BARRIER, ChatColor.RED + "Назад"));
        p.openInventory(inv);
    }

    /**
     * Starts from zeros. An error inside the try keeps the values read before it, so a failing
     * count read leaves both upgrade fields at 0.
     */
    private ItemStack infoItem(Player p) {
        int robots = 0;
        int regenUnlocked = 0;
        int regenLevel = 0;
        try {
            if (plugin.nanorobot() != null) robots = plugin.nanorobot().getRobots(p.getUniqueId());
            regenUnlocked = plugin.playerData().getInt(p.getUniqueId(), "nanokiborg.upgrades.regen.unlocked", 0);
            regenLevel = plugin.playerData().getInt(p.getUniqueId(), "nanokiborg.upgrades.regen.level", 0);
        } catch (Throwable ignored) {}
        // Regen shows as unlocked only when the stored flag is exactly 1.
        return item(Material.POTION, ChatColor.GOLD + "Реген: " + (regenUnlocked==1? ChatColor.GREEN+"Разблокирован" : ChatColor.RED+"Не разблокирован"),
                ChatColor.GRAY + "Уровень: " + ChatColor.AQUA + regenLevel, ChatColor.GRAY + "На старте лечит почти незаметно, потом усиливается быстрее", ChatColor.YELLOW + "Нанороботов: " + ChatColor.WHITE + robots);
    }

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
        if (!"Дерево регена".equalsIgnoreCase(title)) return;
        e.setCancelled(true);
        if (e.getCurrentItem() == null) return;
        int slot = e.getRawSlot();
        java.util.UUID uid = p.getUniqueId();
        // Back is handled before the manager check, so it works even when there is no manager.
        if (slot == 22) {
            if (plugin.nanorobotMenu() != null) plugin.nanorobotMenu().open(p);
            return;
        }
        if (plugin.nanorobot() == null) return;
        // The count is read once, and both branches use it for the cost check and for the new
        // value.
        int robots = plugin.nanorobot().getRobots(uid);
        if (slot == 11) {
            // The cost must match the 5 in the button lore. Example: with 12 robots and regen
            // still locked, 7 robots remain and the flag becomes 1.
            int cost = 5;
            int unlocked = plugin.playerData().getInt(uid, "nanokiborg.upgrades.regen.unlocked", 0);
            if (unlocked == 1) { p.sendMessage(ChatColor.GRAY + "Регенерация уже разблокирована"); return; }
            // A count of exactly 5 is enough. Below that the purchase is refused with a sound and
            // nothing changes.
            if (robots < cost) { p.sendMessage(ChatColor.RED + "Недостаточно нанороботов"); p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_ANVIL_LAND, 0.8f, 0.9f); return; }
            // setRobots also stores the new count and refreshes the hotbar item, so the count
            // needs no separate save here.
            plugin.nanorobot().setRobots(uid, robots - cost);
            plugin.playerData().setInt(uid, "nanokiborg.upgrades.regen.unlocked", 1);
            p.sendMessage(ChatColor.GREEN + "Регенерация разблокирована");
            // Only the info slot of the open menu is redrawn, so the player stays in this menu.
            e.getView().getTopInventory().setItem(13, infoItem(p));
            return;
        }
        if (slot == 15) {
            int cost = 5;
            int unlocked = plugin.playerData().getInt(uid, "nanokiborg.upgrades.regen.unlocked", 0);
            // A level can only be bought after the unlock.
            if (unlocked != 1) { p.sendMessage(ChatColor.RED + "Сначала нужно разблокировать регенерацию"); return; }
            if (robots < cost) { p.sendMessage(ChatColor.RED + "Недостаточно нанороботов"); p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_ANVIL_LAND, 0.8f, 0.9f); return; }
            // No upper level limit is checked. Example: level 2 with 5 robots becomes level 3 with
            // 0 robots.
            int cur = plugin.playerData().getInt(uid, "nanokiborg.upgrades.regen.level", 0);
            plugin.nanorobot().setRobots(uid, robots - cost);
            plugin.playerData().setInt(uid, "nanokiborg.upgrades.regen.level", cur + 1);
            p.sendMessage(ChatColor.GREEN + "Уровень регена увеличен до " + (cur+1));
            e.getView().getTopInventory().setItem(13, infoItem(p));
        }
    }
}
