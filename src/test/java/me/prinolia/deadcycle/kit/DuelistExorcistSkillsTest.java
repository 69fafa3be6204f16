/*
 * Tests a DUELIST ritual and three EXORCIST skills. These are the flesh requirement, the damage
 * circle, the blessed sword that can't be hotbar-swapped into a container, and the death strike
 * that starts at kit level 5.
 */
package me.prinolia.deadcycle.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.prinolia.deadcycle.kit.KitManager.Kit;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

class DuelistExorcistSkillsTest extends SkillHarness {

    @Test
    void bloodRitualNeedsFleshAndTurnsItIntoMana() {
        Player p = kit("Rit", Kit.DUELIST, 1, 10, 100);
        // With no rotten flesh the ritual is refused. "Rit use" in the next run reuses slot 4,
        // which is still held.
        String refused = use("Rit", 4);
        String out = run("Rit give ROTTEN_FLESH 2", "Rit use", "tick 12");
        assertTrue(refused.contains("[Rit] §cНужна гнилая плоть для ритуала."), refused);
        assertTrue(out.contains("[Rit bar] Кровавый Ритуал начат"), out);
        // The ritual turns flesh into mana: level 10 becomes 20 after "tick 12". The inventory no
        // longer holds two flesh.
        assertEquals(20, level(p));
        assertFalse(p.getInventory().contains(Material.ROTTEN_FLESH, 2));
    }

    @Test
    void sanctifiedPerimeterBurnsTheZombieInTheCircle() {
        kit("Per", Kit.EXORCIST, 1, 50, 200);
        Zombie z = zombie(203.5, 0.5);
        // "tick 12" lets the perimeter report and damage the one zombie inside it.
        String out = use("Per", 2) + run("tick 12");
        assertTrue(out.contains("[Per bar] Освященный периметр активирован"), out);
        assertTrue(out.contains("[Per bar] Освященный периметр: 1 целей"), out);
        assertTrue(hp(z) < 20);
    }

    @Test
    void heavenlyWrathBlessesTheSwordThatANumberKeyCannotSwapIntoAChest() {
        Player p = kit("Wra", Kit.EXORCIST, 1, 50, 300);
        String out = use("Wra", 3);
        // A NUMBER_KEY HOTBAR_SWAP click is simulated on slot 0 of a 27-slot chest, using the held
        // sword's hotbar slot. The test expects the plugin to refuse it with a message while Smite
        // 10 is on.
        String swap = call(() -> server.getPluginManager().callEvent(new InventoryClickEvent(
                p.openInventory(server.createInventory(null, 27, "Сундук")), 0, ClickType.NUMBER_KEY,
                InventoryAction.HOTBAR_SWAP, p.getInventory().getHeldItemSlot())));
        assertTrue(out.contains("[Wra bar] Небесная кара: 10с"), out);
        assertEquals(10, p.getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.SMITE));
        assertTrue(swap.contains("[Wra] §cНельзя убрать меч Небесной кары в контейнер до окончания эффекта."), swap);
    }

    @Test
    void martyrsCovenantStrikesFromTheFallenExorcistFromLevelFive() {
        // Two exorcists with 0 mana, kit levels 4 and 5, are killed by 100 damage each. Only the
        // zombie beside the level-5 one is hurt after "tick 12".
        Player low = kit("Mal", Kit.EXORCIST, 4, 0, 400);
        Player p = kit("Mar", Kit.EXORCIST, 5, 0, 500);
        Zombie near4 = zombie(403.5, 0.5);
        Zombie near5 = zombie(503.5, 0.5);
        call(() -> {
            low.damage(100);
            p.damage(100);
        });
        run("tick 12");
        assertEquals(20.0, hp(near4), 0.01);
        assertTrue(hp(near5) < 20);
    }
}
