/*
 * Tests of stored player data: kit, kit and account levels, crystals and keys surviving a restart,
 * and kit experience from quests raising levels and unlocking kits. The mana checks treat mana as
 * the XP level, capped between 0 and 100. The enchanting check expects the shown offer cost to be
 * taken from the level, except in creative mode.
 */
package me.prinolia.deadcycle.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager.Kit;
import me.prinolia.deadcycle.quest.QuestManager;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlayerDataTest extends ServerHarness {

    private static Player join(String name) {
        run(name + " join");
        return server.getPlayerExact(name);
    }

    @Test
    void kitLevelsCrystalsAndKeysSurviveARestart() throws Exception {
        Player p = join("Dan");
        UUID id = p.getUniqueId();
        // The changes run inside call, which runs them and returns what they printed.
        call(() -> {
            plugin.kit().setKit(p, Kit.MEDIC);
            plugin.progress().saveKit(id, Kit.MEDIC);
            // 250 kit experience lifts the MEDIC kit to level 3, and the account to level 3. At
            // that account level MINER counts as unlocked.
            plugin.progress().addKitExp(p, Kit.MEDIC, 250);
            plugin.profiles().addCrystals(id, 40);
            plugin.profiles().addKeys(id, "common", 2);
        });
        // A shutdown followed by boot reloads everything from storage, so each assert below reads
        // stored values.
        server.shutdown();
        boot();
        assertEquals(Kit.MEDIC, plugin.kit().getKit(id));
        assertEquals(3, plugin.progress().getKitLevel(id, Kit.MEDIC));
        assertEquals(3, plugin.progress().getPlayerLevel(id));
        assertEquals(40, plugin.profiles().getCrystals(id));
        assertEquals(2, plugin.profiles().getKeys(id, "common"));
        assertTrue(plugin.profiles().isKitUnlocked(id, Kit.MINER));
    }

    @Test
    void questKitExpRaisesTheKitLevelAndOpensKitsAtTheAccountLevel() {
        Player p = join("Eve");
        String out = call(() -> {
            plugin.kit().setKit(p, Kit.FIGHTER);
            // 60 progress on the SIGNATURE quest pays enough kit experience for FIGHTER level 2
            // and account level 2. That opens the Miner kit but not the Builder, and raises max
            // health to 21.
            plugin.quests().progress(p, QuestManager.QuestType.SIGNATURE, 60);
        });
        assertTrue(out.contains("Уровень кита §fБоец§a повышен: §f2"), out);
        assertTrue(out.contains("Уровень игрока повышен: §f2") && out.contains("Открыт новый кит: §fШахтёр"), out);
        assertFalse(out.contains("Билдер"), out);
        assertTrue(plugin.profiles().isKitUnlocked(p.getUniqueId(), Kit.MINER));
        assertTrue(run("Eve state").contains("health=20.0/21.0"));
    }

    @Test
    void manaIsTheXpLevelAndStaysWithinItsBounds() {
        Player p = join("Fay");
        run("Fay xp 10");
        ManaManager mana = plugin.mana();
        // 11 is more than the 10 levels held, so the spend is refused and the level stays 10.
        assertFalse(mana.consumeXp(p, 11));
        assertEquals(10, p.getLevel());
        assertTrue(mana.consumeXp(p, 10));
        assertEquals(0, p.getLevel());
        run("Fay xp 95");
        // 95 plus 10 would be 105; the cap holds it at 100, and setting 150 directly is capped the
        // same way.
        mana.addXp(p, 10);
        assertEquals(100, p.getLevel());
        mana.setCurrentXp(p, 150);
        assertEquals(100, p.getLevel());
    }

    @Test
    void enchantingChargesTheShownCostExceptInCreative() {
        run("setblock 40 64 40 ENCHANTING_TABLE", "Gus join", "Gus move 40 64 43", "Gus give BOOKSHELF 40", "Gus drop all",
                "Gus give IRON_SWORD", "Gus xp 35");
        // The offers are 10, 21 and 30. Enchanting with offer 2 takes the shown 30 from 35 levels,
        // leaving 5.
        String out = run("Gus enchant 2", "tick 2", "Gus state");
        assertTrue(out.contains("offers 10/21/30") && out.contains("level=5 "), out);
        Player hal = join("Hal");
        call(() -> hal.setGameMode(GameMode.CREATIVE));
        out = run("Hal move 40 64 37", "Hal give IRON_SWORD", "Hal xp 35", "Hal enchant 2", "tick 2", "Hal state");
        // In creative the same enchant leaves the level at 35.
        assertTrue(out.contains("enchanted") && out.contains("level=35 "), out);
    }
}
