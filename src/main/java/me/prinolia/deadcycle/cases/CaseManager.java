/*
 * Loads case definitions from the "cases" config section into an insertion-ordered map. If no
 * section yields a case with loot, two built-in cases are used instead. roll picks one loot entry
 * by weight for a case id. apply then grants that entry on the player's profile: a new kit or
 * cosmetic is unlocked, an owned one becomes a crystal refund, and crystals are added directly.
 * The returned RollResult carries the text and icon for showing the outcome; reload rebuilds the
 * map from the current config.
 */
package me.prinolia.deadcycle.cases;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.cosmetic.KitTitleRegistry;
import me.prinolia.deadcycle.cosmetic.NameColorRegistry;
import me.prinolia.deadcycle.cosmetic.TitleRegistry;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Система кейсов — данные и логика выдачи.  Конфиг не пишем, читаем только. */
public class CaseManager {

    /**
     * Selects which branch apply takes for an entry.
     */
    public enum RewardType { KIT, COSMETIC, CRYSTALS }

    /**
     * value holds a kit name or cosmetic id, amount is used only by CRYSTALS entries, and weights
     * below zero count as zero in roll.
     */
    public record LootEntry(RewardType type, String value, int amount, int weight) {}
    public record CaseDef(String id, String display, Material icon, long priceCrystals, List<LootEntry> loot) {}

    /**
     * Filled by apply; crystals stays 0 unless crystals were added, and duplicate is set whenever
     * a refund replaced the reward, including an unknown kit name.
     */
    public static class RollResult {
        public RewardType type;
        public String value;
        public String display;
        public Material icon;
        public long crystals;        // если выпали кристаллы или возврат за дубль
        public boolean duplicate;
    }

    private final DeadCyclePlugin plugin;
    /**
     * Keys are lowercase case ids; insertion order makes getCaseIds list cases in config order, or
     * common then rare for defaults.
     */
    private final Map<String, CaseDef> cases = new LinkedHashMap<>();

