// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class AbstractArrow extends Projectile {
    public enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private double damage = 2.0;
    private PickupStatus pickupStatus = PickupStatus.ALLOWED;

    protected AbstractArrow(Location location, UUID uuid) {
        super(location, uuid);
    }
    public void setPickupStatus(PickupStatus status) { this.pickupStatus = status; }

    /** Flies by its velocity; hitting a living entity deals its damage, as the arrow's shooter, and ends it. */
    @Override
    public void tick() {
        if (isDead()) return;
        org.bukkit.util.Vector v = getVelocity();
        if (!v.isZero()) {
            org.bukkit.util.RayTraceResult hit = getWorld().rayTraceEntities(getLocation(), v, v.length(), 0.3,
                    e -> e instanceof LivingEntity && e != getShooter() && !e.isDead());
            if (hit != null && hit.getHitEntity() instanceof LivingEntity le) {
                le.damage(damage * Math.max(1, v.length()), this);
                remove();
                return;
            }
        }
        super.tick();
        if (isOnGround()) setVelocity(new org.bukkit.util.Vector());
    }
}
