/*
 * Tests the checks shared by every skill use: cooldown, mana, the player's own kit and kit-title
 * discounts. It also covers cleanup when the plugin is disabled and how a player's mini-boss
 * reacts to his skill. Each test uses its own player and zombie at a separate x.
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

/** The rules around every skill use: cooldown, mana, the player's own kit, kit-title perks. */
class SkillManagerTest extends SkillHarness {

    @Test
    void aSecondUseInsideTheCooldownIsRefusedWithTheSecondsLeft() {
        Player p = kit("Coo", Kit.CURSED, 1, 100, 100);
        Zombie z = zombie(102.5, 0.5);
        use("Coo", 2);
        double hit = hp(z);
        // The second use comes with no ticks in between, so it falls inside the cooldown. Only the
        // first use is charged (100 to 80), and the zombie's health is unchanged since the first
        // hit.
        String again = run("Coo use");
        assertTrue(again.contains("[Coo] §cНавык §6Фронт кик§c перезаряжается: ещё 10 сек."), again);
        assertEquals(80, level(p));
        assertEquals(hit, hp(z), 0.01);
    }

    @Test
    void tooLittleManaIsRefusedWithTheSkillsMessageAndCostsNothing() {
        Player p = kit("Poo", Kit.SPECTRE, 1, 10, 200);
        Zombie z = zombie(204.5, 0.5);
        // Shadow step needs 16 mana and the player has 10. Nothing is taken and the zombie is
        // untouched, so adding 20 levels lets the very next use succeed.
        String out = use("Poo", 1);
        assertTrue(out.contains("[Poo] §cНедостаточно маны! Нужно: 16, есть: 10"), out);
        assertEquals(10, level(p));
        assertEquals(20.0, hp(z), 0.01);
        // No cooldown was set by the refused use.
        assertTrue(run("Poo xp 20", "Poo use").contains("[Poo bar] Теневой шаг: казнь в спину"));
    }

    @Test
    void skillItemsOfAnotherKitOrWithoutASkillClassDoNothing() {
        Player p = kit("Oth", Kit.SPECTRE, 1, 50, 300);
        Zombie z = zombie(302.5, 0.5);
        // Slot 5 gets a CURSED skill item and slot 6 a ritual_cut item. Neither use sends any
        // message to the player or costs mana.
        String out = run("Oth give FLINT tag=skill_cursed_cut", "Oth give NETHER_STAR tag=skill_ritual_cut",
                "Oth hold 5", "Oth use", "Oth hold 6", "Oth use");
        assertFalse(out.contains("[Oth"), out);
        assertEquals(50, level(p));
        assertEquals(20.0, hp(z), 0.01);
        // The events are fired directly to read their cancel flag. An item from another kit leaves
        // the event alone, while the player's own skill item in slot 2 cancels it.
        PlayerInteractEvent foreign = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItem(5),
                p.getLocation().getBlock().getRelative(0, -1, 0), org.bukkit.block.BlockFace.UP, EquipmentSlot.HAND);
        PlayerInteractEvent own = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, p.getInventory().getItem(2),
                p.getLocation().getBlock().getRelative(0, -1, 0), org.bukkit.block.BlockFace.UP, EquipmentSlot.HAND);
        call(() -> {
            server.getPluginManager().callEvent(foreign);
            server.getPluginManager().callEvent(own);
        });
        assertFalse(foreign.isCancelled());
        assertTrue(own.isCancelled());
    }

    @Test
    void anActiveKitTitleMakesSkillsCheaperAndCooldownsShorter() {
        Player p = kit("Tit", Kit.CURSED, 1, 100, 400);
        plugin.profiles().setActiveTitle(p.getUniqueId(), "KTITLE_CURSED_3");
        String out = use("Tit", 2) + run("Tit use");
        // 20 mana × 0.7 = 14; 9.2 s × 0.78 = 7.2 s.
        assertEquals(86, level(p));
        // The cooldown shown is the 7.2 s from the comment above, displayed as 8, which the test
        // expects to round up.
        assertTrue(out.contains("перезаряжается: ещё 8 сек."), out);
    }

    @Test
    void disablingThePluginEndsTheSkillsThatAreRunning() throws Exception {
        kit("Off", Kit.CURSED, 1, 50, 500);
        Zombie z = zombie(504.5, 0.5);
        use("Off", 4);
        run("tick 2");
        assertFalse(z.hasAI());
        // Shutting down disables the plugin, which must give the frozen zombie its AI back. boot()
        // in finally brings the server back for the other tests.
        server.shutdown();
        try {
            assertTrue(z.hasAI());
        } finally {
            boot();
        }
    }

    @Test
    void theMiniBossOfAPlayerAnswersHisSkills() {
        // A 2-day interval makes the nightfall of day 2 spawn a mini-boss. The mini-boss is found
        // as the zombie whose target is the player.
        plugin.getConfig().set("mini_boss.every_days", 2);
        run("/dc world set world game");
        Player p = kit("Min", Kit.SPECTRE, 1, 50, 600);
        call(() -> plugin.miniBoss().onNightfall(2));
        Zombie mini = null;
        for (Zombie z : p.getWorld().getEntitiesByClass(Zombie.class)) if (p.equals(z.getTarget())) mini = z;
        use("Min", 4);
        try {
            assertTrue(mini != null && mini.hasPotionEffect(PotionEffectType.INVISIBILITY));
        } finally {
            // Daybreak is triggered in finally so the mini-boss's night ends whatever the
            // assertion result.
            call(() -> plugin.miniBoss().onDaybreak());
        }
    }
}
