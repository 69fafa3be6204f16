/*
 * Tests of the quest system. The quests menu shows dailies, chain quests, the kit grid and one
 * kit's quests. A kill that reaches two targets pays each reward once. A broken block counts
 * toward three mining counters. The kill test sets stored progress one below each target, then
 * kills a zombie spawned through a harness command whose id is read back from its output.
 */
package me.prinolia.deadcycle.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class QuestFlowTest extends ServerHarness {

    static String spawnZombie() {
        // The spawn command prints "spawned zombie #" and the entity id; the digits are returned
        // for use in hit commands.
        Matcher m = Pattern.compile("spawned zombie #(\\d+)").matcher(run("spawn zombie 3 64 3"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void questsMenuShowsDailiesChainsTheKitGridAndOneKitsQuests() {
        String out = run("Qia join", "Qia /quests", "Qia click 49", "Qia click 11");
        assertTrue(out.contains("[Qia menu] §3Квесты\n"), out);
        assertTrue(out.contains("10: ROTTEN_FLESH x1 \"§fУбей 100 зомби\""), out);
        assertTrue(out.contains("28: CLOCK x1 \"§fВетеран: переживи 10 ночей\""), out);
        assertTrue(out.contains("[Qia menu] §3Квесты — Киты"), out);
        assertTrue(out.contains("[Qia menu] §3Квесты — Шахтёр\n"), out);
        assertTrue(out.contains("\"§fШахтёр II: добудь 600 блоков\""), out);
    }

    @Test
    void theKillThatReachesATargetPaysKitExpKeysAndCrystalsOnce() {
        run("Qib join");
        Player p = server.getPlayerExact("Qib");
        UUID id = p.getUniqueId();
        synchronized (server) {
            plugin.kit().setKit(p, KitManager.Kit.MINER);
            plugin.quests().ensureDailyFresh(id);
            // 99 of 100 daily kills and 399 of 400 for the Miner III quest, so one kill finishes
            // both.
            plugin.profiles().setDailyProgress(id, "daily_kills", 99);
            plugin.profiles().setQuestProgress(id, "kit_MINER_master", 399);
        }
        String z = spawnZombie();
        // Four hits with the iron sword bring the zombie to 0 health, as the "dead" line shows.
        String out = run("Qib give IRON_SWORD", "Qib hit " + z, "Qib hit " + z, "Qib hit " + z, "Qib hit " + z);
        assertTrue(out.contains("hp=0.0/20.0 dead"), out);
        assertTrue(out.contains("[Qib] §6✔ Квест выполнен: §fШахтёр III: убей 400 врагов этим китом\n"
                + "[Qib] §7Награда: §a+220 опыта кита §e+1 ключ §b+120 кристаллов"), out);
        assertTrue(out.contains("[Qib] §6✔ Квест выполнен: §fУбей 100 зомби\n"
                + "[Qib] §7Награда: §e+1 ключ §b+80 кристаллов"), out);
        // Keys are 1 from each quest, 2 in all, and crystals are 120 plus 80, 200 in all. The 220
        // kit experience raises MINER to level 2.
        assertEquals(2, plugin.profiles().getKeys(id, "common"));
        assertEquals(200, plugin.profiles().getCrystals(id));
        assertEquals(2, plugin.progress().getKitLevel(id, KitManager.Kit.MINER));

        // A second kill must not complete either quest again, so crystals stay at 200.
        String again = run("Qib hit " + spawnZombie() + " 50");
        assertFalse(again.contains("Квест выполнен"), again);
        assertEquals(200, plugin.profiles().getCrystals(id));
    }

    @Test
    void aBrokenBlockCountsAsMined() {
        // One broken block adds 1 to the daily mine count, the excavator quest and the MINE_BLOCKS
        // stat.
        run("Qic join", "Qic break 6 63 6");
        UUID id = server.getPlayerExact("Qic").getUniqueId();
        assertEquals(1, plugin.profiles().getDailyProgress(id, "daily_mine"));
        assertEquals(1, plugin.profiles().getQuestProgress(id, "excavator"));
        assertEquals(1, plugin.profiles().getStat(id, "MINE_BLOCKS"));
    }
}
