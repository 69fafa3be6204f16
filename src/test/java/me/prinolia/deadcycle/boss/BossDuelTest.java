/*
 * Runs the boss duel on a duel night. It checks the countdown, the boss's health lines and
 * regeneration, the arena that holds its fighters and takes one helper, the ways a duel is lost,
 * the boss's counter to a skill used again, and a dodge of the movement service. Days and nights
 * last one second each, and duels come every second day. After each test every player quits.
 */
package me.prinolia.deadcycle.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BossDuelTest extends ServerHarness {

    @BeforeAll
    static void shortDuels() {
        plugin.getConfig().set("boss_duel.every_days", 2);
        plugin.getConfig().set("boss_duel.freeze_seconds", 1);
        plugin.getConfig().set("boss_duel.boss_hp", 100.0);
        plugin.getConfig().set("phase.day_seconds", 1);
        plugin.getConfig().set("phase.night_seconds", 1);
        // Mini-bosses every 100 days keep them out of these short matches.
        plugin.getConfig().set("mini_boss.every_days", 100);
        run("world hall", "/dc world set hall wait", "/dc world set world game");
    }

    @AfterEach
    void everyoneLeaves() {
        // The online players are copied first because each quit changes the collection being
        // walked.
        for (Player p : new java.util.ArrayList<>(server.getOnlinePlayers())) run(p.getName() + " quit");
    }

    /** Joins a player who survives the boss's blows for the length of a test. */
    private static Player tough(String name) {
        run(name + " join");
        Player p = server.getPlayerExact(name);
        p.setMaxHealth(1000);
        p.setHealth(1000);
        return p;
    }

    private static Zombie boss() {
        for (Entity e : server.getWorld("world").getEntities()) {
            // The boss is told from other zombies by a byte mark under the duel's key in its
            // persistent data.
            if (e instanceof Zombie z && z.getPersistentDataContainer().has(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE)) return z;
        }
        return null;
    }

    /** Starts the duel of day 2 for the only player in the game world and waits out the countdown. */
    private static void startFight() {
        // Day 2 matches every_days 2; the 24 ticks cover the one-second countdown, at 20 ticks a
        // second, with a few to spare.
        call(() -> plugin.bossDuel().onNightfall(2));
        run("tick 24");
    }

    @Test
    void nightfallOfTheDuelDayRunsTheDuelUntilTheBossFalls() {
        plugin.getConfig().set("boss_duel.freeze_seconds", 2);
        int from = output().length();
        run("Ann join", "Ann move 0 64 0 hall", "Ann /start");
        Player ann = server.getPlayerExact("Ann");
        ann.setMaxHealth(1000);
        ann.setHealth(1000);
        // 50 ticks pass the first one-second day and reach night 1, which is not a duel night.
        run("tick 50");
        assertTrue(output().substring(from).contains("Наступает ночь 1.") && !plugin.bossDuel().isDuelActive(), output());

        // 25 more ticks reach night 2: the arena floor at 300 63 0 turns to stone bricks, and
        // Ann's move during the countdown is undone, leaving her at 294.5.
        String out = run("tick 25", "block 300 63 0", "Ann move 297 64 0", "Ann state");
        assertTrue(output().substring(from).contains("[Ann] §4§lНочь 2: §cбосс вызывает тебя на дуэль!"), output());
        assertTrue(out.contains("STONE_BRICKS@world 300 63 0"), out);
        assertTrue(out.contains("loc=294.50 64.00 0.50"), out);
        Zombie boss = boss();
        assertNotNull(boss);
        plugin.getConfig().set("boss_duel.freeze_seconds", 1);
        out = run("tick 40");
        assertTrue(output().contains("[Ann title] §c2") && output().contains("[Ann title] §c1"), output());
        assertTrue(out.contains("§4§lБОЙ!") && out.contains("[Ann boss] §4§lБосс 100%"), out);
        assertEquals(ann, boss.getTarget());
        String id = String.valueOf(boss.getEntityId());
        // Hits of 11, 40 and 47 total 98 of the boss's 100 HP, leaving 2, and each hit brings one
        // more of the three boss lines.
        out = run("Ann hit " + id + " 11", "tick 12", "Ann hit " + id + " 40", "tick 12", "Ann hit " + id + " 47", "tick 12");
        assertTrue(out.contains("Интересно...") && out.contains("Хватит игр.") && out.contains("Ярость."), out);
        double low = boss.getHealth();
        run("tick 22");
        // Over the next 22 ticks the boss's health rises above where the last hit left it.
        assertTrue(boss.getHealth() > low, "regen " + low + " -> " + boss.getHealth());

        // The last 50 kills the boss, the floor turns back to grass and Ann returns to the spawn
        // at 0.5 64 0.5.
        out = run("Ann hit " + id + " 50", "block 300 63 0", "Ann state");
        assertTrue(out.contains("Босс повержен! §aТы победил в дуэли."), out);
        assertTrue(out.contains("GRASS_BLOCK@world 300 63 0"), out);
        assertFalse(plugin.bossDuel().isDuelActive());
        assertTrue(out.contains("loc=0.50 64.00 0.50"), out);
    }

    @Test
    void theArenaHoldsItsFightersTakesOneAllyAndTurnsAwayTheRest() {
        tough("Bea");
        startFight();
        // Walking out to x 330 is refused and Bea stays at her arena spot, 294.5.
        String out = run("Bea move 330 64 0", "Bea state");
        assertTrue(out.contains("Ты не можешь покинуть арену дуэли!") && out.contains("loc=294.50"), out);

        tough("Cid");
        tough("Dot");
        // Cid, first to step in, becomes a helper; Dot is refused and is not at his target spot.
        out = run("Cid move 290 64 3", "Dot move 290 64 -3", "Dot state");
        assertTrue(out.contains("[Cid] §eТы вошёл в дуэль как помощник!"), out);
        assertTrue(out.contains("Дуэль уже идёт 1 на 2") && !out.contains("loc=290.00 64.00 -3.00"), out);
        assertTrue(plugin.bossDuel().isDuelPlayer(server.getPlayerExact("Cid").getUniqueId()));

        // The fighter quitting ends the duel for the boss and removes the boss.
        out = run("Bea quit", "Cid state");
        assertTrue(out.contains("[Cid] §4§lБосс победил: §cбоец покинул сервер."), out);
        assertFalse(plugin.bossDuel().isDuelActive());
        assertNull(boss());
    }

    @Test
    void theBaseScrollLetsTheFighterOutOnceAndDeathHandsTheBossTheWin() {
        Player eli = tough("Eli");
        startFight();
        Location base = new Location(server.getWorld("world"), 0.5, 64, 0.5);
        int from = output().length();
        call(() -> eli.teleport(base));
        // A teleport by plain plug-in call is refused, and Eli stays at an arena x starting with
        // 29.
        String out = run("Eli state") + output().substring(from);
        assertTrue(out.contains("Навыком нельзя телепортироваться за пределы арены.") && out.contains("loc=29"), out);

        // The scroll, though, takes Eli to the spawn and counts as leaving the arena, so the boss
        // wins.
        out = run("Eli give PAPER tag=base_scroll", "Eli use", "Eli state");
        assertTrue(out.contains("Босс победил: §cарена покинута.") && out.contains("loc=0.50 64.00 0.50"), out);
        assertFalse(plugin.bossDuel().isDuelActive());

        startFight();
        // 5000 damage is more than Eli's 1000 HP, and the death ends the second duel as a win for
        // the boss.
        call(() -> eli.damage(5000));
        out = run("tick 3", "Eli respawn");
        assertTrue(out.contains("[Eli] §4§lБосс победил: §cвсе бойцы пали."), out);
        assertFalse(plugin.bossDuel().isDuelActive());
    }

    @Test
    void aSkillUsedAgainAfterItsLearningIntervalGetsCountered() throws InterruptedException {
        Player fay = tough("Fay");
        call(() -> plugin.kit().setKit(fay, KitManager.Kit.SPECTRE));
        startFight();
        BossDuelManager duel = plugin.bossDuel();
        long seed = 0;
        while (new Random(seed).nextDouble() > 0.05) seed++;

        // Two uses inside the learning interval count once: no tier, no counter.
        long s = seed;
        call(() -> {
            duel.rng.setSeed(s);
            duel.registerSkillUsage(fay, "spectre_reversal");
            duel.registerSkillUsage(fay, "spectre_reversal");
        });
        String out = run("tick 4");
        assertFalse(out.contains("Этот приём я уже видел."), out);

        // Waits out the learning interval so the next use counts as a repeat, which the seeded
        // roll then counters.
        Thread.sleep(1_750);
        call(() -> {
            duel.rng.setSeed(s);
            duel.registerSkillUsage(fay, "spectre_reversal");
        });
        out = run("tick 4");
        assertTrue(out.contains("[Fay] §4§lБосс: §cЭтот приём я уже видел."), out);
    }

    @Test
    void aStepBackTakesTheBossAwayFromThePlayerWhoFacesHim() {
        Player gil = tough("Gil");
        // Gil at x 0.5 faces yaw -90, toward +x, and the zombie stands three blocks ahead at 3.5.
        run("Gil move 0.5 64 40", "Gil look -90 0", "spawn zombie 3.5 64 40");
        Zombie boss = (Zombie) server.getWorld("world").getNearbyEntities(new Location(server.getWorld("world"), 3.5, 64, 40), 0.5, 0.5, 0.5)
                .stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
        long seed = 0;
        while (new Random(seed).nextDouble() < 0.66) seed++;
        BossDuelMovementService moves = new BossDuelMovementService(new Random(seed), new BossDuelContext(), 20,
                () -> 1.0, () -> 1.0, () -> 1.0, () -> 1.0);
        double[] away = new double[1];
        call(() -> {
            moves.dodgeBossFromPlayer(boss, gil);
            away[0] = boss.getVelocity().getX();
        });
        // A velocity of 1.0 on x pushes the zombie toward +x, away from Gil.
        assertEquals(1.0, away[0], 1e-9);
    }
}
