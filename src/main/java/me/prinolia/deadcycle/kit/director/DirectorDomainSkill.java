/*
 * Runs a timed area skill for the Director kit. activate spawns a ring of block displays at the
 * caster's position and starts a repeating task every 2 ticks. Each run of tickDomain checks the
 * owner, moves the displays and refreshes the owner's buffs. Every fifth run it slows, weakens,
 * damages and pulls valid targets toward the fixed center. activeDomains, keyed by owner, is
 * shared by activate, tickDomain, stopDomain and reset, and stopDomain is the single place that
 * cancels the task and removes the displays.
 */
package me.prinolia.deadcycle.kit.director;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class DirectorDomainSkill implements Skill {

    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;

    /**
     * Per-owner domain record. The center is captured once and does not follow the player. The
     * display list holds the 22 floor displays first and then the upper ones, and animateDisplays
     * relies on that order. frame counts completed task runs.
     */
    private static final class DomainState {
        int taskId;
        long untilMs;
        Location center;
        List<UUID> displays = new ArrayList<>();
        int frame;
    }

    /**
     * Holds at most one domain per owner UUID. An entry exists only between activate and
     * stopDomain.
     */
    private final Map<UUID, DomainState> activeDomains = new HashMap<>();

    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private int durationSeconds;
    private double radius;
    private double tickDamageBase;
    private double tickDamagePerLevel;

    public DirectorDomainSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each value is clamped to a lower bound, so a bad config cannot give, for example, a radius
     * below 3 or a minimum cooldown below 10 seconds.
     */
    private void loadConfig() {
        manaCost = Math.max(1, plugin.getConfig().getInt("skills.director.domain.xp_cost", 40));
        cooldownMs = Math.max(5_000L, plugin.getConfig().getLong("skills.director.domain.cooldown_ms", 36_000L));
        cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.director.domain.cooldown_reduce_per_level_ms", 260L));
        minCooldownMs = Math.max(10_000L, plugin.getConfig().getLong("skills.director.domain.cooldown_min_ms", 18_000L));
        durationSeconds = Math.max(4, plugin.getConfig().getInt("skills.director.domain.duration_seconds", 9));
        radius = Math.max(3.0, plugin.getConfig().getDouble("skills.director.domain.radius", 6.0));
        tickDamageBase = Math.max(0.0, plugin.getConfig().getDouble("skills.director.domain.tick_damage_base", 1.0));
        tickDamagePerLevel = Math.max(0.0, plugin.getConfig().getDouble("skills.director.domain.tick_damage_per_level", 0.1));
    }

    @Override
    public String getId() {
        return "director_domain";
    }

    @Override
    public String getDisplayName() {
        return "§5Купол Постановки";
    }

    @Override
    public double getManaCost(Player p) {
        return manaCost;
    }

    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getDirectorLevel(p.getUniqueId());
        // Level 1 or lower gives no reduction. Example with defaults: level 10 gives 36000 - 9*260
        // = 33660 ms, while level 80 gives 15460, which the line below lifts to the 18000 floor.
        long reduced = cooldownMs - Math.max(0, level - 1) * cooldownReducePerLevelMs;
        return Math.max(minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) return false;
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DIRECTOR) return false;
        // Refuses a second cast while the player's own domain is still running.
        if (activeDomains.containsKey(p.getUniqueId()))
            return false;
        // The cost is checked against the player's experience level, not a separate mana pool.
        return p.getLevel() >= manaCost;
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) return "§cИгрок не в сети.";
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.DIRECTOR) {
            return "§cЭтот навык доступен только киту Режиссёр Реальности.";
        }
        if (activeDomains.containsKey(p.getUniqueId())) {
            return "§cКупол уже активен.";
        }
        if (p.getLevel() < manaCost) {
            return "§cНедостаточно маны! Нужно: " + manaCost + ", есть: " + p.getLevel();
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) return;
        UUID ownerId = p.getUniqueId();
        // Clears any leftover domain for this owner first, so its task and displays are not left
        // running when activate is reached without canUse.
        stopDomain(ownerId);
        // The level is captured once here, so damage stays fixed for the whole domain even if the
        // level changes mid-cast.
        int level = plugin.progress().getDirectorLevel(ownerId);

        DomainState state = new DomainState();
        state.center = p.getLocation().clone();
        // The end is wall-clock time; with the default 9 seconds, untilMs is now + 9000.
        state.untilMs = System.currentTimeMillis() + durationSeconds * 1000L;
        state.displays.addAll(spawnDomeDisplays(state.center, radius));

        // tickDomain looks its state up in activeDomains, which is filled just below. A run that
        // finds no entry simply returns.
        state.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin,
                () -> tickDomain(ownerId, level), 0L, 2L);

        activeDomains.put(ownerId, state);
        p.getWorld().playSound(p.getLocation(), Sound.BLOCK_END_PORTAL_SPAWN, 0.9f, 1.2f);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_WARDEN_SONIC_CHARGE, 0.7f, 1.5f);

        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        long cooldown = getCooldownMs(p);
        // The cooldown is stored as an absolute end timestamp, using the level at cast time.
        skillManager.setCooldown(ownerId, getId(), System.currentTimeMillis() + cooldown);
    }

    private void tickDomain(UUID ownerId, int level) {
        DomainState state = activeDomains.get(ownerId);
        if (state == null) return;

        Player owner = Bukkit.getPlayer(ownerId);
        // The checks are ordered so that a missing, offline or dead owner, a kit change or an
        // expired timer each tear the domain down before any effect is applied.
        if (owner == null || !owner.isOnline() || owner.isDead()) {
            stopDomain(ownerId);
            return;
        }
        if (plugin.kit().getKit(ownerId) != KitManager.Kit.DIRECTOR) {
            stopDomain(ownerId);
            return;
        }
        if (System.currentTimeMillis() >= state.untilMs) {
            stopDomain(ownerId);
            return;
        }

        // frame is incremented before the modulo check, so control fires on frames 5, 10, 15 and
        // so on, every 10 ticks. Over the default 9 seconds that is about 18 pulses.
        state.frame++;
        animateDisplays(state);

        // Персональная аура владельца
        owner.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 12, 1, true, false, true));
        // Both effects last 12 ticks but are reapplied every 2 ticks, so they hold while the
        // domain runs and lapse shortly after it stops. Amplifier 1 is Speed II and 0 is
        // Resistance I.
        owner.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 12, 0, true, false, true));

        // Контроль раз в 5 кадров (10 тиков) - сильный, но не мгновенный
        if (state.frame % 5 == 0) {
            // Example with defaults: level 11 gives 1.0 + 10*0.1 = 2.0 damage per pulse.
            double damage = tickDamageBase + Math.max(0, level - 1) * tickDamagePerLevel;
            applyDomainControl(owner, state.center, radius, damage);
            owner.getWorld().playSound(owner.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.45f, 1.9f);
        }
    }

    /**
     * Places 22 tinted-glass displays on a circle of the full radius at +0.2 height, then 14
     * purple displays at 0.72 of the radius at +2.15. They are non-persistent, so they are not
     * saved with the chunk. Without a world, the list comes back empty.
     */
    private List<UUID> spawnDomeDisplays(Location center, double domeRadius) {
        List<UUID> ids = new ArrayList<>();
        if (center == null || center.getWorld() == null) return ids;
        World world = center.getWorld();

        // Контур пола
        int floorPoints = 22;
        for (int i = 0; i < floorPoints; i++) {
            // The points are evenly spaced; for example, i = 11 of 22 gives angle π, opposite the
            // first point.
            double angle = (Math.PI * 2.0 * i) / floorPoints;
            Location spawn = center.clone().add(Math.cos(angle) * domeRadius, 0.2, Math.sin(angle) * domeRadius);
            BlockDisplay d = world.spawn(spawn, BlockDisplay.class);
            d.setBlock(Bukkit.createBlockData(Material.TINTED_GLASS));
            d.setInvulnerable(true);
            d.setGravity(false);
            d.setPersistent(false);
            ids.add(d.getUniqueId());
        }

        // Верхний контур
        int upperPoints = 14;
        for (int i = 0; i < upperPoints; i++) {
            double angle = (Math.PI * 2.0 * i) / upperPoints;
            Location spawn = center.clone().add(Math.cos(angle) * (domeRadius * 0.72), 2.15, Math.sin(angle) * (domeRadius * 0.72));
            BlockDisplay d = world.spawn(spawn, BlockDisplay.class);
            d.setBlock(Bukkit.createBlockData(Material.PURPLE_STAINED_GLASS));
            d.setInvulnerable(true);
            d.setGravity(false);
            d.setPersistent(false);
            ids.add(d.getUniqueId());
        }

        return ids;
    }

    /**
     * Recomputes every position from the display's index instead of moving it by a delta, so a
     * skipped frame causes no drift. Displays that no longer exist are skipped.
     */
    private void animateDisplays(DomainState state) {
        // Must match the floor count in spawnDomeDisplays, or floor and upper displays would be
        // mixed up.
        int floorPoints = 22;
        double floorRadius = radius;
        double upperRadius = radius * 0.72;

        for (int i = 0; i < state.displays.size(); i++) {
            UUID id = state.displays.get(i);
            Entity entity = Bukkit.getEntity(id);
            if (!(entity instanceof BlockDisplay display) || !display.isValid()) continue;

            boolean isFloor = i < floorPoints;
            int localIndex = isFloor ? i : (i - floorPoints);
            // The upper count comes from the list size (14 normally), and max(1, …) keeps the
            // division below from being by zero.
            int points = isFloor ? floorPoints : Math.max(1, state.displays.size() - floorPoints);
            double angleBase = (Math.PI * 2.0 * localIndex) / points;
            // The floor turns by +0.09 rad per frame and the upper ring by -0.12, so the two rings
            // spin in opposite directions.
            double spin = isFloor ? (state.frame * 0.09) : (-state.frame * 0.12);
            double angle = angleBase + spin;
            double r = isFloor ? floorRadius : upperRadius;

            // Floor displays bob between 0.02 and 0.38, and upper ones between 1.91 and 2.39. The
            // localIndex phase offset makes the ring ripple instead of rising as one.
            double y = isFloor
                    ? 0.2 + Math.sin((state.frame * 0.12) + localIndex) * 0.18
                    : 2.15 + Math.sin((state.frame * 0.16) + localIndex * 0.6) * 0.24;

            Location to = state.center.clone().add(Math.cos(angle) * r, y, Math.sin(angle) * r);
            display.teleport(to);
        }
    }

    private void applyDomainControl(Player owner, Location center, double domainRadius, double tickDamage) {
        // This is a box query with half-extents radius, 4.5 and radius, so targets in the box
        // corners slightly beyond the circular radius are also hit.
        for (Entity entity : owner.getWorld().getNearbyEntities(center, domainRadius, 4.5, domainRadius)) {
            if (!(entity instanceof LivingEntity target)) continue;
            if (!isValidTarget(owner, target)) continue;

            // Контроль: сильный слоу + слабость + урон
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 2, true, false, true));
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 30, 1, true, false, true));
            target.damage(tickDamage, owner);

            // Only the horizontal pull is used. A target almost exactly at the center is not
            // pushed, which avoids normalizing a zero vector.
            Vector pull = center.toVector().subtract(target.getLocation().toVector()).setY(0.0);
            if (pull.lengthSquared() > 0.0001) {
                // Keeps 40% of the current velocity and adds 0.25 toward the center plus a small
                // 0.05 lift.
                target.setVelocity(target.getVelocity().multiply(0.4).add(pull.normalize().multiply(0.25).setY(0.05)));
            }
        }
    }

    /**
     * Players are hit only when the duel system allows damage between the two, or when both are in
     * an active boss duel. Spectators and the caster are always excluded. Non-players qualify if
     * they are monsters, marked bosses, or carry a clone or summon mark.
     */
    private boolean isValidTarget(Player source, LivingEntity target) {
        if (source == null || target == null) return false;
        if (target.getUniqueId().equals(source.getUniqueId()))
            return false;
        if (!target.isValid() || target.isDead()) return false;

        if (target instanceof Player other) {
            if (other.getGameMode() == GameMode.SPECTATOR) return false;
            if (plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId())) {
                return true;
            }
            if (plugin.bossDuel() != null && plugin.bossDuel().isDuelActive()) {
                return plugin.bossDuel().isDuelPlayer(source.getUniqueId()) && plugin.bossDuel().isDuelPlayer(other.getUniqueId());
            }
            return false;
        }

        if (target instanceof Monster) return true;
        if (isBoss(target)) return true;
        return isPlayerOwnedCompanion(target);
    }

    private boolean isBoss(LivingEntity target) {
        // Only zombies can count as bosses. A byte value of 1 under either the boss key or the
        // mini-boss key qualifies.
        if (!(target instanceof Zombie zombie)) return false;
        if (plugin.bossDuel() != null) {
            Byte mark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            if (mark != null && mark == (byte) 1) return true;
        }
        if (plugin.miniBoss() != null) {
            Byte mark = zombie.getPersistentDataContainer().get(plugin.miniBoss().miniBossMarkKey(), PersistentDataType.BYTE);
            return mark != null && mark == (byte) 1;
        }
        return false;
    }

    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        // Each mark is checked only when its kit service exists, and a byte value of 1 under
        // either key makes the entity a target.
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

    private void stopDomain(UUID ownerId) {
        // Removing first makes repeat calls no-ops. This matters because the task calls stopDomain
        // on itself and reset calls it for every owner.
        DomainState state = activeDomains.remove(ownerId);
        if (state == null) return;

        Bukkit.getScheduler().cancelTask(state.taskId);
        for (UUID displayId : state.displays) {
            Entity entity = Bukkit.getEntity(displayId);
            if (entity instanceof BlockDisplay display && display.isValid()) {
                display.remove();
            }
        }
    }

    @Override
    public void reset() {
        loadConfig();
        // Iterates over a copy of the keys, because stopDomain removes entries from the map during
        // the loop.
        for (UUID ownerId : new ArrayList<>(activeDomains.keySet())) {
            stopDomain(ownerId);
        }
    }
}
