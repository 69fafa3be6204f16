// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/** A mob with AI walks to the target it is given and hits it once a second when in reach. */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean aware = true;
    private int attackCooldown;

    protected Mob(Location location, UUID uuid) {
        super(location, uuid);
    }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isAware() { return aware; }

    @Override
    public void tick() {
        super.tick();
        if (attackCooldown > 0) attackCooldown--;
        if (isDead() || !hasAI() || !aware || target == null) return;
        if (!target.isValid() || target.getWorld() != getWorld()) {
            target = null;
            return;
        }
        Vector to = target.getLocation().toVector().subtract(getLocation().toVector());
        to.setY(0);
        double dist = to.length();
        if (dist > 1.2) {
            Location next = getLocation().add(to.normalize().multiply(Math.min(0.23, dist - 1.2)));
            next.setDirection(target.getLocation().toVector().subtract(getLocation().toVector()));
            if (!next.getBlock().isSolid()) location = next;
        } else if (attackCooldown == 0 && Math.abs(target.getLocation().getY() - getLocation().getY()) < 2) {
            attackCooldown = 20;
            attack(target);
        }
    }
}
