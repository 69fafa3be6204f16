/*
 * Builds two 54-slot chest menus and handles clicks in both of them. The main screen lists titles
 * and name colors. The paged submenu lists only the kit titles the player owns. Every clickable
 * item carries a string token in its persistent data under one of three keys: title, color or
 * navigation. onClick recognizes either menu by its window title with colors stripped, cancels the
 * click, reads the token, and then either switches screens or passes the value to applyChoice.
 * applyChoice re-checks ownership, stores the choice, refreshes the cosmetic service and reopens
 * the screen the click came from. The current submenu page for each player lives in a map that the
 * open and click paths both read and write.
 */
package me.prinolia.deadcycle.cosmetic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Меню косметики: выбор активного титула и цвета имени,
 * а также подменю «Титулы китов» — открытые игроком титулы за достижения китов
 * (активный титул кита даёт бафф при игре этим китом).
 * Владение проверяется через plugin.profiles().ownsCosmetic().
 */
public class CosmeticMenu implements Listener {

    /**
     * These strings also identify the menus: onClick compares each window title to them, ignoring
     * colors and case, so any other inventory shown under the same name is handled as this menu.
     */
    private static final String TITLE = "Косметика";
    private static final String TITLE_KITS = "Титулы китов";

    private final DeadCyclePlugin plugin;
    private final NamespacedKey titleKey;
    private final NamespacedKey colorKey;
    /**
     * Navigation buttons carry one of the tokens KITS, PREV, NEXT or BACK under this key.
     */
    private final NamespacedKey navKey;
    /** Текущая страница подменю «Титулы китов» по каждому игроку. */
    private final Map<UUID, Integer> kitTitlePage = new HashMap<>();

    /**
     * The keys are namespaced to the plugin, so the tokens that button() writes are read back with
     * the same keys in onClick.
     */
    public CosmeticMenu(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.titleKey = new NamespacedKey(plugin, "dc_title_id");
        this.colorKey = new NamespacedKey(plugin, "dc_color_id");
        this.navKey = new NamespacedKey(plugin, "dc_cos_nav");
    }

