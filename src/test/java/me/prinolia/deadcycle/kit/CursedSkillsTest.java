/*
 * Tests the five CURSED skills, each on its own player and zombie at a separate x so their effects
 * don't overlap. The class restarts the server once with a 1-second time lock, because the skills
 * read that value when they are built. The time-lock test holds the server lock across the lock's
 * expiry, so the cut runs before the lock's own task notices the end.
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.kit.KitManager.Kit;
import me.prinolia.deadcycle.kit.cursed.CursedLimiterSkill;

import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CursedSkillsTest extends SkillHarness {

    @BeforeAll
    static void shortTimeLock() throws Exception {
        restartWith("skills.cursed.time_lock.duration_seconds", 1);
    }

    @Test
    void cutHitsTheZombieInFront() {
        Player p = kit("Cara", Kit.CURSED, 1, 50, 100);
        Zombie z = zombie(102.5, 0.5);
        String out = use("Cara", 1);
        assertTrue(out.contains("[Cara bar] Разрез попал по целям: 1"), out);
        // The cut takes the zombie from 20 to 14 (6 damage) and costs 8 mana, 50 to 42.
        assertEquals(14.0, hp(z), 0.01);
        assertEquals(42, level(p));
    }

    @Test
    void frontKickHitsAndThrowsTheZombie() {
        kit("Kai", Kit.CURSED, 1, 50, 200);
        Zombie z = zombie(202.5, 0.5);
        String out = use("Kai", 2);
        // "tick 2" lets the knockback move the zombie past x 203.
        run("tick 2");
        assertTrue(out.contains("[Kai bar] Фронт кик: попаданий 1"), out);
        assertTrue(hp(z) < 20 && z.getLocation().getX() > 203, z.getLocation().toString());
    }

    @Test
    void shieldSwallowsDamageWhileSneaking() {
        Player p = kit("Sia", Kit.CURSED, 1, 50, 300);
        // The player sneaks before using the shield, and the following 6 damage is fully absorbed,
        // so health stays at 20.
        String out = run("Sia sneak", "Sia hold 3", "Sia use");
        synchronized (server) {
            p.damage(6);
        }
        assertTrue(out.contains("[Sia bar] Не сокрушимый щит: держи Shift"), out);
        assertEquals(20.0, hp(p), 0.01);
    }

    @Test
    void timeLockFreezesMobsAndGivesTheirAiBackEvenWhenACutComesAtTheExpiry() throws Exception {
        Player p = kit("Tim", Kit.CURSED, 1, 60, 400);
        Zombie z = zombie(404.5, 0.5);
        String out = use("Tim", 4);
        run("tick 2");
        assertTrue(out.contains("[Tim bar] Поглощение времени: 1с"), out);
        // hasAI() false is how the freeze shows on the zombie.
        assertFalse(z.hasAI());
        String cut;
        synchronized (server) {
            // No tick runs while the lock is held: the cut asks about the lock after it ran out,
            // before the lock's own task has seen the end.
            Thread.sleep(1100);
            cut = use("Tim", 1);
        }
        // Once ticks run again, the lock's task ends the freeze and the zombie's AI is back.
        run("tick 2");
        assertTrue(z.hasAI());
        // 60 - 24 for the time lock - 8 for the cut = 28, so the cut right after expiry was
        // charged its usual cost.
        assertEquals(60 - 24 - 8, level(p), cut);
    }

    @Test
    void openLimiterSwitchesSkillCostsToRedMana() {
        Player p = kit("Lim", Kit.CURSED, 5, 100, 500);
        zombie(502.5, 0.5);
        String open = use("Lim", 5);
        int red = CursedLimiterSkill.getLimiterMana(p.getUniqueId());
        String kick = use("Lim", 2);
        assertTrue(open.contains("Ты открыл ограничитель §d1§f. Сейчас открыто: §d1§f/2"), open);
        assertTrue(kick.contains("[Lim bar] Фронт кик: попаданий 1"), kick);
        // Only the limiter itself took experience (100 to 78). The kick's cost came out of the red
        // limiter mana, which fell by at least 20.
        assertEquals(78, level(p));
        assertTrue(CursedLimiterSkill.getLimiterMana(p.getUniqueId()) <= red - 20);
    }
}
