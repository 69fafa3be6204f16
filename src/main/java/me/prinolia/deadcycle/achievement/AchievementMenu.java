/*
 * Builds three 54-slot achievement menus (global achievements, a kit picker, and one kit's
 * achievements) and moves the player between them on click. Each menu gets a glass border from
 * fillFrame first, and buttons placed afterwards overwrite border slots such as 4, 48, 49, 50 and
 * 53. Icons come from label and achItem, which read earned state and progress from
 * plugin.achievements(). onClick works out which menu is open only from the color-stripped window
 * title, cancels every click in these menus, and maps fixed slots to actions. Kit buttons carry
 * the kit's enum name under kitKey, and onClick reads it back to open that kit.
 */
package me.prinolia.deadcycle.achievement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.KitMenu;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * GUI достижений игрока.
 * Два режима:
 *   1) «Глобальные» — общие ачивки.
 *   2) «Киты»       — список китов; клик открывает под-меню ачивок этого кита.
 */
public class AchievementMenu implements Listener {

    private static final String TITLE = "Достижения";
    private static final String TITLE_KITS = "Достижения — Киты";
    /**
     * TITLE_KITS also starts with this prefix, so onClick sees isKit as true for the kit picker
     * too; the picker still gets its own handling because isGrid is checked first.
     */
    private static final String TITLE_KIT_PREFIX = "Достижения — ";

