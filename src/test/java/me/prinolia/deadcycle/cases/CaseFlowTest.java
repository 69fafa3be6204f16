/*
 * Tests the case menu from the player's side. A one-time setup writes a single case "pure" into
 * the config, priced at 10 crystals with one loot entry of 42 crystals, and reloads the case
 * manager. Each test sends scripted commands through run(), searches the returned output for chat
 * and menu lines, and then reads the profiles directly. Profile edits made outside run() are done
 * inside synchronized (server).
 */
package me.prinolia.deadcycle.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.ServerHarness;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CaseFlowTest extends ServerHarness {

    /** One configured case that always drops 42 crystals, so the reward is known. */
    @BeforeAll
    static void oneKnownCase() {
        synchronized (server) {
            plugin.getConfig().set("cases.pure.display", "§bЧистый кейс");
            plugin.getConfig().set("cases.pure.price_crystals", 10);
            plugin.getConfig().set("cases.pure.loot", List.of(Map.of("type", "CRYSTALS", "amount", 42)));
            // The case manager is reloaded after the config edits, so /cases is expected to show
            // the "pure" case as a chest in slot 11.
            plugin.caseManager().reload();
        }
    }

    private static UUID id(String name) {
        return server.getPlayerExact(name).getUniqueId();
    }

    @Test
    void aLeftClickWithAKeyAndARightClickWithCrystalsEachOpenTheCase() {
        run("Kea join", "Keb join");
        synchronized (server) {
            plugin.profiles().addKeys(id("Kea"), "pure", 1);
            plugin.profiles().addCrystals(id("Keb"), 10);
        }
        // Kea left-clicks while holding one key and Keb right-clicks while holding exactly the
        // 10-crystal price. "tick 62" advances the server far enough for both openings to finish
        // and announce the drop.
        String out = run("Kea /cases", "Kea click 11", "Keb /cases", "Keb click 11 right", "tick 62");
        assertTrue(out.contains("11: CHEST x1 \"§bЧистый кейс\""), out);
        assertTrue(out.contains("[Kea] §dИз кейса выпало: §r§b42 кристаллов"), out);
        assertTrue(out.contains("[Keb] §dИз кейса выпало: §r§b42 кристаллов"), out);
        // Each balance is worked out: Kea's key goes 1 to 0 and crystals 0 to 42, and Keb pays 10
        // of 10 and receives 42. The crystal payment alone moves the "collector" quest to 1.
        assertEquals(0, plugin.profiles().getKeys(id("Kea"), "pure"));
        assertEquals(42, plugin.profiles().getCrystals(id("Kea")));
        assertEquals(42, plugin.profiles().getCrystals(id("Keb")));
        assertEquals(1, plugin.profiles().getQuestProgress(id("Keb"), "collector"));
    }

    @Test
    void withNeitherKeyNorCrystalsBothClicksAreRefused() {
        // Kec has no keys and no crystals, so each click fails on its own rule. The last "/cases"
        // has no player prefix, so it comes from the console.
        String out = run("Kec join", "Kec /cases", "Kec click 11", "Kec click 11 right", "/cases");
        assertTrue(out.contains("[Kec] §cНет ключа от кейса «pure».\n"), out);
        assertTrue(out.contains("[Kec] §cНедостаточно кристаллов (нужно 10).\n"), out);
        // The opening text never appears, so neither refused click started an opening and the
        // collector quest stays at 0.
        assertFalse(out.contains("Открытие кейса"), out);
        assertEquals(0, plugin.profiles().getQuestProgress(id("Kec"), "collector"));
        assertTrue(out.contains("[console] Only players."), out);
    }
}
