/*
 * Registry of per-kit titles: each kit has a color prefix, three tier names and one passive potion
 * effect, all stored in a map filled once at class load. Title ids take the form
 * "KTITLE_<kit>_<tier>". titleId builds them, and kitOf and tierOf parse them back. display and
 * rawName turn an id, or a kit and tier, into text. buff, buffName, cooldownFactor and manaFactor
 * supply the gameplay side of a title. Unknown kits and bad ids give "" or null rather than
 * exceptions, and tiers outside 1..3 are clamped.
 */
package me.prinolia.deadcycle.cosmetic;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.potion.PotionEffectType;

/**
 * Титулы классов: 18 классов × 3 уровня = 54 титула.
 * Для каждого класса задан цвет, три названия по уровням и пассивный бафф.
 *
 * Сырое название (rawName) — без цветового кода.
 * Цветной (display) — с цветовым кодом класса.
 */
public final class KitTitleRegistry {

    /**
     * names is indexed by tier minus one, so index 0 is tier 1 and index 2 is tier 3. The same
     * buff effect may be shared by several kits.
     */
    public record KitTitle(String color, String[] names, PotionEffectType buff) {}

    /**
     * An EnumMap iterates in enum declaration order rather than insertion order, and allIds
     * inherits that ordering.
     */
    private static final Map<Kit, KitTitle> KIT_TITLES = new EnumMap<>(Kit.class);

    static {
        // Every entry supplies exactly three names, which rawName relies on when it clamps the
        // index to 0..2. A kit missing from this block has no title at all.
        KIT_TITLES.put(Kit.FIGHTER, new KitTitle("§c", new String[]{
                "Закалённый боец", "Гладиатор арены", "Король ближнего боя"}, PotionEffectType.ABSORPTION));
        KIT_TITLES.put(Kit.MINER, new KitTitle("§6", new String[]{
                "Старатель", "Мастер недр", "Владыка глубин"}, PotionEffectType.FIRE_RESISTANCE));
        KIT_TITLES.put(Kit.BUILDER, new KitTitle("§a", new String[]{
                "Каменщик", "Фортификатор", "Зодчий бастионов"}, PotionEffectType.RESISTANCE));
        KIT_TITLES.put(Kit.ARCHER, new KitTitle("§b", new String[]{
                "Меткий стрелок", "Снайпер", "Глаз бури"}, PotionEffectType.SPEED));
        KIT_TITLES.put(Kit.BERSERK, new KitTitle("§4", new String[]{
                "Яростный", "Кровавый берсерк", "Воплощение гнева"}, PotionEffectType.SPEED));
        KIT_TITLES.put(Kit.GRAVITATOR, new KitTitle("§5", new String[]{
                "Манипулятор", "Повелитель тяготения", "Сингулярность"}, PotionEffectType.SLOW_FALLING));
        KIT_TITLES.put(Kit.DUELIST, new KitTitle("§d", new String[]{
                "Послушник", "Кровавый ритуалист", "Верховный жрец"}, PotionEffectType.SPEED));
        KIT_TITLES.put(Kit.CLONER, new KitTitle("§9", new String[]{
                "Отражение", "Мастер копий", "Легион"}, PotionEffectType.REGENERATION));
        KIT_TITLES.put(Kit.SUMMONER, new KitTitle("§3", new String[]{
                "Заклинатель", "Повелитель духов", "Владыка орды"}, PotionEffectType.REGENERATION));
        KIT_TITLES.put(Kit.PING, new KitTitle("§9", new String[]{
                "Скороход", "Фантом", "Вне времени"}, PotionEffectType.SPEED));
        KIT_TITLES.put(Kit.HARPOONER, new KitTitle("§3", new String[]{
                "Загарпунщик", "Ловец", "Гроза глубин"}, PotionEffectType.SPEED));
        KIT_TITLES.put(Kit.NANOKIBORG, new KitTitle("§e", new String[]{
                "Прототип", "Кибер-страж", "Сверхразум"}, PotionEffectType.JUMP_BOOST));
        KIT_TITLES.put(Kit.MEDIC, new KitTitle("§a", new String[]{
                "Санитар", "Полевой врач", "Спаситель"}, PotionEffectType.REGENERATION));
        KIT_TITLES.put(Kit.EXORCIST, new KitTitle("§b", new String[]{
                "Послушник света", "Изгоняющий", "Длань небес"}, PotionEffectType.FIRE_RESISTANCE));
        KIT_TITLES.put(Kit.CURSED, new KitTitle("§4", new String[]{
                "Меченый", "Проклятый", "Богоборец"}, PotionEffectType.RESISTANCE));
        KIT_TITLES.put(Kit.DIRECTOR, new KitTitle("§5", new String[]{
                "Сценарист", "Постановщик", "Творец реальности"}, PotionEffectType.ABSORPTION));
        KIT_TITLES.put(Kit.SPECTRE, new KitTitle("§8", new String[]{
                "Тень", "Ночной охотник", "Жнец из тьмы"}, PotionEffectType.SPEED));
        KIT_TITLES.put(Kit.YINYANG, new KitTitle("§7", new String[]{
                "Искатель баланса", "Хранитель гармонии", "Воплощение Дао"}, PotionEffectType.RESISTANCE));
    }

