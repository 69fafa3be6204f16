/*
 * Builds three 54-slot chest menus for quests and moves the player between them on click. The main
 * menu shows profile counters, daily quests and general chains, and slot 49 leads to a grid of
 * kits. Each kit button carries its enum name in persistent data under kitKey, and clicking one
 * opens that kit's quest list. onClick recognises these menus only by their colour-stripped
 * titles, cancels every click in them and dispatches on the raw slot number.
 */
package me.prinolia.deadcycle.quest;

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
 * Меню квестов: ежедневки, общие цепочки и подменю квестов
 * каждого кита.
 */
public class QuestMenu implements Listener {

    /**
     * Titles are compared after ChatColor.stripColor. TITLE_KIT_PREFIX is also a prefix of
     * TITLE_KITS, so onClick must test TITLE_KITS before it falls through to the kit-submenu
     * branch.
     */
    private static final String TITLE = "Квесты";
    private static final String TITLE_KITS = "Квесты — Киты";
    private static final String TITLE_KIT_PREFIX = "Квесты — ";

    /**
     * Seven slots inside the frame: row 1 for dailies and row 3 for chains, at columns 1 to 7.
     * Quests beyond seven in either list are not shown.
     */
    private static final int[] DAILY_SLOTS = {10, 11, 12, 13, 14, 15, 16};
    private static final int[] CHAIN_SLOTS = {28, 29, 30, 31, 32, 33, 34};
    /**
     * Eighteen inner slots: rows 1 and 2 in full, plus four slots of row 3. Kits after the
     * eighteenth get no button.
     */
    private static final int[] KIT_GRID = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31};

    private final DeadCyclePlugin plugin;
    /**
     * Tags kit buttons so a click can be mapped back to a KitManager.Kit.
     */
    private final NamespacedKey kitKey;

    public QuestMenu(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.kitKey = new NamespacedKey(plugin, "dc_quest_kit");
    }

    /** Главное меню: до 7 ежедневок + до 7 общих цепочек + кнопка «Киты». */
    public void open(Player p) {
        // Returns silently if there is no online player or no quest manager, so no inventory is
        // opened.
        if (p == null || !p.isOnline() || plugin.quests() == null) return;
        UUID id = p.getUniqueId();
        // Called before any daily list or progress is read, so the menu shows the manager's state
        // after its refresh.
        plugin.quests().ensureDailyFresh(id);
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_AQUA + TITLE);
        // The frame goes in first, so that the labels at 9, 27, 49 and 53 placed later overwrite
        // frame panes.
        fillFrame(inv);

        inv.setItem(4, label(Material.AMETHYST_CLUSTER,
                ChatColor.LIGHT_PURPLE + "Профиль",
                ChatColor.GRAY + "Кристаллы: " + ChatColor.AQUA + plugin.profiles().getCrystals(id),
                ChatColor.GRAY + "Ключи common: " + ChatColor.YELLOW + plugin.profiles().getKeys(id, "common")));

        // Ежедневные
        inv.setItem(9, label(Material.CLOCK, ChatColor.GREEN + "Ежедневные"));
        List<QuestManager.QuestDef> dailies = plugin.quests().dailyQuests();
        for (int i = 0; i < dailies.size() && i < DAILY_SLOTS.length; i++) {
            inv.setItem(DAILY_SLOTS[i], questItem(id, dailies.get(i)));
        }

        // Общие цепочки
        inv.setItem(27, label(Material.WRITABLE_BOOK, ChatColor.GOLD + "Общие цепочки"));
        List<QuestManager.QuestDef> globals = plugin.quests().globalChains();
        for (int i = 0; i < globals.size() && i < CHAIN_SLOTS.length; i++) {
            inv.setItem(CHAIN_SLOTS[i], questItem(id, globals.get(i)));
        }

        inv.setItem(49, label(Material.IRON_SWORD, ChatColor.AQUA + "Квесты китов",
                ChatColor.GRAY + "Нажми — задачи по каждому киту"));
        inv.setItem(53, label(Material.BARRIER, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    /** Сетка всех китов. */
    public void openKitGrid(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_AQUA + TITLE_KITS);
        fillFrame(inv);
        inv.setItem(4, label(Material.IRON_SWORD, ChatColor.AQUA + "Квесты китов",
                ChatColor.GRAY + "Выбери кит, чтобы посмотреть его задачи"));
        KitManager.Kit[] kits = KitManager.Kit.values();
        for (int i = 0; i < kits.length && i < KIT_GRID.length; i++) {
            inv.setItem(KIT_GRID[i], kitButton(kits[i]));
        }
        inv.setItem(48, label(Material.ARROW, ChatColor.YELLOW + "Назад"));
        inv.setItem(50, label(Material.BARRIER, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    /** Все кит-квесты одного кита. */
    public void openKitQuests(Player p, KitManager.Kit kit) {
        UUID id = p.getUniqueId();
        // Uses the enum constant's name when the kit manager is absent.
        String name = plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name();
        // The shown kit name follows the shared prefix, which is how onClick matches any kit
        // submenu with startsWith.
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_AQUA + TITLE_KIT_PREFIX + name);
        fillFrame(inv);
        inv.setItem(4, label(KitMenu.iconForKit(kit), ChatColor.AQUA + name));
        List<QuestManager.QuestDef> list = plugin.quests().chainQuestsForKit(kit);
        // Row 2, columns 1 to 7. A kit with more than seven chain quests shows only the first
        // seven.
        int[] slots = {19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < list.size() && i < slots.length; i++) {
            inv.setItem(slots[i], questItem(id, list.get(i)));
        }
        inv.setItem(48, label(Material.ARROW, ChatColor.YELLOW + "Назад к китам"));
        inv.setItem(50, label(Material.BARRIER, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    private ItemStack kitButton(KitManager.Kit kit) {
        String name = plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : kit.name();
        ItemStack it = label(KitMenu.iconForKit(kit),
                ChatColor.WHITE + name,
                ChatColor.GRAY + "Нажми — задачи этого кита");
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            // Stores kit.name() so onClick can turn it back with Kit.valueOf. Without meta the
            // button has no tag, and clicking it does nothing.
            m.getPersistentDataContainer().set(kitKey, PersistentDataType.STRING, kit.name());
            it.setItemMeta(m);
        }
        return it;
    }

    /** Предмет квеста: иконка, прогресс, награды, статус. */
    private ItemStack questItem(UUID id, QuestManager.QuestDef q) {
        // Progress and completion come from the quest manager per player. Target is the quest's
        // own goal.
        int prog = plugin.quests().progressOf(id, q);
        boolean done = plugin.quests().doneOf(id, q);
        int target = q.target();
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Прогресс: " + ChatColor.WHITE + prog + "/" + target);
        lore.add(progressBar(prog, target));
        lore.add(" ");
        // A reward line is added only for a positive amount, so a quest with no rewards shows
        // none.
        if (q.kitXp() > 0) lore.add(ChatColor.GRAY + "Награда: " + ChatColor.GREEN + "+" + q.kitXp() + " опыта кита");
        if (q.keysCommon() > 0) lore.add(ChatColor.GRAY + "Награда: " + ChatColor.YELLOW + "+" + q.keysCommon() + " ключ");
        if (q.crystals() > 0) lore.add(ChatColor.GRAY + "Награда: " + ChatColor.AQUA + "+" + q.crystals() + " кристаллов");
        lore.add(" ");
        lore.add(done ? (ChatColor.GREEN + "✔ Выполнено") : (ChatColor.YELLOW + "В процессе"));
        // Completed quests get lime dye and a green title in place of the type icon.
        ItemStack it = label(done ? Material.LIME_DYE : iconFor(q.type()),
                (done ? ChatColor.GREEN : ChatColor.WHITE) + q.title(),
                lore.toArray(new String[0]));
        if (done && it.hasItemMeta()) {
            ItemMeta m = it.getItemMeta();
            m.setEnchantmentGlintOverride(true);
            it.setItemMeta(m);
        }
        return it;
    }

    /**
     * Always ten bar characters, green up to index filled and dark grey after it. Example: cur 3,
     * target 7 gives 3/7*10 = 4.29, rounded to 4 green. cur above target is clamped to a full bar,
     * and target 0 or below also gives a full bar.
     */
    private String progressBar(int cur, int target) {
        int len = 10;
        int filled = target <= 0 ? len : (int) Math.round((Math.min(cur, target) / (double) target) * len);
        StringBuilder sb = new StringBuilder();
        sb.append(ChatColor.GREEN);
        for (int i = 0; i < len; i++) {
            // The colour switches at most once. filled 10 never matches, so the bar is all green,
            // while filled 0 makes the whole bar dark grey.
            if (i == filled) sb.append(ChatColor.DARK_GRAY);
            sb.append('▌');
        }
        return sb.toString();
    }

    private Material iconFor(QuestManager.QuestType t) {
        // A switch expression over the enum with no default, so every QuestType constant needs a
        // case here or the code does not compile.
        return switch (t) {
            case KILL_ZOMBIE -> Material.ROTTEN_FLESH;
            case DAMAGE_DEALT -> Material.IRON_SWORD;
            case MINE_BLOCKS -> Material.IRON_PICKAXE;
            case SURVIVE_NIGHTS -> Material.CLOCK;
            case PLAY_MATCH -> Material.NETHER_STAR;
            case OPEN_CASE -> Material.ENDER_CHEST;
            case SIGNATURE -> Material.AMETHYST_SHARD;
            case DUEL_WIN -> Material.NETHERITE_SWORD;
            case BOSS_KILL -> Material.WITHER_SKELETON_SKULL;
            case BIG_HIT -> Material.NETHERITE_AXE;
            case FLAWLESS_NIGHT -> Material.TOTEM_OF_UNDYING;
        };
    }

    /**
     * Fills the top and bottom rows, then the first and last column of each middle row. For 54
     * slots that is rows 1 to 4.
     */
    private void fillFrame(Inventory inv) {
        ItemStack frame = label(Material.BLACK_STAINED_GLASS_PANE, " ");
        int size = inv.getSize();
        for (int x = 0; x < 9; x++) {
            inv.setItem(x, frame);
            inv.setItem(size - 9 + x, frame);
        }
        for (int y = 1; y < size / 9 - 1; y++) {
            inv.setItem(y * 9, frame);
            inv.setItem(y * 9 + 8, frame);
        }
    }

    /**
     * If the item has no meta, it is returned unnamed and without lore.
     */
    private ItemStack label(Material mat, String name, String... lore) {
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
    public void onClick(InventoryClickEvent e) {
        // Menus are told apart only by title, so any other inventory with the same stripped title
        // is handled here too.
        if (e.getView().getTitle() == null) return;
        String title = ChatColor.stripColor(e.getView().getTitle());
        if (!title.equals(TITLE) && !title.equals(TITLE_KITS) && !title.startsWith(TITLE_KIT_PREFIX)) return;
        // Cancelled before the player check and slot dispatch, so no item in these menus can be
        // taken or moved, even by clicks in the player's own inventory.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Raw slots 0 to 53 are the menu itself. Clicks in the player's inventory have higher raw
        // slots and match no button.
        int slot = e.getRawSlot();
        ItemStack clicked = e.getCurrentItem();

        // In the main menu only 49 and 53 react. Quest items are display only.
        if (title.equals(TITLE)) {
            if (slot == 53) p.closeInventory();
            else if (slot == 49) openKitGrid(p);
            return;
        }
        if (title.equals(TITLE_KITS)) {
            if (slot == 50) p.closeInventory();
            else if (slot == 48) open(p);
            else if (clicked != null && clicked.hasItemMeta()) {
                // Frame panes and labels carry no kitKey, so kn is null for them and the click is
                // ignored.
                String kn = clicked.getItemMeta().getPersistentDataContainer().get(kitKey, PersistentDataType.STRING);
                if (kn != null) {
                    // valueOf throws for a stored name that matches no current constant, and then
                    // nothing opens.
                    try { openKitQuests(p, KitManager.Kit.valueOf(kn)); } catch (IllegalArgumentException ignored) {}
                }
            }
            return;
        }
        // подменю кита
        if (slot == 50) p.closeInventory();
        else if (slot == 48) openKitGrid(p);
    }
}
