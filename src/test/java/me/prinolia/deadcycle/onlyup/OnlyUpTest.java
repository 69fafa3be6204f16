/*
 * Tests of the Only Up mode: kit choice, the grace period, falls, zombies building up toward
 * climbers, the plank reward for kills, elimination, return to the lobby, and refusals on join.
 * The main test shrinks the timings through config, builds a four-block pillar at 0,0 and waits
 * until zombies have climbed and broken part of it. The world is read under the server lock, and
 * the raw Bukkit damage call is made while holding it. Outputs of harness commands are collected
 * as strings and checked with contains.
 */
package me.prinolia.deadcycle.onlyup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.prinolia.deadcycle.ServerHarness;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class OnlyUpTest extends ServerHarness {

    /**
     * Adds up oak planks over every stack in the inventory, skipping empty (null) slots.
     */
    private static int planks(Player p) {
        int n = 0;
        for (ItemStack s : p.getInventory().getContents()) if (s != null && s.getType() == Material.OAK_PLANKS) n += s.getAmount();
        return n;
    }

    /**
     * True once zombies have built with spruce planks in the arena box, and one zombie stands
     * above y 73. At least one of the pillar blocks at y 73 or 75 must also be broken; the test
     * waits for all three.
     */
    private static boolean climbed(World w) {
        synchronized (server) {
            return anyBlock(w, Material.SPRUCE_PLANKS)
                    && w.getEntities().stream().anyMatch(e -> e instanceof Zombie && e.getLocation().getY() > 73)
                    && (w.getBlockAt(0, 73, 0).getType() == Material.AIR || w.getBlockAt(0, 75, 0).getType() == Material.AIR);
        }
    }

    private static boolean anyBlock(World w, Material m) {
        // Scans a 17 by 8 by 17 box: x and z from -8 to 8, y from 72 to 79.
        for (int x = -8; x <= 8; x++) for (int y = 72; y < 80; y++) for (int z = -8; z <= 8; z++) {
            if (w.getBlockAt(x, y, z).getType() == m) return true;
        }
        return false;
    }

    @Test
    void aRunFromTheKitMenuToTheLobby() {
        // One-second grace and spawn period, and 1 damage per zombie hit, keep the run within a
        // few dozen ticks.
        plugin.getConfig().set("onlyup.grace_seconds", 1);
        plugin.getConfig().set("onlyup.spawn_period", 1);
        plugin.getConfig().set("onlyup.start_y", 71);
        plugin.getConfig().set("onlyup.zombie_damage", 1);
        // Cid and Dan pick kits from menu slots 10 and 11, and Cid's state then shows him in the
        // up world at y 72.
        String start = run("world up", "/dc world set world lobby", "/dc world set up onlyup", "Cid join", "Dan join",
                "Cid /onlyup", "Dan /onlyup", "Cid click 10", "Dan click 11", "Cid state");
        assertTrue(start.contains("[Cid menu] §2Только вверх: выбор кита"), start);
        assertTrue(start.contains("[Cid boss] §eТолько вверх") && start.contains("[Cid] §eФора §a1с"), start);
        assertTrue(start.contains("[Cid state] world=up loc=0.50 72.00 0.50"), start);
        assertTrue(start.contains("OAK_PLANKS x64") && start.contains("STONE_SWORD x1"), start);

        // Cid stands on top of the pillar at y 76. Dan is moved to y 64, far below, so over the 70
        // ticks he counts as fallen and becomes a spectator.
        String fall = run("setblock 0 72 0 oak_planks up", "setblock 0 73 0 oak_planks up", "setblock 0 74 0 oak_planks up",
                "setblock 0 75 0 oak_planks up", "Cid move 0.5 76 0.5", "Dan move 20.5 64 0.5", "tick 70", "Dan state");
        assertTrue(fall.contains("[Dan] §cТы сорвался вниз!") && fall.contains("[Dan] §6Только вверх — твой итог"), fall);
        assertTrue(fall.contains("mode=SPECTATOR"), fall);
        World up = server.getWorld("up");
        Player cid = server.getPlayerExact("Cid");
        // Zombies spawn at random spots of the arena: give the climb and the break a few more seconds when slow.
        for (int i = 0; i < 10 && !climbed(up); i++) run("tick 20");
        synchronized (server) {
            List<Entity> zombies = up.getEntities().stream().filter(e -> e instanceof Zombie).toList();
            assertFalse(zombies.isEmpty());
            assertTrue(zombies.stream().anyMatch(z -> z.getLocation().getY() > 73), zombies.toString());
            assertTrue(anyBlock(up, Material.SPRUCE_PLANKS));
            assertTrue(up.getBlockAt(0, 73, 0).getType() == Material.AIR || up.getBlockAt(0, 75, 0).getType() == Material.AIR);
            int before = planks(cid);
            // A 100-damage hit kills the zombie; the check that follows expects the kill to pay
            // exactly 3 oak planks.
            run("Cid hit " + zombies.get(0).getEntityId() + " 100");
            assertEquals(before + 3, planks(cid));
        }

        String end;
        synchronized (server) {
            Entity zombie = up.getEntities().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
            // The output length is taken before the raw damage call, so substring(from) keeps only
            // what the call printed.
            int from = output().length();
            cid.damage(100, zombie);
            end = output().substring(from) + run("Cid state", "Dan state");
        }
        // Cid's death ends the run: both players are back in the lobby world with no spectator
        // mode and an empty inventory, and the zombies are removed.
        assertTrue(end.contains("[Cid] §cТебя одолели зомби!") && end.contains("[Cid title] §cТы выбыл"), end);
        assertTrue(end.contains("[Cid state] world=world loc=0.50 64.00 0.50 health=20.0/20.0"), end);
        assertTrue(end.contains("[Dan state] world=world") && !end.contains("SPECTATOR") && !end.contains("slot"), end);
        assertTrue(up.getEntities().stream().noneMatch(e -> e instanceof Zombie));
    }

    @Test
    void joinRefusalsAndLeavingInTheKitMenu() {
        // An empty world name gives the "not configured" refusal on the first /onlyup.
        plugin.getConfig().set("worlds.onlyup", "");
        String off = run("Eve join", "Eve /onlyup");
        String twice = run("world up", "/dc world set up onlyup", "Eve /onlyup", "Eve /onlyup");
        // After quitting and rejoining, Eve is out of the mode, so /onlyup shows the kit menu
        // again; she must also not be invulnerable and must be in survival.
        String back = run("Eve quit", "Eve join", "Eve state", "Eve /onlyup");
        assertTrue(off.contains("[Eve] §cРежим «Только вверх» не настроен."), off);
        assertTrue(twice.contains("[Eve] §eТы уже в режиме «Только вверх»."), twice);
        assertFalse(back.contains("invulnerable"), back);
        assertTrue(back.contains("[Eve menu] §2Только вверх: выбор кита"), back);
        assertEquals(GameMode.SURVIVAL, server.getPlayerExact("Eve").getGameMode());
        run("Eve quit");
    }
}