    public CaseManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        // Loading in the constructor makes cases available as soon as the manager exists.
        load();
    }

    public void reload() { load(); }

    public List<String> getCaseIds() { return new ArrayList<>(cases.keySet()); }
    /**
     * Lowercasing matches the lowercase keys written by load, so lookups ignore case; a null id
     * returns null.
     */
    public CaseDef getCase(String id) { return id == null ? null : cases.get(id.toLowerCase()); }

    // ── Возврат кристаллов за дубликат ───────────────────────────────────────
    private int dupKitRefund()      { return plugin.getConfig().getInt("cases.dup_refund_crystals", 75); }
    /**
     * Both refunds are read from config on each call, defaulting to 75 crystals for a kit and 30
     * for a cosmetic.
     */
    private int dupCosmeticRefund() { return plugin.getConfig().getInt("cases.dup_cosmetic_refund", 30); }

    /** Случайный выбор лута по весам. */
    public LootEntry roll(String caseId) {
        CaseDef def = getCase(caseId);
        // Unknown case ids and cases without loot give null, so callers must check before apply.
        if (def == null || def.loot().isEmpty()) return null;
        int total = 0;
        for (LootEntry e : def.loot()) total += Math.max(0, e.weight());
        // When every weight is zero or negative there is no range to draw from, so the first entry
        // is returned.
        if (total <= 0) return def.loot().get(0);
        // Example with weights 2, 2, 6: total is 10 and r falls in 0..9. Values 0–1 pick the first
        // entry, 2–3 the second and 4–9 the third. An entry with weight 0 adds nothing to acc, so
        // it is never picked.
        int r = ThreadLocalRandom.current().nextInt(total);
        int acc = 0;
        for (LootEntry e : def.loot()) {
            acc += Math.max(0, e.weight());
            if (r < acc) return e;
        }
        return def.loot().get(def.loot().size() - 1);
    }

    /** Применить выпавший лут к игроку (выдать награду или вернуть кристаллы за дубль). */
    public RollResult apply(Player p, LootEntry entry) {
        // entry must be non-null; roll returns null for unknown or empty cases.
        RollResult res = new RollResult();
        UUID id = p.getUniqueId();
        res.type = entry.type();
        res.value = entry.value();
        switch (entry.type()) {
            case KIT -> {
                KitManager.Kit kit = parseKit(entry.value());
                res.icon = Material.NETHER_STAR;
                // A kit name that matches no Kit constant still pays the kit refund and is marked
                // as a duplicate.
                if (kit == null) {
                    long amt = dupKitRefund();
                    plugin.profiles().addCrystals(id, amt);
                    res.crystals = amt; res.duplicate = true;
                    res.display = "§b" + amt + " кристаллов";
                    break;
                }
                // If the kit-unlock service is absent, the kit counts as not owned and is unlocked
                // through the profile.
                boolean alreadyHave = plugin.kitUnlock() != null && plugin.kitUnlock().isUnlocked(id, kit);
                String kitName = plugin.kit().getKitDisplayName(kit);
                if (alreadyHave) {
                    long amt = dupKitRefund();
                    plugin.profiles().addCrystals(id, amt);
                    res.crystals = amt; res.duplicate = true;
                    res.display = "§7Дубль кита " + kitName + " §8→ §b" + amt + " кристаллов";
                } else {
                    plugin.profiles().unlockKit(id, kit);
                    res.display = "§a§lКИТ: §r" + kitName;
                }
            }
            case COSMETIC -> {
                String cid = entry.value();
                // The icon is chosen only by the COLOR_ prefix of the id.
                res.icon = cid.startsWith("COLOR_") ? Material.LEATHER_CHESTPLATE : Material.NAME_TAG;
                boolean owns = plugin.profiles().ownsCosmetic(id, cid);
                if (owns) {
                    long amt = dupCosmeticRefund();
                    plugin.profiles().addCrystals(id, amt);
                    res.crystals = amt; res.duplicate = true;
                    res.display = "§7Дубль косметики §8→ §b" + amt + " кристаллов";
                } else {
                    plugin.profiles().addCosmetic(id, cid);
                    res.display = "§d§lКОСМЕТИКА: §r" + cosmeticDisplay(cid);
                }
            }
            case CRYSTALS -> {
                // Amounts below 1 are raised to 1, so an entry written without amount gives 1
                // crystal.
                long amt = Math.max(1, entry.amount());
                plugin.profiles().addCrystals(id, amt);
                res.crystals = amt;
                res.display = "§b" + amt + " кристаллов";
                res.icon = Material.AMETHYST_SHARD;
            }
        }
        return res;
    }

    /**
     * Matching ignores case; null or unknown names give null.
     */
    private KitManager.Kit parseKit(String name) {
        if (name == null) return null;
        try {
            return KitManager.Kit.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private String cosmeticDisplay(String cid) {
        // A non-empty title display wins; otherwise a known name color shows its code and name,
        // and any other id is shown as is.
        String t = TitleRegistry.display(cid);
        if (!t.isEmpty()) return t;
        if (NameColorRegistry.exists(cid)) return NameColorRegistry.code(cid) + "Цвет: " + NameColorRegistry.name(cid);
        return cid;
    }

    // ── Загрузка из конфига ──────────────────────────────────────────────────
    private void load() {
        // Clearing first keeps cases removed from config from surviving a reload.
        cases.clear();
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("cases");
        boolean fromConfig = false;
        if (sec != null) {
            for (String id : sec.getKeys(false)) {
                ConfigurationSection cs = sec.getConfigurationSection(id);
                // Plain values under "cases", such as the refund settings, are not sections and
                // are skipped.
                if (cs == null) continue;
                CaseDef def = parseCaseDef(id.toLowerCase(), cs);
                // A case whose loot ends up empty is dropped, and fromConfig turns true only when
                // at least one case is kept.
                if (def != null && !def.loot().isEmpty()) {
                    cases.put(def.id(), def);
                    fromConfig = true;
                }
            }
        }
        // Defaults replace config only when no configured case survived.
        if (!fromConfig) buildDefaults();
    }

    private CaseDef parseCaseDef(String id, ConfigurationSection cs) {
        // Missing keys fall back to display "§fКейс", a CHEST icon and a price of 100 crystals.
        String display = cs.getString("display", "§fКейс");
        Material icon = matOr(cs.getString("icon", "CHEST"), Material.CHEST);
        long price = cs.getLong("price_crystals", 100L);
        List<LootEntry> loot = new ArrayList<>();
        for (Map<?, ?> raw : cs.getMapList("loot")) {
            try {
                // A missing type becomes the text "null" and fails valueOf, and non-numeric amount
                // or weight fails parseInt. Either way only that entry is skipped, with a warning.
                RewardType type = RewardType.valueOf(String.valueOf(raw.get("type")).toUpperCase());
                String value = raw.get("value") == null ? "" : String.valueOf(raw.get("value"));
                int amount = raw.get("amount") == null ? 0 : Integer.parseInt(String.valueOf(raw.get("amount")));
                int weight = raw.get("weight") == null ? 1 : Integer.parseInt(String.valueOf(raw.get("weight")));
                // Title cosmetics are dropped without a warning, so a case listing only titles
                // ends up empty and is not loaded.
                if (type == RewardType.COSMETIC && isTitleCosmetic(value)) continue; // заголовки убраны
                loot.add(new LootEntry(type, value, amount, weight));
            } catch (Exception ex) {
                plugin.getLogger().warning("[Cases] Пропущена некорректная запись лута в кейсе " + id);
            }
        }
        return new CaseDef(id, display, icon, price, loot);
    }

    private boolean isTitleCosmetic(String value) {
        if (value == null) return false;
        // An id counts as a title if it starts with TITLE_ or the kit title registry knows it.
        return value.startsWith("TITLE_") || KitTitleRegistry.isKitTitle(value);
    }

    private Material matOr(String name, Material def) {
        if (name == null) return def;
        // Unknown material names fall back to the given default.
        Material m = Material.matchMaterial(name.toUpperCase());
        return m == null ? def : m;
    }

    // ── Кейсы по умолчанию ──────────────────────────────────────────────────
    private void buildDefaults() {
        // Common weights sum to 125; for example the 30-crystal entry wins with 45/125 = 36% and
        // each kit with 2/125 = 1.6%.
        List<LootEntry> common = new ArrayList<>();
        common.add(new LootEntry(RewardType.KIT, "NANOKIBORG", 0, 2));
        common.add(new LootEntry(RewardType.KIT, "EXORCIST", 0, 2));
        common.add(new LootEntry(RewardType.KIT, "CURSED", 0, 2));
        common.add(new LootEntry(RewardType.COSMETIC, "COLOR_RED", 0, 10));
        common.add(new LootEntry(RewardType.COSMETIC, "COLOR_GREEN", 0, 10));
        common.add(new LootEntry(RewardType.COSMETIC, "COLOR_AQUA", 0, 8));
        common.add(new LootEntry(RewardType.COSMETIC, "COLOR_YELLOW", 0, 8));
        common.add(new LootEntry(RewardType.COSMETIC, "COLOR_BLUE", 0, 8));
        common.add(new LootEntry(RewardType.CRYSTALS, "", 30, 45));
        common.add(new LootEntry(RewardType.CRYSTALS, "", 60, 22));
        common.add(new LootEntry(RewardType.CRYSTALS, "", 120, 8));
        cases.put("common", new CaseDef("common", "§aОбычный кейс", Material.CHEST, 100, common));

        // Rare weights sum to 96, so the four kits together win with 23/96 ≈ 24%.
        List<LootEntry> rare = new ArrayList<>();
        rare.add(new LootEntry(RewardType.KIT, "DIRECTOR", 0, 6));
        rare.add(new LootEntry(RewardType.KIT, "SPECTRE", 0, 6));
        rare.add(new LootEntry(RewardType.KIT, "YINYANG", 0, 6));
        rare.add(new LootEntry(RewardType.KIT, "NANOKIBORG", 0, 5));
        rare.add(new LootEntry(RewardType.COSMETIC, "COLOR_GOLD", 0, 8));
        rare.add(new LootEntry(RewardType.COSMETIC, "COLOR_PURPLE", 0, 8));
        rare.add(new LootEntry(RewardType.COSMETIC, "COLOR_PINK", 0, 8));
        rare.add(new LootEntry(RewardType.COSMETIC, "COLOR_BLUE", 0, 8));
        rare.add(new LootEntry(RewardType.COSMETIC, "COLOR_AQUA", 0, 6));
        rare.add(new LootEntry(RewardType.CRYSTALS, "", 100, 25));
        rare.add(new LootEntry(RewardType.CRYSTALS, "", 250, 10));
        cases.put("rare", new CaseDef("rare", "§5Редкий кейс", Material.ENDER_CHEST, 300, rare));
    }
}
