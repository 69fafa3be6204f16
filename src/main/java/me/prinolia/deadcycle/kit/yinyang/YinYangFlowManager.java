/*
 * Keeps per-player yin-yang state in static concurrent maps keyed by UUID: the current polarity,
 * two energy pools clamped to 0–100, and a fusion expiry time. A missing entry means the default:
 * YIN polarity, zero energy, and no fusion. Energy is added with a cap and spent either
 * all-or-nothing or, for fusion, by clamping at zero. Fusion state is read lazily, and an expired
 * deadline is removed on the next activity check. The state is held only in memory and is dropped
 * per player by clear or for everyone by clearAll.
 */
package me.prinolia.deadcycle.kit.yinyang;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime-энергетическая модель Инь-Яна.
 */
public final class YinYangFlowManager {
    enum Polarity { YIN, YANG }

    private static final int MAX_ENERGY = 100;

    /**
     * The maps are static and shared by every caller. Concurrent maps make single reads and writes
     * thread-safe, but a read followed by a put, as in add and consume, is not atomic.
     */
    private static final Map<UUID, Polarity> POLARITY = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> YIN_ENERGY = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> YANG_ENERGY = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> FUSION_UNTIL_MS = new ConcurrentHashMap<>();

    private YinYangFlowManager() {}

    static Polarity getPolarity(UUID playerId) {
        return POLARITY.getOrDefault(playerId, Polarity.YIN);
    }

    /**
     * A player with no entry counts as YIN, so the first toggle switches to YANG.
     */
    static Polarity toggle(UUID playerId) {
        Polarity next = getPolarity(playerId) == Polarity.YIN ? Polarity.YANG : Polarity.YIN;
        POLARITY.put(playerId, next);
        return next;
    }

    /**
     * A negative amount is treated as 0, and the result is capped, so 90 plus 25 stores 100.
     */
    static void addYin(UUID playerId, int amount) {
        YIN_ENERGY.put(playerId, clamp(getYin(playerId) + Math.max(0, amount)));
    }

    static void addYang(UUID playerId, int amount) {
        YANG_ENERGY.put(playerId, clamp(getYang(playerId) + Math.max(0, amount)));
    }

    static int getYin(UUID playerId) {
        return clamp(YIN_ENERGY.getOrDefault(playerId, 0));
    }

    static int getYang(UUID playerId) {
        return clamp(YANG_ENERGY.getOrDefault(playerId, 0));
    }

    /**
     * Spends all or nothing. With 20 stored, asking for 30 returns false and leaves 20. Asking for
     * 0 or a negative amount always succeeds without changing anything.
     */
    static boolean consumeYin(UUID playerId, int amount) {
        int need = Math.max(0, amount);
        int current = getYin(playerId);
        if (current < need) return false;
        YIN_ENERGY.put(playerId, clamp(current - need));
        return true;
    }

    static boolean consumeYang(UUID playerId, int amount) {
        int need = Math.max(0, amount);
        int current = getYang(playerId);
        if (current < need) return false;
        YANG_ENERGY.put(playerId, clamp(current - need));
        return true;
    }

    /**
     * The requirement is at least 1 from each pool, so a request of 0 still needs one point of
     * both Yin and Yang.
     */
    static boolean canFusion(UUID playerId, int requiredEach) {
        int need = Math.max(1, requiredEach);
        return getYin(playerId) >= need && getYang(playerId) >= need;
    }

    /**
     * Does not check balances. Each pool is clamped at zero, so spending 30 from a pool holding 10
     * leaves 0.
     */
    static void spendForFusion(UUID playerId, int spendEach) {
        int spend = Math.max(0, spendEach);
        YIN_ENERGY.put(playerId, clamp(getYin(playerId) - spend));
        YANG_ENERGY.put(playerId, clamp(getYang(playerId) - spend));
    }

    /**
     * Any deadline at or before now counts as inactive, and its entry is removed at the same time.
     */
    static boolean isFusionActive(UUID playerId) {
        long until = FUSION_UNTIL_MS.getOrDefault(playerId, 0L);
        if (until <= System.currentTimeMillis()) {
            FUSION_UNTIL_MS.remove(playerId);
            return false;
        }
        return true;
    }

    /**
     * The duration is at least 250 ms. A new activation replaces any existing deadline and does
     * not add to it.
     */
    static void activateFusion(UUID playerId, long durationMs) {
        long until = System.currentTimeMillis() + Math.max(250L, durationMs);
        FUSION_UNTIL_MS.put(playerId, until);
    }

    /**
     * Returns 0 when no fusion is set or the deadline has passed. Unlike isFusionActive, it does
     * not remove the entry.
     */
    static long fusionRemainingMs(UUID playerId) {
        long until = FUSION_UNTIL_MS.getOrDefault(playerId, 0L);
        return Math.max(0L, until - System.currentTimeMillis());
    }

    static String buildHud(UUID playerId) {
        String mode = switch (getPolarity(playerId)) {
            case YIN -> "§8Инь";
            case YANG -> "§fЯн";
        };
        // Because this goes through isFusionActive, building the HUD also removes an expired
        // fusion entry.
        String fusion = isFusionActive(playerId) ? " §7| §7Серый: §aАКТИВЕН" : "";
        return "§7[" + mode + "§7] §8Инь: §8" + getYin(playerId) + " §8| §fЯн: §f" + getYang(playerId) + fusion;
    }

    static void clear(UUID playerId) {
        POLARITY.remove(playerId);
        YIN_ENERGY.remove(playerId);
        YANG_ENERGY.remove(playerId);
        FUSION_UNTIL_MS.remove(playerId);
    }

    public static void clearAll() {
        POLARITY.clear();
        YIN_ENERGY.clear();
        YANG_ENERGY.clear();
        FUSION_UNTIL_MS.clear();
    }

    /**
     * Keeps every stored and returned energy value within 0 to MAX_ENERGY.
     */
    private static int clamp(int value) {
        if (value < 0) return 0;
        return Math.min(MAX_ENERGY, value);
    }
}
