/*
 * When a player with the Exorcist kit dies at or above the unlock level, an expanding sphere of
 * holy light spreads from the death point and damages and knocks back each eligible target once.
 * The death handler works out a radius and damage scaled by level. startWave then stores a
 * WaveState for the dead player and schedules a task that repeats every tick. Each tick grows the
 * radius in a straight line, draws the shell and strikes entities in the newly swept band until
 * the duration ends. A new death by the same player replaces that player's running wave, and reset
 * cancels every wave.
 */
package me.prinolia.deadcycle.kit.exorcist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class ExorcistMartyrsCovenantPassive implements Skill, Listener {

    private static final Color EXORCIST_BLUE = Color.fromRGB(96, 196, 255);
    private static final Color HOLY_GOLD = Color.fromRGB(255, 237, 160);

    private final DeadCyclePlugin plugin;
    /**
     * At most one running wave per dead player, keyed by that player's UUID; stopWave removes the
     * entry and cancels its scheduled task together.
     */
    private final Map<UUID, WaveState> activeWaves = new HashMap<>();

    private int unlockLevel;
    private double radiusBase;
    private double radiusPerLevel;
    private double radiusMax;
    private double damageBase;
    private double damagePerLevel;
    private double bossDamageMultiplier;
    private int waveDurationTicks;
    private double knockbackPower;
    private int shellParticlesBase;
    private int shellParticlesPerLevel;

    public ExorcistMartyrsCovenantPassive(DeadCyclePlugin plugin) {
        this.plugin = plugin;
        loadConfig();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Each setting has a floor: unlock level at least 1, base radius at least 2, duration at least
     * 4 ticks and at least 24 shell particles. radiusMax is raised to radiusBase if set lower, so
     * the cap never undercuts the base radius.
     */
    private void loadConfig() {
        unlockLevel = Math.max(1, plugin.getConfig().getInt("skills.exorcist.martyrs_covenant.unlock_level", 5));
        radiusBase = Math.max(2.0, plugin.getConfig().getDouble("skills.exorcist.martyrs_covenant.radius_base", 12.0));
        radiusPerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.martyrs_covenant.radius_per_level", 3.6));
        radiusMax = Math.max(radiusBase, plugin.getConfig().getDouble("skills.exorcist.martyrs_covenant.radius_max", 30.0));
        damageBase = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.martyrs_covenant.damage_base", 5.0));
        damagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.martyrs_covenant.damage_per_level", 0.8));
        bossDamageMultiplier = Math.max(1.0, plugin.getConfig().getDouble("skills.exorcist.martyrs_covenant.boss_damage_multiplier", 1.3));
        waveDurationTicks = Math.max(4, plugin.getConfig().getInt("skills.exorcist.martyrs_covenant.wave_duration_ticks", 24));
        knockbackPower = Math.max(0.0, plugin.getConfig().getDouble("skills.exorcist.martyrs_covenant.knockback_power", 0.9));
        shellParticlesBase = Math.max(24, plugin.getConfig().getInt("skills.exorcist.martyrs_covenant.shell_particles_base", 64));
        shellParticlesPerLevel = Math.max(0, plugin.getConfig().getInt("skills.exorcist.martyrs_covenant.shell_particles_per_level", 6));
    }

    @Override
    public String getId() {
        return "exorcist_martyrs_covenant";
    }

    @Override
    public String getDisplayName() {
        return "§bЗавет мученика";
    }

    @Override
    public double getManaCost(Player p) {
        return 0.0;
    }

    @Override
    public long getCooldownMs(Player p) {
        return 0L;
    }

    /**
     * The skill cannot be cast; it only fires from the death handler below.
     */
    @Override
    public boolean canUse(Player p) {
        return false;
    }

    @Override
    public String getErrorMessage(Player p) {
        return "§7Это пассивный навык.";
    }

    @Override
    public void activate(Player p) {
        // Passive skill.
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (player == null) return;
        if (plugin.kit().getKit(player.getUniqueId()) != KitManager.Kit.EXORCIST) return;

        int level = plugin.progress().getExorcistLevel(player.getUniqueId());
        if (level < unlockLevel) return;

        // The wave centre sits one block above the position where the player died.
        Location center = player.getLocation().clone().add(0, 1.0, 0);
        startWave(player.getUniqueId(), center, level);
    }

    private void startWave(UUID sourceId, Location center, int level) {
        // Cancelling first means a second death by the same player stops the old task instead of
        // leaving it running after its map entry is overwritten.
        stopWave(sourceId);
        WaveState state = new WaveState();
        state.tick = 0;
        state.durationTicks = waveDurationTicks;
        state.level = Math.max(1, level);
        // Only levels above the unlock level add a bonus. With the defaults, level 8 gives 3 extra
        // levels: radius min(30, 12 + 3 × 3.6) = 22.8 and damage 5 + 3 × 0.8 = 7.4. Level 10 would
        // reach 30 and hit the cap.
        state.radius = Math.min(radiusMax, radiusBase + Math.max(0, level - unlockLevel) * radiusPerLevel);
        state.damage = damageBase + Math.max(0, level - unlockLevel) * damagePerLevel;
        state.center = center.clone();

        World world = state.center.getWorld();
        // Without a world, this returns before anything is scheduled or stored, so no wave runs.
        if (world == null) return;
        world.spawnParticle(Particle.DUST, state.center, 24, 0.3, 0.2, 0.3, 0.0, new Particle.DustOptions(HOLY_GOLD, 1.5f));
        world.spawnParticle(Particle.DUST, state.center, 20, 0.3, 0.2, 0.3, 0.0, new Particle.DustOptions(EXORCIST_BLUE, 1.2f));
        world.playSound(state.center, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.45f);
        world.playSound(state.center, Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 0.7f, 1.6f);

        // The first run comes one tick later, and the state is stored right after scheduling, so
        // tickWave finds it on that first run.
        state.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> tickWave(sourceId), 1L, 1L);
        activeWaves.put(sourceId, state);
    }

    private void tickWave(UUID sourceId) {
        WaveState state = activeWaves.get(sourceId);
        if (state == null) return;
        World world = state.center.getWorld();
        if (world == null) {
            stopWave(sourceId);
            return;
        }

        state.tick++;
        // Each tick covers the band between the previous and the current radius. For example, with
        // a radius of 24 over 24 ticks, tick 6 sweeps from 5 to 6 blocks.
        double prevProgress = (double) (state.tick - 1) / state.durationTicks;
        double currProgress = (double) state.tick / state.durationTicks;
        double prevRadius = state.radius * Math.max(0.0, prevProgress);
        double currentRadius = state.radius * Math.min(1.0, currProgress);

        renderWaveShell(world, state.center, currentRadius, state.level, state.tick);
        // alreadyHit lives on the wave, so it carries over between ticks and stops any entity
        // being struck twice by one wave.
        applyWaveDamage(sourceId, state.center, prevRadius, currentRadius, state.damage, state.alreadyHit);

        if (state.tick % 4 == 0) {
            world.playSound(state.center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.45f, 1.8f);
        }

        // On the last tick the progress reaches 1, so the full radius is swept before the wave
        // stops.
        if (state.tick >= state.durationTicks) {
            stopWave(sourceId);
        }
    }

    private void stopWave(UUID sourceId) {
        WaveState state = activeWaves.remove(sourceId);
        if (state == null) return;
        Bukkit.getScheduler().cancelTask(state.taskId);
    }

    /**
     * Radii too small to see are skipped. The point count grows with level; with the defaults,
     * level 8 gives 64 + 8 × 6 = 112 points, and the count never drops below 42.
     */
    private void renderWaveShell(World world, Location center, double radius, int level, int tick) {
        if (radius <= 0.01) return;
        int points = Math.max(42, shellParticlesBase + level * shellParticlesPerLevel);
        // This is the golden angle, about 2.4 radians, which is the step between neighbouring
        // points around the vertical axis.
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        double spin = tick * 0.16;
        Particle.DustOptions blue = new Particle.DustOptions(EXORCIST_BLUE, 1.05f);
        Particle.DustOptions gold = new Particle.DustOptions(HOLY_GOLD, 1.20f);

        // Spread points evenly over a sphere (Fibonacci lattice), rotated by spin each tick.
        for (int i = 0; i < points; i++) {
            // The height runs from 1 at the first point to -1 at the last. Since there are at
            // least 42 points, the divisor is never zero.
            double y = 1.0 - (2.0 * i) / (points - 1.0);
            // The ring radius at this height; the max guards against a slightly negative value
            // from rounding near the poles.
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double theta = goldenAngle * i + spin;
            double x = Math.cos(theta) * horizontal;
            double z = Math.sin(theta) * horizontal;
            Location point = center.clone().add(x * radius, y * radius, z * radius);
            // Every third point is gold and the rest are blue; every eighth point also gets an
            // END_ROD sparkle.
            world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, (i % 3 == 0) ? gold : blue);
            if (i % 8 == 0) {
                world.spawnParticle(Particle.END_ROD, point, 1, 0.01, 0.01, 0.01, 0.0);
            }
        }
    }

    private void applyWaveDamage(UUID sourceId, Location center, double prevRadius, double currentRadius, double damage, Set<UUID> alreadyHit) {
        World world = center.getWorld();
        if (world == null) return;
        // The search box extends 1.25 blocks past the front but stays within radiusMax; the exact
        // distance checks below do the real filtering.
        double searchRadius = Math.min(radiusMax, currentRadius + 1.25);

        for (Entity entity : world.getNearbyEntities(center, searchRadius, searchRadius, searchRadius)) {
            if (!(entity instanceof LivingEntity target)) continue;
            UUID targetId = target.getUniqueId();
            if (alreadyHit.contains(targetId)) continue;
            if (!isWaveTarget(sourceId, target)) continue;

            // The distance is measured from the target's feet position to the centre, which sits
            // one block above the death point.
            double distance = target.getLocation().distance(center);
            if (distance > currentRadius) continue;
            // Targets trailing the previous front by more than 0.30 are skipped. With a previous
            // radius of 5, a target at 4.8 is struck because 5.1 ≥ 5, while one at 4.5 is not. An
            // entity that walks into the already swept interior escapes the hit.
            if (distance + 0.30 < prevRadius) continue;

            alreadyHit.add(targetId);
            // With the defaults, a boss takes 7.4 × 1.3 = 9.62 damage.
            double finalDamage = isBoss(target) ? damage * bossDamageMultiplier : damage;
            target.damage(finalDamage);

            if (knockbackPower > 0.0) {
                Vector away = target.getLocation().toVector().subtract(center.toVector());
                // A target exactly at the centre has no direction away from it, so it is pushed
                // straight up instead of normalizing a zero vector.
                if (away.lengthSquared() < 0.0001) {
                    away = new Vector(0, 1, 0);
                }
                // The push points away from the centre with length knockbackPower, but its
                // vertical part is replaced by a fixed 0.20 lift.
                away.normalize().multiply(knockbackPower).setY(0.20);
                // The target keeps 20% of its current velocity, with the push added on top.
                target.setVelocity(target.getVelocity().multiply(0.20).add(away));
            }

            Location hitFx = target.getLocation().clone().add(0, 1.0, 0);
            world.spawnParticle(Particle.DUST, hitFx, 8, 0.22, 0.24, 0.22, 0.0, new Particle.DustOptions(HOLY_GOLD, 1.25f));
            world.spawnParticle(Particle.ENCHANT, hitFx, 4, 0.16, 0.20, 0.16, 0.02);
        }
    }

    /**
     * The dead player is never a target, and neither are dead or invalid entities. Other players
     * count only under duel rules; non-players count if they are monsters, bosses or marked clones
     * or summons.
     */
    private boolean isWaveTarget(UUID sourceId, LivingEntity target) {
        if (target == null || sourceId == null) return false;
        if (target.getUniqueId().equals(sourceId)) return false;
        if (target.isDead() || !target.isValid()) return false;

        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            // If the duel manager allows damage between the two players, they are hit whatever the
            // boss duel state.
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(sourceId, other.getUniqueId())) {
                return true;
            }
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                // While a boss duel is active, a player is hit only when both that player and the
                // dead player are in the duel. Otherwise players are never hit.
                return plugin.bossDuel().isDuelPlayer(sourceId) && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
        }

        if (target instanceof Monster) return true;
        if (isBoss(target)) return true;
        return isPlayerOwnedCompanion(target);
    }

    /**
     * A boss is a Zombie carrying a byte mark of 1 under the boss-duel key or the mini-boss key.
     * Each key is checked only if its manager exists.
     */
    private boolean isBoss(LivingEntity target) {
        if (!(target instanceof Zombie zombie)) return false;
        if (plugin.bossDuel() != null) {
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (bossMark != null && bossMark == (byte) 1) return true;
        }
        if (plugin.miniBoss() != null) {
            Byte miniMark = zombie.getPersistentDataContainer().get(plugin.miniBoss().miniBossMarkKey(), PersistentDataType.BYTE);
            if (miniMark != null && miniMark == (byte) 1) return true;
        }
        return false;
    }

    /**
     * Clones and summons are found by a byte mark of 1 under their kit's key, with no check of who
     * owns them.
     */
    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) return true;
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            if (summonMark != null && summonMark == (byte) 1) return true;
        }
        return false;
    }

    @Override
    public void reset() {
        // The config is reloaded first, so any wave started later uses the new values.
        loadConfig();
        // The keys are copied because stopWave removes entries from activeWaves during the loop.
        for (UUID sourceId : new ArrayList<>(activeWaves.keySet())) {
            stopWave(sourceId);
        }
    }

    /**
     * Radius, damage, level and duration are fixed when the wave starts; tick goes up by one on
     * each scheduled run.
     */
    private static final class WaveState {
        int taskId;
        Location center;
        int tick;
        int durationTicks;
        double radius;
        double damage;
        int level;
        final Set<UUID> alreadyHit = new HashSet<>();
    }
}
