/*
 * Runs a day/night clock for one match on a once-a-second scheduler task. Each tick counts down
 * the current phase, switches DAY to NIGHT or NIGHT back to DAY with the next day number, and
 * pushes world time and a phase snapshot into the match context. Ticks do nothing until start sets
 * a match. Stop cancels the task and clears the match, and start calls stop first so two timers
 * never run. Ending a night credits survive and flawless-night quest progress to players in the
 * match world, then clears the night damage records.
 */
package me.prinolia.deadcycle.phase;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.quest.QuestManager;
import me.prinolia.deadcycle.system.MatchWorldContext;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Цикл день/ночь идущего матча. Длины фаз — phase.day_seconds и phase.night_seconds;
 * время игрового мира идёт вместе с фазой (день 0..13000, ночь 13000..24000), дни считаются с 1.
 */
public class PhaseManager {

    public enum Phase { DAY, NIGHT }

    /**
     * Day maps onto world time 0..13000 and night onto 13000..24000.
     */
    private static final long NIGHT_START_TIME = 13000L;

    private final DeadCyclePlugin plugin;
    private Phase phase = Phase.DAY;
    private int day = 1;
    private int secondsLeft;
    private MatchWorldContext match;
    private BukkitTask task;

    public PhaseManager(DeadCyclePlugin plugin) {
        this.plugin = plugin;
    }

    public Phase getPhase() {
        return phase;
    }

    /** Запуск цикла для матча: день 1, фаза DAY. */
    public void start(MatchWorldContext match) {
        stop();
        this.match = match;
        day = 1;
        phase = Phase.DAY;
        secondsLeft = phaseLength(Phase.DAY);
        World w = world();
        // The vanilla daylight cycle is switched off so that only syncWorld moves the clock.
        if (w != null) w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        syncWorld();
        broadcast("§e☀ День " + day + ". Готовь базу к ночи!");
        // The first tick comes after 20 server ticks, then every 20 ticks; each call is one second
        // of the phase.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickSecond, 20L, 20L);
    }

    /** Остановка цикла (сброс матча). */
    public void stop() {
        if (task != null) { task.cancel(); task = null; }
        phase = Phase.DAY;
        match = null;
        plugin.quests().clearNightDamage();
    }

    /** Ночь заканчивается сейчас же (награды как за пережитую ночь). */
    public void endNightEarly() {
        if (match == null || phase != Phase.NIGHT) return;
        endNight();
    }

    private void tickSecond() {
        if (match == null) return;
        secondsLeft--;
        // With a 600-second day the flip to night happens on the 600th tick.
        if (secondsLeft <= 0) {
            if (phase == Phase.DAY) startNight(); else endNight();
            return;
        }
        syncWorld();
    }

    private void startNight() {
        phase = Phase.NIGHT;
        secondsLeft = phaseLength(Phase.NIGHT);
        syncWorld();
        broadcast("§c☾ Наступает ночь " + day + ". Защищай базу!");
        plugin.bossDuel().onNightfall(day);
        plugin.miniBoss().onNightfall(day);
    }

    private void endNight() {
        World w = world();
        if (w != null) {
            QuestManager quests = plugin.quests();
            for (Player p : w.getPlayers()) {
                if (!p.isOnline()) continue;
                quests.progress(p, QuestManager.QuestType.SURVIVE_NIGHTS, 1);
                // This must run before clearNightDamage below, which wipes what it checks.
                if (!quests.wasDamagedTonight(p.getUniqueId())) {
                    quests.progress(p, QuestManager.QuestType.FLAWLESS_NIGHT, 1);
                }
            }
        }
        plugin.quests().clearNightDamage();
        // The day number only grows at night's end, so night N is followed by day N+1.
        day++;
        phase = Phase.DAY;
        secondsLeft = phaseLength(Phase.DAY);
        syncWorld();
        broadcast("§e☀ Ночь пережита! День " + day + ".");
        plugin.miniBoss().onDaybreak();
    }

    private int phaseLength(Phase ph) {
        // Math.max(1, ...) stops a zero or negative config value from giving a zero length, which
        // syncWorld divides by.
        return Math.max(1, ph == Phase.DAY
                ? plugin.getConfig().getInt("phase.day_seconds", 600)
                : plugin.getConfig().getInt("phase.night_seconds", 300));
    }

    private World world() {
        return match == null ? null : Bukkit.getWorld(match.getWorldName());
    }

    /** Время мира по доле прошедшей фазы и снимок фазы в контексте матча. */
    private void syncWorld() {
        if (match == null) return;
        match.setPhaseSnapshot(phase.name(), day, secondsLeft);
        match.setSiegeRunning(phase == Phase.NIGHT);
        World w = world();
        if (w == null) return;
        int len = phaseLength(phase);
        // Math.min keeps passed from going negative. For example, a 600 s day with 450 s left
        // gives passed 0.25 and time 3250. A 300 s night with 150 s left gives passed 0.5 and time
        // 13000 + 5500 = 18500.
        double passed = 1.0 - Math.min(len, secondsLeft) / (double) len;
        long time = phase == Phase.DAY
                ? (long) (NIGHT_START_TIME * passed)
                : NIGHT_START_TIME + (long) ((24000L - NIGHT_START_TIME) * passed);
        w.setTime(time);
    }

    private void broadcast(String message) {
        World w = world();
        if (w == null) return;
        for (Player p : w.getPlayers()) p.sendMessage(message);
    }
}
