/*
 * Exercises the base around the arena spawn during a running match. It covers the /base command
 * forms and menu, the global off switch, zombie damage to wall blocks and their repair, the
 * lodestone gate, wall-level upgrades saved to config.yml, and the base teleport scroll. The match
 * is started once for the whole class, and every test that changes a config key restores it in a
 * finally block.
 */
package me.prinolia.deadcycle.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.phase.PhaseManager;

/**
 * A match started from the wait world "hall" in the game world "arena"; the base centre is the
 * arena's spawn (0.5 64 0.5), radius 20. The first day lasts a second, so the tests run at night.
 */
class BaseTest extends ServerHarness {

    /**
     * A one-second day and a 600-second night, with 30 ticks waited after /start, put every test
     * in this class inside the first night.
     */
    @BeforeAll
    static void startedMatch() {
        plugin.getConfig().set("phase.day_seconds", 1);
        plugin.getConfig().set("phase.night_seconds", 600);
        run("world hall", "world arena", "/dc world set hall wait", "/dc world set arena game",
                "Host join", "Host move 0 64 0 hall", "Host /start", "tick 30");
    }

    private static int count(String out, String what) {
        // The -1 limit keeps trailing empty parts, so a match at the very end still counts; "xAyA"
        // split on "A" gives x, y and an empty part, so 3 - 1 = 2.
        return out.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    @Test
    void baseCommandShowsRadiusOpensTheMenuInsideAndRefusesOutside() {
        // The same player first stands on the centre, then 30 blocks out on x, past the radius of
        // 20.
        String out = run("Ada join", "Ada move 0.5 64 0.5 arena", "Ada /base radius", "Ada /base foo", "Ada /base",
                "Ada click 13", "Ada state", "Ada move 30.5 64 0.5", "Ada /base radius", "Ada /base");
        assertTrue(out.contains("Радиус базы: §e20") && out.contains("Центр: §earena §7(0, 64, 0)")
                && out.contains("Ты сейчас: §aвнутри базы"), out);
        assertTrue(out.contains("[Ada] §cИспользование: /base или /base radius"), out);
        assertTrue(out.contains("[Ada menu] §6База") && out.contains("Уровень стен: §f1/5"), out);
        // The click is cancelled: the item is still in the menu when the state prints it again.
        assertEquals(2, count(out, "13: IRON_PICKAXE x1 \"§eПовреждённые блоки: §f0\""), out);
        assertTrue(out.contains("Ты сейчас: §cвне базы") && out.contains("[Ada] §cМеню базы доступно только внутри базы!"), out);
        // Only output after the player left the base is searched, so a menu there would mean the
        // refusal failed.
        assertFalse(out.substring(out.indexOf("вне базы")).contains("[Ada menu]"), out);
    }

    @Test
    void disabledBaseGivesEveryFormTheDisabledLine() {
        // Setting the key back to null in finally removes it, so later tests see the default value
        // again.
        plugin.getConfig().set("base.enabled", false);
        try {
            String out = run("Bob join", "Bob move 0.5 64 0.5 arena", "Bob /base", "Bob /base radius", "Bob /base foo");
            // All three forms, including the bad argument, give the same disabled line and nothing
            // else.
            assertEquals(3, count(out, "[Bob] §cБаза не включена. (base.enabled=false)"), out);
            assertFalse(out.contains("Радиус") || out.contains("[Bob menu]"), out);
        } finally {
            plugin.getConfig().set("base.enabled", null);
        }
    }

    @Test
    void aZombieBesideTheWallAtNightDamagesThenBreaksItAndTheMenuCountsShowIt() {
        assertEquals(PhaseManager.Phase.NIGHT, plugin.phase().getPhase());
        // With 15 HP per block and 5 damage per hit, three hits break a block.
        plugin.getConfig().set("base.block_hp", 15);
        plugin.getConfig().set("base.monster_block_damage", 5);
        Block wall = server.getWorld("arena").getBlockAt(20, 64, 0);
        // Both planks are in the wall band; the one at 21.5 from the centre is off the base.
        String out = run("setblock 20 64 0 OAK_PLANKS arena", "setblock 22 64 0 OAK_PLANKS arena",
                "spawn zombie 21.5 64 0.5 arena", "Dan join", "Dan move 0.5 64 0.5 arena", "tick 30", "block 20 64 0 arena", "Dan /base");
        // One or two hits of 5 on 15 HP: damaged, still standing.
        assertTrue(out.contains("OAK_PLANKS@arena 20 64 0") && out.contains("Повреждённые блоки: §f1")
                && out.contains("Сломанные блоки: §f0"), out);
        // With 40 more ticks the wall block has taken its third hit and is air, while the plank at
        // 22, outside the base, was never damaged.
        out = run("tick 40", "block 20 64 0 arena", "block 22 64 0 arena", "Dan /base");
        assertTrue(out.contains("AIR@arena 20 64 0") && out.contains("OAK_PLANKS@arena 22 64 0")
                && out.contains("Повреждённые блоки: §f0") && out.contains("Сломанные блоки: §f1"), out);
        assertFalse(plugin.blocks().hasRepairNeedAt(server.getWorld("arena").getBlockAt(22, 64, 0)));
        // The zombies are removed so no further hits change the block while it is repaired.
        for (Zombie z : server.getWorld("arena").getEntitiesByClass(Zombie.class)) z.remove();
        assertTrue(plugin.blocks().hasRepairNeedAt(wall));
        // A repair of 0 restores nothing and returns 0.
        assertEquals(0, plugin.blocks().repair(wall, 0));
        // The return is capped at the block's 15 HP: 100 is asked for and 15 given back, and the
        // broken block stands again as oak planks.
        assertEquals(15, plugin.blocks().repair(wall, 100));
        assertEquals(Material.OAK_PLANKS, wall.getType());
        assertFalse(plugin.blocks().hasRepairNeedAt(wall));
    }

    @Test
    void lodestoneAtTheWallOpensThenClosesTheGate() {
        List<String> lines = new ArrayList<>();
        // Builds a 3-by-2 gate at z 20 and 21: planks at y 64 with fences on top at y 65, which
        // the gate toggles.
        for (int x = -1; x <= 1; x++) {
            for (int z = 20; z <= 21; z++) {
                lines.add("setblock " + x + " 64 " + z + " OAK_PLANKS arena");
                lines.add("setblock " + x + " 65 " + z + " OAK_FENCE arena");
            }
        }
        lines.addAll(List.of("setblock 3 66 21 LODESTONE arena", "Gus join", "Gus move 0.5 64 18.5 arena",
                "Gus use 3 66 21", "block 0 65 20 arena", "block 1 65 21 arena",
                "Gus use 3 66 21", "block 0 65 20 arena", "block 1 65 21 arena"));
        String out = run(lines.toArray(new String[0]));
        int open = out.indexOf("[Gus] §aВорота открыты."), closed = out.indexOf("[Gus] §eВорота закрыты.");
        assertTrue(open >= 0 && closed > open, out);
        // Comparing indexes ties each block read to the message before it: air after the open
        // message, fences again after the close message.
        assertTrue(out.indexOf("AIR@arena 0 65 20") > open && out.indexOf("AIR@arena 1 65 21") > open, out);
        assertTrue(out.indexOf("OAK_FENCE@arena 0 65 20") > closed && out.indexOf("OAK_FENCE@arena 1 65 21") > closed, out);
    }

    @Test
    void wallLevelRisesOnlyWhenNoBlockOfTheCurrentLevelRemains() {
        // A base of its own far away, so the other tests' walls are outside its band.
        plugin.getConfig().set("base.center.x", 1000.5);
        try {
            run("setblock 1020 64 0 OAK_PLANKS arena", "setblock 1000 66 20 OAK_FENCE arena",
                    "setblock 1000 64 20 SPRUCE_PLANKS arena", "setblock 1000 64 0 OAK_PLANKS arena");
            // Two level-1 blocks in the band (the one at the centre is not in it).
            assertEquals(2, plugin.wallUpgradeGui().getRemainingBlocksForCurrentLevel());
            assertFalse(plugin.wallUpgradeGui().tryAdvanceGlobalWallLevelIfCompleted());
            run("setblock 1020 64 0 SPRUCE_PLANKS arena", "setblock 1000 66 20 SPRUCE_FENCE arena");
            // Once both are spruce no level-1 block is left, so the level rises to 2.
            assertTrue(plugin.wallUpgradeGui().tryAdvanceGlobalWallLevelIfCompleted());
            File saved = new File(dir, "plugins/DeadCycle/config.yml");
            // The new level is read back from the saved config.yml on disk, not only from memory.
            assertEquals(2, YamlConfiguration.loadConfiguration(saved).getInt("base.wall_level"));
            assertEquals(2, WallMaterialResolver.getCurrentWallLevel(plugin));
            // Level 2 now: the spruce blocks are its own, so nothing more is raised.
            assertFalse(plugin.wallUpgradeGui().tryAdvanceGlobalWallLevelIfCompleted());
        } finally {
            plugin.getConfig().set("base.center.x", null);
            plugin.getConfig().set("base.wall_level", null);
        }
    }

    @Test
    void scrollTeleportsToTheBaseAndIsUsedUpButIsRefusedWhileTheBaseIsOff() {
        // Sam holds two scrolls; one use moves him to the arena spawn and leaves one.
        String out = run("Sam join", "Sam give PAPER 2 tag=base_scroll", "Sam move 200 64 200", "Sam use", "Sam state");
        assertTrue(out.contains("[Sam] §dТелепортировано на базу."), out);
        assertTrue(out.contains("world=arena loc=0.50 64.00 0.50") && out.contains("slot 0: PAPER x1"), out);
        plugin.getConfig().set("base.enabled", false);
        try {
            out = run("Sam move 5 64 5", "Sam use", "Sam state");
            // With the base off the scroll is refused, Sam stays at 5 64 5 and keeps his one
            // scroll.
            assertTrue(out.contains("[Sam] §cБаза не настроена.") && out.contains("loc=5.00 64.00 5.00")
                    && out.contains("slot 0: PAPER x1"), out);
        } finally {
            plugin.getConfig().set("base.enabled", null);
        }
    }
}