    // слоты титулов и цветов в основном меню (54 слота)
    private static final int[] TITLE_SLOTS = {11, 12, 13, 14, 15, 16, 19, 20};
    /**
     * Each grid has eight slots, and the fill loops stop at the shorter of the registry list and
     * the slot array, so any id after the eighth gets no button.
     */
    private static final int[] COLOR_SLOTS = {29, 30, 31, 32, 33, 34, 37, 38};
    // внутренние слоты подменю «Титулы китов» (ряды 1-4 без рамки)
    private static final int[] KIT_CONTENT_SLOTS =
            {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
             28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    // ---------- основное меню: титулы + цвета ----------

    public void open(Player p) {
        // Opens nothing if the player is missing or offline, or if the profile service is not
        // available.
        if (p == null || !p.isOnline() || plugin.profiles() == null) return;
        UUID id = p.getUniqueId();
        String activeTitle = plugin.profiles().getActiveTitle(id);
        String activeColor = plugin.profiles().getActiveNameColor(id);

        Inventory inv = Bukkit.createInventory(null, 54,
                ChatColor.LIGHT_PURPLE + TITLE);
        // The frame fills the outer ring. The buttons placed afterwards at slots 10, 25, 28 and in
        // the grids are all inside it, so they overwrite no glass.
        fillFrame(inv);

        // превью
        inv.setItem(4, label(Material.NAME_TAG,
                ChatColor.LIGHT_PURPLE + "Косметика",
                ChatColor.GRAY + "Титулы выбиваются достижениями,",
                ChatColor.GRAY + "цвета ника — из кейсов."));

        // отключить титул
        inv.setItem(10, button(Material.BARRIER, titleKey, "NONE",
                ChatColor.GRAY + "Без титула",
                activeTitle != null && !activeTitle.isEmpty() ? "" : ChatColor.GREEN + "✔ Выбрано"));

        // титулы
        List<String> titles = TitleRegistry.allIds();
        for (int i = 0; i < titles.size() && i < TITLE_SLOTS.length; i++) {
            String tid = titles.get(i);
            boolean owned = plugin.profiles().ownsCosmetic(id, tid);
            boolean sel = tid.equals(activeTitle);
            // Locked titles keep their real title token. Clicking one reaches applyChoice, whose
            // ownership check answers with a refusal message.
            ItemStack it = owned
                    ? button(Material.NAME_TAG, titleKey, tid, TitleRegistry.display(tid),
                    sel ? ChatColor.GREEN + "✔ Активен" : ChatColor.YELLOW + "Нажми, чтобы выбрать")
                    : button(Material.GRAY_DYE, titleKey, tid,
                    ChatColor.DARK_GRAY + "Закрытый титул", ChatColor.GRAY + "Открой через достижения");
            // Only an owned title that is currently active gets the enchantment glint.
            inv.setItem(TITLE_SLOTS[i], owned ? glow(it, sel) : it);
        }

        // переход в подменю «Титулы китов»
        ItemStack kitsBtn = button(Material.DIAMOND_SWORD, navKey, "KITS",
                ChatColor.AQUA + "Титулы китов →",
                ChatColor.GRAY + "Титулы за достижения китов.",
                ChatColor.GRAY + "Активный титул кита даёт бафф,",
                ChatColor.GRAY + "когда играешь этим китом.");
        inv.setItem(25, kitsBtn);

        // отключить цвет
        inv.setItem(28, button(Material.BARRIER, colorKey, "NONE",
                ChatColor.GRAY + "Обычный цвет",
                activeColor != null && !activeColor.isEmpty() ? "" : ChatColor.GREEN + "✔ Выбрано"));

        // цвета
        List<String> colors = NameColorRegistry.allIds();
        for (int i = 0; i < colors.size() && i < COLOR_SLOTS.length; i++) {
            String cid = colors.get(i);
            boolean owned = plugin.profiles().ownsCosmetic(id, cid);
            boolean sel = cid.equals(activeColor);
            // The color code of the entry is placed before its name, so the name appears in its
            // own color.
            String disp = NameColorRegistry.code(cid) + NameColorRegistry.name(cid);
            ItemStack it = owned
                    ? button(Material.LEATHER_CHESTPLATE, colorKey, cid, disp,
                    sel ? ChatColor.GREEN + "✔ Активен" : ChatColor.YELLOW + "Нажми, чтобы выбрать")
                    : button(Material.GRAY_DYE, colorKey, cid,
                    ChatColor.DARK_GRAY + "Закрытый цвет", ChatColor.GRAY + "Выбивается из кейсов");
            inv.setItem(COLOR_SLOTS[i], owned ? glow(it, sel) : it);
        }

        // This label has no token. onClick closes the inventory for raw slot 49 before it reads
        // any token.
        inv.setItem(49, label(Material.OAK_DOOR, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    // ---------- подменю «Титулы китов» ----------

    public void openKitTitles(Player p) {
        if (p == null || !p.isOnline() || plugin.profiles() == null) return;
        UUID id = p.getUniqueId();
        String activeTitle = plugin.profiles().getActiveTitle(id);

        // фиксируем список китовых титулов, которыми реально обладает игрок
        List<String> owned = new ArrayList<>();
        // Only owned kit titles go into the list, so locked ones never appear in the submenu.
        for (String tid : KitTitleRegistry.allIds()) {
            if (plugin.profiles().ownsCosmetic(id, tid)) owned.add(tid);
        }
        int pageSize = KIT_CONTENT_SLOTS.length;
        // Ceiling division with at least one page. With 28 slots, 30 owned titles give (30+27)/28
        // = 2 pages, and 0 owned titles give 0, which becomes 1.
        int totalPages = Math.max(1, (owned.size() + pageSize - 1) / pageSize);
        // Clamps the stored page into range and writes it back. A stored 5 with 2 pages becomes 1,
        // and -1 left by PREV becomes 0.
        int page = Math.max(0, Math.min(kitTitlePage.getOrDefault(id, 0), totalPages - 1));
        kitTitlePage.put(id, page);

        Inventory inv = Bukkit.createInventory(null, 54,
                ChatColor.AQUA + TITLE_KITS);
        fillFrame(inv);

        inv.setItem(4, label(Material.DIAMOND_SWORD,
                ChatColor.AQUA + "Титулы китов",
                ChatColor.GRAY + "Выдаются за достижения китов (3 тира).",
                ChatColor.GRAY + "Активируй титул и играй этим китом — получишь бафф:",
                ChatColor.GRAY + "эффект + сокращение кулдауна и маны (выше тир — сильнее).",
                ChatColor.DARK_GRAY + "Страница " + (page + 1) + "/" + totalPages));

        // контент текущей страницы
        int start = page * pageSize;
        // For page index 1 with 30 titles, start is 28 and end is 30, so two items go into slots
        // 10 and 11.
        int end = Math.min(owned.size(), start + pageSize);
        for (int i = start; i < end; i++) {
            String tid = owned.get(i);
            boolean sel = tid.equals(activeTitle);
            KitManager.Kit kit = KitTitleRegistry.kitOf(tid);
            int tier = KitTitleRegistry.tierOf(tid);
            String roman = tier >= 3 ? "III" : (tier == 2 ? "II" : "I");
            ItemStack it = button(Material.NAME_TAG, titleKey, tid,
                    KitTitleRegistry.display(tid),
                    ChatColor.GRAY + "Эффект: " + ChatColor.AQUA
                            + KitTitleRegistry.buffName(kit) + " " + roman,
                    ChatColor.GRAY + "+ сокращение кулдауна и маны скиллов",
                    ChatColor.DARK_GRAY + "Действует, когда играешь этим китом",
                    sel ? ChatColor.GREEN + "✔ Активен"
                            : ChatColor.YELLOW + "Нажми, чтобы выбрать");
            // i - start turns the list index into an index in KIT_CONTENT_SLOTS, counted from the
            // first content slot on every page.
            inv.setItem(KIT_CONTENT_SLOTS[i - start], glow(it, sel));
        }

        // Slot 22 is a content slot, but with an empty list no title occupies it.
        if (owned.isEmpty()) {
            inv.setItem(22, label(Material.GRAY_DYE,
                    ChatColor.GRAY + "Пока нет открытых титулов",
                    ChatColor.DARK_GRAY + "Выполняй достижения китов"));
        }

        // навигация
        if (page > 0) {
            // The zero-based current page index equals the one-based number of the previous page,
            // so on page index 1 the label reads "стр. 1".
            inv.setItem(45, button(Material.ARROW, navKey, "PREV",
                    ChatColor.YELLOW + "◀ Назад (стр. " + page + ")"));
        }
        // NEXT appears only before the last page. page + 2 is the one-based number of the next
        // page.
        if (page < totalPages - 1) {
            inv.setItem(53, button(Material.ARROW, navKey, "NEXT",
                    ChatColor.YELLOW + "Вперёд (стр. " + (page + 2) + ") ▶"));
        }
        inv.setItem(48, button(Material.OAK_DOOR, navKey, "BACK",
                ChatColor.YELLOW + "← В косметику"));
        inv.setItem(49, label(Material.BARRIER, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    // ---------- обработчик ----------

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Guards against a null title before it is stripped.
        if (e.getView().getTitle() == null) return;
        // сравниваем заголовок без цветовых кодов
        String view = ChatColor.stripColor(e.getView().getTitle());
        boolean main = TITLE.equalsIgnoreCase(view);
        boolean kits = TITLE_KITS.equalsIgnoreCase(view);
        if (!main && !kits) return;
        // Every click in either menu is cancelled once the title matches, including clicks on the
        // frame and in the player's own inventory, so no item moves.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        // Raw slots 0 to 53 are the top inventory here, so 49 is the close button in both menus.
        if (e.getRawSlot() == 49) { p.closeInventory(); return; }

        UUID id = p.getUniqueId();
        PersistentDataContainer pdc = clicked.getItemMeta().getPersistentDataContainer();

        // навигация (маркер nav) — проверяем раньше титулов/цветов
        String nav = pdc.get(navKey, PersistentDataType.STRING);
        // The return at the end stops navigation buttons from ever reaching the title or color
        // handling.
        if (nav != null) {
            switch (nav) {
                // Opening the submenu from the main menu always starts at the first page.
                case "KITS" -> { kitTitlePage.put(id, 0); openKitTitles(p); }
                // merge adds -1 or +1 to the stored page, or stores that value if there is none.
                // openKitTitles then clamps the result into range.
                case "PREV" -> { kitTitlePage.merge(id, -1, Integer::sum); openKitTitles(p); }
                case "NEXT" -> { kitTitlePage.merge(id, 1, Integer::sum); openKitTitles(p); }
                case "BACK" -> open(p);
                default -> { }
            }
            return;
        }

        // Each button carries only one key, so the title key being checked first does not hide a
        // color token.
        String tid = pdc.get(titleKey, PersistentDataType.STRING);
        String cid = pdc.get(colorKey, PersistentDataType.STRING);
        // The kits flag keeps the player in the submenu after a choice made there.
        if (tid != null) applyChoice(p, id, tid, true, kits);
        else if (cid != null) applyChoice(p, id, cid, false, kits);
    }

    /**
     * Применяет выбор титула/цвета. {@code kitView} — остаться ли в подменю
     * «Титулы китов» после клика (иначе вернуть в основное меню).
     */
    private void applyChoice(Player p, UUID id, String value, boolean isTitle, boolean kitView) {
        // Clearing stores an empty string, which open() treats as no selection through its
        // null-or-empty check.
        if ("NONE".equals(value)) {
            if (isTitle) plugin.profiles().setActiveTitle(id, "");
            else plugin.profiles().setActiveNameColor(id, "");
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1f);
        } else {
            // Ownership is checked again here because locked buttons carry real ids and can be
            // clicked.
            if (!plugin.profiles().ownsCosmetic(id, value)) {
                p.sendMessage(ChatColor.RED + "Эта косметика ещё не открыта.");
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
                return;
            }
            if (isTitle) plugin.profiles().setActiveTitle(id, value);
            else plugin.profiles().setActiveNameColor(id, value);
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.3f);
        }
        // The cosmetic service is optional. Without it the choice is still stored, but the tab
        // list and the kit buff are not refreshed.
        if (plugin.cosmetics() != null) {
            plugin.cosmetics().refreshTab(p);
            // обновляем бафф от титула кита после смены выбора
            plugin.cosmetics().applyKitTitleBuff(p);
        }
        // Reopening rebuilds the inventory, so the check marks and glint show the new selection.
        if (kitView) openKitTitles(p); else open(p);
    }

    // ---------- хелперы ----------

    private ItemStack glow(ItemStack it, boolean on) {
        // Changes the given stack in place and returns that same stack. Items without meta, or
        // with on false, pass through unchanged.
        if (on && it.hasItemMeta()) {
            ItemMeta m = it.getItemMeta();
            m.setEnchantmentGlintOverride(true);
            it.setItemMeta(m);
        }
        return it;
    }

    private ItemStack button(Material mat, NamespacedKey key, String tokenValue, String name, String... lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name);
            if (lore != null && lore.length > 0) im.setLore(Arrays.asList(lore));
            // A token is written only when both key and value are non-null. label() passes nulls,
            // so its items carry no token and onClick ignores them apart from slot 49.
            if (key != null && tokenValue != null)
                im.getPersistentDataContainer().set(key, PersistentDataType.STRING, tokenValue);
            it.setItemMeta(im);
        }
        return it;
    }

    private ItemStack label(Material mat, String name, String... lore) {
        return button(mat, null, null, name, lore);
    }

    /**
     * The same frame stack goes into every border slot.
     */
    private void fillFrame(Inventory inv) {
        ItemStack frame = label(Material.GRAY_STAINED_GLASS_PANE, " ");
        int size = inv.getSize();
        // Fills the top row and the bottom row; the bottom row starts at size - 9, which is 45 for
        // 54 slots.
        for (int x = 0; x < 9; x++) { inv.setItem(x, frame); inv.setItem(size - 9 + x, frame); }
        // Fills the left and right columns of the middle rows. For 54 slots these are rows 1 to 4,
        // that is slots 9, 17, 18, 26 and so on down to 36 and 44.
        for (int y = 1; y < size / 9 - 1; y++) {
            inv.setItem(y * 9, frame);
            inv.setItem(y * 9 + 8, frame);
        }
    }
}
