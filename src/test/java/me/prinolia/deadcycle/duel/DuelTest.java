/*
 * Tests the /duels flow from start to finish: challenge, deny, accept, kit choice, countdown,
 * fight and return to the lobby. The test also covers the refusal messages for bad challenges. The
 * main test records Ann's lobby state (dirt, level 7, MINER kit, FIGHTER level 2), then checks
 * that each of these is back after the duel. Ben quits before the end, so his restore runs on his
 * next join.
 */
package me.prinolia.deadcycle.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.junit.jupiter.api.Test;

class DuelTest extends ServerHarness {

    @Test
    void challengeDenyAcceptFightAndReturnToTheLobby() {
        // "world arena" creates a world, and the two /dc commands map world as the lobby and arena
        // as the duel world. Ann's 5 dirt and level 7 are the lobby state that must survive the
        // duel.
        run("world arena", "/dc world set world lobby", "/dc world set arena duel", "Ann join", "Ben join",
                "Ann give DIRT 5", "Ann xp 7");
        UUID ann = server.getPlayerExact("Ann").getUniqueId();
        UUID ben = server.getPlayerExact("Ben").getUniqueId();
        synchronized (server) {
            // A 1-second end hold keeps the pause after the kill short enough for "tick 25" to
            // pass it.
            plugin.getConfig().set("duel.end_hold_seconds", 1);
            plugin.kit().setKit(server.getPlayerExact("Ann"), Kit.MINER);
            // During the duel FIGHTER is raised to its maximum level, as checked below, and
            // afterwards it must fall back to this 2.
            plugin.progress().setKitLevel(ann, Kit.FIGHTER, 2);
        }
        String denied = run("Ann /duels Ben", "Ben /duels deny");
        assertTrue(denied.contains("[Ben] §a/duels accept §7— принять, §c/duels deny §7— отказаться"), denied);
        assertTrue(denied.contains("[Ben] §7Вызов отклонён.") && denied.contains("[Ann] §cBen отклонил дуэль."), denied);

        // After accept, both players stand in arena at mirrored x positions (-7.5 and 8.5) with
        // the kit-choice menu open. Ann's click on slot 10 picks Боец, the FIGHTER kit.
        String start = run("Ann /duels Ben", "Ben /duels accept", "Ann state", "Ben state", "Ann click 10", "Ben click 13");
        assertTrue(start.contains("[Ann state] world=arena loc=-7.50 64.00") && start.contains("[Ben state] world=arena loc=8.50 64.00"), start);
        assertTrue(start.contains("[Ann menu] §4Дуэль: выбор кита") && start.contains("[Ben menu] §4Дуэль: выбор кита"), start);
        assertTrue(start.contains("[Ann] §aКит выбран: §fБоец"), start);
        assertEquals(plugin.progress().getKitMaxLevel(Kit.FIGHTER), plugin.progress().getKitLevel(ann, Kit.FIGHTER));

        // "tick 105" runs through the countdown titles to "БОЙ!", and a 100-damage hit then ends
        // the fight. Ben leaves during the end hold, and "tick 25" ends the hold.
        String fight = run("tick 105", "Ann hit Ben 100", "Ben state", "Ben quit", "tick 25", "Ann state");
        assertTrue(fight.contains("[Ann title] §e1 | §7Приготовься") && fight.contains("[Ann title] §c§lБОЙ!"), fight);
        assertTrue(fight.contains("[Ann title] §a§lПобеда!") && fight.contains("[Ben title] §c§lПоражение"), fight);
        assertTrue(fight.contains(" invulnerable"), fight);
        assertTrue(fight.contains("[Ann state] world=world loc=0.50 64.00 0.50 health=20.0/20.0 level=7"), fight);
        // Only the dirt in slot 0 remains, so the duel kit items are gone and Ann's lobby
        // inventory and level 7 are back.
        assertTrue(fight.contains("[Ann state] slot 0: DIRT x5") && !fight.contains("[Ann state] slot 1"), fight);
        assertEquals(1, plugin.profiles().getQuestProgress(ann, "kit_FIGHTER_n1"));
        assertEquals(Kit.MINER, plugin.kit().getKit(ann));
        assertEquals(2, plugin.progress().getKitLevel(ann, Kit.FIGHTER));

        // Ben was offline when the hold ended: restored on join, without his duel kit, and hurt again.
        String back = run("Ben join", "tick 12", "Ann hit Ben 2", "Ben state");
        // Health 18.0 of 20.0 after a 2-damage hit shows that the duel's invulnerability did not
        // follow Ben back.
        assertTrue(back.contains("[Ben state] world=world loc=0.50 64.00 0.50 health=18.0/20.0"), back);
        assertFalse(back.contains("invulnerable") || back.contains("[Ben state] slot"), back);
        assertNull(plugin.kit().getKit(ben));
    }

    @Test
    void challengesAreRefusedWithTheirReason() {
        // Clearing worlds.duel makes the first challenge fail for lack of a duel world. The next
        // run maps ring as the duel world again.
        plugin.getConfig().set("worlds.duel", "");
        String noWorld = run("Cal join", "Dee join", "Cal /duels Dee");
        // Each step produces one refusal: a bare /duels shows the usage, Cal challenges himself,
        // then the unknown Zed. Dee accepts with nothing pending, then stands in ring, so Cal's
        // challenge finds him out of the lobby and Dee's own challenge is refused. Last, Cal moves
        // to yard between challenge and accept, so the accept fails and Cal stays in yard.
        String out = run("world ring", "/dc world set world lobby", "/dc world set ring duel", "Cal /duels",
                "Cal /duels Cal", "Cal /duels Zed", "Dee /duels accept", "Dee move 0.5 64 0.5 ring", "Cal /duels Dee",
                "Dee /duels Cal", "world yard", "Dee move 0.5 64 0.5 world", "Cal /duels Dee", "Cal move 0.5 64 0.5 yard",
                "Dee /duels accept", "Cal state");
        assertTrue(noWorld.contains("[Cal] §cДуэль-мир не назначен."), noWorld);
        assertTrue(out.contains("[Cal] §cИспользование: /duels <игрок> | /duels accept | /duels deny"), out);
        assertTrue(out.contains("[Cal] §cНельзя вызвать самого себя."), out);
        assertTrue(out.contains("[Cal] §cИгрок не найден: §fZed"), out);
        assertTrue(out.contains("[Dee] §cНет активных вызовов на дуэль."), out);
        assertTrue(out.contains("[Cal] §cИгрок сейчас не в лобби."), out);
        assertTrue(out.contains("[Dee] §cВызывать на дуэль можно только из лобби."), out);
        assertTrue(out.contains("[Dee] §cОба игрока должны быть в лобби.") && out.contains("[Cal state] world=yard"), out);
    }
}
