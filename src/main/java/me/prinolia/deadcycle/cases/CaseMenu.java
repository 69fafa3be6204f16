/*
 * Runs a Bukkit inventory GUI for cases. A main menu shows the crystal balance and case cards, and
 * each card carries its case id in persistent data. A click on a card charges crystals on right
 * click, or a key on any other click, then rolls and applies the loot through the case manager and
 * counts quest progress. After that a separate reveal screen opens, where a repeating task
 * animates the roll. Both screens are recognised by their colour-stripped titles. The animating
 * set blocks new openings while a player's reveal is still running.
 */
package me.prinolia.deadcycle.cases;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.cosmetic.NameColorRegistry;
import me.prinolia.deadcycle.cosmetic.TitleRegistry;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.quest.QuestManager;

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
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * GUI кейсов: главное меню с карточками кейсов и экран открытия
 * с прокруткой возможного лута. Клики по обоим экранам всегда cancelled.
 */
public class CaseMenu implements Listener {
    /**
     * The titles are matched case-insensitively after ChatColor.stripColor, so the colour prefix
     * added when a screen is created does not matter.
     */
    private static final String TITLE_MAIN = "Кейсы";
    private static final String TITLE_OPEN = "Открытие кейса";
    // слоты карточек кейсов в порядке заполнения (центр — первым после краёв)
    private static final int[] CARD_SLOTS = {11, 15, 13, 10, 16, 12, 14};

    private final DeadCyclePlugin plugin;
    /**
     * Each card stores its case id under this key. onClick reads it back, so any item without it
     * is ignored.
     */
    private final NamespacedKey caseTokenKey;
    /**
     * Holds the UUIDs of players whose reveal task is running. An id is added in startReveal and
     * removed when the task finishes or the player goes offline.
     */
    private final Set<UUID> animating = new HashSet<>();

    public CaseMenu(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        this.caseTokenKey = new NamespacedKey(plugin, "dc_case_token");
    }

    public void open(Player p) {
        if (p == null || !p.isOnline()) return;
        // The inventory has 27 slots, three rows of nine, so fillFrame leaves row 1, slots 10 to
        // 16, free for cards.
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_PURPLE + TITLE_MAIN);
        fillFrame(inv);
        UUID id = p.getUniqueId();
        inv.setItem(4, item(Material.AMETHYST_CLUSTER,
                ChatColor.LIGHT_PURPLE + "Баланс",
                ChatColor.GRAY + "Кристаллы: " + ChatColor.AQUA + plugin.profiles().getCrystals(id),
                ChatColor.DARK_GRAY + "Ключи показаны на кейсах"));

