// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/** Health, attributes, potion effects that run out with ticks, equipment and damage with its events. */
public abstract class LivingEntity extends Entity implements ProjectileSource {
    private double health;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean ai = true;
    private int noDamageTicks;
    private int maximumNoDamageTicks = 20;
    protected Player killer;
    private boolean removeWhenFarAway = true;
    private boolean canPickupItems;
    private EntityEquipment equipment = new EntityEquipment();

    protected LivingEntity(Location location, UUID uuid) {
        super(location, uuid);
        this.health = getMaxHealth();
    }

    public double getHealth() { return health; }
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        this.health = health;
        if (health <= 0) die();
    }
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute asked for is created on first use here, so this never gives null for a
        // known attribute, while Bukkit gives null for one the entity lacks.
        return attribute == null ? null : attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }
    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }
    public void setMaxHealth(double max) {
        getAttribute(Attribute.MAX_HEALTH).setBaseValue(max);
        if (health > max) health = max;
    }

    public void damage(double amount) { damage(amount, null); }
    /** Fires the damage event; what is left, if not cancelled, comes off the health. */
    public void damage(double amount, Entity source) {
        if (isDead() || isInvulnerable() || !takesDamage()) return;
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, source instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        applyDamageEvent(event);
    }
    /** Fires an already built damage event and applies it. */
    public void applyDamageEvent(EntityDamageEvent event) {
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled() || isDead()) return;
        double dealt = Math.max(0, event.getFinalDamage());
        // The no-damage ticks are set but never checked before a hit, so hits in quick succession
        // all land, unlike the server's invulnerability frames.
        noDamageTicks = maximumNoDamageTicks;
        if (event instanceof EntityDamageByEntityEvent by) {
            Entity damager = by.getDamager();
            if (damager instanceof Projectile pr && pr.getShooter() instanceof Entity shooter) damager = shooter;
            if (damager instanceof Player p && p != this) killer = p;
        }
        health = Math.max(0, health - dealt);
        if (health <= 0) die();
    }
    protected boolean takesDamage() { return true; }

    /** Fires the death event; a mob is then removed. */
    protected void die() {
        health = 0;
        // Drops and dropped experience are always empty and zero here, where the server fills them
        // from the entity's loot.
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent event = new EntityDeathEvent(this, drops, 0);
        Bukkit.getServer().getPluginManager().callEvent(event);
        remove();
    }

    public void attack(Entity target) {
        if (target instanceof LivingEntity le) le.damage(getAttribute(Attribute.ATTACK_DAMAGE).getValue(), this);
    }
    public Player getKiller() { return killer; }
    public int getNoDamageTicks() { return noDamageTicks; }
    public void setNoDamageTicks(int ticks) { this.noDamageTicks = ticks; }

    public boolean addPotionEffect(PotionEffect effect) { return addPotionEffect(effect, false); }
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        PotionEffect old = effects.get(effect.getType());
        if (!force && old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        effects.put(effect.getType(), effect);
        return true;
    }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public void clearActivePotionEffects() { effects.clear(); }

    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    /**
     * Both flags are stored but nothing reads them, so they change no behaviour here.
     */
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
    public void setCanPickupItems(boolean pickup) { this.canPickupItems = pickup; }
    public EntityEquipment getEquipment() { return equipment; }
    protected void setEquipment(EntityEquipment equipment) { this.equipment = equipment; }

    /**
     * Eye height is 0.85 of the height here, 1.53 for a player 1.8 high, where the server uses
     * each entity's own (1.62 for a standing player).
     */
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity le ? le.getEyeLocation() : other.getLocation();
        Vector step = to.toVector().subtract(from.toVector());
        double len = step.length();
        if (len < 1e-6) return true;
        step.normalize().multiply(0.2);
        Location at = from.clone();
        for (double d = 0; d < len; d += 0.2) {
            if (at.getBlock().isSolid()) return false;
            at.add(step);
        }
        return true;
    }
    /** The first block that is not air along the eye direction, up to maxDistance blocks. */
    public Block getTargetBlockExact(int maxDistance) {
        Location at = getEyeLocation();
        Vector step = at.getDirection().multiply(0.05);
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block b = at.getBlock();
            if (b.getType() != Material.AIR) return b;
            at.add(step);
        }
        return null;
    }

    @Override
    protected boolean levitating() { return effects.containsKey(PotionEffectType.LEVITATION); }

    @Override
    public void tick() {
        // Levitation: the vertical speed eases toward 0.05 blocks a tick per level, in place of gravity.
        PotionEffect lev = effects.get(PotionEffectType.LEVITATION);
        if (lev != null) {
            Vector v = getVelocity();
            setVelocity(v.setY(v.getY() + (0.05 * (lev.getAmplifier() + 1) - v.getY()) * 0.2));
        }
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        effects.replaceAll((t, e) -> e.isInfinite() ? e : e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> !e.isInfinite() && e.getDuration() <= 0);
    }
}
