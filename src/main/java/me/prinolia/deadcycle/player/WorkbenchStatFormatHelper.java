/*
 * Turns workbench skill stat keys and numbers into display text. Stats are sorted by matching
 * words inside the key. Keys get Russian labels, with a capitalised fallback. Units and percent
 * scaling are chosen from the key's suffix. Every value goes through formatNumber, which drops the
 * decimals from whole numbers.
 */
package me.prinolia.deadcycle.player;

import java.util.Locale;

/**
 * Helpers for formatting workbench stat names and values.
 */
final class WorkbenchStatFormatHelper {
    private WorkbenchStatFormatHelper() {
    }

    /**
     * Returns the trailing numeric tier level from keys ending in "_level"
     * (e.g. "third_level2" -> 2), or -1 if there is no such suffix.
     */
    static int extractThresholdLevel(String key) {
        // Null or blank keys have no level.
        if (key == null || key.isBlank()) {
            return -1;
        }
        int idx = key.lastIndexOf("_level");
        // This rejects a key that starts with "_level" (idx 0), a key without it (-1), and a key
        // with nothing after it.
        if (idx <= 0 || idx + "_level".length() >= key.length()) {
            return -1;
        }
        // For "third_level2", idx is 5 and the tail is "2".
        String tail = key.substring(idx + "_level".length());
        for (int i = 0; i < tail.length(); i++) {
            if (!Character.isDigit(tail.charAt(i))) {
                return -1;
            }
        }
        // The digit check rules out signs, but a tail too long for an int still throws, and that
        // case is mapped to -1.
        try {
            return Integer.parseInt(tail);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Display order for skill stats: cooldown first, then damage/heal, area, duration, power; everything else last. */
    static int statPriority(String key) {
        // The first matching group wins, so "damage_multiplier" gets 1, not 4, and "stun_ticks"
        // gets 3.
        if (key == null || key.isBlank()) {
            return 5;
        }
        if (key.contains("cooldown")) {
            return 0;
        }
        if (key.contains("damage") || key.contains("heal")) {
            return 1;
        }
        if (key.contains("radius") || key.contains("range") || key.contains("distance")) {
            return 2;
        }
        if (key.contains("duration") || key.contains("seconds") || key.contains("ticks")) {
            return 3;
        }
        if (key.contains("power") || key.contains("multiplier") || key.contains("amplifier")) {
            return 4;
        }
        return 5;
    }

    /** Human-readable Russian label for a stat key, in a "Label:" form. */
    static String readableStatName(String raw) {
        // A null raw throws from the switch, and an empty raw throws at charAt(0) in the default
        // branch. Callers must pass a non-empty key.
        return switch (raw) {
            case "damage", "strike_damage", "impact_damage", "damage_per_tick" -> "Урон:";
            case "heal" -> "Лечение:";
            case "health_threshold" -> "Порог здоровья:";
            case "damage_multiplier" -> "Множитель урона:";
            case "boss_damage_multiplier" -> "Урон по боссу:";
            case "duration_seconds", "focus_seconds", "shield_seconds", "speed_seconds",
                    "damage_bonus_seconds", "weaken_seconds", "post_slow_seconds",
                    "post_weakness_seconds" -> "Длительность:";
            case "slow_seconds" -> "Замедление:";
            case "weakness_seconds", "weakness_duration_seconds" -> "Слабость:";
            case "stun_seconds", "stun_ticks" -> "Оглушение:";
            case "fire_ticks" -> "Поджог:";
            case "radius", "shock_radius", "zone_radius", "ritual_radius", "crowd_radius" -> "Радиус:";
            case "hit_radius" -> "Радиус попадания:";
            case "distance", "switch_distance" -> "Дальность:";
            case "range" -> "Дистанция:";
            case "knockback_power" -> "Отбрасывание:";
            case "smite_level" -> "Smite:";
            case "counter_damage" -> "Контрурон:";
            case "target_pull_power" -> "Сила подтяжки цели:";
            case "self_pull_power" -> "Сила подтяжки себя:";
            case "execute_bonus_multiplier" -> "Бонус казни:";
            case "min_hits_for_roar_refund" -> "Попаданий для отката рёва:";
            case "roar_refund_ms" -> "Возврат КД рёва:";
            case "arm_window_seconds" -> "Окно активации:";
            case "zone_duration_ticks" -> "Длительность зоны:";
            default -> {
                // Only the first character is upper-cased and underscores become spaces, e.g.
                // "crit_chance" -> "Crit chance:".
                String beautified = Character.toUpperCase(raw.charAt(0)) + raw.substring(1).replace('_', ' ');
                yield beautified + ":";
            }
        };
    }

    /**
     * Formats an absolute stat value, choosing the unit from the key suffix.
     */
    static String formatAbsoluteStatValue(String key, double value) {
        // The suffix checks run in order and the first match decides the unit, e.g.
        // "roar_refund_ms" 1500 -> "1.50с".
        if (key.endsWith("_ms")) {
            return formatNumber(value / 1000.0) + "с";
        }
        if (key.endsWith("_amplifier")) {
            // The value is shown one higher and never below 1, e.g. 0 -> "ур. 1" and 2 -> "ур. 3".
            int level = Math.max(1, (int) Math.rint(value) + 1);
            return "ур. " + level;
        }
        if (key.endsWith("_ticks")) {
            return formatNumber(value) + " тиков";
        }
        if (key.endsWith("_seconds")) {
            return formatNumber(value) + "с";
        }
        // Only fractions in (0, 1] are treated as percentages, e.g. "health_threshold" 0.3 ->
        // "30%". A threshold of 5 falls through and prints as "5".
        if (key.contains("threshold") && value > 0.0D && value <= 1.0D) {
            return formatNumber(value * 100.0D) + "%";
        }
        // Multipliers are scaled to percent, e.g. 1.5 -> "150%".
        if (key.endsWith("_multiplier") || key.endsWith("_percent")) {
            return formatNumber(value * 100.0D) + "%";
        }
        return formatNumber(value);
    }

    /**
     * Formats a per-level delta, with an explicit "+" sign for non-negative values.
     */
    static String formatPerLevelDelta(String key, double value) {
        // Zero also gets "+", giving "+0". Negative values get their "-" from formatNumber, e.g.
        // "_ms" -250 -> "-0.25с".
        String sign = value >= 0.0D ? "+" : "";
        if (key.endsWith("_ms")) {
            return sign + formatNumber(value / 1000.0) + "с";
        }
        // Unlike the absolute formatter, this one has no amplifier or threshold branch, so those
        // keys print as plain signed numbers.
        if (key.endsWith("_ticks")) {
            return sign + formatNumber(value) + " тиков";
        }
        if (key.endsWith("_seconds")) {
            return sign + formatNumber(value) + "с";
        }
        if (key.endsWith("_multiplier") || key.endsWith("_percent")) {
            return sign + formatNumber(value * 100.0D) + "%";
        }
        return sign + formatNumber(value);
    }

    /** Whole numbers lose their trailing ".0", everything else is shown with 2 decimals. */
    static String formatNumber(double value) {
        // Values within 0.0001 of a whole number print as integers, e.g. 2.00003 -> "2", while 2.5
        // -> "2.50".
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return Integer.toString((int) Math.rint(value));
        }
        // Locale.ROOT keeps the decimal separator as a dot whatever the server locale is.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
