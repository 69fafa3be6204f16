/*
 * Keeps each player's nanorobot count in a concurrent map keyed by UUID and mirrors every change
 * to playerData under "nanokiborg.robots". After a change it refreshes the replicate item of an
 * online player who has the NANOKIBORG kit. The constructor starts two repeating scheduler tasks:
 * one grows every tracked count by a percentage and then saves playerData, and the other heals
 * online NANOKIBORG players by an amount scaled from their count. Counts enter the map on join
 * through initializePlayer or at match start through resetPlayerForMatch, and the regen menu's
 * purchases lower them through setRobots.
 */
package me.prinolia.deadcycle.nanorobot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

public class NanorobotManager implements Listener {
    private final DeadCyclePlugin plugin;
    /**
     * Counts per UUID. No method here removes a single entry; only resetAll clears them all.
     * ConcurrentHashMap lets the timer tasks iterate while other code writes, without a
     * ConcurrentModificationException.
     */
    private final Map<UUID, Integer> robots = new ConcurrentHashMap<>();
    /**
     * Handles kept so that shutdown and resetAll can cancel the timers; null means that timer is
     * not running.
     */
    private BukkitTask passiveTask;
    private BukkitTask regenTask;

    public NanorobotManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;

        // Timers start right away, so the manager must be built while the plugin is enabled, since
        // the Bukkit scheduler rejects tasks from a disabled plugin.
        startPassiveReplication();
        startRegenTask();
    }

    public void shutdown() {
        if (passiveTask != null) { passiveTask.cancel(); passiveTask = null; }
        if (regenTask != null) { regenTask.cancel(); regenTask = null; }
    }

    // Полный сброс состояния менеджера в рамках текущей игры
    public void resetAll() {
        // After the clear, counts come back only through join or resetPlayerForMatch. The
        // restarted timers also re-read their interval and rate settings from the config.
        robots.clear();
        if (passiveTask != null) { passiveTask.cancel(); passiveTask = null; }
        if (regenTask != null) { regenTask.cancel(); regenTask = null; }
        startPassiveReplication();
        startRegenTask();
        // Обновим предмет репликации у онлайн-игроков
        refreshAllOnlineItems();
    }

    /**
     * Each player gets its own try, so an error for one player does not stop the refresh for the
     * rest.
     */
    private void refreshAllOnlineItems() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            try {
                if (plugin.kit() != null && plugin.kit().getKit(p.getUniqueId()) == me.prinolia.deadcycle.kit.KitManager.Kit.NANOKIBORG) {
                    plugin.kit().refreshNanokiborgReplicateItem(p);
                }
            } catch (Throwable ignored) {}
        }
    }

    // Полный сброс игрока на начало новой игры (старт из start_robots)
    public void resetPlayerForMatch(UUID uuid) {
        if (uuid == null) return;
        int start = clampNonNegative(plugin.getConfig().getInt("nanokiborg.start_robots", 1));
        // Unlike initializePlayer, this overwrites both memory and storage even when a stored
        // count already exists.
        robots.put(uuid, start);
        try {
            plugin.playerData().setInt(uuid, "nanokiborg.robots", start);
        } catch (Throwable ignored) {}
        refreshItem(uuid);
    }

    public void initializePlayer(UUID uuid) {
        // -1 marks a missing stored value, because any real count is stored as 0 or more. A stored
        // value replaces the in-memory count. With none stored, putIfAbsent keeps a count already
        // in memory and only seeds unknown players with start_robots.
        int stored = plugin.playerData().getInt(uuid, "nanokiborg.robots", -1);
        if (stored >= 0) {
            robots.put(uuid, clampNonNegative(stored));
        } else {
            int start = plugin.getConfig().getInt("nanokiborg.start_robots", 1);
            robots.putIfAbsent(uuid, clampNonNegative(start));
        }
        // Обновить item в хотбаре, если подходящий кит
        refreshItem(uuid);
    }

    @EventHandler
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        try { initializePlayer(e.getPlayer().getUniqueId()); } catch (Throwable ignored) {}
    }

    public int getRobots(UUID uuid) {
        // Unknown players read as 0, never null.
        return robots.getOrDefault(uuid, 0);
    }

    public void setRobots(UUID uuid, int count) {
        int val = clampNonNegative(Math.max(0, count));
        robots.put(uuid, val);
        try { plugin.playerData().setInt(uuid, "nanokiborg.robots", val); } catch (Throwable ignored) {}
        // Обновить item в хотбаре, если подходящий кит
        refreshItem(uuid);
    }

    /**
     * Adds to the count, capped by getMaxRobotsPerPlayer, and returns false when nothing changed:
     * a null UUID, an add of 0 or less, or no room left. Example: current 10 and add 3 give 13,
     * which is stored, and the call returns true.
     */
    public boolean replicateForPlayer(UUID uuid, int add) {
        if (uuid == null || add <= 0) return false;
        int current = robots.getOrDefault(uuid, 0);
        int max = getMaxRobotsPerPlayer();
        int next = Math.min(max, current + add);
        // If current + add wraps past Integer.MAX_VALUE, next comes out negative, this check
        // returns false and the count stays as it was.
        if (next <= current) return false;
        robots.put(uuid, next);
        try { plugin.playerData().setInt(uuid, "nanokiborg.robots", next); } catch (Throwable ignored) {}
        refreshItem(uuid);
        return true;
    }

    public boolean isAtMax(UUID uuid) {
        // A null UUID counts as full, so callers treat it as unable to grow.
        if (uuid == null) return true;
        return robots.getOrDefault(uuid, 0) >= getMaxRobotsPerPlayer();
    }

    /**
     * With this value isAtMax holds only once a count reaches Integer.MAX_VALUE.
     */
    public int getMaxRobotsPerPlayer() {
        // Лимита нет
        return Integer.MAX_VALUE;
    }

    private int clampNonNegative(int value) {
        return Math.max(0, value); // без верхнего лимита
    }

    private void refreshItem(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        // Offline players get no item update, but their count is still changed and stored.
        if (player == null || !player.isOnline()) return;
        if (plugin.kit() == null) return;
        if (plugin.kit().getKit(uuid) != me.prinolia.deadcycle.kit.KitManager.Kit.NANOKIBORG) return;
        plugin.kit().refreshNanokiborgReplicateItem(player);
    }

    private void startPassiveReplication() {
        // The interval is at least 20 ticks, which is one second at the normal 20 ticks per
        // second.
        int intervalTicks = Math.max(20, plugin.getConfig().getInt("nanokiborg.passive_interval_ticks", 200)); // default 10s
        double growthRate = plugin.getConfig().getDouble("nanokiborg.passive_growth_rate", 0.01); // 1% per interval
        int minInc = plugin.getConfig().getInt("nanokiborg.passive_min_increment", 1);
        passiveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Offline players stay in the map, so their counts keep growing as well; refreshItem
            // skips them.
            for (UUID uuid : robots.keySet()) {
                int cur = robots.getOrDefault(uuid, 0);
                // Growth is ceil(cur * rate) but never below minInc. Example with rate 0.01 and
                // minInc 1: 250 robots give ceil(2.5) = 3, and 0 robots give 1. If minInc is 0 or
                // less and the percentage rounds to 0, the player is skipped.
                int add = Math.max(minInc, (int) Math.ceil(cur * growthRate));
                if (add > 0) {
                    replicateForPlayer(uuid, add);
                }
            }
            // авто-сейв
            try { plugin.playerData().save(); } catch (Throwable ignored) {}
        }, intervalTicks, intervalTicks);
    }

    private void startRegenTask() {
        int intervalTicks = Math.max(20, plugin.getConfig().getInt("nanokiborg.regen_interval_ticks", 40)); // default 2s
        regenTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    try {
                        if (plugin.kit() == null) continue;
                        if (plugin.kit().getKit(p.getUniqueId()) != me.prinolia.deadcycle.kit.KitManager.Kit.NANOKIBORG) continue;
                        int robots = getRobots(p.getUniqueId());
                        if (robots <= 0) continue;
                        // Лечение растёт с числом нанороботов, не больше 4 HP за тик задачи
                        double heal = Math.min(4.0, robots * 0.0002);
                        // Example: 5000 robots heal 1.0 HP per run, and 20000 or more reach the
                        // 4.0 cap.
                        if (heal <= 0) continue;
                        // Falls back to 20 HP when the player has no max-health attribute.
                        double max = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH) != null ? p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue() : 20.0;
                        // The 0.01 margin skips players who are at full health or within a hair of
                        // it.
                        if (p.getHealth() < max - 0.01) {
                            // Clamped to max so that a heal never overshoots.
                            p.setHealth(Math.min(max, p.getHealth() + heal));
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }, intervalTicks, intervalTicks);
    }
}
