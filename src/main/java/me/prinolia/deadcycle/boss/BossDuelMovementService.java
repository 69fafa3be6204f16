/*
 * Pushes the boss sideways or away from a player with randomised horizontal velocity, and tests
 * whether it is near the arena edge so those pushes can be weakened near the boundary. Slide
 * strengths come from suppliers read on each call, so a change at their source applies to the next
 * dodge or backstep.
 */
package me.prinolia.deadcycle.boss;

import java.util.Random;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.util.Vector;

final class BossDuelMovementService {

    private final Random rng;
    private final BossDuelContext context;
    private final int duelRadius;
    private final Supplier<Double> dodgeSlideMinSupplier;
    private final Supplier<Double> dodgeSlideMaxSupplier;
    private final Supplier<Double> backstepSlideMinSupplier;
    private final Supplier<Double> backstepSlideMaxSupplier;

    BossDuelMovementService(
            Random rng,
            BossDuelContext context,
            int duelRadius,
            Supplier<Double> dodgeSlideMinSupplier,
            Supplier<Double> dodgeSlideMaxSupplier,
            Supplier<Double> backstepSlideMinSupplier,
            Supplier<Double> backstepSlideMaxSupplier
    ) {
        this.rng = rng;
        this.context = context;
        this.duelRadius = duelRadius;
        this.dodgeSlideMinSupplier = dodgeSlideMinSupplier;
        this.dodgeSlideMaxSupplier = dodgeSlideMaxSupplier;
        this.backstepSlideMinSupplier = backstepSlideMinSupplier;
        this.backstepSlideMaxSupplier = backstepSlideMaxSupplier;
    }

    // Уклоняется от игрока на случайный бок/назад.
    void dodgeBossFromPlayer(Zombie boss, Player player) {
        if (boss == null || player == null) return;

        // The roll splits into near thirds. Below 0.33 and below 0.66 rotate the player's
        // horizontal facing a quarter turn either way, and the rest push along the facing itself.
        // A player looking straight up or down has almost no horizontal facing, so +Z is used
        // instead.
        double roll = rng.nextDouble();
        Vector baseDir = player.getLocation().getDirection().setY(0);
        if (baseDir.lengthSquared() < 0.0001) baseDir = new Vector(0, 0, 1);
        baseDir.normalize();

        Vector dir;
        if (roll < 0.33) {
            // Уклон влево
            dir = baseDir.clone().rotateAroundY(Math.PI / 2).normalize();
        } else if (roll < 0.66) {
            // Уклон вправо
            dir = baseDir.clone().rotateAroundY(-Math.PI / 2).normalize();
        } else {
            // Отскок назад
            dir = baseDir.clone().normalize();
        }
        double minPower = dodgeSlideMinSupplier.get();
        double maxPower = dodgeSlideMaxSupplier.get();
        // Power is uniform between min and max, and if max is below min it stays at min. For
        // example, min 0.6, max 1.0 and a draw of 0.5 give 0.8.
        double power = minPower + rng.nextDouble() * Math.max(0, maxPower - minPower);
        Vector impulse = dir.multiply(power).setY(0);
        // Within 3 blocks of the edge the impulse is halved.
        if (isBossNearArenaEdge(boss, 3.0)) {
            impulse = impulse.multiply(0.5);
        }
        boss.setVelocity(impulse);
        if (boss.getLocation().getWorld() != null) {
            boss.getLocation().getWorld().spawnParticle(Particle.SMOKE, boss.getLocation().add(0, 1, 0), 12, 0.25, 0.4, 0.25, 0.01);
        }
    }

    // Отступает от игрока.
    void backstepFromPlayer(Zombie boss, Player player) {
        if (boss == null || player == null) return;
        // Points from player to boss on the horizontal plane, with +Z when they share a spot.
        // Within 4 blocks of the edge the push keeps 40%.
        Vector away = boss.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
        if (away.lengthSquared() < 0.0001) away = new Vector(0, 0, 1);
        away.normalize();
        double minPower = backstepSlideMinSupplier.get();
        double maxPower = backstepSlideMaxSupplier.get();
        double power = minPower + rng.nextDouble() * Math.max(0, maxPower - minPower);
        Vector impulse = away.multiply(power).setY(0);
        if (isBossNearArenaEdge(boss, 4.0)) {
            impulse = impulse.multiply(0.4);
        }
        boss.setVelocity(impulse);
    }

    // Босс рядом с краем арены.
    boolean isBossNearArenaEdge(Zombie boss, double margin) {
        if (boss == null) return false;
        Location center = context.getDuelCenter();
        if (!BossDuelArenaHelper.sameWorld(center, boss.getLocation())) return false;
        double radius = Math.max(1.0, duelRadius - Math.max(0.0, margin));
        return boss.getLocation().distanceSquared(center) > (radius * radius);
    }
}
