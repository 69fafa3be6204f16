/*
 * Tests three builder skills inside one match started once for the whole class: self-repair, the
 * refusal while a gate is open, and the focused wall upgrade. Mana is the player's experience
 * level, so each cost is checked as a drop in level().
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.base.WallMaterialResolver;
import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A started match in "arena" (base centre 0.5 64 0.5, radius 20); the first day lasts a second. */
class BuilderSkillsTest extends SkillHarness {

    @BeforeAll
    static void startedMatchAtNight() {
        // A 1-second first day followed by "tick 30" brings the match to night. A block HP of 5 is
        // what the repair message reports as "HP +5".
        plugin.getConfig().set("phase.day_seconds", 1);
        plugin.getConfig().set("base.block_hp", 5);
        run("world hall", "world arena", "/dc world set hall wait", "/dc world set arena game",
                "Host join", "Host move 0 64 0 hall", "Host /start", "tick 30");
    }

    /**
     * Yaw -90 faces +X and pitch 20 tilts down, so the builder looks toward the wall ring at x 20
     * from a point inside the base.
     */
    private static Player builder(String name, double x, int xp) {
        Player p = kit(name, Kit.BUILDER, 1, xp, x);
        run(name + " move " + x + " 64 0.5 arena", name + " look -90 20");
        return p;
    }

    @Test
    void selfRepairRestoresTheBlockAZombieBroke() {
        World arena = server.getWorld("arena");
        run("setblock 20 64 0 OAK_PLANKS arena");
        // The zombie stands just outside the plank at x 20, and "tick 25" gives it time to break
        // the plank, which then reads as AIR.
        Zombie z = (Zombie) arena.spawnEntity(new org.bukkit.Location(arena, 21.5, 64, 0.5), org.bukkit.entity.EntityType.ZOMBIE);
        String broke = run("tick 25", "block 20 64 0 arena");
        // The zombie is removed before the repair so nothing breaks the block again before it is
        // checked.
        call(z::remove);
        Player p = builder("Rem", 17.5, 40);
        // Self-repair brings level 40 down to 16, a cost of 24. "tick 6" lets the plank come back.
        String out = use("Rem", 1) + run("tick 6", "block 20 64 0 arena");
        assertTrue(broke.contains("AIR@arena 20 64 0"), broke);
        assertTrue(out.contains("[Rem bar] Саморемонт: блоков 1, HP +5 | мана 16/"), out);
        assertTrue(out.contains("OAK_PLANKS@arena 20 64 0"), out);
        assertEquals(16, level(p));
    }

    @Test
    void selfRepairWhileAGateIsOpenSaysWhy() {
        // The gate of BaseTest: planks with fences on top, two deep, and the lodestone beside it.
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = 20; z <= 21; z++) {
                lines.add("setblock " + x + " 64 " + z + " OAK_PLANKS arena");
                lines.add("setblock " + x + " 65 " + z + " OAK_FENCE arena");
            }
        }
        lines.addAll(java.util.List.of("setblock 3 66 21 LODESTONE arena", "Gat join", "Gat move 0.5 64 18.5 arena", "Gat use 3 66 21"));
        String opened = run(lines.toArray(new String[0]));
        assertTrue(opened.contains("[Gat] §aВорота открыты."), opened);
        Player p = builder("Gil", 10.5, 40);
        String out = use("Gil", 1);
        // The second use of the lodestone closes the gate again, so the other tests in this shared
        // match see it closed.
        run("Gat use 3 66 21");
        assertTrue(out.contains("[Gil] §cНельзя чинить, пока открыты ворота. Сначала закрой их."), out);
        // The refused repair costs nothing, and the level stays at 40.
        assertEquals(40, level(p));
    }

    @Test
    void selfUpgradeConvertsTheWallAndRaisesTheLevelWhenNoneOfTheOldAreLeft() {
        // A base of its own far away, so no other level-1 block is in its wall band.
        plugin.getConfig().set("base.center.x", 1000.5);
        try {
            run("setblock 1020 64 -1 OAK_PLANKS arena", "setblock 1020 64 0 OAK_PLANKS arena", "setblock 1020 64 1 OAK_PLANKS arena");
            Player p = builder("Upg", 1017.5, 100);
            // "tick 14" lets the upgrade convert the three planks over several ticks. "осталось 1"
            // is one of its progress reports on the way.
            String out = use("Upg", 2) + run("tick 14", "block 1020 64 -1 arena", "block 1020 64 0 arena", "block 1020 64 1 arena");
            assertTrue(out.contains("[Upg bar] Фокус-прокачка: осталось 1"), out);
            assertTrue(out.contains("[Upg] §aПрокачка уровня завершена! Новый уровень стен: 2"), out);
            // Splitting on the marker and subtracting one counts its occurrences. All three blocks
            // at x 1020 must now read SPRUCE_PLANKS, the level-2 material.
            assertEquals(3, out.split("SPRUCE_PLANKS@arena 1020 64", -1).length - 1, out);
            assertEquals(2, WallMaterialResolver.getCurrentWallLevel(plugin));
            // The cost is 20 to start plus 15 for each converted block: 100 - 20 - 45 = 35.
            assertEquals(100 - 20 - 3 * 15, level(p));
        } finally {
            // Both overrides are cleared even if an assertion fails, so the other tests keep the
            // original centre and wall level.
            plugin.getConfig().set("base.center.x", null);
            plugin.getConfig().set("base.wall_level", null);
        }
    }
}
