/*
 * Keeps each player's kit for the session in a concurrent map, falling back to the profile's saved
 * "kit" string, and builds the hotbar items of a kit. Skill items carry a per-skill
 * persistent-data key, and getSkillIdFromItem reads that key back, so an item alone names its
 * skill. The key maps and item definitions are filled once in the constructor from
 * KitSkillRegistry and afterwards only read. setKit reapplies kit effects through progress on
 * every change, and giveKit goes through setKit before it writes any items.
 */
package me.prinolia.deadcycle.kit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Текущий кит игрока и предметы кита. setKit/giveKit меняют текущий кит на эту сессию; выбранный кит
 * сохраняет ProgressManager.saveKit (ключ профиля "kit"), и getKit читает его, пока кит не задан в сессии.
 */
public class KitManager {

    /**
     * Order and names both matter. KitMenu puts the i-th constant in its i-th slot and maps clicks
     * back by index, so reordering shifts what each slot selects, and the 18 constants exactly
     * fill its 18 slots. Saved profiles hold constant names, so a renamed constant makes getKit
     * return null for them.
     */
    public enum Kit { FIGHTER, MINER, BUILDER, ARCHER, BERSERK, GRAVITATOR, DUELIST, CLONER, SUMMONER, PING, HARPOONER,
        NANOKIBORG, MEDIC, EXORCIST, CURSED, DIRECTOR, SPECTRE, YINYANG }

    /** Навыки кита в порядке слотов хотбара (с 1); id без определения предмета пропускаются. */
    private static final Map<Kit, List<String>> KIT_SKILLS = new EnumMap<>(Kit.class);
    static {
        // FIGHTER and MINER have no entry here, so giveKit gives them only the weapon; SUMMONER's
        // seven ids fill slots 1 through 7.
        KIT_SKILLS.put(Kit.BUILDER, List.of("builder_self_repair", "builder_self_upgrade"));
        KIT_SKILLS.put(Kit.ARCHER, List.of("archer_rain", "archer_mark", "archer_trap_arrow", "archer_ricochet"));
        KIT_SKILLS.put(Kit.BERSERK, List.of("berserk_blood_dash", "berserk_execution"));
        KIT_SKILLS.put(Kit.GRAVITATOR, List.of("gravity_crush", "levitation_strike"));
        KIT_SKILLS.put(Kit.DUELIST, List.of("ritual_cut", "circle_trance", "duelist_counter_stance", "duelist_blood_ritual", "duelist_feint"));
        KIT_SKILLS.put(Kit.CLONER, List.of("clone_summon", "clone_mode"));
        KIT_SKILLS.put(Kit.SUMMONER, List.of("summoner_wolves", "summoner_phantom", "summoner_golem", "summoner_vex",
                "summoner_focus", "summoner_regroup", "summoner_sacrifice"));
        KIT_SKILLS.put(Kit.PING, List.of("ping_blink", "ping_pulse", "ping_jitter"));
        KIT_SKILLS.put(Kit.HARPOONER, List.of("harpoon_anchor", "harpoon_pull"));
        KIT_SKILLS.put(Kit.NANOKIBORG, List.of("nanokiborg_replicate", "blue_laser", "nanokiborg_telekinesis"));
        KIT_SKILLS.put(Kit.MEDIC, List.of("medic_wave"));
        KIT_SKILLS.put(Kit.EXORCIST, List.of("exorcist_purge", "exorcist_sanctified_perimeter", "exorcist_heavenly_wrath"));
        KIT_SKILLS.put(Kit.CURSED, List.of("cursed_cut", "cursed_front_kick", "cursed_unbreakable_shield", "cursed_time_lock", "cursed_open_limiter"));
        KIT_SKILLS.put(Kit.DIRECTOR, List.of("director_scene_shift", "director_prop_surge", "director_montage", "director_domain"));
        KIT_SKILLS.put(Kit.SPECTRE, List.of("spectre_shadow_step", "spectre_reversal", "spectre_blade_storm", "spectre_abyss_mode"));
        KIT_SKILLS.put(Kit.YINYANG, List.of("yinyang_polarity_shift", "yinyang_yin_cleave", "yinyang_yang_drive", "yinyang_gray_fusion"));
    }

    /**
     * Shared by createSkillItem, which appends the robot count to this item's lore, and by
     * refreshNanokiborgReplicateItem, which finds and redraws it.
     */
    private static final String REPLICATE = "nanokiborg_replicate";

    private final DeadCyclePlugin plugin;
    private final Map<String, NamespacedKey> skillIdToKey = new HashMap<>();
    private final Map<NamespacedKey, String> keyToSkillId = new HashMap<>();
    private final Map<String, KitSkillRegistry.SkillItemDefData> itemDefs;
    /**
     * Session picks. An entry here wins over the saved profile value, and removing it makes getKit
     * fall back to that value.
     */
    private final Map<UUID, Kit> current = new ConcurrentHashMap<>();

