/*
 * Holds the fixed title ids with their ready-made display strings and routes any "KTITLE_" id to
 * KitTitleRegistry. Callers can therefore treat both kinds of title through a single
 * exists/display pair.
 */
package me.prinolia.deadcycle.cosmetic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Титулы. id → отображаемая строка. */
public final class TitleRegistry {

    private static final Map<String, String> TITLES = new LinkedHashMap<>();

    static {
        TITLES.put("TITLE_SURVIVOR", "§7[Выживший]");
        TITLES.put("TITLE_RAIDER", "§c[Рейдер]");
        TITLES.put("TITLE_HUNTER", "§a[Охотник]");
        TITLES.put("TITLE_MINER", "§e[Шахтёр]");
        TITLES.put("TITLE_VETERAN", "§9[Ветеран]");
        TITLES.put("TITLE_CHAMPION", "§d[Чемпион]");
        TITLES.put("TITLE_NIGHTMARE", "§5[Кошмар]");
        TITLES.put("TITLE_LEGEND", "§6[Легенда]");
    }

    private TitleRegistry() {}

    public static boolean exists(String id) {
        if (id == null) return false;
        // Any "KTITLE_"-prefixed id counts as existing, even one kitOf cannot parse; display then
        // returns "" for it.
        return TITLES.containsKey(id) || KitTitleRegistry.isKitTitle(id);
    }

    public static String display(String id) {
        if (id == null) return "";
        if (KitTitleRegistry.isKitTitle(id)) return KitTitleRegistry.display(id);
        return TITLES.getOrDefault(id, "");
    }

    /**
     * Only the fixed titles are listed here; kit title ids come from KitTitleRegistry.allIds.
     */
    public static List<String> allIds() { return new ArrayList<>(TITLES.keySet()); }
}
