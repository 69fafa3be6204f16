/*
 * Carries out three duelist moves that a mini-boss zombie copies against its owner player: a short
 * counter stance, a feint that blinks behind the owner and lunges, and a channelled blood ritual
 * that drains the owner to heal the zombie. The stance stores a wall-clock expiry per zombie in
 * counterActiveUntil. The damage handler reads that entry and spends it on the first hit that
 * comes from a living attacker. The ritual is a repeating one-tick task whose id sits in
 * ritualTaskByOwner under the owner's id. A new ritual, a death, a logout or the end of its time
 * each cancel the task and drop the entry.
 */
package me.prinolia.deadcycle.boss.skills;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import me.prinolia.deadcycle.DeadCyclePlugin;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MiniBossDuelistModule implements Listener {
    private final DeadCyclePlugin plugin;
    private final Function<UUID, Zombie> miniResolver;
    private final Map<UUID, Integer> ritualTaskByOwner = new HashMap<>();
    /**
     * Maps a zombie id to the millisecond at which its stance lapses; no entry, or an entry in the
     * past, means no stance.
     */
    private final Map<UUID, Long> counterActiveUntil = new HashMap<>();

    public MiniBossDuelistModule(DeadCyclePlugin plugin, Function<UUID, Zombie> miniResolver) {
        this.plugin = plugin;
        this.miniResolver = miniResolver;
        // Registering here makes the stance handler live as soon as the module is built; each
        // instance has its own maps and its own handler.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void mimicDuelistCounterStance(Zombie mini, Player owner) {
        if (mini == null) return;
        // The window is at least 2 ticks and defaults to 20; at 50 ms per tick, 20 ticks put the
        // expiry 1000 ms from now.
        int windowTicks = Math.max(2, plugin.getConfig().getInt("skills.duelist.counter_stance.window_ticks", 20));
        long until = System.currentTimeMillis() + Math.max(1, windowTicks) * 50L;
        counterActiveUntil.put(mini.getUniqueId(), until);
        Location fx = mini.getLocation().clone().add(0.0, 1.0, 0.0);
        mini.getWorld().spawnParticle(Particle.ENCHANT, fx, 16, 0.30, 0.45, 0.30, 0.04);
        mini.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, fx, 12, 0.2, 0.3, 0.2, 0.01);
        mini.getWorld().playSound(mini.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.9f, 1.2f);
        if (owner != null && owner.isOnline()) {
            owner.sendActionBar(Component.text("Контрстойка мини-босса активна"));
        }
        // This clears an unused stance 2 ticks after the window closes, unless a newer stance
        // replaced it. The damage handler also checks the clock, because tick time and wall time
        // can drift apart.
        Bukkit.getScheduler().runTaskLater(plugin, () -> counterActiveUntil.remove(mini.getUniqueId(), until), Math.max(1, windowTicks) + 2L);
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Zombie z)) return;
        long until = counterActiveUntil.getOrDefault(z.getUniqueId(), 0L);
        if (until <= 0L) return;
        // An expired entry that the cleanup task has not yet removed is dropped here, and the hit
        // passes through normally.
        if (System.currentTimeMillis() > until) {
            counterActiveUntil.remove(z.getUniqueId());
            return;
        }
        Entity damager = e.getDamager();
        LivingEntity attacker = null;
        // A melee hitter counts directly, and a projectile counts as its living shooter; any other
        // damager, such as an arrow from a dispenser, returns with the stance still armed.
        if (damager instanceof LivingEntity le) {
            attacker = le;
        } else if (damager instanceof Projectile proj && proj.getShooter() instanceof LivingEntity shooter) {
            attacker = shooter;
        }
        if (attacker == null) return;

        // The returned damage is at least 1, defaults to 30, and is credited to the zombie; the
        // incoming hit is not cancelled, so the zombie still takes it.
        double counterDamage = Math.max(1.0, plugin.getConfig().getDouble("skills.duelist.counter_stance.counter_damage", 30.0));
        attacker.damage(counterDamage, z);
        // Effects sit at half the attacker's height but never lower than 0.7 above its feet, e.g.
        // 0.9 for a player 1.8 tall.
        Location fx = attacker.getLocation().clone().add(0.0, Math.max(0.7, attacker.getHeight() * 0.5), 0.0);
        attacker.getWorld().spawnParticle(Particle.SWEEP_ATTACK, fx, 3, 0.2, 0.2, 0.2, 0.0);
        attacker.getWorld().spawnParticle(Particle.CRIT, fx, 24, 0.32, 0.28, 0.32, 0.05);
        attacker.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, fx, 18, 0.25, 0.25, 0.25, 0.02);
        attacker.getWorld().spawnParticle(Particle.EXPLOSION, fx, 2, 0.15, 0.10, 0.15, 0.0);
        attacker.getWorld().playSound(fx, Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.05f, 0.75f);
        attacker.getWorld().playSound(fx, Sound.ITEM_SHIELD_BLOCK, 0.9f, 1.55f);
        z.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, z.getLocation().clone().add(0.0, 1.0, 0.0), 10, 0.2, 0.3, 0.2, 0.01);
        // Dropping the entry limits the stance to one counter, so a second hit inside the same
        // window passes through.
        counterActiveUntil.remove(z.getUniqueId());
    }

    public void mimicDuelistFeint(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        int level = Math.max(1, plugin.progress().getDuelistLevel(owner.getUniqueId()));
        teleportBehind(owner, mini, 1.0);
        mini.getWorld().spawnParticle(Particle.CLOUD, mini.getLocation().add(0.0, 1.0, 0.0), 8, 0.3, 0.2, 0.3, 0.03);
        mini.getWorld().playSound(mini.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.9f, 1.2f);
        // With the zombie now behind the owner, dir points at the owner; normalized, it is scaled
        // to 0.9 plus 0.12 per level with Y then set to 0.18, so level 3 lunges at 1.26.
        Vector dir = owner.getLocation().toVector().subtract(mini.getLocation().toVector());
        // Looking straight down puts the mini on the owner, leaving no direction to lunge in.
        if (dir.lengthSquared() > 0.0001) mini.setVelocity(dir.normalize().multiply(0.9 + level * 0.12).setY(0.18));
        // After 6 ticks (0.3 s), and only if the zombie lives and the owner is online, the owner
        // takes a normal attack. Every other living entity within 2 blocks sideways and 1
        // vertically takes 4 plus 0.6 per level, e.g. 5.8 at level 3.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (mini.isDead() || !owner.isOnline()) return;
            mini.attack(owner);
            for (Entity e : mini.getNearbyEntities(2.0, 1.0, 2.0)) {
                if (e instanceof LivingEntity le && !le.getUniqueId().equals(owner.getUniqueId())) {
                    le.damage(4.0 + level * 0.6, mini);
                }
            }
        }, 6L);
    }

    public void mimicDuelistBloodRitual(Zombie mini, Player owner) {
        if (mini == null || owner == null) return;
        int level = Math.max(1, plugin.progress().getDuelistLevel(owner.getUniqueId()));
        // The duration is the base seconds plus the per-level seconds for each level above 1,
        // floored at 1 second; base 6 with 2 per level gives 10 s (200 ticks) at level 3, while
        // the default per-level value of 0 keeps it at 6 s.
        int durationSeconds = Math.max(
                1,
                plugin.getConfig().getInt("skills.duelist.blood_ritual.duration_seconds_base", 6)
                        + Math.max(0, level - 1) * plugin.getConfig().getInt("skills.duelist.blood_ritual.duration_seconds_per_level", 0)
        );
        int durationTicks = durationSeconds * 20;
        // Both intervals are floored at 1 because the task takes tick modulo each of them.
        int sacrificeInterval = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.sacrifice_interval_ticks", 10));
        int glyphInterval = Math.max(1, plugin.getConfig().getInt("skills.duelist.blood_ritual.glyph_interval_ticks", 5));
        int chargeParticles = Math.max(6, plugin.getConfig().getInt("skills.duelist.blood_ritual.charge_particles_base", 12));
        // These buffs last 14 ticks and the task renews them on every run, so they fade about 0.7
        // s after the ritual stops.
        mini.addPotionEffect(new PotionEffect(
                PotionEffectType.RESISTANCE,
                14,
                plugin.getConfig().getInt("skills.duelist.blood_ritual.resistance_amplifier", 2),
                true,
                false,
                true
        ));
        mini.addPotionEffect(new PotionEffect(
                PotionEffectType.ABSORPTION,
                14,
                plugin.getConfig().getInt("skills.duelist.blood_ritual.absorption_amplifier", 1),
                true,
                false,
                true
        ));
        // The owner's blindness is set once, for at least 5 ticks, and is never renewed.
        owner.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS,
                Math.max(5, plugin.getConfig().getInt("skills.duelist.blood_ritual.channel_blindness_ticks", 16)),
                0,
                true,
                false,
                true
        ));

        // A ritual still running for this owner ends here, so only one task is ever stored for him.
        Integer running = ritualTaskByOwner.remove(owner.getUniqueId());
        if (running != null) Bukkit.getScheduler().cancelTask(running);
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
            private int tick = 0;
            private double phase = 0.0;

            @Override
            public void run() {
                // Early stop: the task drops its own entry and cancels itself without the closing
                // burst.
                if (!owner.isOnline() || owner.isDead() || mini.isDead()) {
                    Integer tid = ritualTaskByOwner.remove(owner.getUniqueId());
                    if (tid != null) Bukkit.getScheduler().cancelTask(tid);
                    return;
                }
                mini.addPotionEffect(new PotionEffect(
                        PotionEffectType.RESISTANCE,
                        14,
                        plugin.getConfig().getInt("skills.duelist.blood_ritual.resistance_amplifier", 2),
                        true,
                        false,
                        true
                ));
                mini.addPotionEffect(new PotionEffect(
                        PotionEffectType.ABSORPTION,
                        14,
                        plugin.getConfig().getInt("skills.duelist.blood_ritual.absorption_amplifier", 1),
                        true,
                        false,
                        true
                ));

                Location center = owner.getLocation().clone().add(0.0, 0.25, 0.0);
                // The ring holds max(8, base plus the per-level extra above level 1) particles but
                // spaces them by max(8, base) alone, so the extras wrap around. Base 12 with 2 per
                // level gives 16 particles at level 3, set at 30° steps, with the last four on the
                // first four angles. Heights step by 0.12 in a cycle of four, and the radius
                // wobbles between 0.50 and 0.60.
                for (int i = 0; i < Math.max(8, chargeParticles + Math.max(0, level - 1) * plugin.getConfig().getInt("skills.duelist.blood_ritual.charge_particles_per_level", 2)); i++) {
                    double ang = (Math.PI * 2.0 * i / Math.max(8, chargeParticles)) + phase;
                    double r = 0.55 + 0.05 * Math.sin(phase + i * 0.45);
                    double x = center.getX() + Math.cos(ang) * r;
                    double y = center.getY() + 0.1 + ((i % 4) * 0.12);
                    double z = center.getZ() + Math.sin(ang) * r;
                    owner.getWorld().spawnParticle(
                            Particle.DUST,
                            new Location(owner.getWorld(), x, y, z),
                            1,
                            0.01, 0.01, 0.01,
                            0.0,
                            new Particle.DustOptions(Color.fromRGB(184, 38, 75), 1.0f)
                    );
                }

                // Because tick starts at 0, the large circle (radius defaulting to 5, at least 12
                // points) shows on the first run and then every glyphInterval runs.
                if (tick % glyphInterval == 0) {
                    double radius = plugin.getConfig().getDouble("skills.duelist.blood_ritual.ritual_radius", 5.0);
                    int points = Math.max(12, plugin.getConfig().getInt("skills.duelist.blood_ritual.glyph_circle_points", 64));
                    for (int i = 0; i < points; i++) {
                        double angle = (Math.PI * 2.0 * i / points);
                        double x = owner.getLocation().getX() + Math.cos(angle) * radius;
                        double z = owner.getLocation().getZ() + Math.sin(angle) * radius;
                        owner.getWorld().spawnParticle(
                                Particle.DUST,
                                new Location(owner.getWorld(), x, owner.getLocation().getY() + 0.08, z),
                                1,
                                0.01, 0.01, 0.01,
                                0.0,
                                new Particle.DustOptions(Color.fromRGB(184, 38, 75), 1.2f)
                        );
                    }
                }

                // Also starting from the first run, every sacrificeInterval runs the owner loses 1
                // plus 0.6 per level and the zombie heals 1 plus 0.8 per level, capped at 5. Level
                // 3 gives 2.8 damage and 3.4 healing, and from level 5 on the healing holds at the
                // cap.
                if (tick % sacrificeInterval == 0) {
                    if (!owner.isDead()) owner.damage(1.0 + level * 0.6, mini);
                    if (mini.isValid() && !mini.isDead()) {
                        double heal = Math.min(1.0 + level * 0.80, 5.0);
                        if (heal > 0.0) {
                            // Health is capped at the mini's own maximum.
                            double max = mini.getMaxHealth();
                            mini.setHealth(Math.min(max, mini.getHealth() + heal));
                        }
                    }
                    Location pulse = owner.getLocation().clone().add(0.0, 1.05, 0.0);
                    owner.getWorld().spawnParticle(
                            Particle.DUST,
                            pulse,
                            8 + Math.max(0, level - 1) * 2,
                            0.30, 0.30, 0.30,
                            0.0,
                            new Particle.DustOptions(Color.fromRGB(184, 38, 75), 1.1f)
                    );
                    owner.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, pulse, 6, 0.18, 0.18, 0.18, 0.02);
                    owner.getWorld().playSound(pulse, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.55f, 0.75f);
                }

                // Counting after the effects means a 120-tick ritual runs 120 times (ticks 0 to
                // 119) and sacrifices 12 times at a 10-tick interval.
                tick++;
                phase += 0.28;
                if (tick >= durationTicks) {
                    Integer tid = ritualTaskByOwner.remove(owner.getUniqueId());
                    if (tid != null) Bukkit.getScheduler().cancelTask(tid);
                    Location fx = owner.getLocation().clone().add(0.0, 1.0, 0.0);
                    owner.getWorld().spawnParticle(
                            Particle.DUST,
                            fx,
                            16,
                            0.30, 0.35, 0.30,
                            0.0,
                            new Particle.DustOptions(Color.fromRGB(184, 38, 75), 1.2f)
                    );
                    owner.getWorld().playSound(fx, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.85f, 1.3f);
                }
            }
        }, 0L, 1L);
        // The id is stored after scheduling; a zero-delay task still first runs on a later tick,
        // so the entry is present before any run looks it up.
        ritualTaskByOwner.put(owner.getUniqueId(), taskId);
    }

    private void teleportBehind(Player owner, Zombie mini, double dist) {
        // getDirection includes pitch, so looking up or down shortens the step back; the Y reset
        // keeps the zombie at the owner's feet. The cloned location keeps the owner's yaw and
        // pitch, so the zombie ends up facing the owner's way.
        Vector behind = owner.getLocation().getDirection().normalize().multiply(-dist);
        Location loc = owner.getLocation().clone().add(behind);
        loc.setY(owner.getLocation().getY());
        mini.teleport(loc);
    }
}