        // Only as many cases as CARD_SLOTS has entries (seven) are shown. Extra ids are skipped,
        // and an id without a definition leaves its slot empty.
        List<String> ids = plugin.caseManager().getCaseIds();
        for (int i = 0; i < ids.size() && i < CARD_SLOTS.length; i++) {
            CaseManager.CaseDef def = plugin.caseManager().getCase(ids.get(i));
            if (def != null) inv.setItem(CARD_SLOTS[i], buildCaseCard(p, def));
        }
        // onClick treats raw slot 22 as the close button.
        inv.setItem(22, item(Material.BARRIER, ChatColor.RED + "Закрыть"));
        p.openInventory(inv);
    }

    private ItemStack buildCaseCard(Player p, CaseManager.CaseDef def) {
        int keys = plugin.profiles().getKeys(p.getUniqueId(), def.id());
        ItemStack it = new ItemStack(def.icon());
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            // Any § codes in the name are turned into & and then translated, so the config may use
            // either form.
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', def.display().replace('§', '&')));
            meta.setLore(Arrays.asList(
                    ChatColor.DARK_GRAY + "Кейс: " + def.id(), " ",
                    ChatColor.GRAY + "Ключей у тебя: " + ChatColor.YELLOW + keys,
                    ChatColor.GRAY + "Цена покупки: " + ChatColor.AQUA + def.priceCrystals() + " кристаллов",
                    " ",
                    ChatColor.GREEN + "ЛКМ — открыть ключом",
                    ChatColor.GREEN + "ПКМ — купить за кристаллы и открыть"));
            // по этому ключу клик определяет, какой кейс выбран
            meta.getPersistentDataContainer().set(caseTokenKey, PersistentDataType.STRING, def.id());
            it.setItemMeta(meta);
        }
        return it;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // A click in the reveal screen is cancelled and nothing more happens.
        if (e.getView().getTitle() == null) return;
        String title = ChatColor.stripColor(e.getView().getTitle());
        if (TITLE_OPEN.equalsIgnoreCase(title)) {
            e.setCancelled(true);
            return;
        }
        if (!TITLE_MAIN.equalsIgnoreCase(title)) return;

        e.setCancelled(true); // GUI кейсов никогда не даёт что-либо взять

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // Raw slot 22 always belongs to the top inventory here, because in a 27-slot view the
        // player's own inventory starts at raw slot 27.
        if (e.getRawSlot() == 22) {
            p.closeInventory();
            return;
        }

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;
        String caseId = meta.getPersistentDataContainer().get(caseTokenKey, PersistentDataType.STRING);
        // This check runs before payment, so a click during a running reveal cannot spend a key or
        // crystals.
        if (caseId == null || animating.contains(p.getUniqueId())) return;
        CaseManager.CaseDef def = plugin.caseManager().getCase(caseId);
        if (def == null) return;
        UUID id = p.getUniqueId();

        // isRightClick is true for both right and shift-right clicks. Every other click type,
        // including left and shift-left, goes to the key branch.
        if (e.isRightClick()) {
            if (!plugin.profiles().trySpendCrystals(id, def.priceCrystals())) {
                p.sendMessage(ChatColor.RED + "Недостаточно кристаллов (нужно " + def.priceCrystals() + ").");
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
                return;
            }
        } else if (!plugin.profiles().tryUseKey(id, caseId)) {
            p.sendMessage(ChatColor.RED + "Нет ключа от кейса «" + caseId + "».");
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }

        // The roll happens only after payment has succeeded, and apply runs before any animation,
        // so the outcome is fixed here.
        CaseManager.LootEntry rolled = plugin.caseManager().roll(caseId);
        if (rolled == null) { p.sendMessage(ChatColor.RED + "Кейс пуст."); return; }
        CaseManager.RollResult result = plugin.caseManager().apply(p, rolled);
        // The quest manager may be null, and progress is counted only when it exists.
        if (plugin.quests() != null)
            plugin.quests().progress(p, QuestManager.QuestType.OPEN_CASE, 1);

        startReveal(p, def, result);
    }

    /** Анимация: в центре мелькают случайные позиции лута, затем показывается выигрыш. */
    private void startReveal(Player p, CaseManager.CaseDef def, CaseManager.RollResult result) {
        UUID id = p.getUniqueId();
        // The id is added before the new inventory opens, so clicks made while the reveal is on
        // screen are already blocked.
        animating.add(id);
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_PURPLE + TITLE_OPEN);
        fillFrame(inv);
        inv.setItem(12, item(Material.SPECTRAL_ARROW, ChatColor.YELLOW + "▶"));
        inv.setItem(14, item(Material.SPECTRAL_ARROW, ChatColor.YELLOW + "◀"));
        p.openInventory(inv);

        // The task first runs 4 ticks after scheduling and then every 2 ticks. Runs 0 to 27, at
        // ticks 4 to 58, show random frames, and run 28, at tick 60, shows the result: about three
        // seconds at 20 TPS.
        final int steps = 28;
        new BukkitRunnable() {
            int tick = 0;
            public void run() {
                // Going offline stops the task and clears the flag. Closing the inventory does not
                // stop it, so the sound and chat message still reach the player.
                if (!p.isOnline()) { animating.remove(id); cancel(); return; }
                if (tick >= steps) {
                    inv.setItem(13, revealItem(result));
                    p.playSound(p.getLocation(), result.duplicate
                            ? Sound.BLOCK_NOTE_BLOCK_BASS : Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
                    p.sendMessage(ChatColor.LIGHT_PURPLE + "Из кейса выпало: " + ChatColor.RESET + result.display);
                    animating.remove(id);
                    cancel();
                    return;
                }
                // Each frame picks a loot entry uniformly by index and ignores the rolled result.
                // It is only a preview.
                CaseManager.LootEntry rnd = def.loot().get(ThreadLocalRandom.current().nextInt(def.loot().size()));
                inv.setItem(13, item(previewIcon(rnd), previewName(rnd)));
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.4f, 1.4f);
                tick++;
            }
        }.runTaskTimer(plugin, 4L, 2L);
    }

    private ItemStack revealItem(CaseManager.RollResult result) {
        // NETHER_STAR is used when the result has no icon.
        ItemStack it = item(result.icon == null ? Material.NETHER_STAR : result.icon,
                ChatColor.translateAlternateColorCodes('&', result.display.replace('§', '&')));
        if (it.hasItemMeta()) {
            ItemMeta m = it.getItemMeta();
            // The glint marks the final item, so it stands out from the preview frames.
            m.setEnchantmentGlintOverride(true);
            it.setItemMeta(m);
        }
        return it;
    }

    private Material previewIcon(CaseManager.LootEntry e) {
        return switch (e.type()) {
            case KIT -> Material.NETHER_STAR;
            // Cosmetics whose value starts with "COLOR_" get a leather chestplate, and all other
            // cosmetics get a name tag.
            case COSMETIC -> e.value() != null && e.value().startsWith("COLOR_")
                    ? Material.LEATHER_CHESTPLATE : Material.NAME_TAG;
            case CRYSTALS -> Material.AMETHYST_SHARD;
        };
    }

    private String previewName(CaseManager.LootEntry e) {
        return switch (e.type()) {
            case KIT -> {
                String n = e.value();
                try {
                    // The kit value is upper-cased to match the enum constant. An unknown name
                    // raises IllegalArgumentException, which leaves n as the raw value.
                    KitManager.Kit kit = KitManager.Kit.valueOf(n.toUpperCase());
                    // If the kit manager is null, the enum match is discarded and the raw value is
                    // shown.
                    n = plugin.kit() != null ? plugin.kit().getKitDisplayName(kit) : n;
                } catch (IllegalArgumentException ignored) {
                    // неизвестный кит — показываем сырое значение
                }
                yield ChatColor.AQUA + "Кит: " + n;
            }
            case COSMETIC -> {
                // An empty string from TitleRegistry.display means the value is not a title. The
                // code then tries a name colour, and if that fails too it shows the raw value in
                // light purple.
                String t = TitleRegistry.display(e.value());
                yield !t.isEmpty() ? t
                        : NameColorRegistry.exists(e.value())
                        ? NameColorRegistry.code(e.value()) + NameColorRegistry.name(e.value())
                        : ChatColor.LIGHT_PURPLE + e.value();
            }
            // toString() is needed because adding an enum and an int does not compile. This way
            // the amount is concatenated as text.
            case CRYSTALS -> ChatColor.LIGHT_PURPLE.toString() + e.amount() + " кристаллов";
        };
    }

    /**
     * Fills the top and bottom rows and the first and last column of each middle row. For 27 slots
     * that is 0 to 8, 18 to 26, 9 and 17. It works for any size that is a multiple of 9.
     */
    private void fillFrame(Inventory inv) {
        ItemStack frame = item(Material.GRAY_STAINED_GLASS_PANE, " ");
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
     * The lore is set only when at least one lore line is passed, so items built without lore keep
     * none.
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
}
