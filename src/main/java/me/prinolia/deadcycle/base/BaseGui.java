/*
 * Shows a 27-slot, read-only chest with the base's current state. It gathers radius, wall level,
 * wall and gate materials, damaged and broken counts, and blocks left at the moment open is
 * called. The view is not refreshed while it stays open.
 */
package me.prinolia.deadcycle.base;

import java.util.Arrays;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The base menu: a view of the base (radius, wall level, damaged and broken blocks, blocks left to
 * the next wall level). Recognised by its colour-stripped title; every click in it is cancelled.
 */
public class BaseGui implements Listener {

    /**
     * Clicks are matched against this text after colours are stripped. Any other inventory titled
     * the same in plain text is also locked.
     */
    private static final String TITLE = "База";

    private final DeadCyclePlugin plugin;

    public BaseGui(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player p) {
        Location center = plugin.base().getCenter();
        int radius = plugin.base().getRadius();
        int level = WallMaterialResolver.getCurrentWallLevel(plugin);
        Material wall = WallMaterialResolver.getCurrentWallMaterial(plugin);
        // Clamped to at least 1, the same way WallUpgradeGui clamps it.
        int maxLevel = Math.max(1, plugin.getConfig().getInt("wall_upgrade.max_level", 5));
        // Without a base centre both counts show 0 instead of scanning.
        int damaged = center == null ? 0 : plugin.blocks().getDamagedCountOnBase(center, radius);
        int broken = center == null ? 0 : plugin.blocks().getBrokenCountOnBase(center, radius);

        // Items sit in slots 10, 12, 13, 14 and 16, which are in the middle row of the 3×9 grid.
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.GOLD + TITLE);
        inv.setItem(10, label(Material.COMPASS, "§eРадиус базы: §f" + radius,
                center == null ? "§7Центр не задан" : "§7Центр: §f" + center.getWorld().getName()
                        + " (" + center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ() + ")"));
        inv.setItem(12, label(wall, "§6Уровень стен: §f" + level + "/" + maxLevel,
                "§7Стены: §f" + wall.name(), "§7Ворота: §f" + WallMaterialResolver.getCurrentGateMaterial(plugin).name()));
        inv.setItem(13, label(Material.IRON_PICKAXE, "§eПовреждённые блоки: §f" + damaged));
        inv.setItem(14, label(Material.BARRIER, "§cСломанные блоки: §f" + broken));
        // Below the maximum, getRemainingBlocksForCurrentLevel scans the whole wall band block by
        // block each time the menu opens.
        inv.setItem(16, level >= maxLevel
                ? label(Material.EXPERIENCE_BOTTLE, "§aСтены максимального уровня")
                : label(Material.EXPERIENCE_BOTTLE, "§bДо уровня " + (level + 1) + ": §f"
                        + plugin.wallUpgradeGui().getRemainingBlocksForCurrentLevel() + " §bблоков текущего уровня"));
        p.openInventory(inv);
    }

    private ItemStack label(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        // A null meta leaves the item without a name or lore.
        if (im != null) {
            im.setDisplayName(name);
            if (lore.length > 0) im.setLore(Arrays.asList(lore));
            it.setItemMeta(im);
        }
        return it;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (e.getView().getTitle() == null) return;
        // The cancel covers every click while this view is open, including clicks in the player's
        // own inventory below it.
        if (ChatColor.stripColor(e.getView().getTitle()).equals(TITLE)) e.setCancelled(true);
    }
}
