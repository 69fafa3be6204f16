/*
 * Tests how KitManager hands out kits and reads skill ids back from items. Ids come from their
 * tags, and two legacy tags are still accepted. The test also covers the /kits menu lock and the
 * rule that the kit can't be changed during a match.
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class KitManagerTest extends ServerHarness {

    /**
     * The player joins through the script, and the kit is then given directly under the server
     * lock.
     */
    private static Player give(String name, Kit kit) {
        run(name + " join");
        Player p = server.getPlayerExact(name);
        synchronized (server) {
            plugin.kit().giveKit(p, kit);
        }
        return p;
    }

    @Test
    void cursedKitHandsItsFiveTaggedSkillItems() {
        Player p = give("Cara", Kit.CURSED);
        String out = run("Cara state");
        Map<String, KitSkillRegistry.SkillItemDefData> defs = KitSkillRegistry.buildSkillItemDefinitions();
        List<String> ids = List.of("cursed_cut", "cursed_front_kick", "cursed_unbreakable_shield", "cursed_time_lock", "cursed_open_limiter");
        // Slots 1 to 5 must hold the five skills in this order. Each must show the material and
        // name from buildSkillItemDefinitions and carry the tag {skill_<id>=1}. Slots 0 and 6
        // carry no skill id.
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            assertTrue(out.contains("slot " + (i + 1) + ": " + defs.get(id).material() + " x1 \"" + defs.get(id).displayName() + "\""), out);
            assertTrue(out.contains("{skill_" + id + "=1}"), out);
            assertEquals(id, plugin.kit().getSkillIdFromItem(p.getInventory().getItem(i + 1)));
        }
        assertEquals(Kit.CURSED, plugin.kit().getKit(p.getUniqueId()));
        assertNull(plugin.kit().getSkillIdFromItem(p.getInventory().getItem(0)));
        assertNull(plugin.kit().getSkillIdFromItem(p.getInventory().getItem(6)));
    }

    @Test
    void legacyTagsStillResolve() {
        // The old tag skill_duelist_breach resolves to ritual_cut, and skill_cyborg_slam resolves
        // to cyborg_slam.
        run("Lev join", "Lev give NETHER_STAR tag=skill_duelist_breach", "Lev give FLINT tag=skill_cyborg_slam");
        Player p = server.getPlayerExact("Lev");
        assertEquals("ritual_cut", plugin.kit().getSkillIdFromItem(p.getInventory().getItem(0)));
        assertEquals("cyborg_slam", plugin.kit().getSkillIdFromItem(p.getInventory().getItem(1)));
    }

    @Test
    void kitsMenuRefusesALockedKitAndThePickedKitComesWithStart() {
        run("world hall", "world field", "/dc world set hall wait", "/dc world set field game", "Kim join");
        Player p = server.getPlayerExact("Kim");
        // Slot 12 holds the builder kit, which is locked below player level 3. Adding 200 FIGHTER
        // kit experience is what the test expects to lift that lock.
        String locked = run("Kim /kits", "Kim click 12");
        call(() -> plugin.progress().addKitExp(p, Kit.FIGHTER, 200));
        // The builder is picked in the lobby, and /start from hall starts the match with the
        // builder items. /kits during the match is then refused.
        String out = run("Kim /kits", "Kim click 12", "Kim move 0 64 0 hall", "Kim /start", "Kim state", "Kim /kits");
        assertTrue(locked.contains("[Kim] §cОткроется на ур. игрока 3"), locked);
        assertTrue(out.contains("[Kim] §aВыбран кит: §fБилдер"), out);
        assertTrue(out.contains("[Kim state] slot 1: IRON_NUGGET") && out.contains("{skill_builder_self_repair=1}"), out);
        assertTrue(out.contains("[Kim] §cВо время матча кит не меняется"), out);
        run("Kim quit");
    }
}
