/*
 * Runs the boss's fist attack: tryStartUnarmedCombo checks the empty hand, the reach and the
 * cooldown, then schedules delayed calls to strike, which deals each hit. comboUntil marks the
 * window of a running series and nextComboAt the earliest next start. Each strike checks the fight
 * state and distance again, because the scheduled calls run after the check that started them.
 */
package me.prinolia.deadcycle.boss;

import me.prinolia.deadcycle.DeadCyclePlugin;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * While the boss has no weapon, a target in reach gets a short series of fist strikes; the last
 * one knocks the target back. A combo in progress also counts as started, so no dash interrupts it.
 */
final class BossDuelUnarmedComboService {
    private static final double REACH = 2.6;
    private static final int HITS = 3;
    private static final long HIT_INTERVAL_TICKS = 5L;
    private static final long COMBO_COOLDOWN_MS = 3_500L;

    private final DeadCyclePlugin plugin;
    private final BossDuelContext context;
    private long comboUntil;
    private long nextComboAt;

    BossDuelUnarmedComboService(DeadCyclePlugin plugin, BossDuelContext context) {
        this.plugin = plugin;
        this.context = context;
    }

    boolean tryStartUnarmedCombo(Zombie boss, LivingEntity target, long nowMs) {
        if (boss == null || target == null) return false;
        // This check comes before the weapon test, so a series already running reports true even
        // if the boss has been given a weapon since it started.
        if (nowMs < comboUntil) return true;
        // With no equipment the hand is null, and the boss then counts as unarmed.
        ItemStack hand = boss.getEquipment() != null ? boss.getEquipment().getItemInMainHand() : null;
        if (hand != null && !hand.getType().isAir()) return false;
        if (nowMs < nextComboAt) return false;
        if (!BossDuelArenaHelper.sameWorld(boss.getLocation(), target.getLocation())
                || boss.getLocation().distance(target.getLocation()) > REACH) return false;

        // Ticks become milliseconds at 50 ms per tick: 3 hits × 5 ticks × 50 = 750 ms of window,
        // well inside the 3 500 ms cooldown set on the next line.
        comboUntil = nowMs + HITS * HIT_INTERVAL_TICKS * 50L;
        nextComboAt = nowMs + COMBO_COOLDOWN_MS;
        for (int i = 0; i < HITS; i++) {
            boolean last = i == HITS - 1;
            // Delays are 0, 5 and 10 ticks, and only the third call gets last = true.
            Bukkit.getScheduler().runTaskLater(plugin, () -> strike(boss, target, last), i * HIT_INTERVAL_TICKS);
        }
        return true;
    }

    private void strike(Zombie boss, LivingEntity target, boolean last) {
        if (!context.isActive() || context.getStage() != BossDuelManager.Stage.FIGHT) return;
        if (boss.isDead() || target.isDead() || !BossDuelArenaHelper.sameWorld(boss.getLocation(), target.getLocation())) return;
        // There are 0.8 blocks of slack over the starting reach (3.4 in total), so a target that
        // steps back between hits is still struck.
        if (boss.getLocation().distance(target.getLocation()) > REACH + 0.8) return;
        // The first hits deal half the attack damage and the last one deals all of it. With the
        // attribute missing the base is 3.0, which gives 1.5, 1.5 and 3.0.
        double base = boss.getAttribute(Attribute.ATTACK_DAMAGE) != null ? boss.getAttribute(Attribute.ATTACK_DAMAGE).getValue() : 3.0;
        target.damage(last ? base : base * 0.5, boss);
        boss.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 8, 0.2, 0.3, 0.2, 0.05);
        boss.getWorld().playSound(boss.getLocation(), Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 0.8f, last ? 0.7f : 1.1f);
        if (last) {
            Vector away = target.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
            // Skipped when both stand on the same spot, because a zero vector cannot be
            // normalized. Otherwise the push is 0.8 sideways, away from the boss, with a 0.3 lift.
            if (away.lengthSquared() > 0.0001) target.setVelocity(away.normalize().multiply(0.8).setY(0.3));
        }
    }
}
