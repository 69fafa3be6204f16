/*
 * Runs a timed combat mode for the Spectre kit. activate records an end time in activeUntilMs,
 * gives the player speed and resistance, starts a repeating pulse task, and schedules a task to
 * close the mode. The pulse damages valid targets nearby. While the same end time is in the
 * future, onDamage adds bonus damage and throttled life steal to the player's own melee hits. The
 * mode is cleared by the pulse's own checks, by the end task, or by onQuit. The pulsing flag keeps
 * pulse damage from being treated as a melee hit.
 */
package me.prinolia.deadcycle.kit.spectre;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SpectreAbyssModeSkill implements Skill, Listener {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Epoch-millisecond end time for each player. A player counts as active only while this value
     * is later than the current time, and both runPulse and onDamage read it.
     */
    private final Map<UUID, Long> activeUntilMs = new HashMap<>();
    /**
     * Scheduler task id of each player's pulse loop. activate cancels any earlier entry first, so
     * each player keeps at most one.
     */
    private final Map<UUID, Integer> pulseTasks = new HashMap<>();
    /**
     * Earliest epoch-millisecond time at which the next life steal may heal. Each heal sets it to
     * 320 ms later.
     */
    private final Map<UUID, Long> lifeStealCooldown = new HashMap<>();
    /** Set while a pulse deals its damage, so onDamage adds no hit bonus or life steal to it. */
    private boolean pulsing;

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int durationTicks;
    private int pulseTicks;
    private double pulseRadius;
    private double pulseDamageBase;
    private double pulseDamagePerLevel;
    private double bonusHitDamage;
    private double lifeStealAmount;

    public SpectreAbyssModeSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Every value is clamped to a floor. A configured cooldown_min_ms of 5000 becomes 9000, and a
     * pulse_ticks of 2 becomes 5. cooldownMs can drop to 2000, but getCooldownMs never returns
     * less than minCooldownMs.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.spectre.abyss_mode.xp_cost", 34));
        cooldownMs = Math.max(2000L, plugin.getConfig().getLong("skills.spectre.abyss_mode.cooldown_ms", 26000));
        cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.spectre.abyss_mode.cooldown_reduce_per_level_ms", 180));
        minCooldownMs = Math.max(9000L, plugin.getConfig().getLong("skills.spectre.abyss_mode.cooldown_min_ms", 15000));
        durationTicks = Math.max(20, plugin.getConfig().getInt("skills.spectre.abyss_mode.duration_ticks", 160));
        pulseTicks = Math.max(5, plugin.getConfig().getInt("skills.spectre.abyss_mode.pulse_ticks", 10));
        pulseRadius = Math.max(2.5, plugin.getConfig().getDouble("skills.spectre.abyss_mode.pulse_radius", 3.8));
        pulseDamageBase = Math.max(0.3, plugin.getConfig().getDouble("skills.spectre.abyss_mode.pulse_damage_base", 1.8));
        pulseDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.spectre.abyss_mode.pulse_damage_per_level", 0.2));
        bonusHitDamage = Math.max(0.0, plugin.getConfig().getDouble("skills.spectre.abyss_mode.bonus_hit_damage", 1.4));
        lifeStealAmount = Math.max(0.2, plugin.getConfig().getDouble("skills.spectre.abyss_mode.life_steal_amount", 1.0));
    }

    @Override
    public String getId() {
        return "spectre_abyss_mode";
    }

    @Override
    public String getDisplayName() {
        return "§4Режим Бездны";
    }

    @Override
    public double getManaCost(Player p) {
        return this.manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        int level = this.plugin.progress().getSpectreLevel(p.getUniqueId());
        // Each level above 1 removes cooldownReducePerLevelMs. With the defaults, level 11 gives
        // 26000 - 10*180 = 24200 ms. Level 63 gives 14840 ms, which is raised to the 15000 floor.
        long reduced = this.cooldownMs - Math.max(0, level - 1) * this.cooldownReducePerLevelMs;
        return Math.max(this.minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p != null && p.isOnline()) {
            if (this.plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.SPECTRE) return false;
            // Mana here is the player's experience level, compared against manaCost.
            return p.getLevel() >= this.manaCost;
        } else {
            return false;
        }
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p != null && p.isOnline()) {
            if (this.plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.SPECTRE) {
                return "§cЭтот навык доступен только киту Теневой Каратель.";
            } else {
                // Returns null when nothing blocks use, which matches canUse returning true.
                return p.getLevel() < this.manaCost ? "§cНедостаточно маны! Нужно: " + this.manaCost + ", есть: " + p.getLevel() : null;
            }
        } else {
            return "§cИгрок не в сети.";
        }
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;

        UUID ownerId = p.getUniqueId();
        // Ticks become milliseconds at 50 ms per tick, so the default 160 ticks give an end time
        // 8000 ms ahead.
        long until = System.currentTimeMillis() + Math.max(1, durationTicks) * 50L;
        this.activeUntilMs.put(ownerId, until);
        // At Spectre level 6 or higher the amplifier is 1, which is Speed II. Below that it is
        // Speed I.
        int speedAmp = plugin.progress().getSpectreLevel(ownerId) >= 6 ? 1 : 0;
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, speedAmp, true, false, true));
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 0, true, false, true));

        // Particles
        Location fx = p.getLocation().clone().add(0, 1, 0);
        p.getWorld().spawnParticle(Particle.SMOKE, fx, 30, 0.35, 0.35, 0.35, 0.03);
        p.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, fx, 18, 0.3, 0.3, 0.3, 0.02);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.8f, 1.5f);
        p.sendActionBar(Component.text("Режим Бездны активирован"));

        // Re-activating while the mode is active replaces the old loop rather than adding a second
        // one. The old end task then finds a different end time and exits.
        cancelPulseTask(ownerId);
        // The first pulse runs at once (delay 0), then every pulseTicks. The loop has no fixed run
        // count. runPulse cancels it once the end time has passed.
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> runPulse(ownerId), 0L, pulseTicks);
        this.pulseTasks.put(ownerId, taskId);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Long current = this.activeUntilMs.get(ownerId);
            // Exits if the stored end time was removed or replaced by a later activation, so a
            // stale end task never cuts a newer mode short. The Long is unboxed, so this compares
            // values.
            if (current == null || current != until) return;
            this.activeUntilMs.remove(ownerId);
            cancelPulseTask(ownerId);

            Player online = Bukkit.getPlayer(ownerId);
            if (online != null && online.isOnline() && !online.isDead()) {
                Location endFx = online.getLocation().clone().add(0, 1, 0);
                online.getWorld().spawnParticle(Particle.CLOUD, endFx, 24, 0.28, 0.24, 0.28, 0.02);
                online.getWorld().playSound(endFx, Sound.BLOCK_FIRE_EXTINGUISH, 0.9f, 0.7f);
                online.sendActionBar(Component.text("Режим Бездны завершен"));
            }
        }, durationTicks + 1L);

        if (this.plugin.bossDuel() != null) this.plugin.bossDuel().registerSkillUsage(p, getId());
        // The cooldown is measured from the moment of activation, not from the end of the mode.
        this.skillManager.setCooldown(ownerId, getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    private void runPulse(UUID ownerId) {
        Player owner = Bukkit.getPlayer(ownerId);
        // If the owner is offline or dead, the mode ends here without waiting for the end task.
        if (owner == null || !owner.isOnline() || owner.isDead()) {
            this.activeUntilMs.remove(ownerId);
            cancelPulseTask(ownerId);
            return;
        }
        long now = System.currentTimeMillis();
        long until = this.activeUntilMs.getOrDefault(ownerId, 0L);
        // A changed kit also ends the mode, and so does an expired end time.
        if (until <= now || this.plugin.kit().getKit(ownerId) != KitManager.Kit.SPECTRE) {
            this.activeUntilMs.remove(ownerId);
            cancelPulseTask(ownerId);
            return;
        }
        int level = this.plugin.progress().getSpectreLevel(ownerId);
        // Damage is recomputed on every pulse, so it follows level changes and reloaded config. At
        // level 5 with the defaults it is 1.8 + 4*0.2 = 2.6.
        double pulseDamage = pulseDamageBase + Math.max(0, level - 1) * pulseDamagePerLevel;

        // Визуал пульса режима Бездны
        Location base = owner.getLocation().clone().add(0, 1, 0);
        owner.getWorld().spawnParticle(Particle.SOUL, base, 20, 0.35, 0.18, 0.35, 0.03);
        owner.getWorld().spawnParticle(Particle.SMOKE, base, 16, 0.30, 0.18, 0.30, 0.02);
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 0.55f, 1.65f);

        // The search area is a box, pulseRadius wide on each side horizontally and 2.6 up and
        // down, not a sphere.
        for (Entity entity : owner.getWorld().getNearbyEntities(owner.getLocation(), pulseRadius, 2.6, pulseRadius)) {
            if (!(entity instanceof LivingEntity target)) continue;
            if (!isValidTarget(owner, target)) continue;
            // damage with the owner as source fires EntityDamageByEntityEvent synchronously. The
            // flag makes onDamage return early, so a pulse gets no melee bonus and no life steal.
            pulsing = true;
            target.damage(pulseDamage, owner);
            pulsing = false;
            // Halves the target's current velocity and makes its vertical speed at least 0.12, a
            // slight lift.
            target.setVelocity(target.getVelocity().multiply(0.5).setY(Math.max(target.getVelocity().getY(), 0.12)));
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {
        // Only hits whose damager is the player itself qualify. For projectile hits the damager is
        // the projectile, so they get nothing.
        if (pulsing || !(e.getDamager() instanceof Player attacker)) return;
        UUID attackerId = attacker.getUniqueId();
        long until = this.activeUntilMs.getOrDefault(attackerId, 0L);
        long now = System.currentTimeMillis();
        if (until <= now) return;
        if (!(e.getEntity() instanceof LivingEntity target)) return;
        if (!isValidTarget(attacker, target)) return;

        // A flat amount is added to whatever damage the event already carries. For example, 6.0
        // becomes 7.4 with the default bonus.
        e.setDamage(e.getDamage() + this.bonusHitDamage);

        long nextLifeSteal = this.lifeStealCooldown.getOrDefault(attackerId, 0L);
        // Healing happens at most once every 320 ms, however many hits land in that time.
        if (now >= nextLifeSteal) {
            // 20.0 is used only when the player has no max-health attribute.
            double maxHealth = 20.0;
            if (attacker.getAttribute(Attribute.MAX_HEALTH) != null) {
                maxHealth = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
            }
            // The heal is capped at max health. At 19.5 of 20 with the default 1.0 steal, health
            // becomes 20.
            attacker.setHealth(Math.min(maxHealth, attacker.getHealth() + this.lifeStealAmount));
            this.lifeStealCooldown.put(attackerId, now + 320L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        this.activeUntilMs.remove(id);
        cancelPulseTask(id);
        this.lifeStealCooldown.remove(id);
    }

    @Override
    public void reset() {
        loadConfig();
    }

    private void cancelPulseTask(UUID ownerId) {
        Integer taskId = this.pulseTasks.remove(ownerId);
        // Negative ids are skipped because Bukkit's scheduleSyncRepeatingTask returns -1 when it
        // fails to schedule.
        if (taskId != null && taskId >= 0) Bukkit.getScheduler().cancelTask(taskId);
    }

    private boolean isValidTarget(Player source, LivingEntity target) {
        // Decides who may be hit by both pulses and the melee bonus. Players in spectator mode
        // never qualify. Other players qualify only when the duel system allows damage between the
        // two, or when both are in an active boss duel. Monsters always qualify. Otherwise an
        // entity qualifies only if it carries one of the marks below.
        if (source == null || target == null || !target.isValid() || target.isDead()) return false;
        if (source.getUniqueId().equals(target.getUniqueId())) return false;
        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            // The duel check runs first. When it allows damage, the boss-duel rule is not
            // consulted.
            if (this.plugin.duels() != null && this.plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) return true;
            if (this.plugin.bossDuel() != null && this.plugin.bossDuel().isDuelActive()) {
                return this.plugin.bossDuel().isDuelPlayer(source.getUniqueId()) && this.plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
        }
        if (target instanceof Monster) return true;
        if (target instanceof Zombie zombie && this.plugin.bossDuel() != null) {
            // A zombie that is not a Monster match qualifies only if its boss mark byte equals 1.
            Byte bossMark = zombie.getPersistentDataContainer().get(this.plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == (byte) 1) return true;
        }
        if (this.plugin.cloneKit() != null) {
            // Entities marked as clones or summons qualify only when the matching manager exists
            // and the mark byte equals 1.
            Byte cloneMark = target.getPersistentDataContainer().get(this.plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) return true;
        }
        if (this.plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(this.plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == (byte) 1) return true;
        }
        return false;
    }
}