    /**
     * Inner 7x3 block of rows 1-3, columns 1-7, inside the frame; open shows only the first 21
     * global definitions.
     */
    private static final int[] SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34
    };

    /** Сетка слотов для окна выбора китов (18 внутренних слотов). */
    private static final int[] KIT_GRID = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31
    };

    private final DeadCyclePlugin plugin;
    /**
     * Tags kit buttons so a click can be traced back to its KitManager.Kit constant.
     */
    private final NamespacedKey kitKey;

    public AchievementMenu(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.kitKey = new NamespacedKey(plugin, "dc_ach_kit");
    }

    /** Главное меню — глобальные ачивки + кнопка перехода к китам. */
    public void open(Player p) {
        // Returns with no menu for an absent or offline player or when the achievements manager is
        // missing.
        if (p == null || !p.isOnline() || plugin.achievements() == null) return;
        // Runs before any has/currentValue read below, so the icons are built after this call.
        plugin.achievements().checkState(p);
        UUID id = p.getUniqueId();

        // The gold color is stripped in onClick before the title is compared with TITLE.
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + TITLE);
        fillFrame(inv);

        int got = 0;
        List<AchievementManager.AchDef> defs = plugin.achievements().globalAchievements();
        for (int i = 0; i < defs.size() && i < SLOTS.length; i++) {
            AchievementManager.AchDef d = defs.get(i);
            // Counts only the definitions that fit in SLOTS, while the header's denominator is the
            // full list size.
            if (plugin.achievements().has(id, d)) got++;
            inv.setItem(SLOTS[i], achItem(id, d));
        }
        inv.setItem(4, label(Material.NETHER_STAR, ChatColor.GOLD + "Достижения",
            ChatColor.GRAY + "Глобальные",
            ChatColor.GRAY + "Получено: " + ChatColor.WHITE + got + "/" + defs.size()));
        inv.setItem(49, label(Material.IRON_SWORD, ChatColor.AQUA + "Достижения китов",
            ChatColor.GRAY + "Нажми — достижения по каждому киту"));
        inv.setItem(53, label(Material.BARRIER, ChatColor.RED + "Закрыть"));

        p.openInventory(inv);
    }

    /** Меню выбора кита — кнопка-иконка для каждого кита. */
    public void openKitGrid(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.GOLD + TITLE_KITS);
        fillFrame(inv);
        inv.setItem(4, label(Material.IRON_SWORD, ChatColor.AQUA + "Достижения китов",
            ChatColor.GRAY + "Выбери кит, чтобы посмотреть его достижения"));

        KitManager.Kit[] kits = KitManager.Kit.values();
        // Kits fill KIT_GRID in enum declaration order; any beyond the 18th slot get no button.
        for (int i = 0; i < kits.length && i < KIT_GRID.length; i++) {
            KitManager.Kit kit = kits[i];
            ItemStack b = kitButton(kit);
            inv.setItem(KIT_GRID[i], b);
        }
        inv.setItem(48, label(Material.ARROW, ChatColor.YELLOW + "Назад"));
        inv.setItem(50, label(Material.BARRIER, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    /** Под-меню ачивок выбранного кита. */
    public void openKitAchievements(Player p, KitManager.Kit kit) {
        UUID id = p.getUniqueId();
        // Falls back to the enum name without a kit manager; the resulting title is prefix + name,
        // which onClick recognises through startsWith.
        String name = plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name();
        Inventory inv = Bukkit.createInventory(null, 54,
            ChatColor.GOLD + TITLE_KIT_PREFIX + name);
        fillFrame(inv);
        inv.setItem(4, label(KitMenu.iconForKit(kit), ChatColor.AQUA + name));

        List<AchievementManager.AchDef> list = plugin.achievements().achievementsForKit(kit);
        // Ставим ачивки в один ряд (слоты 19..25), только первые 7.
        int[] slots = {19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < list.size() && i < slots.length; i++) {
            AchievementManager.AchDef d = list.get(i);
            inv.setItem(slots[i], achItem(id, d));
        }
        // Same Back and Close slots as the kit picker, so onClick treats 48 and 50 the same way in
        // both menus.
        inv.setItem(48, label(Material.ARROW, ChatColor.YELLOW + "Назад к китам"));
        inv.setItem(50, label(Material.BARRIER, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    private ItemStack kitButton(KitManager.Kit kit) {
        String nm = plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name();
        ItemStack it = label(KitMenu.iconForKit(kit), ChatColor.WHITE + nm,
            ChatColor.GRAY + "Нажми — достижения этого кита");
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            // Stores kit.name() exactly so onClick can rebuild the constant with Kit.valueOf.
            m.getPersistentDataContainer().set(kitKey, PersistentDataType.STRING, kit.name());
            it.setItemMeta(m);
        }
        return it;
    }

    private ItemStack achItem(UUID id, AchievementManager.AchDef d) {
        boolean got = plugin.achievements().has(id, d);
        int cur = plugin.achievements().currentValue(id, d);
        int target = plugin.achievements().targetValue(d);
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + d.desc());
        lore.add(" ");
        // Caps shown progress at the target, e.g. cur 12 and target 10 displays 10/10.
        lore.add(ChatColor.GRAY + "Прогресс: " + ChatColor.WHITE + Math.min(cur, target) + "/" + target);
        if (d.keys() > 0) lore.add(ChatColor.GRAY + "Награда: " + ChatColor.YELLOW + "+" + d.keys() + " ключ");
        if (d.crystals() > 0) lore.add(ChatColor.GRAY + "Награда: " + ChatColor.AQUA + "+" + d.crystals() + " кристаллов");
        if (d.cosmetic() != null && !d.cosmetic().isEmpty())
            lore.add(ChatColor.GRAY + "Награда: " + ChatColor.LIGHT_PURPLE + "косметика");
        lore.add(" ");
        lore.add(got ? ChatColor.GREEN + "★ Получено" : ChatColor.YELLOW + "Не получено");

        // Earned achievements swap their own icon for lime dye and get a glint below.
        Material mat = got ? Material.LIME_DYE : d.icon();
        ItemStack item = label(mat, (got ? ChatColor.GREEN : ChatColor.WHITE) + d.title(), lore.toArray(new String[0]));
        if (got && item.hasItemMeta()) {
            ItemMeta m = item.getItemMeta();
            m.setEnchantmentGlintOverride(true);
            item.setItemMeta(m);
        }
        return item;
    }

    private void fillFrame(Inventory inv) {
        ItemStack frame = label(Material.GRAY_STAINED_GLASS_PANE, " ");
        int total = inv.getSize();
        // Top row and bottom row; with 54 slots the bottom row is 45..53.
        for (int x = 0; x < 9; x++) {
            inv.setItem(x, frame);
            inv.setItem(total - 9 + x, frame);
        }
        // Left and right edge of each middle row; for 6 rows y runs 1..4 and sets 9/17, 18/26,
        // 27/35, 36/44.
        for (int y = 1; y < total / 9 - 1; y++) {
            inv.setItem(y * 9, frame);
            inv.setItem(y * 9 + 8, frame);
        }
    }

    private ItemStack label(Material mat, String name, String... loreLines) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            m.setDisplayName(name);
            // Lore is set only when lines are passed, so the frame pane has a blank name and no
            // lore.
            if (loreLines != null && loreLines.length > 0) m.setLore(Arrays.asList(loreLines));
            it.setItemMeta(m);
        }
        return it;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // All routing rests on the title, because the menus are created without an inventory
        // holder.
        if (e.getView().getTitle() == null) return;
        String raw = ChatColor.stripColor(e.getView().getTitle());
        boolean isMain = raw.equals(TITLE);
        boolean isGrid = raw.equals(TITLE_KITS);
        boolean isKit = raw.startsWith(TITLE_KIT_PREFIX);
        if (!isMain && !isGrid && !isKit) return;
        // Cancels before the player check, so nothing can be taken from or put into these menus,
        // including clicks in the player's own inventory.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Raw slots 0..53 are the menu; clicks in the player's inventory have higher raw slots and
        // never match a button.
        int slot = e.getRawSlot();
        ItemStack clicked = e.getCurrentItem();

        if (isMain) {
            // Achievement icons and the header have no action; only Close and the kit-grid button
            // respond.
            if (slot == 53) p.closeInventory();
            else if (slot == 49) openKitGrid(p);
            return;
        }
        if (isGrid) {
            if (slot == 50) p.closeInventory();
            else if (slot == 48) open(p);
            else if (clicked != null && clicked.hasItemMeta()) {
                // Frame panes and the header have meta but no kitKey value, so kn is null and
                // nothing happens.
                String kn = clicked.getItemMeta().getPersistentDataContainer()
                    .get(kitKey, PersistentDataType.STRING);
                if (kn != null) {
                    try {
                        // A stored name that is no longer a Kit constant makes valueOf throw
                        // IllegalArgumentException; it is ignored and the picker stays open.
                        openKitAchievements(p, KitManager.Kit.valueOf(kn));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
            return;
        }
        // kit view
        if (slot == 50) p.closeInventory();
        else if (slot == 48) openKitGrid(p);
    }
}