    public KitManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        KitSkillRegistry.populateSkillMappings(plugin, skillIdToKey, keyToSkillId);
        this.itemDefs = KitSkillRegistry.buildSkillItemDefinitions();
    }

    /** Текущий кит; без кита в сессии — сохранённый в профиле; null, если кита нет. */
    public Kit getKit(UUID uuid) {
        if (uuid == null) return null;
        Kit kit = current.get(uuid);
        // When the session has no kit and player data is not loaded, null is returned without
        // reading the profile.
        if (kit != null || plugin.playerData() == null) return kit;
        String saved = plugin.playerData().getString(uuid, "kit", "");
        try {
            // An empty string means nothing was saved. A name that matches no constant throws
            // IllegalArgumentException, which becomes null.
            return saved.isEmpty() ? null : Kit.valueOf(saved);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public void setKit(Player p, Kit kit) {
        if (p == null) return;
        if (kit == null) current.remove(p.getUniqueId());
        else current.put(p.getUniqueId(), kit);
        // Runs after the map is updated, on clearing as well as on setting, so effects are applied
        // against the new state.
        if (plugin.progress() != null) plugin.progress().applyKitEffects(p);
    }

    /**
     * Делает кит текущим и выдаёт предметы: слот 0 — оружие, слоты 1.. — предметы навыков кита;
     * Нанокиборгу — меню нанороботов (слот 7) и дерево брони (слот 8), Лучнику — стрелы во второй руке.
     */
    public void giveKit(Player p, Kit kit) {
        if (p == null || kit == null) return;
        // setKit runs first, so the kit is already current when items and effects are built.
        setKit(p, kit);
        PlayerInventory inv = p.getInventory();
        inv.setItem(0, new ItemStack(weaponFor(kit)));
        // Overwrites whatever was in the off hand; only the slots written in this method change,
        // and the rest of the inventory stays as it was.
        if (kit == Kit.ARCHER) inv.setItemInOffHand(new ItemStack(Material.ARROW, 32));
        int slot = 1;
        for (String skillId : KIT_SKILLS.getOrDefault(kit, List.of())) {
            ItemStack item = createSkillItem(p, skillId);
            // The slot advances only when an item was made, so a skipped id leaves no gap and
            // later items move down one slot.
            if (item != null) inv.setItem(slot++, item);
        }
        // Slots 7 and 8 are written after the skill items and would overwrite them, but
        // NANOKIBORG's three skills end at slot 3.
        if (kit == Kit.NANOKIBORG) {
            inv.setItem(7, named(Material.COMPASS, ChatColor.GOLD + "Меню нанороботов"));
            inv.setItem(8, named(Material.DIAMOND_CHESTPLATE, ChatColor.GOLD + "Дерево брони"));
            plugin.nanorobotArmorMenu().giveArmor(p);
        }
    }

    public String getKitDisplayName(Kit kit) {
        if (kit == null) return "";
        return switch (kit) {
            case FIGHTER -> "Боец";
            case MINER -> "Шахтёр";
            case BUILDER -> "Билдер";
            case ARCHER -> "Лучник";
            case BERSERK -> "Берсерк";
            case GRAVITATOR -> "Гравитатор";
            case DUELIST -> "Ритуалист";
            case CLONER -> "Клонер";
            case SUMMONER -> "Призыватель";
            case PING -> "Пинг";
            case HARPOONER -> "Гарпунщик";
            case NANOKIBORG -> "Нанокиборг";
            case MEDIC -> "Медик";
            case EXORCIST -> "Экзорцист";
            case CURSED -> "Проклятый богами";
            case DIRECTOR -> "Режиссёр Реальности";
            case SPECTRE -> "Теневой Каратель";
            case YINYANG -> "Инь-Ян";
        };
    }

    /** Id навыка по метке предмета (старые ключи тоже); null для обычных предметов и воздуха. */
    public String getSkillIdFromItem(ItemStack item) {
        // hasItemMeta is checked first, so plain items are rejected before getItemMeta is called.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        // Returns the first key that maps to a skill and ignores keys of other plugins; if an item
        // carried two skill keys, the iteration order of getKeys would decide.
        for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
            String skillId = keyToSkillId.get(key);
            if (skillId != null) return skillId;
        }
        return null;
    }

    /** Перерисовывает предмет репликации: в описании — текущее число нанороботов. */
    public void refreshNanokiborgReplicateItem(Player p) {
        if (p == null) return;
        PlayerInventory inv = p.getInventory();
        // Scans the whole inventory, not only the hotbar, and redraws every replicate item it
        // finds.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (!REPLICATE.equals(getSkillIdFromItem(item))) continue;
            ItemStack fresh = createSkillItem(p, REPLICATE);
            // Without a definition or key nothing can be rebuilt, so the scan stops and leaves
            // items as they are.
            if (fresh == null) return;
            // createSkillItem always makes a stack of one, so the old amount is copied over.
            fresh.setAmount(item.getAmount());
            inv.setItem(i, fresh);
        }
    }

    private ItemStack createSkillItem(Player p, String skillId) {
        KitSkillRegistry.SkillItemDefData def = itemDefs.get(skillId);
        NamespacedKey key = skillIdToKey.get(skillId);
        if (def == null || key == null) return null;
        ItemStack item = new ItemStack(def.material());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(def.displayName());
        // Copied so the line added below never changes the shared definition list.
        List<String> lore = new ArrayList<>(def.lore());
        if (REPLICATE.equals(skillId)) {
            // Shows 0 robots when the nanorobot service is absent.
            int robots = plugin.nanorobot() != null ? plugin.nanorobot().getRobots(p.getUniqueId()) : 0;
            lore.add("§7Нанороботов: §b" + robots);
        }
        meta.setLore(lore);
        // The stored byte is never read; getSkillIdFromItem only checks whether the key is
        // present.
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack named(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Any kit not listed, FIGHTER among them, gets an iron sword.
     */
    private static Material weaponFor(Kit kit) {
        return switch (kit) {
            case MINER -> Material.IRON_PICKAXE;
            case BUILDER, BERSERK -> Material.IRON_AXE;
            case ARCHER -> Material.BOW;
            case SUMMONER, MEDIC -> Material.STONE_SWORD;
            default -> Material.IRON_SWORD;
        };
    }
}
