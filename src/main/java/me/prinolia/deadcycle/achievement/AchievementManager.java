package me.prinolia.deadcycle.achievement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.cosmetic.KitTitleRegistry;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.quest.QuestManager;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Реестр достижений — разовые внутриигровые цели с наградами (ключи/кристаллы/титул).
 *
 * Типы (Kind):
 *  - COUNT: статистика растёт накопительно с каждым действием игрока
 *    (убийства зомби, добыча блоков, выжитые ночи, сыгранные матчи, открытые кейсы).
 *    Есть глобальные (без kit) и китовые (kit = конкретный кит; статистика ведётся
 *    отдельно — "kit.<NAME>.<KEY>").
 *  - LEVEL: достигни уровня игрока N.
 *  - ALL_LEVEL_KITS: открой все уровень-киты.
 *
 * COUNT-достижения проверяются сразу при действии, LEVEL и ALL_LEVEL_KITS — в {@link #checkState}.
 */
public class AchievementManager {

    private final DeadCyclePlugin plugin;

    /** Тип достижения. */
    public enum Kind { COUNT, LEVEL, ALL_LEVEL_KITS }

    /**
     * Одно значимое достижение.
     *
     * @param id           уникальный код
     * @param kit          null — глобальное; иначе — привязано к конкретному киту
     * @param kind         тип достижения
     * @param statKey      ключ статистики ({@link QuestManager.QuestType} name) для COUNT
     * @param threshold    целевое значение
     * @param keys         количество COMMON-ключей
     * @param crystals     количество кристаллов
     * @param cosmetic     id косметики/титула (можно пустое)
     * @param title        понятное название
     * @param desc         описание задачи
     * @param icon         иконка в меню
     */
    public record AchDef(String id, KitManager.Kit kit, Kind kind, String statKey, int threshold,
                         int keys, int crystals, String cosmetic,
                         String title, String desc, Material icon) {}

    /**
     * Definitions are built once, in the constructor. Their order sets the order in which grants
     * and their chat messages fire when several thresholds are crossed at once.
     */
    private final List<AchDef> defs = new ArrayList<>();

    public AchievementManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        // Kit display names are read here and baked into the titles. If plugin.kit() is still null
        // at this point, titles keep the raw enum names.
        buildDefaults();
    }

    private void buildDefaults() {
        // Clearing first means a second call rebuilds the list instead of duplicating every entry.
        defs.clear();
        /**  Общие глобальные цели **/
        defs.add(new AchDef("killer_1", null, Kind.COUNT, "KILL_ZOMBIE", 100, 0, 100, "",
                "Истребитель I", "Убей 100 зомби", Material.ROTTEN_FLESH));
        defs.add(new AchDef("killer_2", null, Kind.COUNT, "KILL_ZOMBIE", 1000, 1, 250, "",
                "Истребитель II", "Убей 1000 зомби", Material.ZOMBIE_HEAD));
        defs.add(new AchDef("digger", null, Kind.COUNT, "MINE_BLOCKS", 1000, 0, 150, "",
                "Горняк", "Добудь 1000 камня", Material.IRON_PICKAXE));
        defs.add(new AchDef("survivor", null, Kind.COUNT, "SURVIVE_NIGHTS", 25, 1, 0, "",
                "Выживший", "Переживи 25 ночей суммарно", Material.CLOCK));
        defs.add(new AchDef("regular", null, Kind.COUNT, "PLAY_MATCH", 20, 0, 200, "",
                "Завсегдатай", "Сыграй 20 матчей", Material.NETHER_STAR));
        defs.add(new AchDef("gambler", null, Kind.COUNT, "OPEN_CASE", 25, 1, 100, "",
                "Азартный", "Открой 25 кейсов", Material.ENDER_CHEST));

        /**  Уровень игрока **/
        defs.add(new AchDef("level_10", null, Kind.LEVEL, null, 10, 0, 100, "",
                "Новобранец", "Достигни 10 уровня игрока", Material.IRON_INGOT));
        defs.add(new AchDef("level_25", null, Kind.LEVEL, null, 25, 1, 250, "",
                "Боец", "Достигни 25 уровня игрока", Material.GOLD_INGOT));
        defs.add(new AchDef("level_50", null, Kind.LEVEL, null, 50, 3, 0, "TITLE_LEGEND",
                "Легенда", "Достигни 50 уровня игрока", Material.NETHERITE_INGOT));

        /**  Универсал — все уровень-киты (цель считается в totalLevelKits) **/
        defs.add(new AchDef("universal", null, Kind.ALL_LEVEL_KITS, null, 0, 0, 300, "",
                "Универсал", "Открой все киты по уровню", Material.CHEST));

        /**
         * Китовые достижения — серия по КАЖДОМУ киту (3 этапа).
         * T1: базовое условие «15 пережитых ночей этим китом» для всех.
         * T2: для МАЙНЕРА — 6000 добытых блоков этим китом; для остальных — особый навык
         *     (signature).
         * T3: для «боевых» китов — 40000 нанесённого урона этим китом;
         *     для остальных — 1500 убийств этим китом.
         */
        for (KitManager.Kit k : KitManager.Kit.values()) {
            String dn = kitName(k);
            String titleId1 = KitTitleRegistry.titleId(k, 1);
            String titleId2 = KitTitleRegistry.titleId(k, 2);
            String titleId3 = KitTitleRegistry.titleId(k, 3);
            String titleName1 = KitTitleRegistry.rawName(k, 1);
            String titleName2 = KitTitleRegistry.rawName(k, 2);
            String titleName3 = KitTitleRegistry.rawName(k, 3);

            // T1 — пережив 15 ночей этим китом
            defs.add(new AchDef("kit_" + k.name() + "_t1", k, Kind.COUNT, "SURVIVE_NIGHTS", 15,
                    0, 100, titleId1, dn + ": " + titleName1,
                    "Переживи 15 ночей этим китом", Material.CLOCK));

            // T2 — специфика кита (ключ/описание статистики)
            if (k == KitManager.Kit.MINER) {
                defs.add(new AchDef("kit_" + k.name() + "_t2", k, Kind.COUNT, "MINE_BLOCKS", 6000,
                        0, 150, titleId2, dn + ": " + titleName2,
                        "Добудь 6000 блоков этим китом", Material.DIAMOND_PICKAXE));
            } else {
                // SUMMONER's signature tier needs 200 uses, while every other non-miner kit needs
                // 150.
                int thr = (k == KitManager.Kit.SUMMONER) ? 200 : 150;
                // The SIGNATURE stat is fed only by recordKitSignature. statKeyFor maps SIGNATURE
                // to null, so onAction never advances it.
                defs.add(new AchDef("kit_" + k.name() + "_t2", k, Kind.COUNT, "SIGNATURE", thr,
                        0, 150, titleId2, dn + ": " + titleName2,
                        sigDesc(k, thr), Material.NETHER_STAR));
            }

            // T3 — нанесённый урон (бойцы) либо убийства (остальные)
            if (isDamageKit(k)) {
                defs.add(new AchDef("kit_" + k.name() + "_t3", k, Kind.COUNT, "DAMAGE_DEALT", 40000,
                        1, 250, titleId3, dn + ": " + titleName3,
                        "Нанеси 40000 урона этим китом", Material.DIAMOND_SWORD));
            } else {
                // This shares the KILL_ZOMBIE key with the global killer tiers, so one kill under
                // this kit advances both.
                defs.add(new AchDef("kit_" + k.name() + "_t3", k, Kind.COUNT, "KILL_ZOMBIE", 1500,
                        1, 250, titleId3, dn + ": " + titleName3,
                        "Убей 1500 врагов этим китом", Material.ZOMBIE_HEAD));
            }
        }
    }

    /** Киты, чей основной вклад — нанесённый урон (для T3). */
    private boolean isDamageKit(KitManager.Kit k) {
        // A kit missing from this list, including any newly added kit, gets the kill-count T3
        // instead of the damage one.
        return switch (k) {
            case FIGHTER, BERSERK, GRAVITATOR, DUELIST, HARPOONER, NANOKIBORG, CURSED,
                    DIRECTOR, SPECTRE, YINYANG -> true;
            default -> false;
        };
    }

    /** Краткое описание особого навыка для T2. */
    private String sigDesc(KitManager.Kit k, int n) {
        // MINER never reaches this method, because its T2 uses MINE_BLOCKS. Unlisted kits get the
        // generic text.
        return switch (k) {
            case FIGHTER -> "Сделай " + n + " комбо-добиваний";
            case BERSERK -> "Соверши " + n + " казней";
            case GRAVITATOR -> "Примени грав-коллапс " + n + " раз";
            case DUELIST -> "Проведи " + n + " кровавых ритуалов";
            case HARPOONER -> "Зацепи гарпуном " + n + " раз";
            case NANOKIBORG -> "Захвати телекинезом " + n + " целей";
            case CURSED -> "Примени тайм-лок " + n + " раз";
            case DIRECTOR -> "Разверни домен " + n + " раз";
            case SPECTRE -> "Сделай " + n + " теневых шагов";
            case YINYANG -> "Проведи " + n + " серых слияний";
            case BUILDER -> "Улучши стены " + n + " раз";
            case ARCHER -> "Примени «Дождь стрел» " + n + " раз";
            case CLONER -> "Призови " + n + " клонов";
            case SUMMONER -> "Призови существ " + n + " раз";
            case PING -> "Сделай " + n + " блинков";
            case MEDIC -> "Примени волну исцеления " + n + " раз";
            case EXORCIST -> "Проведи " + n + " чисток";
            default -> "Примени коронный скилл " + n + " раз";
        };
    }

    private String kitName(KitManager.Kit k) {
        return plugin.kit() != null ? plugin.kit().getKitDisplayName(k) : k.name();
    }

    /** Глобальные (не китовые) достижения. */
    public List<AchDef> globalAchievements() {
        List<AchDef> out = new ArrayList<>();
        // Each call returns a fresh list in definition order, so callers may modify it without
        // touching defs.
        for (AchDef a : defs) if (a.kit() == null) out.add(a);
        return out;
    }

    /** Китовые достижения для конкретного кита. */
    public List<AchDef> achievementsForKit(KitManager.Kit kit) {
        List<AchDef> out = new ArrayList<>();
        for (AchDef a : defs) if (a.kit() == kit) out.add(a);
        return out;
    }

    /** Ключ статистики: глобальный либо китовый. */
    private String statKey(AchDef a) {
        // This must produce the same string that onAction and recordKitSignature write to. For
        // example, MINER with MINE_BLOCKS gives "kit.MINER.MINE_BLOCKS".
        return a.kit() == null ? a.statKey() : "kit." + a.kit().name() + "." + a.statKey();
    }

    /** Получено ли достижение. */
    public boolean has(UUID id, AchDef a) { return plugin.profiles().hasAchievement(id, a.id()); }

    /** Текущее значение прогресса (для экрана достижений). */
    public int currentValue(UUID id, AchDef a) {
        return switch (a.kind()) {
            // Stats are stored as long, so values above Integer.MAX_VALUE are capped for display
            // rather than wrapping negative.
            case COUNT -> (int) Math.min(Integer.MAX_VALUE,
                    plugin.profiles().getStat(id, statKey(a)));
            case LEVEL -> plugin.progress().getPlayerLevel(id);
            // ALL_LEVEL_KITS has a threshold of 0 in its definition. Its real target comes from
            // totalLevelKits().
            case ALL_LEVEL_KITS -> unlockedLevelKits(id);
        };
    }

    /** Целевое значение. */
    public int targetValue(AchDef a) {
        return switch (a.kind()) {
            case COUNT, LEVEL -> a.threshold();
            case ALL_LEVEL_KITS -> totalLevelKits();
        };
    }

    /**
     * Hook: на подтверждённое действие игрока. Накапливает глобальную и китовую статистику
     * и сразу проверяет достижения-COUNT.
     *
     * @param currentKit кит игрока на момент действия (для китовых достижений); null — только глобальные.
     */
    public void onAction(Player p, QuestManager.QuestType type, int amount,
                         KitManager.Kit currentKit) {
        // Zero or negative amounts are ignored, so this path only ever increases stats.
        if (p == null || amount <= 0 || plugin.profiles() == null) return;
        String key = statKeyFor(type);
        if (key == null) return;
        UUID id = p.getUniqueId();
        plugin.profiles().addStat(id, key, amount);                  // глобальный прогресс
        // The running total is re-read after adding, so thresholds compare against the stored sum,
        // not the increment.
        long globalNow = plugin.profiles().getStat(id, key);
        // The -1 is never compared. The kit branch below is reached only when currentKit is
        // non-null, and in that case kitNow has been set.
        long kitNow = -1;
        if (currentKit != null) {                                    // китовый прогресс
            String kkey = "kit." + currentKit.name() + "." + key;
            plugin.profiles().addStat(id, kkey, amount);
            kitNow = plugin.profiles().getStat(id, kkey);
        }
        for (AchDef a : defs) {
            // Only COUNT achievements on the same stat key are checked. LEVEL and ALL_LEVEL_KITS
            // wait for checkState.
            if (a.kind() != Kind.COUNT || !key.equals(a.statKey())) continue;
            if (has(id, a)) continue;
            long val;
            if (a.kit() == null) {
                val = globalNow;                                     // глобальное
            } else if (a.kit() == currentKit) {
                val = kitNow;                                        // китовое текущего кита
            } else {
                // Another kit's achievement is skipped because its per-kit stat did not change.
                continue;                                            // китовое чужого кита — не трогаем
            }
            // The check uses >=, so an achievement whose stat is already past the threshold is
            // granted on the next action of that type.
            if (val >= a.threshold()) grant(p, a);
        }
    }

    /**
     * Применение особого навыка: копит китовую статистику SIGNATURE текущего кита,
     * выдаёт T2 при достижении порога и продвигает квесты типа SIGNATURE.
     */
    public void recordKitSignature(Player p, int amount) {
        if (p == null || amount <= 0 || plugin.profiles() == null || plugin.kit() == null) return;
        // The kit is taken from the kit manager at call time, not from the caller. Without a
        // current kit, nothing is recorded and quests do not advance either.
        KitManager.Kit kit = plugin.kit().getKit(p.getUniqueId());
        if (kit == null) return;
        UUID id = p.getUniqueId();
        String kkey = "kit." + kit.name() + ".SIGNATURE";
        plugin.profiles().addStat(id, kkey, amount);
        long kitNow = plugin.profiles().getStat(id, kkey);
        for (AchDef a : defs) {
            if (a.kind() != Kind.COUNT || a.kit() != kit || !"SIGNATURE".equals(a.statKey())) continue;
            if (has(id, a)) continue;
            if (kitNow >= a.threshold()) grant(p, a);
        }
        // Quests advance even when the T2 achievement is already held.
        if (plugin.quests() != null)                                // квесты «сделай N сигнатур»
            plugin.quests().progress(p, QuestManager.QuestType.SIGNATURE, amount);
    }

    /** Проверка состояния: LEVEL и ALL_LEVEL_KITS (COUNT проверяются в onAction). */
    public void checkState(Player p) {
        if (p == null || plugin.profiles() == null) return;
        UUID id = p.getUniqueId();
        int lvl = plugin.progress().getPlayerLevel(id);
        for (AchDef a : defs) {
            if (has(id, a)) continue;
            // LEVEL uses the level read once above. ALL_LEVEL_KITS recounts unlocked kits on each
            // pass through the loop.
            if (a.kind() == Kind.LEVEL && lvl >= a.threshold()) grant(p, a);
            else if (a.kind() == Kind.ALL_LEVEL_KITS && unlockedLevelKits(id) >= totalLevelKits())
                grant(p, a);
        }
    }

    /** Через какой ключ статистики учитывается тип действия. */
    private String statKeyFor(QuestManager.QuestType type) {
        // This switch expression has no default, so every QuestType needs a case here. Returning
        // null makes onAction skip the stat entirely.
        return switch (type) {
            case KILL_ZOMBIE -> "KILL_ZOMBIE";
            case MINE_BLOCKS -> "MINE_BLOCKS";
            case SURVIVE_NIGHTS -> "SURVIVE_NIGHTS";
            case PLAY_MATCH -> "PLAY_MATCH";
            case OPEN_CASE -> "OPEN_CASE";
            case DAMAGE_DEALT -> "DAMAGE_DEALT";
            case SIGNATURE -> null;                // учёт идёт по КИТОВОМУ ключу (recordKitSignature)
            case DUEL_WIN, BOSS_KILL, BIG_HIT, FLAWLESS_NIGHT -> null;   // квест-онли, без статистики
        };
    }

    /** Сколько уникальных уровень-китов игрок уже открыл. */
    private int unlockedLevelKits(UUID id) {
        if (plugin.kitUnlock() == null) return 0;
        int c = 0;
        for (KitManager.Kit kit : KitManager.Kit.values()) {
            // A null required level means the kit is not unlocked by level and is left out of both
            // counts.
            if (plugin.kitUnlock().requiredLevel(kit) == null) continue;   // не уровень-кит
            if (plugin.kitUnlock().isUnlocked(id, kit)) c++;
        }
        return c;
    }

    /** Всего уровень-китов в режиме. */
    private int totalLevelKits() {
        if (plugin.kitUnlock() == null) return 0;
        int c = 0;
        for (KitManager.Kit kit : KitManager.Kit.values()) {
            if (plugin.kitUnlock().requiredLevel(kit) != null) c++;
        }
        return c;
    }

    /** Выдаёт достижение, начисляет награды и показывает сообщение. Не дублирует. */
    private void grant(Player p, AchDef a) {
        UUID id = p.getUniqueId();
        // Rewards are given only after grantAchievement reports a new grant. Repeated or
        // concurrent triggers therefore cannot pay keys, crystals or cosmetics twice.
        if (!plugin.profiles().grantAchievement(id, a.id())) return;   // уже было
        if (a.keys() > 0) plugin.profiles().addKeys(id, "common", a.keys());
        if (a.crystals() > 0) plugin.profiles().addCrystals(id, a.crystals());
        if (a.cosmetic() != null && !a.cosmetic().isEmpty())
            plugin.profiles().addCosmetic(id, a.cosmetic());

        StringBuilder rew = new StringBuilder();
        if (a.keys() > 0) rew.append("§e+").append(a.keys()).append(" ключ ");
        if (a.crystals() > 0) rew.append("§b+").append(a.crystals()).append(" кристаллов ");
        if (a.cosmetic() != null && !a.cosmetic().isEmpty()) {
            // Kit titles show their display name and a buff hint. Any other cosmetic id gets a
            // generic label.
            if (KitTitleRegistry.isKitTitle(a.cosmetic()))   // китовый титул — видно, что он даёт
                rew.append("§d+ титул ").append(KitTitleRegistry.display(a.cosmetic()))
                        .append(" §7(бафф кита) ");
            else
                rew.append("§d+ косметика ");
        }

        p.sendMessage(ChatColor.GOLD + "★ Достижение: " + ChatColor.WHITE + a.title());
        if (rew.length() > 0) p.sendMessage(ChatColor.GRAY + "Награда: " + rew);
        // The sound plays at 1.4 pitch, which is higher than the default 1.0.
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1.4f);
    }
}
