/*
 * Runs a timed area-damage skill. Activation reads the player's level to work out the pulse count,
 * radius and damage, then schedules a repeating sync task that fires one pulse every ticksPerPulse
 * ticks. The task stops once the count is reached, or when the owner goes offline, dies or leaves
 * the kit. Each pulse draws effects, then damages and pulls nearby eligible entities. runningTasks
 * links each owner to their scheduler task and blocks a second cast while one runs. hitCooldowns
 * is shared by all owners' storms. The skill cooldown is set at activation, not when the storm
 * ends.
 */
package me.prinolia.deadcycle.kit.spectre;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class SpectreBladeStormSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    /**
     * Holds one scheduler task id per owner. The entry is removed when the task ends itself or
     * when cancel is called.
     */
    private final Map<UUID, Integer> runningTasks = new HashMap<>();
    /**
     * Keyed by target, not by owner, so a target hit by any storm is skipped by every storm until
     * its time passes.
     */
    private final Map<UUID, Long> hitCooldowns = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int ticksPerPulse;
    private int pulseCountBase;
    private int pulseCountPerTwoLevels;
    private double radiusBase;
    private double radiusPerThreeLevels;
    private double pulseDamageBase;
    private double pulseDamagePerLevel;

    public SpectreBladeStormSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is clamped to a floor, so a config cooldown_min_ms of 3000 becomes 6000. If
     * cooldownMs ends up below minCooldownMs, getCooldownMs returns the minimum.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.spectre.blade_storm.xp_cost", 24));
        cooldownMs = Math.max(1500L, plugin.getConfig().getLong("skills.spectre.blade_storm.cooldown_ms", 18000L));
        cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.spectre.blade_storm.cooldown_reduce_per_level_ms", 180L));
        minCooldownMs = Math.max(6000L, plugin.getConfig().getLong("skills.spectre.blade_storm.cooldown_min_ms", 10500L));
        ticksPerPulse = Math.max(1, plugin.getConfig().getInt("skills.spectre.blade_storm.ticks_per_pulse", 2));
        pulseCountBase = Math.max(4, plugin.getConfig().getInt("skills.spectre.blade_storm.pulse_count_base", 8));
        pulseCountPerTwoLevels = Math.max(0, plugin.getConfig().getInt("skills.spectre.blade_storm.pulse_count_per_two_levels", 1));
        radiusBase = Math.max(2.2, plugin.getConfig().getDouble("skills.spectre.blade_storm.radius_base", 3.3));
        radiusPerThreeLevels = Math.max(0.0, plugin.getConfig().getDouble("skills.spectre.blade_storm.radius_per_three_levels", 0.20));
        pulseDamageBase = Math.max(0.4, plugin.getConfig().getDouble("skills.spectre.blade_storm.pulse_damage_base", 2.2));
        pulseDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.spectre.blade_storm.pulse_damage_per_level", 0.24));
    }

    @Override
    public String getId() {
        return "spectre_blade_storm";
    }

    @Override
    public String getDisplayName() {
        return "§cШквал Клинков";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getSpectreLevel(p.getUniqueId());
        // Level 1 gets no reduction. With defaults, level 42 gives 18000 - 41*180 = 10620, while
        // level 43 gives 10440, which the floor raises to 10500.
        long reduced = cooldownMs - (Math.max(0, level - 1) * cooldownReducePerLevelMs);
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.SPECTRE) return false;
        // A running storm makes the skill unusable. The mana cost is checked against the player's
        // experience level.
        if (runningTasks.containsKey(p.getUniqueId())) return false;
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.SPECTRE) return "§cЭтот навык доступен только киту Теневой Каратель.";
        if (runningTasks.containsKey(p.getUniqueId())) return "§cШквал уже активен.";
        if (p.getLevel() < manaCost) return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;

        UUID ownerId = p.getUniqueId();
        // Stops any storm this owner already has before a new one is scheduled, so two tasks never
        // run untracked for one owner.
        cancel(ownerId);

        int level = plugin.progress().getSpectreLevel(ownerId);
        // Integer division gives one bonus step per two levels above 1. At level 6: (5 / 2) * 1 =
        // 2, so 8 + 2 = 10 pulses. totalPulses caps the count at 18.
        int pulses = pulseCountBase + (Math.max(0, level - 1) / 2 * pulseCountPerTwoLevels);
        int totalPulses = Math.min(18, pulses);
        // Uses real division, so the radius grows every level. At level 7 with defaults it is 3.3
        // + (6/3.0)*0.2 = 3.7; damage at level 6 is 2.2 + 5*0.24 = 3.4.
        double radius = radiusBase + ((Math.max(0, level - 1) / 3.0) * radiusPerThreeLevels);
        double damage = pulseDamageBase + (Math.max(0, level - 1) * pulseDamagePerLevel);

        // Uses one-element arrays so the lambda can update the counter and read the task id, which
        // is only known after scheduling.
        final int[] pulse = {0};
        final int[] taskRef = {-1};
        // Runs totalPulses times plus one final run for the finale. With defaults that is 8 pulses
        // two ticks apart, with the finale on the ninth run.
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            Player owner = Bukkit.getPlayer(ownerId);
            if (owner == null || !owner.isOnline() || owner.isDead()) {
                cancelTask(taskRef[0]);
                runningTasks.remove(ownerId);
                return;
            }
            if (plugin.kit().getKit(ownerId) != KitManager.Kit.SPECTRE) {
                cancelTask(taskRef[0]);
                runningTasks.remove(ownerId);
                return;
            }

            // This run deals no damage; it only plays the closing effects and ends the task.
            if (pulse[0] >= totalPulses) {
                Location endFx = owner.getLocation().clone().add(0, 1.0, 0);
                owner.getWorld().spawnParticle(Particle.EXPLOSION, endFx, 2, 0.2, 0.12, 0.2, 0.0);
                owner.getWorld().spawnParticle(Particle.CLOUD, endFx, 20, 0.3, 0.2, 0.3, 0.02);
                owner.getWorld().playSound(endFx, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.6f);
                cancelTask(taskRef[0]);
                runningTasks.remove(ownerId);
                return;
            }

            runPulse(owner, radius, damage, pulse[0]);
            pulse[0]++;
        }, 0L, ticksPerPulse);

        taskRef[0] = taskId;
        runningTasks.put(ownerId, taskId);

        // The boss duel manager may be absent, so usage is only reported when it exists.
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }
        // The cooldown is stamped as an absolute time from the moment of activation.
        skillManager.setCooldown(ownerId, getId(), System.currentTimeMillis() + getCooldownMs(p));
    }

    private void runPulse(Player owner, double radius, double damage, int pulseIndex) {
        // Each pulse draws effects around the owner's chest height, draws a ring at ground level,
        // and then applies hits.
        Location base = owner.getLocation().clone().add(0, 1.0, 0);
        owner.getWorld().spawnParticle(Particle.SWEEP_ATTACK, base, 3, 0.25, 0.12, 0.25, 0.01);
        owner.getWorld().spawnParticle(Particle.CRIT, base, 18, 0.35, 0.2, 0.35, 0.08);
        owner.getWorld().spawnParticle(Particle.SMOKE, base, 12, 0.24, 0.16, 0.24, 0.02);

        double ringY = owner.getLocation().getY() + 0.15;
        for (int i = 0; i < 14; i++) {
            // Spaces 14 points evenly and turns the whole ring 0.38 radians per pulse, so the ring
            // appears to spin between pulses.
            double angle = (Math.PI * 2.0 * i / 14.0) + (pulseIndex * 0.38);
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            owner.getWorld().spawnParticle(
                    Particle.DUST,
                    owner.getLocation().getX() + x, ringY, owner.getLocation().getZ() + z,
                    1,
                    new Particle.DustOptions(Color.fromRGB(126, 45, 198), 1.15f)
            );
        }
        owner.getWorld().playSound(owner.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.95f, 1.45f);

        long now = System.currentTimeMillis();
        // Entries whose hit cooldown has run out are dropped, so the map holds only recent targets.
        hitCooldowns.values().removeIf(until -> until <= now);
        // The query is a box, radius wide and 2.6 high in each direction, so entities in its
        // corners can be up to about radius*1.41 away horizontally.
        for (Entity entity : owner.getWorld().getNearbyEntities(owner.getLocation(), radius, 2.6, radius)) {
            if (!(entity instanceof LivingEntity target) || !isValidTarget(owner, target)) continue;

            long nextAllowed = hitCooldowns.getOrDefault(target.getUniqueId(), 0L);
            if (now < nextAllowed) continue;

            target.damage(damage, owner);
            Vector pull = owner.getLocation().toVector().subtract(target.getLocation().toVector());
            // Skips the pull when the target stands on the owner's position, since normalizing a
            // near-zero vector would give unusable values.
            if (pull.lengthSquared() > 0.0001) {
                // Keeps 40% of the target's current velocity and adds a 0.18 pull toward the
                // owner. setY fixes the added part's vertical lift at 0.08.
                target.setVelocity(target.getVelocity().multiply(0.4).add(pull.normalize().multiply(0.18).setY(0.08)));
            }
            // At 20 ticks per second and 2 ticks per pulse, a hit at 0 ms blocks the pulses at 100
            // and 200 ms, so a target takes damage on every third pulse.
            hitCooldowns.put(target.getUniqueId(), now + 260L);
        }
    }

    @Override
    public void reset() {
        // Only reloads the values. Storms already running keep the radius, damage and count they
        // captured at activation.
        loadConfig();
    }

    private void cancel(UUID ownerId) {
        Integer taskId = runningTasks.remove(ownerId);
        cancelTask(taskId);
    }

    private void cancelTask(Integer taskId) {
        // Ignores null and the -1 placeholder, so it can be called for owners with no task.
        if (taskId == null || taskId < 0) return;
        Bukkit.getScheduler().cancelTask(taskId);
    }

    private boolean isValidTarget(Player source, LivingEntity target) {
        // Rejects the caster, entities already removed or dead, and, below, any player not in an
        // allowed duel.
        if (source == null || target == null || !target.isValid() || target.isDead()) return false;
        if (source.getUniqueId().equals(target.getUniqueId())) return false;

        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            // Duel permission is checked first. During a boss duel, both players must be part of
            // it; in every other case players are not hit.
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) return true;
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                return plugin.bossDuel().isDuelPlayer(source.getUniqueId()) && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
        }

        // Any hostile mob is a valid target.
        if (target instanceof Monster) return true;
        if (target instanceof Zombie zombie && plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == 1) return true;
        }
        // Clones and summons count only when their kit manager exists and the entity carries a
        // byte mark of exactly 1.
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == 1) return true;
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == 1) return true;
        }

        return false;
    }
}
