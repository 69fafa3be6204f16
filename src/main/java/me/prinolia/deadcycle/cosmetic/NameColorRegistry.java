/*
 * Maps nickname-color ids to a color code and a display name, kept in a LinkedHashMap so listings
 * keep the insertion order. Unknown or null ids give "" from code, so nothing is prefixed. name
 * instead returns the id itself, or null for null.
 */
package me.prinolia.deadcycle.cosmetic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Цвета ников. id → (цветовой код Minecraft, русское название). */
public final class NameColorRegistry {

    public record ColorDef(String code, String name) {}

    private static final Map<String, ColorDef> COLORS = new LinkedHashMap<>();

    static {
        COLORS.put("COLOR_RED", new ColorDef("§c", "Красный"));
        COLORS.put("COLOR_GOLD", new ColorDef("§6", "Золотой"));
        COLORS.put("COLOR_YELLOW", new ColorDef("§e", "Жёлтый"));
        COLORS.put("COLOR_GREEN", new ColorDef("§a", "Зелёный"));
        COLORS.put("COLOR_AQUA", new ColorDef("§b", "Бирюзовый"));
        COLORS.put("COLOR_BLUE", new ColorDef("§9", "Синий"));
        COLORS.put("COLOR_PURPLE", new ColorDef("§5", "Фиолетовый"));
        COLORS.put("COLOR_PINK", new ColorDef("§d", "Розовый"));
    }

    private NameColorRegistry() {}

    public static boolean exists(String id) { return id != null && COLORS.containsKey(id); }

    public static String code(String id) {
        ColorDef c = id == null ? null : COLORS.get(id);
        return c == null ? "" : c.code();
    }

    public static String name(String id) {
        ColorDef c = id == null ? null : COLORS.get(id);
        // The raw id is returned when there is no entry, so callers still have text to show.
        return c == null ? id : c.name();
    }

    /**
     * A copy is returned in insertion order, so changing it leaves the registry unaffected.
     */
    public static List<String> allIds() { return new ArrayList<>(COLORS.keySet()); }
}
