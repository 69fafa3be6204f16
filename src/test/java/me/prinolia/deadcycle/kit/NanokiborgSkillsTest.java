/*
 * Tests the NANOKIBORG skills that depend on holding or on a clicked target. These are replication
 * paid per run, the blue laser charged and released, and telekinesis on a mob and on a player.
 * Costs are checked as level drops, some as bounds because the number of runs or ticks can vary.
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class NanokiborgSkillsTest extends SkillHarness {

    @Test
    void replicationRunsWhileTheItemIsHeldAndPaysEachRun() {
        Player p = kit("Rep", Kit.NANOKIBORG, 1, 50, 100);
        int robots = plugin.nanorobot().getRobots(p.getUniqueId());
        // Three uses, with ticks in between, keep replication going. Each robot made costs 2 mana,
        // so the level must equal 50 - 2 × made.
        run("Rep hold 1", "Rep use", "tick 3", "Rep use", "tick 3", "Rep use", "tick 8");
        int made = plugin.nanorobot().getRobots(p.getUniqueId()) - robots;
        assertTrue(made >= 2, "made " + made);
        assertEquals(50 - 2 * made, level(p));
    }

    @Test
    void blueLaserChargesWhileHeldAndFiresOnRelease() {
        Player p = kit("Las", Kit.NANOKIBORG, 1, 50, 200);
        Zombie z = zombie(206.5, 0.5);
        // The first use starts charging and the second, 3 ticks later, releases the laser. "tick
        // 16" lets the shot land, for a total cost of 20 mana.
        run("Las hold 2", "Las use", "tick 3", "Las use", "tick 16");
        assertTrue(hp(z) < 20 || z.isDead(), "hp " + hp(z));
        assertEquals(30, level(p));
    }

    @Test
    void telekinesisGrabsTheClickedMobAndDrainsMana() {
        Player p = kit("Tel", Kit.NANOKIBORG, 1, 50, 300);
        Zombie z = zombie(302.5, 4.5);
        // "useon" clicks the zombie by entity id. The zombie must be weakened, pulled toward the
        // player (z below 4) and lifted above y 64, and at least 6 mana must be drained.
        run("Tel hold 3", "Tel useon " + z.getEntityId(), "tick 4");
        assertTrue(z.hasPotionEffect(PotionEffectType.WEAKNESS));
        assertTrue(z.getLocation().getZ() < 4 && z.getLocation().getY() > 64, z.getLocation().toString());
        assertTrue(level(p) <= 50 - 6, "level " + level(p));
    }

    @Test
    void aGrabbedPlayerWhoPaysTheManaIsSparedTheDebuffs() {
        kit("Tek", Kit.NANOKIBORG, 1, 50, 400);
        // Tar has 50 levels of his own. Grabbing him takes at least 6 of them and gives him no
        // weakness.
        run("Tar join", "Tar move 402.5 64 0.5", "Tar xp 50", "Tek hold 3", "Tek useon Tar", "tick 4");
        Player t = server.getPlayerExact("Tar");
        assertTrue(level(t) <= 50 - 6, "level " + level(t));
        assertFalse(t.hasPotionEffect(PotionEffectType.WEAKNESS));
    }
}
