/*
 * Checks that a kill count crossing an achievement threshold grants the achievement and its
 * crystal reward once, and that the achievements menu then lists it.
 */
package me.prinolia.deadcycle.achievement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.prinolia.deadcycle.ServerHarness;

import org.junit.jupiter.api.Test;

class AchievementFlowTest extends ServerHarness {

    /**
     * Spawns a zombie at 3 64 3 and reads its entity id from the printed spawn line, so the next
     * hit can name it.
     */
    private static String zombie() {
        Matcher m = Pattern.compile("spawned zombie #(\\d+)").matcher(run("spawn zombie 3 64 3"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void aReachedCountGrantsTheAchievementOnceAndTheMenuShowsIt() {
        run("Ach join");
        UUID id = server.getPlayerExact("Ach").getUniqueId();
        // Locked on the server, as call does, so the stat change does not race the server thread.
        synchronized (server) {
            plugin.profiles().addStat(id, "KILL_ZOMBIE", 99);
        }
        // The first kill takes the count from 99 to 100 and grants the first tier; the second, at
        // 101, grants nothing new, and the balance stays at 100 crystals.
        String first = run("Ach hit " + zombie() + " 50");
        String second = run("Ach hit " + zombie() + " 50", "Ach /achievements");
        assertTrue(first.contains("[Ach] §6★ Достижение: §fИстребитель I\n[Ach] §7Награда: §b+100 кристаллов"), first);
        assertFalse(second.contains("★ Достижение"), second);
        assertTrue(second.contains("[Ach menu] §6Достижения\n"), second);
        assertTrue(second.contains("10: LIME_DYE x1 \"§aИстребитель I\""), second);
        assertEquals(100, plugin.profiles().getCrystals(id));
    }
}
