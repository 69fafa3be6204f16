/*
 * Runs one full day-night cycle with one-second days and two-second nights, and checks the night
 * quests of the MINER chain. Ben is hit during the night while Ada is not. Both then get credit
 * for surviving the night, and only Ada gets credit for a flawless one.
 */
package me.prinolia.deadcycle.phase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.quest.QuestManager;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PhaseManagerTest extends ServerHarness {

    @Test
    void aNightGivesSurvivalToAllAndFlawlessOnlyToTheUnhurt() {
        plugin.getConfig().set("phase.day_seconds", 1);
        plugin.getConfig().set("phase.night_seconds", 2);
        run("world hall", "world field", "/dc world set hall wait", "/dc world set field game",
                "Ada join", "Ben join", "Ada move 0 64 0 hall", "Ben move 0 64 0 hall");
        for (String name : new String[] {"Ada", "Ben"}) plugin.kit().setKit(server.getPlayerExact(name), KitManager.Kit.MINER);
        // At 20 ticks a second the day ends after 20 ticks, so tick 30 falls inside the first
        // night; the field world's time must then be at least 13000.
        String night = run("Ada /start", "tick 30");
        long nightTime = server.getWorld("field").getTime();
        // The night lasts 40 ticks, ending near tick 60. The 35 extra ticks, reaching 65, carry
        // the phase over into day 2.
        String day = run("Ada hit Ben 2", "tick 35");
        assertTrue(night.contains("[Ada] §c☾ Наступает ночь 1."), night);
        assertTrue(nightTime >= 13000, "time " + nightTime);
        assertTrue(day.contains("[Ben] §e☀ Ночь пережита! День 2."), day);
        assertEquals(PhaseManager.Phase.DAY, plugin.phase().getPhase());
        assertEquals(1, progress("Ada", QuestManager.QuestType.SURVIVE_NIGHTS));
        assertEquals(1, progress("Ben", QuestManager.QuestType.SURVIVE_NIGHTS));
        assertEquals(1, progress("Ada", QuestManager.QuestType.FLAWLESS_NIGHT));
        assertEquals(0, progress("Ben", QuestManager.QuestType.FLAWLESS_NIGHT));
    }

    /** Progress of the player's MINER chain quest of that type. */
    private static int progress(String name, QuestManager.QuestType type) {
        Player p = server.getPlayerExact(name);
        UUID id = p.getUniqueId();
        for (QuestManager.QuestDef q : plugin.quests().chainQuestsForKit(KitManager.Kit.MINER)) {
            if (q.type() == type) return plugin.quests().progressOf(id, q);
        }
        return -1;
    }
}