    private KitTitleRegistry() {}

    public static String titleId(Kit kit, int tier) {
        return "KTITLE_" + kit.name() + "_" + tier;
    }

    public static boolean isKitTitle(String id) {
        return id != null && id.startsWith("KTITLE_");
    }

    /** Класс по id титула; null если невалиден. */
    public static Kit kitOf(String id) {
        // The prefix check also rejects null before any substring call.
        if (!isKitTitle(id)) return null;
        String body = id.substring("KTITLE_".length());
        // The last underscore is used so that a kit name containing underscores stays whole. For
        // example, "KTITLE_FIGHTER_2" has body "FIGHTER_2", the split falls at 7, and the result
        // is FIGHTER.
        int lastUnderscore = body.lastIndexOf('_');
        // A body with no underscore, or one that starts with "_", leaves no kit name to parse. The
        // tier suffix itself is not checked here.
        if (lastUnderscore <= 0) return null;
        try {
            return Kit.valueOf(body.substring(0, lastUnderscore));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The prefix is not required. The digits after the last underscore are parsed and clamped, so
     * "…_7" gives 3 and "…_0" gives 1. A missing, non-numeric or int-overflowing suffix falls back
     * to 1.
     */
    public static int tierOf(String id) {
        if (id == null) return 1;
        int lastUnderscore = id.lastIndexOf('_');
        if (lastUnderscore < 0 || lastUnderscore + 1 >= id.length()) return 1;
        try {
            return Math.max(1, Math.min(3, Integer.parseInt(id.substring(lastUnderscore + 1))));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Сырое название титула для уровня (без цветового кода). Пусто — если класс не задан. */
    public static String rawName(Kit kit, int tier) {
        if (kit == null) return "";
        KitTitle kt = KIT_TITLES.get(kit);
        if (kt == null) return "";
        // The tier is clamped before indexing: tier 0 reads names[0], and tier 5 reads names[2].
        int idx = Math.max(1, Math.min(3, tier)) - 1;
        return kt.names()[idx];
    }

    /** Цветной отображаемый титул по его id. */
    public static String display(String id) {
        Kit kit = kitOf(id);
        if (kit == null) return "";
        KitTitle kt = KIT_TITLES.get(kit);
        if (kt == null) return "";
        // The kit's color prefix is prepended to the tier name. For "KTITLE_MINER_3" this is the
        // MINER color followed by its third name.
        return kt.color() + rawName(kit, tierOf(id));
    }

    public static PotionEffectType buff(Kit kit) {
        // The result is null both for a null kit and for a kit with no registered title.
        KitTitle kt = kit == null ? null : KIT_TITLES.get(kit);
        return kt == null ? null : kt.buff();
    }

    /** Множитель КД класс-умений по уровню титула: меньше = короче КД. */
    public static double cooldownFactor(int tier) {
        // The tier is clamped to 1..3 first. At tier 2, a 10-second cooldown scaled by 0.86
        // becomes 8.6 seconds.
        return switch (Math.max(1, Math.min(3, tier))) {
            case 1 -> 0.93;
            case 2 -> 0.86;
            default -> 0.78;
        };
    }

    /** Множитель маны умения по уровню титула: меньше = дешевле. */
    public static double manaFactor(int tier) {
        // Clamped the same way as cooldownFactor. At tier 3, a cost of 20 mana becomes 14.
        return switch (Math.max(1, Math.min(3, tier))) {
            case 1 -> 0.90;
            case 2 -> 0.80;
            default -> 0.70;
        };
    }

    public static String buffName(Kit kit) {
        PotionEffectType effect = buff(kit);
        if (effect == null) return "";
        // PotionEffectType constants are compared by reference, one branch per effect used in the
        // static block.
        if (effect == PotionEffectType.RESISTANCE) return "Сопротивление";
        if (effect == PotionEffectType.SPEED) return "Скорость";
        if (effect == PotionEffectType.JUMP_BOOST) return "Прыгучесть";
        if (effect == PotionEffectType.REGENERATION) return "Регенерация";
        if (effect == PotionEffectType.FIRE_RESISTANCE) return "Огнестойкость";
        if (effect == PotionEffectType.ABSORPTION) return "Защита (доп. сердца)";
        if (effect == PotionEffectType.SLOW_FALLING) return "Медленное падение";
        // An effect without a label falls back to the key part of its namespaced key.
        return effect.getKey().getKey();
    }

    /**
     * Each registered kit yields its tier 1, 2 and 3 ids in enum order, so the 18 entries above
     * give 54 ids. A new list is built on every call.
     */
    public static List<String> allIds() {
        List<String> ids = new ArrayList<>();
        for (Kit k : KIT_TITLES.keySet()) {
            ids.add(titleId(k, 1));
            ids.add(titleId(k, 2));
            ids.add(titleId(k, 3));
        }
        return ids;
    }
}
