/*
 * Runs the mini-bosses of a mini-boss night: each player gets one that copies his gear, targets
 * him and leaves at daybreak or when the match resets. The tests also check the mini's imitation
 * of each kit skill, where the duelist and archer imitations land, and the boss-kill quest.
 * Several tests call onNightfall directly instead of waiting for the phase. After each test
 * onDaybreak clears the minis and every player quits.
 */
package me.prinolia.deadcycle.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import me.prinolia.deadcycle.ServerHarness;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.quest.QuestManager;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MiniBossTest extends ServerHarness {

    @BeforeAll
    static void miniBossNights() {
        plugin.getConfig().set("mini_boss.every_days", 2);
        plugin.getConfig().set("mini_boss.hp", 60.0);
        plugin.getConfig().set("phase.day_seconds", 1);
        // At 20 ticks a second, a day lasts 20 ticks and a night 40.
        plugin.getConfig().set("phase.night_seconds", 2);
        run("world hall", "/dc world set hall wait", "/dc world set world game");
    }

    @AfterEach
    void dayComes() {
        // Daybreak comes first so minis left by tests that skipped it are removed before their
        // owners quit.
        call(() -> plugin.miniBoss().onDaybreak());
        for (Player p : new ArrayList<>(server.getOnlinePlayers())) run(p.getName() + " quit");
    }

    private static Player tough(String name) {
        run(name + " join");
        Player p = server.getPlayerExact(name);
        p.setMaxHealth(1000);
        p.setHealth(1000);
        return p;
    }

    private static List<Zombie> minis() {
        List<Zombie> out = new ArrayList<>();
        for (Entity e : server.getWorld("world").getEntities()) {
            // A zombie counts as a mini only with the byte mark under the mini-boss key in its
            // persistent data.
            if (e instanceof Zombie z && z.getPersistentDataContainer().has(plugin.miniBoss().miniBossMarkKey(), PersistentDataType.BYTE)) out.add(z);
        }
        return out;
    }

    private static Zombie miniOf(Player owner) {
        // Each mini targets its owner, so the target finds it; null when no mini targets him.
        for (Zombie z : minis()) if (owner.equals(z.getTarget())) return z;
        return null;
    }

    @Test
    void nightfallBringsEachPlayerAMiniInHisGearAndDayTakesThemAway() {
        int from = output().length();
        run("Gus join", "Hal join", "Gus move 0 64 0 hall", "Hal move 0 64 0 hall", "Gus /start");
        Player gus = server.getPlayerExact("Gus");
        // The gear is set before nightfall so the minis spawned later copy it.
        call(() -> {
            gus.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
            gus.getInventory().setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));
            gus.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        });
        // After 30 ticks the 20-tick day is over and night 1, not a mini-boss night, has begun.
        run("tick 30");
        String out = output().substring(from);
        assertTrue(out.contains("Наступает ночь 1.") && minis().isEmpty(), out);

        // At tick 90 night 1 has ended at 60 and day 2 at 80, so night 2 brings a mini for each of
        // the two players.
        run("tick 60");
        out = output().substring(from);
        assertTrue(out.contains("Наступает ночь 2.") && out.contains("[Gus] §cЗа тобой пришёл мини-босс"), out);
        assertEquals(2, minis().size());
        Zombie mini = miniOf(gus);
        assertNotNull(mini);
        assertEquals(60.0, mini.getMaxHealth());
        assertEquals(Material.IRON_SWORD, mini.getEquipment().getItemInMainHand().getType());
        assertEquals(Material.TOTEM_OF_UNDYING, mini.getEquipment().getItemInOffHand().getType());
        assertEquals(Material.IRON_HELMET, mini.getEquipment().getHelmet().getType());

        call(() -> gus.getInventory().setItemInMainHand(new ItemStack(Material.NETHERITE_AXE)));
        // 22 ticks later the mini's main hand has followed Gus's new axe.
        run("tick 22");
        assertEquals(Material.NETHERITE_AXE, mini.getEquipment().getItemInMainHand().getType());

        // At tick 142 night 2 has ended at 120, and day 3 removes the minis.
        run("tick 30");
        out = output().substring(from);
        assertTrue(out.contains("Ночь пережита! День 3.") && minis().isEmpty(), out);
    }

    @Test
    void aMatchResetDuringAMiniBossNightTakesTheMinisAway() {
        run("Lou join", "Lou move 0 64 0 hall", "Lou /start");
        call(() -> plugin.miniBoss().onNightfall(2));
        assertEquals(1, minis().size());
        // The only player quitting resets the match, and the mini goes with it.
        run("Lou quit");
        assertTrue(minis().isEmpty());
    }

    @Test
    void everyKitsSkillGetsItsImitation() {
        Player ivy = tough("Ivy");
        call(() -> plugin.miniBoss().onNightfall(2));
        Zombie mini = miniOf(ivy);
        // Checked after each skill, with health reset to 1000 first, so any drop is the
        // imitation's damage.
        BiPredicate<Player, Zombie> hurt = (o, m) -> o.getHealth() < 1000;
        Map<String, BiPredicate<Player, Zombie>> answers = new LinkedHashMap<>();
        answers.put("fighter_combo", hurt);
        answers.put("archer_trap_arrow", (o, m) -> o.hasPotionEffect(PotionEffectType.SLOWNESS));
        answers.put("berserk", (o, m) -> m.hasPotionEffect(PotionEffectType.STRENGTH));
        // The amplifier of 1 is what tells this answer apart from the plain slowness of other
        // skills.
        answers.put("gravity_crush", (o, m) -> hurt.test(o, m) && o.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() == 1);
        answers.put("levitation_strike", (o, m) -> o.hasPotionEffect(PotionEffectType.LEVITATION));
        answers.put("duelist_counter_stance", (o, m) -> o.received().get(o.received().size() - 1).contains("Контрстойка мини-босса"));
        answers.put("ritual_cut", (o, m) -> hurt.test(o, m) && o.hasPotionEffect(PotionEffectType.WEAKNESS));
        answers.put("circle_trance", (o, m) -> m.hasPotionEffect(PotionEffectType.SPEED) && o.hasPotionEffect(PotionEffectType.SLOWNESS));
        answers.put("summoner_wolves", (o, m) -> o.hasPotionEffect(PotionEffectType.WEAKNESS) && m.hasPotionEffect(PotionEffectType.SPEED));
        answers.put("ping_blink", (o, m) -> o.hasPotionEffect(PotionEffectType.NAUSEA) && m.getLocation().distance(o.getLocation()) < 2);
        answers.put("harpoon_pull", (o, m) -> o.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier() == 1);
        answers.put("medic_wave", (o, m) -> hurt.test(o, m) && o.hasPotionEffect(PotionEffectType.WEAKNESS));
        answers.put("exorcist_purge", (o, m) -> o.hasPotionEffect(PotionEffectType.GLOWING));
        answers.put("cursed_unbreakable_shield", (o, m) -> m.getEquipment().getItemInOffHand().getType() == Material.SHIELD);
        answers.put("director_domain", (o, m) -> m.hasPotionEffect(PotionEffectType.RESISTANCE));
        answers.put("spectre_abyss_mode", (o, m) -> m.hasPotionEffect(PotionEffectType.INVISIBILITY));
        answers.put("yinyang_yang_drive", (o, m) -> m.hasPotionEffect(PotionEffectType.SPEED));
        answers.put("builder_self_upgrade", (o, m) -> m.hasPotionEffect(PotionEffectType.RESISTANCE));
        // A skill the mini does not know still gets slowness on its owner.
        answers.put("an_unknown_skill", (o, m) -> o.hasPotionEffect(PotionEffectType.SLOWNESS));
        // Effects, health and the mini's off hand are cleared before each skill so no earlier
        // answer can pass a later check.
        for (Map.Entry<String, BiPredicate<Player, Zombie>> answer : answers.entrySet()) {
            boolean[] ok = new boolean[1];
            call(() -> {
                ivy.setHealth(1000);
                ivy.clearActivePotionEffects();
                mini.clearActivePotionEffects();
                mini.getEquipment().setItemInOffHand(null);
                plugin.miniBoss().onSkillUsed(ivy, answer.getKey());
                ok[0] = answer.getValue().test(ivy, mini);
            });
            assertTrue(ok[0], answer.getKey());
        }
        call(() -> {
            ivy.setHealth(1000);
            // With AI off the mini cannot move or hit, so the 2.4 HP lost after 10 ticks comes
            // from the slam alone.
            mini.setAI(false);
            plugin.miniBoss().onSkillUsed(ivy, "cyborg_slam");
        });
        run("tick 10");
        assertEquals(1000 - 2.4, ivy.getHealth(), 1e-9, "cyborg_slam");
    }

    @Test
    void theDuelistAndArcherImitationsKeepToTheirOwnTargets() {
        // A one-second ritual, 20 ticks.
        plugin.getConfig().set("skills.duelist.blood_ritual.duration_seconds_base", 1);
        Player jon = tough("Jon");
        call(() -> plugin.miniBoss().onNightfall(2));
        Zombie mini = miniOf(jon);
        call(() -> {
            mini.setAI(false);
            mini.setHealth(30);
        });
        call(() -> plugin.miniBoss().onSkillUsed(jon, "duelist_blood_ritual"));
        run("tick 3");
        // Three ticks into the ritual the mini is above the 30 HP it was set to.
        assertTrue(mini.getHealth() > 30, "healed to " + mini.getHealth());
        // A ritual cast again while one runs replaces it, and no ritual outlasts its second.
        call(() -> plugin.miniBoss().onSkillUsed(jon, "duelist_blood_ritual"));
        // The recast replaces the first ritual, and 25 ticks outlast its one second.
        run("tick 25");
        call(() -> jon.setHealth(1000));
        run("tick 12");
        // No damage over the next 12 ticks shows no ritual was still running.
        assertEquals(1000, jon.getHealth());

        // Looking straight down, the feint puts the mini on the owner: it lands there without a lunge.
        run("Jon move 0.5 64 40", "Jon look 0 90");
        boolean[] landed = new boolean[1];
        call(() -> {
            plugin.miniBoss().onSkillUsed(jon, "duelist_feint");
            landed[0] = mini.getLocation().toVector().equals(jon.getLocation().toVector());
        });
        // The mini's position equals the owner's exactly, so there was no lunge past him.
        assertTrue(landed[0]);

        run("Jon look -90 0", "spawn zombie 6.5 64 40");
        Zombie plain = (Zombie) server.getWorld("world").getNearbyEntities(new org.bukkit.Location(server.getWorld("world"), 6.5, 64, 40), 0.5, 0.5, 0.5)
                .stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
        call(() -> {
            // The mini stands 2.5 blocks from Jon in the same direction as the plain zombie, which
            // Jon faces.
            mini.teleport(jon.getLocation().add(2.5, 0, 0));
            mini.clearActivePotionEffects();
            plugin.miniBoss().onSkillUsed(jon, "archer_mark");
        });
        assertFalse(mini.hasPotionEffect(PotionEffectType.GLOWING));
        // The mark glows the other zombie but never the mini itself.
        assertTrue(plain.hasPotionEffect(PotionEffectType.GLOWING));

        double[] health = new double[2];
        call(() -> {
            health[0] = mini.getHealth();
            plugin.miniBoss().onSkillUsed(jon, "archer_ricochet");
            health[1] = mini.getHealth();
        });
        // The ricochet leaves the mini's health unchanged and does not turn it on itself.
        assertEquals(health[0], health[1]);
        assertNotEquals(mini, mini.getTarget());
    }

    @Test
    void killingAMiniAdvancesTheMiniBossQuest() {
        Player kim = tough("Kim");
        call(() -> plugin.kit().setKit(kim, KitManager.Kit.ARCHER));
        // Takes the archer chain's boss-kill quest and its progress before the kill.
        QuestManager.QuestDef quest = plugin.quests().chainQuestsForKit(KitManager.Kit.ARCHER).stream()
                .filter(q -> q.type() == QuestManager.QuestType.BOSS_KILL).findFirst().orElseThrow();
        int before = plugin.quests().progressOf(kim.getUniqueId(), quest);
        call(() -> plugin.miniBoss().onNightfall(2));
        // 100 damage is more than the mini's 60 HP, so one hit kills it and adds one to the quest.
        String out = run("Kim hit " + miniOf(kim).getEntityId() + " 100");
        assertTrue(out.contains("Мини-босс повержен!"), out);
        assertEquals(before + 1, plugin.quests().progressOf(kim.getUniqueId(), quest));
        assertTrue(minis().isEmpty());
    }
}
