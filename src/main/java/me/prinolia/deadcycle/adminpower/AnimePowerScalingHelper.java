/*
 * Static formulas for leveled powers: mana cost and cooldown shrink linearly with level down to a
 * floor, with a gentler slope and a higher floor for domain powers; XP needed per level grows
 * linearly, and levels are clamped into 1..maxLevel.
 */
package me.prinolia.deadcycle.adminpower;

final class AnimePowerScalingHelper {

    private AnimePowerScalingHelper() {}

    static int getManaCost(final int baseManaCost, final boolean domain, final int level) {
        // Нулевая или отрицательная базовая стоимость: мана не тратится.
        if (baseManaCost <= 0) {
            return 0;
        }
        // Example: a non-domain power at level 11 gives 1 - 10*0.023 = 0.77, so a base cost of 100
        // becomes 77; the 0.58 floor takes over from level 20 on.
        final double scale = domain
                ? Math.max(0.72, 1.0 - (level - 1) * 0.018)
                : Math.max(0.58, 1.0 - (level - 1) * 0.023);
        return Math.max(1, (int) Math.round(baseManaCost * scale));
    }

    static long getCooldownMs(final long baseCooldownMs, final boolean domain, final int level) {
        final double scale = domain
                ? Math.max(0.70, 1.0 - (level - 1) * 0.013)
                : Math.max(0.50, 1.0 - (level - 1) * 0.024);
        return Math.max(600L, Math.round(baseCooldownMs * scale));
    }

    static int calcNeed(final int level, final int levelXpBase, final int levelXpAdd) {
        final int lvl = Math.max(1, level);
        return levelXpBase + (lvl - 1) * levelXpAdd;
    }

    static int clampLevel(final int value, final int maxLevel) {
        return Math.max(1, Math.min(maxLevel, value));
    }
}
