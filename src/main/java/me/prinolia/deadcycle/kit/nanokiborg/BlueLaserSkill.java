/*
 * Implements a hold-to-charge, release-to-fire laser for players of the NANOKIBORG kit. activate
 * is expected to be called again and again while the trigger is held: each call pushes a 300 ms
 * hold window in holdUntil forward, and the first call starts a repeating charge task stored in
 * channels. That task draws charge-up particles and sounds until neither the window nor a raised
 * hand keeps it going, then passes the time held to fireLaser. fireLaser turns that time into beam
 * size, lifetime and damage and starts a per-tick beam task in beamTasks, which damages entities
 * along a fixed ray and, at full charge, starts a delayed burst on each target hit. Per-player
 * state is keyed by UUID and is removed by stopChannel, stopBeam and reset; only the natural end
 * of a beam sets the cooldown.
 */
package me.prinolia.deadcycle.kit.nanokiborg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Голубой лазер: hold = charge, release = shoot.
 *
 * Charge behavior:
 * - Low charge: wide beam, weaker damage, longer beam life
 * - Max charge: enlarged beam, strong damage, triggers a burst on every target hit
 *
 * Mana is only checked on start; charging itself costs nothing.
 */
public class BlueLaserSkill implements Skill {
    /**
     * Supplies config, mana checks, kit lookup, the logger and the owner for every scheduled task.
     */
    private final DeadCyclePlugin plugin;
    /**
     * Used here only to set this skill's cooldown when a beam ends.
     */
    private final SkillManager manager;

    /**
     * Charge task per player. A key here means the player is mid-charge, which makes getManaCost
     * return 0, canUse return true and activate only refresh the hold window.
     */
    private final Map<UUID, BukkitTask> channels = new HashMap<>();
    /**
     * Beam animation task per player. While a key is present, canUse returns false and activate
     * returns early, so a second shot cannot be charged until stopBeam removes the entry.
     */
    private final Map<UUID, BukkitTask> beamTasks = new HashMap<>();
    /**
     * Wall-clock deadline in ms until which the charge counts as held even without a raised hand;
     * activate sets it 300 ms ahead on each call.
     */
    private final Map<UUID, Long> holdUntil = new HashMap<>();

    /**
     * Beam half-height at zero charge; fireLaser scales it by charge and adds 1.5 to form the
     * vertical half-extent of the entity search box.
     */
    private double baseHalf = 2.0;
    /**
     * Beam reach in blocks for both drawing and damage; charge does not change it.
     */
    private double baseLength = 20.0;
    /**
     * Mana needed to start a charge; it is only tested, through hasXp, in canUse and
     * getErrorMessage.
     */
    private int manaCost = 20;
    /**
     * Hold time in ms at which charge reaches 1.0. loadConfig overwrites it, falling back to 20000
     * when the key is absent.
     */
    private long maxChargeMs = 2500L;
    /**
     * Period of the charge task in server ticks, floored to 1 when scheduled. The sound gates also
     * multiply it by 50 to turn it into ms per run.
     */
    private int channelTick = 2;

    /**
     * Beam width at zero charge: the largest distance from the ray to an entity's eye that still
     * counts as a hit.
     */
    private double baseRadius = 2.0;
    /**
     * Damage per pulse at zero charge, before charge and dwell multipliers.
     */
    private double baseDamage = 14.0;
    /**
     * Adds damageScale * 0.35 to the per-charge damage multiplier; 4.0 contributes 1.4.
     */
    private double damageScale = 4.0;
    /**
     * Players who have already had the max-charge flash and sounds during the current charge, so
     * that cue plays once; cleared on release and on stop.
     */
    private final Set<UUID> maxChargeNotified = new HashSet<>();

    /**
     * Calls loadConfig so the fields hold configured values before the first use.
     */
    public BlueLaserSkill(DeadCyclePlugin plugin, SkillManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        loadConfig();
    }

    /**
     * Reads every tunable from the skills.nanokiborg.bluelaser section, using the literal given
     * here when a key is absent. Runs from the constructor and again from reset, so edited config
     * values take effect after a reset.
     */
    private void loadConfig() {
        baseHalf = plugin.getConfig().getDouble("skills.nanokiborg.bluelaser.base_half", 2.0);
        baseLength = plugin.getConfig().getDouble("skills.nanokiborg.bluelaser.base_length", 20.0);
        manaCost = plugin.getConfig().getInt("skills.nanokiborg.bluelaser.mana_cost", 20);
        baseRadius = plugin.getConfig().getDouble("skills.nanokiborg.bluelaser.base_radius", 2.0);
        baseDamage = plugin.getConfig().getDouble("skills.nanokiborg.bluelaser.base_damage", 14.0);
        damageScale = plugin.getConfig().getDouble("skills.nanokiborg.bluelaser.damage_scale", 4.0);
        maxChargeMs = plugin.getConfig().getLong("skills.nanokiborg.bluelaser.max_charge_ms", 20000L);
        channelTick = plugin.getConfig().getInt("skills.nanokiborg.bluelaser.channel_tick", 2);
    }

    /**
     * The id is also the key under which stopChannel and stopBeam store the cooldown.
     */
    @Override
    public String getId() {
        return "blue_laser";
    }

    @Override
    public String getDisplayName() {
        return "§9Голубой Лазер";
    }

    /**
     * While the player is charging the cost is 0, so the repeated activate calls that keep the
     * hold window open are priced at nothing. A null player or a fresh start costs manaCost.
     */
    @Override
    public double getManaCost(Player p) {
        if (p == null)
            return manaCost;
        UUID id = p.getUniqueId();
        if (channels.containsKey(id))
            return 0;
        return manaCost;
    }

    /**
     * Fixed 1500 ms for everyone, which is why the stop methods can pass null.
     */
    @Override
    public long getCooldownMs(Player p) {
        return 1500L;
    }

