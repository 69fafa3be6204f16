/*
 * Builds a 54-slot chest view framed in black glass with one icon per kit in enum order, and
 * handles clicks in any view whose stripped title matches. A click maps the raw slot back to a kit
 * by its index in KIT_SLOTS and asks kitUnlock for a lock reason. On success it saves the pick to
 * progress and sets it for the session. Clicks are recognized by the title alone.
 */
package me.prinolia.deadcycle.kit;

import java.util.Arrays;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Меню выбора кита для матча (/kits): 18 китов по порядку enum, закрытые показывают причину блокировки.
 * Выбор сохраняется (ProgressManager.saveKit); предметы кита выдаёт /start.
 * Иконки китов — и для других меню (квесты, достижения, дуэли, «Только вверх»).
 */
public class KitMenu implements Listener {

    /**
     * onClick compares this title with colors stripped and case ignored, so the DARK_AQUA prefix
     * added in open still matches.
     */
    private static final String TITLE = "Выбор кита";

    // Слоты китов внутри рамки: 10–16, 19–25, 28–31 (как в меню дуэли и «Только вверх»).
    private static final int[] KIT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31
    };

    private final DeadCyclePlugin plugin;

    public KitMenu(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_AQUA + TITLE);
        ItemStack frame = item(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Top and bottom rows (0–8 and 45–53), then the side columns of rows 1–4 (9 and 17 up to
        // 36 and 44), which leaves the 7×4 interior for icons.
        for (int i = 0; i < 9; i++) { inv.setItem(i, frame); inv.setItem(45 + i, frame); }
        for (int r = 1; r < 5; r++) { inv.setItem(r * 9, frame); inv.setItem(r * 9 + 8, frame); }
        // Slot 4 was framed just above, and the header replaces that pane.
        inv.setItem(4, item(Material.CHEST, ChatColor.GOLD + "Выбери кит для матча",
                ChatColor.GRAY + "Предметы кита выдаются при " + ChatColor.YELLOW + "/start" + ChatColor.GRAY + "."));

        UUID id = p.getUniqueId();
        // Comes from getKit, so a kit saved in the profile still shows as selected after the
        // session map is empty.
        KitManager.Kit current = plugin.kit().getKit(id);
        KitManager.Kit[] kits = KitManager.Kit.values();
        for (int i = 0; i < kits.length && i < KIT_SLOTS.length; i++) {
            KitManager.Kit kit = kits[i];
            String reason = plugin.kitUnlock().lockReason(id, kit);
            // A lock reason takes precedence, so a locked kit shows its reason even when it is the
            // current one.
            String lore = reason != null ? ChatColor.RED + reason
                    : kit == current ? ChatColor.GREEN + "Выбран" : ChatColor.GRAY + "Нажми, чтобы выбрать";
            inv.setItem(KIT_SLOTS[i], item(iconForKit(kit), ChatColor.AQUA + plugin.kit().getKitDisplayName(kit), lore));
        }
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (e.getView().getTitle() == null) return;
        if (!TITLE.equalsIgnoreCase(ChatColor.stripColor(e.getView().getTitle()))) return;
        // Cancelled before any other check, so nothing can be moved in this view, including clicks
        // in the player's own inventory below it and clicks that hit no kit.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        int index = -1;
        // Raw slots 54 and up belong to the player's inventory and never match; for example, raw
        // slot 19 is index 7, the eighth constant, CLONER.
        for (int i = 0; i < KIT_SLOTS.length; i++) if (KIT_SLOTS[i] == e.getRawSlot()) index = i;
        if (index < 0 || index >= KitManager.Kit.values().length) return;

        KitManager.Kit kit = KitManager.Kit.values()[index];
        // The lock is checked again at click time, because the view was built when the menu
        // opened.
        String reason = plugin.kitUnlock().lockReason(p.getUniqueId(), kit);
        if (reason != null) {
            p.sendMessage("§c" + reason);
            return;
        }
        // Saved to the profile first, then set for this session; giveKit is not called here, so
        // the kit's items are not given on a click.
        plugin.progress().saveKit(p.getUniqueId(), kit);
        plugin.kit().setKit(p, kit);
        p.sendMessage("§aВыбран кит: §f" + plugin.kit().getKitDisplayName(kit));
        p.closeInventory();
    }

    private ItemStack item(Material mat, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name);
            if (lore.length > 0) im.setLore(Arrays.asList(lore));
            it.setItemMeta(im);
        }
        return it;
    }

    public static Material iconForKit(KitManager.Kit kit) {
        if (kit == null) return Material.BARRIER;
        return switch (kit) {
            case FIGHTER -> Material.IRON_SWORD;
            case MINER -> Material.IRON_PICKAXE;
            case BUILDER -> Material.STONE_BRICKS;
            case ARCHER -> Material.BOW;
            case BERSERK -> Material.IRON_AXE;
            case GRAVITATOR -> Material.CHORUS_FRUIT;
            case DUELIST -> Material.NETHER_STAR;
            case CLONER -> Material.ENDER_EYE;
            case SUMMONER -> Material.BONE;
            case PING -> Material.ENDER_PEARL;
            case HARPOONER -> Material.TRIDENT;
            case NANOKIBORG -> Material.NETHERITE_INGOT;
            case MEDIC -> Material.GOLDEN_APPLE;
            case EXORCIST -> Material.SOUL_LANTERN;
            case CURSED -> Material.WITHER_SKELETON_SKULL;
            case DIRECTOR -> Material.BRUSH;
            case SPECTRE -> Material.WITHER_ROSE;
            case YINYANG -> Material.GRAY_DYE;
        };
    }
}
