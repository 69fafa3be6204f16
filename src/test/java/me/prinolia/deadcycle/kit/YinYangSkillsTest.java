/*
 * Tests of the Yin-Yang kit's skills, driven through SkillHarness commands. Most tests give a
 * player the kit at a set spot and spawn a zombie a few blocks along the same axis. They fill Yin
 * and Yang by meditating, use a hotbar slot, then check the chat output, the potion effects and
 * the zombie's health. The class setup restarts the plugin with full meditation gain, a sure Yang
 * parry and no Yin strike. The one test that changes these settings puts them back in a finally
 * block, because every test in the class runs on the same restarted server.
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class YinYangSkillsTest extends SkillHarness {

    @BeforeAll
    static void fullChargeAndSureParry() throws Exception {
        // restartWith takes key and value pairs. A gain of 100 lets a single sneaking tick fill
        // both bars to the 100 the first test reads. A parry chance of 1.0 makes the parry test
        // pass on every run instead of by chance.
        restartWith("skills.yinyang.polarity_shift.meditation_gain", 100,
                "skills.yinyang.polarity_shift.yang_parry_chance", 1.0,
                // A Yin strike would take over the skills' own hits.
                "skills.yinyang.polarity_shift.yin_strike_chance", 0.0);
    }

    /** The meditation on sneak fills Yin and Yang. */
    private static String meditate(String name) {
        // Sneaking, one tick, then unsneaking gives exactly one meditation tick; the joined output
        // of the three commands is returned so a caller can check the bar line.
        return run(name + " sneak", "tick 1", name + " unsneak");
    }

    @Test
    void meditationItemAsksForShiftAndSneakingCharges() {
        Player p = kit("Med", Kit.YINYANG, 1, 10, 100);
        String item = use("Med", 1);
        String sneak = meditate("Med");
        assertTrue(item.contains("[Med] §7Медитация активируется при удержании §fShift§7."), item);
        assertTrue(sneak.contains("Инь: §8100 §8| §fЯн: §f100"), sneak);
        assertTrue(p.hasPotionEffect(PotionEffectType.RESISTANCE));
    }

    @Test
    void yinCleaveCutsTheZombieInFront() {
        Player p = kit("Yin", Kit.YINYANG, 1, 50, 200);
        Zombie z = zombie(202.5, 0.5);
        meditate("Yin");
        String out = use("Yin", 2);
        assertTrue(out.contains("[Yin bar] Высвобождение Инь: целей 1"), out);
        assertTrue(hp(z) < 20 && z.hasPotionEffect(PotionEffectType.WEAKNESS));
        assertEquals(32, level(p));
    }

    @Test
    void yangDriveDashesAndStrikes() {
        kit("Yng", Kit.YINYANG, 1, 50, 300);
        Zombie z = zombie(303.5, 0.5);
        meditate("Yng");
        String out = use("Yng", 3);
        assertTrue(out.contains("[Yng bar] Высвобождение Ян"), out);
        assertTrue(hp(z) < 20 && z.hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void grayFusionGrantsTheFusedForm() {
        Player p = kit("Gra", Kit.YINYANG, 1, 50, 400);
        meditate("Gra");
        String out = use("Gra", 4);
        assertTrue(out.contains("[Gra bar] Серое Слияние активировано"), out);
        assertTrue(p.hasPotionEffect(PotionEffectType.STRENGTH));
    }

    @Test
    void yangParryTurnsTheZombiesBlowBack() {
        Player p = kit("Par", Kit.YINYANG, 1, 0, 500);
        Zombie z = zombie(501.5, 0.5);
        // call runs the damage and returns what was printed during it. With the parry chance at
        // 1.0 the player stays at full 20 health while the zombie loses some.
        String out = call(() -> p.damage(5, z));
        assertTrue(out.contains("[Par] §fЯн §7парирование сработало."), out);
        assertEquals(20.0, hp(p), 0.01);
        assertTrue(hp(z) < 20);
    }

    @Test
    void twoYinStrikesOnOneZombieGiveItItsGravityAndAiBack() throws Exception {
        // The Yin strike is only switched on here; the other tests need it at 0.0 so it cannot
        // take over their hits.
        restartWith("skills.yinyang.polarity_shift.yin_strike_chance", 1.0);
        try {
            Player a = kit("Yia", Kit.YINYANG, 1, 0, 600);
            Player b = kit("Yib", Kit.YINYANG, 1, 0, 604);
            Zombie z = zombie(602.5, 0.5);
            call(() -> z.damage(1, a));
            // The three ticks separate the two players' strikes. The 40 ticks before the check
            // give time for whatever the strikes change on the zombie to be restored, so that
            // gravity and AI can be read back.
            run("tick 3");
            call(() -> z.damage(1, b));
            run("tick 40");
            assertTrue(hp(z) < 20 && z.hasGravity() && z.hasAI(), "hp " + hp(z));
        } finally {
            // Runs even when an assertion fails, so later tests never inherit a sure Yin strike.
            restartWith("skills.yinyang.polarity_shift.yin_strike_chance", 0.0);
        }
    }
}
