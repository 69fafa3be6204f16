/*
 * Tests the DIRECTOR and SPECTRE skills one by one, each with its own player and zombie at a
 * separate x along +X. Most checks use health below 20, potion effects, position or entity counts
 * rather than exact damage. The exceptions are the abyss pulse's exact 1.8 and the signature-quest
 * counters.
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class DirectorSpectreSkillsTest extends SkillHarness {

    @Test
    void sceneShiftSwapsPlacesWithTheZombie() {
        Player p = kit("Dan", Kit.DIRECTOR, 1, 50, 100);
        Zombie z = zombie(104.5, 0.5);
        use("Dan", 1);
        // The swap puts the player at the zombie's old x (104.5) and moves the zombie back near
        // the player's start at x 100.
        assertEquals(104.5, p.getLocation().getX(), 0.01);
        assertTrue(z.getLocation().getX() < 101, z.getLocation().toString());
        assertTrue(hp(z) < 20);
    }

    @Test
    void propSurgeShardsFlyIntoTheZombie() {
        kit("Pia", Kit.DIRECTOR, 1, 50, 200);
        Zombie z = zombie(203.5, 0.5);
        use("Pia", 2);
        // "tick 22" gives the shards time to reach the zombie 3.5 blocks away and apply slowness.
        run("tick 22");
        assertTrue(hp(z) < 20 && z.hasPotionEffect(PotionEffectType.SLOWNESS), "hp " + hp(z));
    }

    @Test
    void montageDashesThroughTheZombies() {
        kit("Mon", Kit.DIRECTOR, 1, 50, 300);
        // The two zombies sit on either side of the dash line, at z 2.5 and -2.5, so both must be
        // passed through.
        Zombie a = zombie(303.5, 2.5);
        Zombie b = zombie(296.5, -2.5);
        use("Mon", 3);
        run("tick 6");
        assertTrue(hp(a) < 20 && hp(b) < 20 && a.hasPotionEffect(PotionEffectType.WEAKNESS), hp(a) + " " + hp(b));
    }

    @Test
    void domainPutsUpTheCageAndHurtsInside() {
        kit("Dom", Kit.DIRECTOR, 1, 60, 400);
        Zombie z = zombie(403.5, 0.5);
        use("Dom", 4);
        run("tick 12");
        assertTrue(hp(z) < 20, "hp " + hp(z));
        // Thirty-six BlockDisplay entities inside a 12×4×12 box around the zombie make up the
        // cage.
        assertEquals(36, z.getNearbyEntities(12, 4, 12).stream().filter(e -> e instanceof BlockDisplay).count());
    }

    @Test
    void shadowStepLandsBehindTheZombieAndStrikes() {
        Player p = kit("Sha", Kit.SPECTRE, 1, 50, 500);
        Zombie z = zombie(505.5, 0.5);
        String out = use("Sha", 1);
        assertTrue(out.contains("[Sha bar] Теневой шаг: казнь в спину"), out);
        // The strike leaves the player past x 503, beyond the point where the zombie was reached.
        assertTrue(hp(z) < 20 && p.getLocation().getX() > 503, p.getLocation().toString());
    }

    @Test
    void reversalParriesTheZombiesBlowAndCounters() {
        Player p = kit("Rev", Kit.SPECTRE, 1, 50, 600);
        Zombie z = zombie(601.5, 0.5);
        // Reversal is armed first, and then the zombie deals 5 damage. The blow is parried (health
        // stays 20), and the counter hurts and weakens the zombie.
        String out = use("Rev", 2) + call(() -> p.damage(5, z));
        assertTrue(out.contains("[Rev bar] Реверс клинка: контрудар"), out);
        assertEquals(20.0, hp(p), 0.01);
        assertTrue(hp(z) < 20 && z.hasPotionEffect(PotionEffectType.WEAKNESS));
    }

    @Test
    void bladeStormShredsTheZombieNearby() {
        kit("Bla", Kit.SPECTRE, 1, 50, 700);
        Zombie z = zombie(702.5, 0.5);
        use("Bla", 3);
        run("tick 12");
        assertTrue(hp(z) < 20, "hp " + hp(z));
    }

    @Test
    void abyssModeBuffsTheSpectreAndItsPulseDealsThePulseDamageOnly() {
        Player p = kit("Aby", Kit.SPECTRE, 1, 50, 800);
        Zombie z = zombie(802.5, 0.5);
        String out = use("Aby", 4) + run("tick 1");
        assertTrue(out.contains("[Aby bar] Режим Бездны активирован"), out);
        assertTrue(p.hasPotionEffect(PotionEffectType.SPEED) && p.hasPotionEffect(PotionEffectType.RESISTANCE));
        // Activation costs 34 mana, 50 to 16.
        assertEquals(16, level(p));
        // After one tick the zombie has lost exactly 1.8, the pulse damage alone with no other hit
        // added.
        assertEquals(20 - 1.8, hp(z), 0.01);
    }

    @Test
    void theShadowStepCountsAsTheSpectresSignatureAndTheBladeStormDoesNot() {
        Player p = kit("Sig", Kit.SPECTRE, 1, 50, 900);
        Zombie z = zombie(902.5, 0.5);
        use("Sig", 3);
        run("tick 12");
        assertTrue(hp(z) < 20, "hp " + hp(z));
        // The blade storm hit the zombie but left the signature quest at 0. The shadow step then
        // raises both the kit signature quest and the daily signature to 1.
        assertEquals(0, plugin.profiles().getQuestProgress(p.getUniqueId(), "kit_SPECTRE_sig"));
        use("Sig", 1);
        assertEquals(1, plugin.profiles().getQuestProgress(p.getUniqueId(), "kit_SPECTRE_sig"));
        assertEquals(1, plugin.profiles().getDailyProgress(p.getUniqueId(), "daily_signature"));
    }
}
