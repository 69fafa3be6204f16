/*
 * Tests of world roles and the lobby flow. World roles are set by command and stored through a
 * restart. /lobby gets a different answer in each case. /start works only from the wait world and
 * moves waiting players into the game world. The match resets once the last player leaves the game
 * world. Players in different worlds are hidden from each other and chat only reaches their own
 * world. Roles and toggles are changed through /dc commands or directly in config between harness
 * runs. Each test quits its players or restores changed settings at the end.
 */
package me.prinolia.deadcycle.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.phase.PhaseManager;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LobbyFlowTest extends ServerHarness {

    @Test
    void worldRolesAreSavedAndSurviveARestart() throws Exception {
        // One command per branch: a valid role, an unknown role, an unknown world, and a bare
        // world name, which prints the usage line.
        String out = run("world hub", "/dc world set hub lobby", "/dc world set hub king",
                "/dc world set nowhere game", "/dc world hub");
        assertTrue(out.contains("§fhub§a назначен: §flobby"), out);
        assertTrue(out.contains("Неизвестная роль: §fking"), out);
        assertTrue(out.contains("Мир не найден или не загружен: §fnowhere"), out);
        assertTrue(out.contains("Использование: /dc world set"), out);
        server.shutdown();
        // After the boot the hub world has to be created again before its stored lobby role can be
        // checked.
        boot();
        run("world hub");
        assertTrue(plugin.lobbyFlow().isLobbyWorld(server.getWorld("hub")));
    }

    @Test
    void lobbyAnswersEachBranch() {
        plugin.getConfig().set("lobby.enabled", false);
        String off = run("Lia join", "Lia /lobby");
        plugin.getConfig().set("lobby.enabled", true);
        // A lobby world name with no loaded world gives the "not set up or not loaded" answer.
        plugin.getConfig().set("worlds.lobby", "attic");
        String unloaded = run("Lia /lobby");
        // The first /lobby sends Lia to the hub's spawn at 0.5, 64, 0.5; the second answers that
        // she is already there.
        String sent = run("world hub", "/dc world set hub lobby", "Lia /lobby", "Lia /lobby", "Lia state");
        assertTrue(off.contains("[Lia] §cЛобби-система сейчас отключена."), off);
        assertTrue(unloaded.contains("[Lia] §cЛобби не настроено или не загружено."), unloaded);
        assertTrue(sent.contains("[Lia] §aТы вернулся в лобби.\n[Lia] §eТы уже в лобби."), sent);
        assertTrue(sent.contains("world=hub loc=0.50 64.00 0.50"), sent);
    }

    @Test
    void startWorksOnlyFromTheWaitWorldAndMovesEveryWaitingPlayerIntoTheDay() {
        // A game world that does not exist makes the first /start fail.
        plugin.getConfig().set("worlds.game", "gone");
        run("world hall", "world field", "/dc world set hall wait", "Sam join", "Tom join", "Uma join",
                "Sam move 0 64 0 hall", "Tom move 2 64 2 hall");
        Player sam = server.getPlayerExact("Sam"), tom = server.getPlayerExact("Tom");
        call(() -> {
            plugin.kit().setKit(sam, KitManager.Kit.NANOKIBORG);
            plugin.kit().setKit(tom, KitManager.Kit.NANOKIBORG);
            // Only Sam has the armour unlocked, so only his state should show the chestplate in
            // slot 38 after the start.
            plugin.playerData().setInt(sam.getUniqueId(), "nanokiborg.upgrades.armor.unlocked", 1);
        });
        String noGame = run("Sam /start");
        // Uma is still in the default world, outside the wait world, so her /start is refused even
        // though a game world is now set.
        String outside = run("/dc world set field game", "Uma /start");
        String out = run("Sam /start", "Sam state", "Tom state", "Uma state");
        assertTrue(noGame.contains("[Sam] §cИгровой мир не назначен или не загружен."), noGame);
        assertTrue(outside.contains("[Uma] §cЗапустить матч можно только из мира ожидания."), outside);
        assertTrue(out.contains("[Sam] §aМатч запускается!"), out);
        assertTrue(out.contains("[Sam state] world=field loc=0.50 64.00 0.50"), out);
        assertTrue(out.contains("[Tom state] world=field loc=0.50 64.00 0.50"), out);
        assertTrue(out.contains("[Uma state] world=world"), out);
        assertTrue(out.contains("[Sam state] slot 0:") && out.contains("[Tom state] slot 0:"), out);
        assertTrue(out.contains("[Sam state] slot 38: IRON_CHESTPLATE x1 \"§6Наногрудь\"") && !out.contains("[Tom state] slot 38"), out);
        assertEquals(PhaseManager.Phase.DAY, plugin.phase().getPhase());
        run("Sam quit", "Tom quit");
    }

    @Test
    void theMatchResetsWhenTheLastPlayerLeavesTheGameWorld() {
        plugin.getConfig().set("phase.day_seconds", 1);
        run("world hub", "world hall", "world field", "/dc world set hub lobby", "/dc world set hall wait",
                "/dc world set field game", "Ivy join", "Jon join", "Ivy move 0 64 0 hall", "Jon move 0 64 0 hall",
                "Ivy /start", "setblock 5 64 5 ENCHANTING_TABLE field", "Ivy move 5 64 8", "Ivy give BOOKSHELF 2", "Ivy hold 1",
                "Ivy drop all");
        // With Ivy still in the field the block at 3 64 3 stays, and Jon's /start is refused
        // because a match is running.
        String one = run("Jon /lobby", "block 3 64 3 field", "Jon move 0 64 0 hall", "Jon /start");
        // When Ivy leaves too, the same block is AIR. No night follows within 30 ticks despite
        // one-second days, and a new /start works again.
        String last = run("Ivy /lobby", "block 3 64 3 field", "tick 30");
        assertTrue(one.contains("BOOKSHELF@field 3 64 3") && one.contains("[Jon] §cМатч уже идёт."), one);
        assertTrue(last.contains("AIR@field 3 64 3"), last);
        assertFalse(last.contains("Наступает ночь"), last);
        assertTrue(run("Jon /start").contains("[Jon] §aМатч запускается!"));
        run("Jon quit");
        // The day length goes back to 600 seconds so later tests in the class are not cut short.
        plugin.getConfig().set("phase.day_seconds", 600);
    }

    @Test
    void playersInOtherWorldsAreHiddenAndChatStaysInItsWorld() {
        // Wes stays in the default world while Vic moves to the hub. Each chat line must reach
        // only its own speaker's world.
        String out = run("world hub", "Vic join", "Wes join", "Vic move 0 64 0 hub", "Wes say hello", "Vic say hi");
        Player vic = server.getPlayerExact("Vic");
        Player wes = server.getPlayerExact("Wes");
        assertFalse(vic.canSee(wes) || wes.canSee(vic));
        assertTrue(out.contains("[Wes] Wes§r§7: §rhello") && out.contains("[Vic] Vic§r§7: §rhi"), out);
        assertFalse(out.contains("[Vic] Wes") || out.contains("[Wes] Vic"), out);
        // Moving Vic back to the default world must make both players visible to each other again.
        run("Vic move 0 64 0 world");
        assertTrue(vic.canSee(wes) && wes.canSee(vic));
    }
}
