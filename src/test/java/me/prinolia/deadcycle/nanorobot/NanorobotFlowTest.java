/*
 * End-to-end tests of the nanorobot kit: the robot count, its passive growth, the menu with its
 * armour and regen trees, the armour reserve, and persistence across a restart. Each test joins a
 * player through a harness command and gives them the NANOKIBORG kit. It then changes robot counts
 * or stored player data directly, holding the server lock, and drives menus by clicking slots.
 * Class setup turns passive growth off, so counts only change where a test sets them. Any test
 * that turns growth on calls calm() again before its asserts, so a failed assert never leaves
 * growth running for the other tests.
 */
package me.prinolia.deadcycle.nanorobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NanorobotFlowTest extends ServerHarness {

    /** No passive growth unless a test turns it on, so counts stay where the tests put them. */
    @BeforeAll
    static void calm() {
        // Config edits and the reset hold the lock on server, the same lock each test takes before
        // touching plugin state.
        synchronized (server) {
            plugin.getConfig().set("nanokiborg.passive_min_increment", 0);
            plugin.getConfig().set("nanokiborg.passive_growth_rate", 0.0);
            // The reset comes after the config changes so that new counts start from them; the
            // start_robots value of 7 only appears after this call.
            plugin.nanorobot().resetAll();
        }
    }

    /**
     * Joins the player, gives the kit under the lock, and returns the UUID used for the direct
     * robot and player-data calls.
     */
    private static UUID cyborg(String name) {
        run(name + " join");
        Player p = server.getPlayerExact(name);
        synchronized (server) {
            plugin.kit().giveKit(p, KitManager.Kit.NANOKIBORG);
        }
        return p.getUniqueId();
    }

    @Test
    void robotsStartAtTheConfiguredCountAndGrowOnThePassiveTimer() {
        synchronized (server) {
            plugin.getConfig().set("nanokiborg.start_robots", 7);
            plugin.getConfig().set("nanokiborg.passive_min_increment", 1);
            plugin.getConfig().set("nanokiborg.passive_interval_ticks", 20);
            plugin.nanorobot().resetAll();
        }
        cyborg("Nia");
        String start = run("Nia state");
        // 21 ticks pass the 20-tick interval once, so the minimum increment of 1 raises 7 to 8.
        // Holding slot 7 and using it opens the menu, whose slot 13 shows the same count.
        String grown = run("tick 21", "Nia state", "Nia hold 7", "Nia use");
        // Growth is switched off before the asserts, so it is restored even when one of them
        // fails.
        calm();
        assertTrue(start.contains("§7Нанороботов: §b7 {"), start);
        assertTrue(grown.contains("§7Нанороботов: §b8 {"), grown);
        assertTrue(grown.contains("13: NETHER_STAR x1 \"§eНанороботы: §b8\""), grown);
    }

    @Test
    void theMenuItemOpensTheMenuWhoseSlotsOpenTheArmourAndRegenTrees() {
        cyborg("Nib");
        String out = run("Nib hold 7", "Nib use", "Nib click 11", "Nib click 22", "Nib click 15");
        assertTrue(out.contains("[Nib menu] §3Меню нанороботов\n"), out);
        assertTrue(out.contains("[Nib menu] §2Дерево брони\n"), out);
        assertTrue(out.contains("[Nib menu] §3Дерево регена\n"), out);
        assertTrue(out.contains("11: GOLDEN_APPLE x1 \"§eРазблокировать регенерацию\""), out);
        assertTrue(out.contains("15: EXPERIENCE_BOTTLE x1 \"§eПовысить уровень регена\""), out);
    }

    @Test
    void armourNeedsFiveThousandRobotsAndItsReserveDrainsOnHitsUntilItBreaks() {
        UUID id = cyborg("Nic");
        Player nic = server.getPlayerExact("Nic");
        synchronized (server) {
            // 4999 is one below the 5000 the armour costs, so the first click on slot 11 must be
            // refused.
            plugin.nanorobot().setRobots(id, 4999);
        }
        String refused = run("Nic hold 8", "Nic use", "Nic click 11");
        synchronized (server) {
            plugin.nanorobot().setRobots(id, 5000);
            // The helmet is worn before the armour is built, to show that building and breaking
            // only touch the chest slot 38 and leave the helmet slot alone.
            nic.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        }
        // Nid's 2-damage hit lands on the built armour. Its lore then shows 4900 robots in
        // reserve, while the player's free count has dropped to 0.
        String made = run("Nic click 11", "Nic close", "Nid join", "Nid hit Nic 2", "Nic state");
        assertTrue(refused.contains("[Nic] §cНедостаточно нанороботов"), refused);
        assertTrue(made.contains("[Nic] §aНаноброня собрана из 5000 нанороботов"), made);
        assertTrue(made.contains("slot 38: IRON_CHESTPLATE x1 \"§6Наногрудь\" lore=Резерв роботов: 4900"), made);
        assertTrue(made.contains(": DIAMOND_HELMET x1\n"), made);
        assertEquals(0, plugin.nanorobot().getRobots(id));

        // A hit another plug-in has cancelled costs nothing.
        EntityDamageEvent cancelled = new EntityDamageEvent(nic, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 2);
        cancelled.setCancelled(true);
        call(() -> server.getPluginManager().callEvent(cancelled));
        assertEquals(4900, plugin.playerData().getInt(id, "nanokiborg.armor.robots", 0));

        synchronized (server) {
            // With only 60 robots left in reserve, the next 2-damage hit breaks the armour.
            // Breaking clears the chest slot and sets the unlocked flag back to 0.
            plugin.playerData().setInt(id, "nanokiborg.armor.robots", 60);
            nic.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        }
        String broken = run("Nid hit Nic 2", "Nic state");
        assertTrue(broken.contains("[Nic] §cНаноброня полностью разрушена"), broken);
        assertFalse(broken.contains("slot 38:"), broken);
        assertTrue(broken.contains("slot 39: DIAMOND_HELMET x1\n"), broken);
        assertEquals(0, plugin.playerData().getInt(id, "nanokiborg.upgrades.armor.unlocked", -1));
    }

    @Test
    void theRegenTreeRefusesALevelBeforeUnlockSellsBothForFiveAndItAllSurvivesARestart() throws Exception {
        UUID id = cyborg("Nie");
        synchronized (server) {
            // 12 robots are enough for the unlock and one level, which cost 5 each, leaving 2. Of
            // the clicks after the menu opens, the first 15 opens the regen tree. The second 15 is
            // refused before the unlock; 11 unlocks; 15 raises the level to 1; the last 11 reports
            // that regen is already unlocked.
            plugin.nanorobot().setRobots(id, 12);
        }
        String out = run("Nie hold 7", "Nie use", "Nie click 15", "Nie click 15", "Nie click 11", "Nie click 15",
                "Nie click 11");
        assertTrue(out.contains("[Nie] §cСначала нужно разблокировать регенерацию\n"), out);
        assertTrue(out.contains("[Nie] §aРегенерация разблокирована\n"), out);
        assertTrue(out.contains("[Nie] §aУровень регена увеличен до 1\n"), out);
        assertTrue(out.contains("[Nie] §7Регенерация уже разблокирована\n"), out);
        assertEquals(2, plugin.nanorobot().getRobots(id));

        // The server is shut down and booted again to prove that robots and regen state are
        // stored. calm() runs again so growth stays off on the new plugin instance.
        server.shutdown();
        boot();
        calm();
        // A compass with the menu's name is enough for use to open the menu after the restart.
        // Clicking 15 shows the saved level 1 in the regen tree.
        String after = run("Nie join", "Nie give COMPASS name=\"§6Меню нанороботов\"", "Nie use", "Nie click 15");
        assertTrue(after.contains("\"§eНанороботы: §b2\""), after);
        assertTrue(after.contains("\"§6Реген: §aРазблокирован\" lore=§7Уровень: §b1"), after);
    }
}