    /**
     * Checks run in this order: offline or wrong kit refuses; a beam still in flight refuses; an
     * ongoing charge accepts without a mana check; otherwise the player must have manaCost mana.
     */
    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline())
            return false;
        if (!isNanokiborg(p))
            return false;
        if (beamTasks.containsKey(p.getUniqueId()))
            return false;
        if (channels.containsKey(p.getUniqueId()))
            return true;
        return plugin.mana().hasXp(p, manaCost);
    }

    /**
     * Returns null while charging or when mana suffices. Only the offline and low-mana cases get a
     * message; kit and beam state are not checked here.
     */
    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline())
            return "§cИгрок оффлайн";
        if (channels.containsKey(p.getUniqueId()))
            return null;
        if (!plugin.mana().hasXp(p, manaCost))
            return "§cНедостаточно маны";
        return null;
    }

    /**
     * Entry point for each trigger press or repeat. The first call after the guards starts a
     * charge; later calls during that charge only extend holdUntil. Calls while a beam is active
     * are ignored without touching the window.
     */
    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline())
            return;
        if (!isNanokiborg(p))
            return;
        UUID id = p.getUniqueId();
        if (beamTasks.containsKey(id))
            return;

        // If no further call arrives within 300 ms and the hand is not raised, the next charge
        // tick treats the trigger as released and fires.
        holdUntil.put(id, System.currentTimeMillis() + 300L);
        // An existing charge only needs its window extended; starting another would leave two
        // charge tasks for one player.
        if (channels.containsKey(id))
            return;

        startChannel(p);
    }

    /**
     * Schedules the repeating charge task. Each run either aborts, fires on release, or draws one
     * frame of charge effects scaled by the current charge.
     */
    private void startChannel(Player p) {
        UUID id = p.getUniqueId();
        // Start time for the charge; every run measures heldMs from it, so the charge is based on
        // wall-clock time rather than on the number of runs.
        final long startMs = System.currentTimeMillis();
        // NO mana consumption during charge

        final BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Looks the player up by UUID on each run. If they left, died or (below) changed
                // kit, the charge is dropped with no shot and no cooldown.
                Player pl = Bukkit.getPlayer(id);
                if (pl == null || !pl.isOnline() || pl.isDead()) {
                    stopChannel(id, false);
                    cancel();
                    return;
                }

                if (!isNanokiborg(pl)) {
                    stopChannel(id, false);
                    cancel();
                    return;
                }

                long until = holdUntil.getOrDefault(id, 0L);
                // Counts as held while the 300 ms window from the last activate is open or while
                // the player is using a hand item.
                boolean holding = System.currentTimeMillis() <= until || pl.isHandRaised();

                if (!holding) {
                    // Release fires at any hold length; fireLaser turns holds under 300 ms into a
                    // zero-charge beam.
                    double heldMs = System.currentTimeMillis() - startMs;
                    // Execute if held ANY time (even tiny)
                    cancel();
                    // The channel entry and max-charge marker are dropped before firing, so the
                    // player no longer counts as charging when fireLaser registers the beam.
                    channels.remove(id);
                    maxChargeNotified.remove(id);

                    // An exception from fireLaser is logged and the rest of the charge state is
                    // cleared, with no cooldown, so the error does not escape the scheduled task.
                    try {
                        fireLaser(pl, heldMs, id);
                    } catch (Throwable ex) {
                        stopChannel(id, false);
                        plugin.getLogger().warning("BlueLaser fireLaser error: " + ex.getMessage());
                    }
                    return;
                }

                // For example, with maxChargeMs at 2500, 1250 ms held gives charge 0.5, and charge
                // stays at 1.0 from 2500 ms onward.
                long heldMs = System.currentTimeMillis() - startMs;

                // Charge progress 0→1 over maxChargeMs
                final double charge = Math.min(1.0, heldMs / (double) maxChargeMs);
                final double power = Math.max(0.01, 1.0 - charge); // inverse

                Location eye = pl.getEyeLocation();
                Vector dir = eye.getDirection().normalize();

                // Crossing with the world up axis gives a sideways vector, but when looking almost
                // straight up or down (|y| > 0.92) that cross product approaches zero and
                // normalizing it would fail, so the X axis is used instead.
                Vector right = dir.clone().crossProduct(Math.abs(dir.getY()) > 0.92
                        ? new Vector(1, 0, 0)
                        : new Vector(0, 1, 0)).normalize();
                Vector up = right.clone().crossProduct(dir).normalize();

                // Body-height point about which the helix, converging particles, electric arcs and
                // smoke are placed.
                Location center = pl.getLocation().clone().add(0, 1.05, 0);

                // Elapsed seconds, used to rotate the helix and rings frame to frame.
                double time = heldMs / 1000.0;

                // --- Laser model: DOUBLE HELIX around player ---
                // Intensifies with charge: more points, tighter orbit, faster spin
                double helixSpeed = 2.5 + charge * 6.0; // faster spin at higher charge
                // From charge 0 to 1 the spin speed goes from 2.5 to 8.5 rad/s, the orbit radius
                // from 1.4 to 0.6 blocks, and the points per strand from 16 to 32.
                double helixRadius = 1.4 - charge * 0.8; // tightens as charge increases
                int helixPoints = 16 + (int) (charge * 16);

                // Primary helix strand (bright cyan)
                for (int i = 0; i < helixPoints; i++) {
                    // t runs over [0, 1), so yOff climbs from -0.8 to just under 1.6 and angle1
                    // covers two full turns along the height.
                    double t = (double) i / helixPoints;
                    double yOff = -0.8 + t * 2.4; // spanning from -0.8 to +1.6 relative to center

                    // Helix math
                    double angle1 = t * Math.PI * 4.0 + time * helixSpeed; // 2 full turns
                    double angle2 = angle1 + Math.PI; // opposite strand

                    // Radius shrinks linearly by up to 15 percent toward the top of the helix.
                    double r = helixRadius * (1.0 - t * 0.15); // narrows slightly at top

                    Location h1 = center.clone().add(
                            Math.cos(angle1) * r, yOff, Math.sin(angle1) * r);
                    pl.getWorld().spawnParticle(Particle.DUST, h1, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(
                                    Color.fromRGB(30, 180, 255), 0.55f + (float) charge * 0.3f));

                    Location h2 = center.clone().add(
                            Math.cos(angle2) * r, yOff, Math.sin(angle2) * r);
                    pl.getWorld().spawnParticle(Particle.DUST, h2, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(
                                    Color.fromRGB(160, 220, 255), 0.45f + (float) charge * 0.2f));

                    // Connecting rungs between strands (every 4th point)
                    if (i % 4 == 0) {
                        // The strands sit at opposite angles on the same radius, so the midpoint
                        // of h1 and h2 lies on the helix axis at that height.
                        Location mid = h1.clone().add(h2).multiply(0.5);
                        pl.getWorld().spawnParticle(Particle.DUST, mid, 1, 0.04, 0.04, 0.04, 0,
                                new Particle.DustOptions(Color.fromRGB(200, 240, 255), 0.25f));
                    }
                }

                // --- Ground rune circle ---
                double runeRadius = 0.8 + charge * 1.8;
                // The rune circle grows from radius 0.8 with 24 points to radius 2.6 with 44
                // points, and turns against the helix because time is subtracted.
                int runePoints = 24 + (int) (charge * 20);
                Location ground = pl.getLocation().clone().add(0, 0.05, 0);
                for (int i = 0; i < runePoints; i++) {
                    double angle = 2.0 * Math.PI * i / runePoints - time * 1.2;
                    Location rp = ground.clone().add(
                            Math.cos(angle) * runeRadius, 0,
                            Math.sin(angle) * runeRadius);
                    pl.getWorld().spawnParticle(Particle.DUST, rp, 1, 0, 0, 0, 0,
                            new Particle.DustOptions(
                                    Color.fromRGB(40, 120, 220), 0.5f + (float) charge * 0.35f));
                }
                // Inner ring
                if (charge > 0.3) {
                    // Appears once charge passes 0.3, at 45 percent of the outer radius, turning
                    // the other way at 2 rad/s.
                    double innerR = runeRadius * 0.45;
                    for (int i = 0; i < 16; i++) {
                        double angle = 2.0 * Math.PI * i / 16.0 + time * 2.0;
                        Location rp = ground.clone().add(Math.cos(angle) * innerR, 0, Math.sin(angle) * innerR);
                        pl.getWorld().spawnParticle(Particle.DUST, rp, 1, 0, 0, 0, 0,
                                new Particle.DustOptions(Color.fromRGB(100, 200, 255), 0.35f));
                    }
                }

                // --- Energy convergence toward focus point ---
                // Particles fly inward to a virtual focus in front of player
                Location focusPoint = eye.clone().add(dir.clone().multiply(0.8));
                // Charge 0 gives 3 particles and charge 1 gives 11. Each is placed 2 to 5 blocks
                // from the center and then 30 to 90 percent of the way toward the focus, with new
                // random spots on each run so the cloud appears to flow inward.
                int convergingCount = 3 + (int) (charge * 8);
                for (int i = 0; i < convergingCount; i++) {
                    double randAngle = Math.random() * Math.PI * 2;
                    double randDist = 2.0 + Math.random() * 3.0;
                    double randY = (Math.random() - 0.5) * 3.0;
                    Location from = center.clone().add(
                            Math.cos(randAngle) * randDist, randY, Math.sin(randAngle) * randDist);
                    // Lerp partway toward focus point
                    double lerp = 0.3 + Math.random() * 0.6;
                    Location particle = from.clone().add(
                            focusPoint.clone().subtract(from).toVector().multiply(lerp));
                    pl.getWorld().spawnParticle(Particle.DUST, particle, 1, 0.05, 0.05, 0.05, 0,
                            new Particle.DustOptions(Color.fromRGB(80, 200, 255), 0.35f));
                }

                // --- Pulsing core orb at focus ---
                float coreSize = 0.4f + (float) (charge * 0.8f) + (float) (Math.sin(time * 8.0) * 0.12);
                // coreSize goes from 0.4 to 1.2 with charge and wobbles by up to 0.12 with time;
                // the second layer is larger in spread and 70 percent of that size.
                pl.getWorld().spawnParticle(Particle.DUST, focusPoint, 6, 0.06, 0.06, 0.06, 0,
                        new Particle.DustOptions(Color.fromRGB(200, 240, 255), coreSize));
                pl.getWorld().spawnParticle(Particle.DUST, focusPoint, 4, 0.12, 0.12, 0.12, 0,
                        new Particle.DustOptions(Color.fromRGB(100, 180, 255), coreSize * 0.7f));

                // --- Electric sparks around focus ---
                if (charge > 0.2) {
                    // From charge 0.2 upward: 1 to 5 sparks, spread 0.15 to 0.35 blocks.
                    pl.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, focusPoint,
                            1 + (int) (charge * 4),
                            0.15 + charge * 0.2, 0.15 + charge * 0.2, 0.15 + charge * 0.2, 0.02);
                }

                // --- Beam preview line (grows longer with charge) ---
                double previewLen = 2.0 + charge * 10.0;
                // Preview length goes from 2 to 12 blocks and step from 0.4 to 0.25 (floor 0.2).
                // The loop starts 1 block out and stops at the first solid block, so walls cut the
                // preview short.
                double previewStep = 0.4 - charge * 0.15;
                for (double d = 1.0; d < previewLen; d += Math.max(0.2, previewStep)) {
                    Location bp = eye.clone().add(dir.clone().multiply(d));
                    if (bp.getBlock().getType().isSolid())
                        break;
                    // Opacity-like size fades toward the tip: at charge 1 and halfway along the
                    // preview it is 0.45 * 0.5 = 0.225, never below 0.1.
                    float alpha = (float) (0.15 + charge * 0.3) * (float) (1.0 - d / previewLen);
                    pl.getWorld().spawnParticle(Particle.DUST, bp, 1, 0.02, 0.02, 0.02, 0,
                            new Particle.DustOptions(Color.fromRGB(60, 160, 255), Math.max(0.1f, alpha)));
                }

                // --- Micro electric arcs (appear at higher charge) ---
                if (charge > 0.7) {
                    // Scales charge 0.7..1.0 to 0..1, giving 1 arc at charge 0.7 and 5 at full
                    // charge.
                    double arcIntensity = (charge - 0.7) / 0.3; // 0→1 in last 30%
                    int arcCount = 1 + (int) (arcIntensity * 4);
                    for (int i = 0; i < arcCount; i++) {
                        double aAngle = Math.random() * Math.PI * 2;
                        double aDist = 0.6 + Math.random() * 1.2;
                        Location arcPos = center.clone().add(
                                Math.cos(aAngle) * aDist,
                                (Math.random() - 0.5) * 2.0,
                                Math.sin(aAngle) * aDist);
                        pl.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, arcPos, 2,
                                0.1, 0.15, 0.1, 0.06);
                    }
                    // Smoke rising at very high charge
                    pl.getWorld().spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, center,
                            1, 0.5, 0.3, 0.5, 0.001);
                }

                // --- Charging sounds ---
                if (heldMs % 160L < channelTick * 50L) {
                    // Rising hum
                    float pitch = (float) (0.6 + charge * 0.8);
                    float volume = (float) (0.25 + charge * 0.4);
                    // Played only when heldMs falls in the first channelTick * 50 ms of each 160
                    // ms cycle. With channelTick 2 that window is 100 ms, so runs at heldMs near
                    // 0, 200 and 400 play it while runs near 100 and 300 do not.
                    pl.getWorld().playSound(pl.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, volume, pitch);
                }
                // Charging clicks above half charge
                if (charge > 0.5 && heldMs % 80L < channelTick * 50L) {
                    // With channelTick 2 the 100 ms window is wider than the 80 ms cycle, so above
                    // half charge the clicks play on every run.
                    pl.getWorld().playSound(pl.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE,
                            (float) (0.15 + charge * 0.25), (float) (0.7 + charge * 0.6));
                }
                // MAX CHARGE: epic burst + notification
                if (heldMs >= maxChargeMs && !maxChargeNotified.contains(id)) {
                    // The set keeps the flash and the wither and end-portal sounds to one play per
                    // charge; later runs at max charge only get the sustained effects below.
                    maxChargeNotified.add(id);
                    // Explosive charge-ready cue
                    pl.getWorld().playSound(pl.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.2f, 0.9f);
                    pl.getWorld().playSound(pl.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 0.8f, 1.3f);
                    // Blinding flash
                    pl.getWorld().spawnParticle(Particle.DUST, center, 25, 0.3, 0.3, 0.3, 0,
                            new Particle.DustOptions(Color.WHITE, 2.5f));
                    pl.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, center, 30, 1.5, 1.0, 1.5, 0.15);
                    pl.getWorld().spawnParticle(Particle.DUST, center, 40, 1.2, 0.8, 1.2, 0,
                            new Particle.DustOptions(Color.WHITE, 1.4f));
                }
                // MAX CHARGE sustained effects
                if (heldMs >= maxChargeMs) {
                    // Pulsating bright core
                    double pulse = Math.sin(time * 12.0) * 0.5 + 0.5;
                    // pulse swings between 0 and 1, so the white core size goes between 0.6 and
                    // 1.2.
                    pl.getWorld().spawnParticle(Particle.DUST, focusPoint, 8, 0.2, 0.2, 0.2, 0,
                            new Particle.DustOptions(Color.WHITE, (float) (0.6 + pulse * 0.6)));
                    // Periodic ambient sound
                    if (heldMs % 200L < channelTick * 50L) {
                        // Gated like the hum: with channelTick 2, runs in the first 100 ms of each
                        // 200 ms cycle play it.
                        pl.getWorld().playSound(pl.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.6f, 1.5f);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, Math.max(1, channelTick));

        // The scheduled task does not run inside runTaskTimer, so this entry exists before its
        // first run.
        channels.put(id, task);
    }

    /**
     * Null-safe check that the kit manager exists and records the NANOKIBORG kit for this player.
     */
    private boolean isNanokiborg(Player p) {
        return p != null && plugin.kit() != null
                && plugin.kit().getKit(p.getUniqueId()) == KitManager.Kit.NANOKIBORG;
    }

    /**
     * Ends a charge: cancels its task if still active and removes its hold window and max-charge
     * marker. Every call in this class passes false, so charges set no cooldown.
     */
    private void stopChannel(UUID id, boolean applyCooldown) {
        BukkitTask t = channels.remove(id);
        if (t != null && !t.isCancelled())
            t.cancel();
        holdUntil.remove(id);
        maxChargeNotified.remove(id);
        if (applyCooldown) {
            manager.setCooldown(id, getId(), System.currentTimeMillis() + getCooldownMs(null));
        }
    }

    /**
     * Ends a beam and, if asked, starts the 1500 ms cooldown. Only the beam task's natural end
     * passes true.
     */
    private void stopBeam(UUID id, boolean applyCooldown) {
        BukkitTask t = beamTasks.remove(id);
        if (t != null && !t.isCancelled())
            t.cancel();
        if (applyCooldown) {
            manager.setCooldown(id, getId(), System.currentTimeMillis() + getCooldownMs(null));
        }
    }

    /**
     * Converts hold time into beam parameters and schedules a 1-tick beam task that draws, damages
     * and ends itself after beamLifeTicks. The ray is fixed at the shooter's eye position and
     * direction at this moment.
     */
    private void fireLaser(Player p, double heldMs, UUID id) {
        if (p == null || !p.isOnline()) {
            stopChannel(id, false);
            return;
        }

        // Clamped to [0, 1], then holds under 300 ms are forced to 0. For example, with
        // maxChargeMs 2500, 200 ms gives 0, 1250 ms gives 0.5 and 2500 ms or more gives 1.
        double charge = Math.max(0.0, Math.min(1.0, heldMs / (double) maxChargeMs));

        // At quick tap (<300ms), force charge to 0 (small beam)
        if (heldMs < 300)
            charge = 0;

        // CHARGE MAPPING:
        // charge 0 (immediate) → wide radius, low damage
        // charge 1 → enlarged radius + MAX damage

        final double chargeLevel = charge;

        // Non-linear shrink — slower at first, then sharp contraction
        final double shrinkFactor = Math.pow(1.0 - chargeLevel, 1.55);

        // MAX CHARGE BONUS: fully charged beam = 50% bigger width and height
        final boolean maxCharge = chargeLevel >= 0.995;
        // shrinkFactor is (1 - charge)^1.55. With baseRadius 2.0: charge 0 gives 2.0; charge 0.5
        // gives 0.5^1.55 ≈ 0.34, so 2.0 * (0.2 + 0.27) ≈ 0.95; charge at or above 0.995 jumps to
        // 3.0. The floor is 0.5.
        final double beamWidth = maxCharge
                ? baseRadius * 1.5
                : Math.max(0.5, baseRadius * (0.2 + shrinkFactor * 0.8));
        // Same curve for the half-height: with baseHalf 2.0, about 0.95 at charge 0.5 and 3.0 at
        // max charge, floored at 0.3.
        final double beamHalf = maxCharge
                ? baseHalf * 1.5
                : Math.max(0.3, baseHalf * (0.2 + shrinkFactor * 0.8));

        // Length does not depend on charge; it bounds the search box, the projection check and how
        // far the visuals travel.
        final double beamLength = baseLength;
        // Charge 0 lives 50 ticks, charge 0.5 lives 31 and charge 1 lives 12; the floor of 10 is
        // never reached for charge in [0, 1].
        final int beamLifeTicks = Math.max(10, (int) Math.round(50 - (chargeLevel * 38)));
        // Ticks between damage passes: charge 0 gives 5, charge 0.5 gives round(3.5) = 4, charge 1
        // gives 2. baseTickDamage below is baseDamage * (1 + charge * (1.8 + damageScale * 0.35));
        // with 14 and 4 that is 14 at charge 0 and 58.8 at charge 1.
        final int damageInterval = Math.max(1, (int) Math.round(2 + ((1.0 - chargeLevel) * 3)));
        // Add flat base damage so even small charges hurt
        final double baseTickDamage = baseDamage * (1.0 + (chargeLevel * (1.8 + damageScale * 0.35)));

        // Explosion radius of the full-charge burst
        final double finalExplosionRadius = 3.8 + chargeLevel * 6.2; // 3.8 → 10.0 at max charge

        // Captured once, so the beam keeps the aim from the moment of release even if the shooter
        // turns or moves. The burst radius above runs from 3.8 at charge 0 to 10.0 at charge 1.
        Location startEye = p.getEyeLocation();
        Vector dir = startEye.getDirection().normalize();
        // The same pole-safe frame as in the charge task; right and up place the rings and spirals
        // in the plane perpendicular to the beam.
        Vector right = dir.clone().crossProduct(
                Math.abs(dir.getY()) > 0.92 ? new Vector(1, 0, 0) : new Vector(0, 1, 0)).normalize();
        Vector up = right.clone().crossProduct(dir).normalize();

        // Per-shot state captured by the task: how many ticks of damage each entity has taken so
        // far, and which entities have already had a burst started.
        Map<UUID, Integer> dwellTicks = new HashMap<>();
        Set<UUID> burstStarted = new HashSet<>();

        // A one-element array so the anonymous task can change the flag; it limits the max-charge
        // hit cue to one play per shot.
        final boolean[] maxChargeCuePlayed = { false };

        final BukkitTask animTask = new BukkitRunnable() {
            // Counts runs of this task from 0; it drives travel, timing of damage passes and
            // sounds.
            int tick = 0;

            @Override
            public void run() {
                Player current = Bukkit.getPlayer(id);
                // If the shooter is gone or dead the beam ends with no cooldown.
                if (current == null || !current.isOnline() || current.isDead()) {
                    stopBeam(id, false);
                    cancel();
                    return;
                }
                // Natural end after beamLifeTicks runs; this is the path that applies the
                // cooldown.
                if (tick >= beamLifeTicks) {
                    stopBeam(id, true);
                    cancel();
                    return;
                }

                // At charge 0 (50 ticks, travel 1.25) the beam reaches full length when progress
                // hits 0.8, at tick 39. At charge 1 (12 ticks, travel 2.1) it gets there at tick
                // 5.
                double progress = (tick + 1) / (double) beamLifeTicks;
                double travelMultiplier = 1.25 + chargeLevel * 0.85;
                double scanLength = Math.min(beamLength, beamLength * progress * travelMultiplier);

                // ===== LASER MODEL: Visual effect when shot =====
                // Cylinder beam with glowing core + spinning energy ring + spark trails

                // Muzzle flash — burst sparks at emitter on first tick
                if (tick == 0) {
                    // Muzzle effects, 0.5 blocks ahead of the eye, play on the first tick only.
                    Location muzzle = startEye.clone().add(dir.clone().multiply(0.5));
                    current.getWorld().spawnParticle(Particle.DUST, muzzle, 30, 0.4, 0.4, 0.4, 0,
                            new Particle.DustOptions(Color.fromRGB(0, 160, 255), 2.5f));
                    current.getWorld().spawnParticle(Particle.DUST, muzzle, 20, 0.3, 0.3, 0.3, 0,
                            new Particle.DustOptions(Color.fromRGB(30, 100, 220), 1.8f));
                    current.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, muzzle, 20, 0.3, 0.3, 0.3, 0.12);
                    // Ring around the muzzle
                    for (int i = 0; i < 12; i++) {
                        double a = 2.0 * Math.PI * i / 12.0;
                        // Twelve points on a 0.6-block circle in the plane perpendicular to the
                        // beam.
                        Vector kick = right.clone().multiply(Math.cos(a) * 0.6).add(up.clone().multiply(Math.sin(a) * 0.6));
                        Location kp = muzzle.clone().add(kick);
                        current.getWorld().spawnParticle(Particle.DUST, kp, 2, 0.05, 0.05, 0.05, 0,
                                new Particle.DustOptions(Color.fromRGB(0, 140, 240), 0.8f));
                    }
                }

                // --- 1. Bright glowing CORE (cylinder, always in front) ---
                double shellRadius = Math.max(0.15, beamWidth * 0.85); // outer fading radius
                // shellRadius is 85 percent of beamWidth, at least 0.15. Each of the four layers
                // below walks the beam up to scanLength at its own step and stops at the first
                // solid block.
                double coreStep = 0.09;
                for (double t = 0.0; t < scanLength; t += coreStep) {
                    Location pos = startEye.clone().add(dir.clone().multiply(t));
                    if (pos.getBlock().getType().isSolid()) break;

                    // Flickering core brightness — pulses with laser vibration
                    float coreSize = (float)(0.45 + chargeLevel * 0.40);
                    // Size shifts by up to 0.05 along the beam and over time, giving a moving
                    // ripple.
                    coreSize += (float)(Math.sin(t * 6 + tick * 1.5) * 0.05); // subtle rumble
                    current.getWorld().spawnParticle(Particle.DUST, pos, 2,
                            0.02, 0.02, 0.02, 0,
                            new Particle.DustOptions(Color.fromRGB(0, 180, 255), coreSize));
                    // Secondary glow around the core
                    current.getWorld().spawnParticle(Particle.DUST, pos, 2,
                            shellRadius * 0.4, shellRadius * 0.4, shellRadius * 0.4, 0,
                            new Particle.DustOptions(Color.fromRGB(20, 140, 250), coreSize * 0.7f));
                }

                // --- 2. OUTER CYLINDER SHELL (semi-transparent fade) ---
                double shellStep = 0.22;
                // Ring points per step go from 12 to 20 with charge, turning 0.4 rad per tick.
                int shellSegments = 12 + (int)(chargeLevel * 8);
                for (double t = 0.0; t < scanLength; t += shellStep) {
                    Location pos = startEye.clone().add(dir.clone().multiply(t));
                    if (pos.getBlock().getType().isSolid()) break;

                    for (int i = 0; i < shellSegments; i++) {
                        double angle = 2.0 * Math.PI * i / shellSegments + tick * 0.4;
                        Vector offset = right.clone().multiply(Math.cos(angle) * shellRadius)
                                .add(up.clone().multiply(Math.sin(angle) * shellRadius));
                        current.getWorld().spawnParticle(Particle.DUST,
                                pos.clone().add(offset), 1,
                                0.02, 0.02, 0.02, 0,
                                new Particle.DustOptions(Color.fromRGB(0, 120, 230), 0.4f));
                    }
                }

                // --- 3. SPIRAL ENERGY ring (rotating vortex around beam) ---
                double spiralStep = 0.18;
                // Two strands half a turn apart, 1.3 times the shell radius out, twisting 5 rad
                // per block and advancing 1.2 rad per tick.
                double spiralRadius = shellRadius * 1.3;
                for (double t = 0.0; t < scanLength; t += spiralStep) {
                    Location pos = startEye.clone().add(dir.clone().multiply(t));
                    if (pos.getBlock().getType().isSolid()) break;

                    double spiralAngle1 = t * 5.0 + tick * 1.2; // double helix turns
                    double spiralAngle2 = spiralAngle1 + Math.PI;

                    Vector s1 = right.clone().multiply(Math.cos(spiralAngle1) * spiralRadius)
                            .add(up.clone().multiply(Math.sin(spiralAngle1) * spiralRadius));
                    Vector s2 = right.clone().multiply(Math.cos(spiralAngle2) * spiralRadius)
                            .add(up.clone().multiply(Math.sin(spiralAngle2) * spiralRadius));

                    current.getWorld().spawnParticle(Particle.DUST, pos.clone().add(s1), 1,
                            0, 0, 0, 0,
                            new Particle.DustOptions(Color.fromRGB(0, 100, 220), 0.35f));
                    current.getWorld().spawnParticle(Particle.DUST, pos.clone().add(s2), 1,
                            0, 0, 0, 0,
                            new Particle.DustOptions(Color.fromRGB(30, 160, 255), 0.3f));
                }

                // --- 4. OUTER GLOW (wide faint aura) ---
                double glowStep = 0.4;
                // Three wide-spread particles per step with spread twice the shell radius.
                double glowRadius = shellRadius * 2.0;
                for (double t = 0.0; t < scanLength; t += glowStep) {
                    Location pos = startEye.clone().add(dir.clone().multiply(t));
                    if (pos.getBlock().getType().isSolid()) break;
                    current.getWorld().spawnParticle(Particle.DUST, pos, 3,
                            glowRadius, glowRadius, glowRadius, 0,
                            new Particle.DustOptions(Color.fromRGB(0, 80, 200), 0.22f));
                }

                // --- 5. BEAM HEAD — bright tip at the end ---
                if (scanLength < beamLength) {
                    // Drawn only while the beam is still travelling, at its current front, unless
                    // that point is inside a solid block.
                    Location headLoc = startEye.clone().add(dir.clone().multiply(scanLength));
                    if (!headLoc.getBlock().getType().isSolid()) {
                        current.getWorld().spawnParticle(Particle.DUST, headLoc, 10, 0.15, 0.15, 0.15, 0,
                                new Particle.DustOptions(Color.fromRGB(0, 200, 255),
                                        1.0f + (float) chargeLevel * 0.4f));
                        current.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, headLoc,
                                3 + (int) (chargeLevel * 5), 0.2, 0.2, 0.2, 0.05);
                        // Rotating wave ring at head
                        for (int i = 0; i < 8; i++) {
                            double a = 2.0 * Math.PI * i / 8.0 + tick * 0.8;
                            double waveR = shellRadius * 1.5;
                            Vector wo = right.clone().multiply(Math.cos(a) * waveR)
                                    .add(up.clone().multiply(Math.sin(a) * waveR));
                            current.getWorld().spawnParticle(Particle.DUST, headLoc.clone().add(wo), 1,
                                    0, 0, 0, 0,
                                    new Particle.DustOptions(Color.fromRGB(0, 160, 240), 0.5f));
                        }
                    }
                }

                // --- 6. EMITTER smoke (tip of weapon) ---
                if (tick % 3 == 0) {
                    // Smoke at the emitter on every third tick.
                    Location origin = startEye.clone().add(dir.clone().multiply(0.3));
                    current.getWorld().spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, origin,
                            1, 0.08, 0.08, 0.08, 0.002);
                }

                // --- Damage pass ---
                if (tick % damageInterval == 0) {
                    // Entities are collected from a box centered on the eye, with half-extents of
                    // beamLength sideways and beamHalf + 1.5 vertically. Damage therefore covers
                    // the whole beam length from the first pass, regardless of how far the visuals
                    // have travelled.
                    List<Entity> nearby = current.getWorld().getNearbyEntities(startEye, beamLength, beamHalf + 1.5,
                            beamLength)
                            .stream().toList();

                    for (Entity entity : nearby) {
                        if (!(entity instanceof LivingEntity le))
                            continue;
                        // The shooter and entities no longer valid are skipped.
                        if (le.getUniqueId().equals(p.getUniqueId()) || !le.isValid())
                            continue;

                        Location leLoc = le.getEyeLocation();
                        Vector rel = leLoc.toVector().subtract(startEye.toVector());
                        // Distance of the entity's eye along the beam; entities behind the eye or
                        // past beamLength are skipped.
                        double proj = rel.dot(dir);
                        if (proj < 0.0 || proj > beamLength)
                            continue;

                        Location closest = startEye.clone().add(dir.clone().multiply(proj));
                        // Only the block at the point on the ray nearest the entity's eye is
                        // checked; if that block is solid, this entity gets no damage on this
                        // pass.
                        if (closest.getBlock() != null && closest.getBlock().getType().isSolid())
                            continue;

                        double dist = closest.distance(leLoc);
                        // Hit when the entity's eye is within beamWidth of that nearest point on
                        // the ray.
                        if (dist > beamWidth)
                            continue;

                        // Dwell grows by damageInterval per hit. At charge 0 (interval 5, life 50)
                        // the first hit uses factor 1.1 and the tenth, with dwell 50, uses 2.0;
                        // the factor is capped at 4.25.
                        int dwell = dwellTicks.getOrDefault(le.getUniqueId(), 0) + damageInterval;
                        dwellTicks.put(le.getUniqueId(), dwell);
                        double dwellFactor = 1.0 + Math.min(3.25, dwell / (double) (beamLifeTicks));

                        double pulseDamage = baseTickDamage * dwellFactor;
                        // Damage is credited to the shooter.
                        le.damage(pulseDamage, p);

                        Vector kb = le.getLocation().toVector().subtract(p.getLocation().toVector())
                                .normalize().multiply(0.12 + chargeLevel * 0.45);
                        // Horizontal push away from the shooter of 0.12 to 0.57 by charge is added
                        // to current velocity, then vertical speed is replaced with 0.10 to 0.22.
                        le.setVelocity(le.getVelocity().add(kb).setY(0.10 + chargeLevel * 0.12));

                        // Hit impact
                        Location hitLoc = le.getLocation().add(0, le.getHeight() * 0.5, 0);
                        current.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, hitLoc, 5, 0.2, 0.3, 0.2, 0.08);
                        current.getWorld().spawnParticle(Particle.DUST, hitLoc, 4, 0.15, 0.15, 0.15, 0,
                                new Particle.DustOptions(Color.fromRGB(0, 180, 255), 0.6f));
                        // The hit sound also requires the tick to be a multiple of 4, so it plays
                        // on some damage passes only.
                        if (tick % 4 == 0) {
                            current.getWorld().playSound(hitLoc, Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.5f, 1.2f + (float) (chargeLevel * 0.3));
                        }

                        // FULL CHARGE: mark and handle burst
                        if (maxCharge) {
                            // Plays the max-charge hit cue on the first hit of the shot only.
                            if (!maxChargeCuePlayed[0]) {
                                maxChargeCuePlayed[0] = true;
                                current.getWorld().playSound(current.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 1.15f, 1.0f);
                            }
                            // add returns true only the first time, so each target gets one burst
                            // per shot, dealing 1.6 times the pulse damage (94.08 with the default
                            // values).
                            if (burstStarted.add(le.getUniqueId())) {
                                runFullChargeBurst(current, le, finalExplosionRadius, baseTickDamage * 1.6);
                            }
                        }
                    }
                }

                // --- SOUNDS ---
                if (tick == 0) {
                    // Launch: laser fire — multi-layered
                    current.getWorld().playSound(current.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM,
                            0.7f + (float) chargeLevel * 0.4f, (float) (1.1 - chargeLevel * 0.15));
                    current.getWorld().playSound(current.getLocation(), Sound.ITEM_TRIDENT_THUNDER,
                            0.5f + (float) chargeLevel * 0.3f, 1.4f);
                    current.getWorld().playSound(current.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.6f, 1.2f);
                }
                // Hum every fifth tick, skipped on the final tick, where the end sounds play.
                if (tick % 5 == 0 && tick < beamLifeTicks - 1) {
                    // Repeated laser hum
                    current.getWorld().playSound(current.getLocation(), Sound.BLOCK_BEACON_AMBIENT,
                            0.3f + (float) chargeLevel * 0.2f, 1.3f);
                }
                // Last run before the life check ends the task on the next tick.
                if (tick == beamLifeTicks - 1) {
                    // End: dying energy crackle
                    current.getWorld().playSound(current.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER,
                            0.65f, (float) (1.0 + chargeLevel * 0.1));
                    current.getWorld().playSound(current.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.4f, 1.8f);
                }
                // Advanced at the end so tick 0 is the first frame.
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Registers the beam so canUse and activate refuse new charges and stopBeam can cancel it.
        beamTasks.put(id, animTask);
    }

    /**
     * Full-charge targeted burst:
     *  - 1s lock on the target while energy converges on it
     *  - explosion with area damage and knockback, followed by a shockwave
     */
    private void runFullChargeBurst(Player shooter, LivingEntity target, double radius, double damage) {
        // Starts a 1-tick task on one target: a converging phase that holds the target still, an
        // explosion at t = 20 with target and area damage, then a shockwave, ending at t = 31. The
        // task is not stored in any map, so reset and stopBeam do not reach it.
        if (shooter == null || target == null || !shooter.isOnline() || !target.isValid()) return;

        // Sets the target's freeze ticks to 30 for the frozen look during the lock.
        target.setFreezeTicks(30); // visual freeze
        // Fixed at the target's position when the burst starts; since the target is held still for
        // the first 20 ticks, the effects stay on it.
        final Location center = target.getLocation().clone().add(0, 1.0, 0);

        new BukkitRunnable() {
            int t = 0;

            @Override
            public void run() {
                // Ends the burst without exploding once the target is no longer valid.
                if (!target.isValid()) { cancel(); return; }

                // Ticks 0 to 14: velocity is zeroed on each run, which pins the target in place.
                if (t <= 14) {
                    // --- Phase 1: Impact charge (0-14 ticks / 0.7s) ---
                    // Target held in place, sphere of converging energy particles. Gaining intensity.
                    target.setVelocity(new Vector(0, 0, 0));

                    double implProgress = t / 14.0; // 0→1
                    // The sphere shrinks from the full radius to 15 percent of it; at radius 10 it
                    // goes from 10 to 1.5 blocks.
                    double implRadius = radius * (1.0 - implProgress * 0.85); // shrinks dramatically

                    // Converging sphere: particles pull inward
                    int implCount = 16 + (int)(implProgress * 20);
                    for (int i = 0; i < implCount; i++) {
                        double angle = 2.0 * Math.PI * i / implCount;
                        double yAngle = (Math.random() - 0.5) * Math.PI;
                        double dist = implRadius * (0.5 + Math.random() * 0.5);
                        Location from = center.clone().add(
                                Math.cos(angle) * Math.cos(yAngle) * dist,
                                Math.sin(yAngle) * dist * 0.7,
                                Math.sin(angle) * Math.cos(yAngle) * dist);
                        // Color moves from (60, 160, 255) at t = 0 to (255, 255, 255) at t = 14.
                        int r = (int)(60 + implProgress * 195);
                        int g = (int)(160 + implProgress * 95);
                        int b = 255;
                        target.getWorld().spawnParticle(Particle.DUST, from, 1, 0, 0, 0, 0,
                                new Particle.DustOptions(Color.fromRGB(r, g, b),
                                        0.45f + (float) implProgress * 0.35f));
                    }
                    // Sparks at center
                    if (t > 5) {
                        // Sparks start at t = 6 and grow from 2 to 10 particles.
                        target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, center,
                                2 + (int)(implProgress * 8),
                                implRadius * 0.3, implRadius * 0.3, implRadius * 0.3, 0.04);
                    }
                    // Rising hum
                    if (t % 3 == 0) {
                        // Hum every third tick, rising in volume from 0.4 to 0.9 and in pitch from
                        // 0.5 to 1.7.
                        target.getWorld().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE,
                                0.4f + (float) implProgress * 0.5f, 0.5f + (float) implProgress * 1.2f);
                    }
                    // Bright core forms
                    target.getWorld().spawnParticle(Particle.DUST, center,
                            4 + (int) (implProgress * 10),
                            0.15 - implProgress * 0.1, 0.15 - implProgress * 0.1, 0.15 - implProgress * 0.1, 0,
                            new Particle.DustOptions(Color.WHITE, 0.3f + (float) implProgress * 0.9f));

                } else if (t <= 19) {
                    // --- Phase 2: Critical mass (15-19) ---
                    target.setVelocity(new Vector(0, 0, 0));
                    double pulse = Math.sin((t - 15) * Math.PI * 2) * 0.5 + 0.5;
                    target.getWorld().spawnParticle(Particle.DUST, center, 12,
                            0.05, 0.05, 0.05, 0,
                            new Particle.DustOptions(Color.WHITE, 1.0f + (float) pulse * 0.5f));
                    target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, center, 8, 0.1, 0.1, 0.1, 0.02);
                    // Charge sound plays once as phase 2 begins.
                    if (t == 15) {
                        target.getWorld().playSound(center, Sound.ENTITY_WARDEN_SONIC_CHARGE, 1.0f, 0.5f);
                    }

                } else if (t == 20) {
                    // --- Phase 3: EXPLOSION (tick 20 = after 1s of charge) ---
                    target.getWorld().spawnParticle(Particle.DUST, center, 40, 0.5, 0.5, 0.5, 0,
                            new Particle.DustOptions(Color.WHITE, 3.0f));
                    target.getWorld().spawnParticle(Particle.DUST, center, 80,
                            radius * 0.6, radius * 0.6, radius * 0.6, 0,
                            new Particle.DustOptions(Color.WHITE, 1.6f));
                    target.getWorld().spawnParticle(Particle.DUST, center, 60,
                            radius * 0.8, radius * 0.8, radius * 0.8, 0,
                            new Particle.DustOptions(Color.fromRGB(80, 200, 255), 1.2f));
                    target.getWorld().spawnParticle(Particle.DUST, center, 50,
                            radius, radius, radius, 0,
                            new Particle.DustOptions(Color.fromRGB(30, 100, 220), 0.8f));
                    target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, center, 40,
                            radius * 0.7, radius * 0.7, radius * 0.7, 0.15);
                    target.getWorld().spawnParticle(Particle.FLAME, center, 30,
                            radius * 0.5, radius * 0.5, radius * 0.5, 0.06);
                    // Explosion sounds — multi-layered
                    target.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.8f, 0.75f);
                    target.getWorld().playSound(center, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.4f, 0.8f);
                    target.getWorld().playSound(center, Sound.ENTITY_WARDEN_SONIC_BOOM, 0.9f, 0.6f);
                    target.getWorld().playSound(center, Sound.ITEM_TRIDENT_THUNDER, 1.0f, 0.7f);

                    // Damage + knockback target
                    target.damage(damage, shooter);
                    // After the target takes the burst damage, it is pushed away from the shooter
                    // at 0.6 + 0.12 * radius (1.8 at radius 10) with vertical speed set to 0.45.
                    target.setVelocity(target.getVelocity()
                            .add(target.getLocation().toVector().subtract(shooter.getLocation().toVector())
                                    .normalize().multiply(0.6 + radius * 0.12))
                            .setY(0.45));

                    // AoE damage + knockback on nearby entities
                    for (Entity near : target.getNearbyEntities(radius, radius, radius)) {
                        // Area damage reaches living entities in a box of half-size radius around
                        // the target, excluding the shooter; each is pushed away from the burst
                        // center and lifted to 0.35.
                        if (near instanceof LivingEntity living && !living.getUniqueId().equals(shooter.getUniqueId())) {
                            living.damage(damage, shooter);
                            Vector pushDir = living.getLocation().toVector().subtract(center.toVector());
                            // A direction shorter than 0.1 blocks is left unnormalized, so an
                            // entity at the center gets almost no push.
                            if (pushDir.lengthSquared() > 0.01) pushDir.normalize();
                            living.setVelocity(living.getVelocity().add(
                                    pushDir.multiply(0.7 + radius * 0.12)).setY(0.35));
                        }
                    }

                } else if (t <= 30) {
                    // --- Phase 4: Impulse wave (21-30, expanding shockwave) ---
                    double waveProgress = (t - 20) / 10.0; // 0→1
                    // Ring radius grows from 0.5r to 2r; at radius 10 it goes from 6.5 at t = 21
                    // to 20 at t = 30.
                    double waveRadius = radius * 0.5 + radius * 1.5 * waveProgress; // 0.5r→2r expansion
                    int wavePoints = 32 + (int)(waveProgress * 24);
                    Location waveLoc = center.clone();
                    // Ring height follows the target's current feet plus 0.1, since the explosion
                    // may have moved it.
                    waveLoc.setY(target.getLocation().getY() + 0.1);
                    for (int i = 0; i < wavePoints; i++) {
                        double angle = 2.0 * Math.PI * i / wavePoints;
                        Location wp = waveLoc.clone().add(
                                Math.cos(angle) * waveRadius, 0,
                                Math.sin(angle) * waveRadius);
                        // Size drops from 0.63 at t = 21 to 0 at t = 30; points smaller than 0.05
                        // are skipped.
                        float size = (float) (0.7 * (1.0 - waveProgress));
                        if (size > 0.05f) {
                            target.getWorld().spawnParticle(Particle.DUST, wp, 1, 0, 0, 0, 0,
                                    new Particle.DustOptions(Color.fromRGB(100, 200, 255), size));
                        }
                    }
                    // Vertical pillar dissipating upward
                    double pillarHeight = 8.0 * waveProgress;
                    // Pillar grows to 8 blocks while fading; at t = 30 the fade is 0 and nothing
                    // is drawn.
                    double pillarFade = 1.0 - waveProgress;
                    for (double y = 0; y < pillarHeight; y += 0.4) {
                        float pSize = (float) (0.5 * pillarFade * (1.0 - y / pillarHeight));
                        if (pSize > 0.05f) {
                            target.getWorld().spawnParticle(Particle.DUST,
                                    center.clone().add(0, y, 0), 2,
                                    0.08, 0, 0.08, 0,
                                    new Particle.DustOptions(Color.fromRGB(180, 230, 255), pSize));
                        }
                    }
                    // Scattered residual electric sparks
                    if (t < 25) {
                        // Residual sparks for t = 21 to 24.
                        target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, center,
                                3, radius * 0.4, radius * 0.4, radius * 0.4, 0.04);
                    }

                } else {
                    // Runs after t = 30, ending the burst about 1.5 seconds after it started.
                    cancel();
                }
                t++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void reset() {
        // Keys are copied first because stopChannel and stopBeam remove entries from the maps
        // being iterated. Running bursts are not affected.
        for (UUID id : new ArrayList<>(channels.keySet())) {
            stopChannel(id, false);
        }
        for (UUID id : new ArrayList<>(beamTasks.keySet())) {
            stopBeam(id, false);
        }
        // The clears also drop hold windows and markers of players with no task.
        channels.clear();
        beamTasks.clear();
        holdUntil.clear();
        maxChargeNotified.clear();
        // Reloads the tunables, so configuration changes apply to later shots.
        loadConfig();
    }
}
