// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Every entity of the stand-in: a position in a world, a velocity the server's tick applies (with gravity and the
 * ground), a persistent data container and a few flags.
 */
public abstract class Entity implements CommandSender, PersistentDataHolder {
    private final int entityId;
    private final UUID uuid;
    protected Location location;
    private Vector velocity = new Vector();
    protected boolean removed;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean persistent = true;
    private int fireTicks;
    private int freezeTicks;
    private float fallDistance;
    private int ticksLived;
    private String customName;
    private boolean customNameVisible;

    protected Entity(Location location, UUID uuid) {
        this.entityId = Bukkit.getServer().nextEntityId();
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
        this.location = location.clone();
    }

    public abstract EntityType getType();

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uuid; }
    @Override
    public String getName() { return customName != null ? customName : getType().name().toLowerCase(java.util.Locale.ROOT); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) {
        v.checkFinite();
        velocity = v.clone();
    }
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    /**
     * The cause is unused and no event fires here; on Paper a player's teleport fires a
     * cancellable PlayerTeleportEvent with this cause.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (removed) return false;
        moveTo(to);
        fallDistance = 0;
        return true;
    }
    /** Moves the entity, between worlds too, without events (the server's own moves). */
    public void moveTo(Location to) {
        World from = location.getWorld();
        Location dest = to.clone();
        if (dest.getWorld() == null) dest.setWorld(from);
        location = dest;
        if (from != dest.getWorld()) {
            if (from != null) from.removeEntity(this);
            dest.getWorld().addEntity(this);
        }
    }

    public void remove() {
        removed = true;
        World w = getWorld();
        if (w != null) w.removeEntity(this);
    }
    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed && !isDead(); }

    public double getHeight() { return getType().getHeight(); }
    public double getWidth() { return getType().getWidth(); }
    public BoundingBox getBoundingBox() {
        double hw = getWidth() / 2;
        return new BoundingBox(location.getX() - hw, location.getY(), location.getZ() - hw,
                location.getX() + hw, location.getY() + getHeight(), location.getZ() + hw);
    }
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox box = getBoundingBox().expand(x, y, z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            if (e != this && e.getBoundingBox().overlaps(box)) out.add(e);
        }
        return out;
    }
    public boolean isOnGround() {
        Block below = getWorld().getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ());
        return below.isSolid() && location.getY() - Math.floor(location.getY()) < 0.01;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Persistent, freeze ticks and the name-visible flag are only stored and never read here; on
     * Paper they decide saving on chunk unload, freezing damage and a shown name tag.
     */
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    public void setFreezeTicks(int ticks) { this.freezeTicks = ticks; }
    public void setFallDistance(float distance) { this.fallDistance = distance; }
    public int getTicksLived() { return ticksLived; }
    public void setCustomName(String name) { this.customName = name; }
    public void setCustomNameVisible(boolean flag) { this.customNameVisible = flag; }

    @Override
    public void sendMessage(String message) {
    }
    @Override
    public boolean isOp() { return true; }

    /** One server tick: age, fire, and movement by velocity with gravity, drag and the ground. */
    public void tick() {
        ticksLived++;
        // Fire ticks only count down; nothing here burns the entity, whereas on Paper a burning
        // entity takes fire damage.
        if (fireTicks > 0) fireTicks--;
        if (removed) return;
        boolean grounded = isOnGround();
        if (velocity.isZero() && (grounded || !hasGravity())) return;
        Location next = location.clone().add(velocity);
        // Collision looks only at the one block holding the new feet position, not the whole
        // hitbox as Minecraft does, so a tall entity's head can pass into blocks.
        Block feet = getWorld().getBlockAt(next.getBlockX(), next.getBlockY(), next.getBlockZ());
        if (feet.isSolid() && next.getBlockY() != location.getBlockY()) {
            // Landed (or hit a ceiling): stop at the block's top or bottom face.
            next.setY(velocity.getY() < 0 ? feet.getY() + 1 : feet.getY() - getHeight());
            velocity.setY(0);
        } else if (feet.isSolid()) {
            // Walked into a wall: keep the height change, drop the sideways part.
            next = location.clone().add(0, velocity.getY(), 0);
            velocity.setX(0).setZ(0);
        }
        if (velocity.getY() < 0) fallDistance -= (float) velocity.getY();
        applyMove(next);
        boolean onGround = isOnGround();
        if (hasGravity() && !onGround && !levitating()) velocity.setY((velocity.getY() - 0.08) * 0.98);
        double drag = onGround ? 0.6 : 0.91;
        velocity.setX(velocity.getX() * drag).setZ(velocity.getZ() * drag);
        if (onGround && velocity.getY() < 0) velocity.setY(0);
        if (Math.abs(velocity.getX()) < 0.003) velocity.setX(0);
        if (Math.abs(velocity.getZ()) < 0.003) velocity.setZ(0);
        if (onGround) {
            land(fallDistance);
            fallDistance = 0;
        }
    }
    /** True while an effect lifts the entity instead of gravity (levitation). */
    protected boolean levitating() { return false; }
    /** Applies a move made by physics (players fire a move event). */
    protected void applyMove(Location next) { location = next; }
    /** Called when the entity lands after falling. */
    protected void land(float distance) {
    }

    @Override
    public boolean equals(Object o) { return o instanceof Entity e && e.uuid.equals(uuid); }
    @Override
    public int hashCode() { return uuid.hashCode(); }
    @Override
    public String toString() { return getType() + "#" + entityId; }
}
