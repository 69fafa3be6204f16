/*
 * Runs the cursed kit's slash skill, which damages living targets within a radius and inside a
 * randomly tilted arc in front of the player. Settings are read from the plugin config when the
 * skill is constructed and read again by reset. activate works out radius and damage from the kit
 * level and the limiter scales, then does one cut at once or, while sneaking, schedules a series
 * of weaker cuts. Each cut picks a random slash direction, filters nearby entities through
 * isCutTarget, damages those it hits, and spawns particles and a sweep sound. While
 * CursedTimeLockSkill reports concentration, the skill costs no mana and sets no cooldown.
 */
package me.prinolia.deadcycle.kit.cursed;

import java.util.concurrent.ThreadLocalRandom;

import me.prinolia.deadcycle.DeadCyclePlugin;
import me.prinolia.deadcycle.kit.KitManager;
import me.prinolia.deadcycle.kit.Skill;
import me.prinolia.deadcycle.kit.SkillManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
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

public class CursedCutSkill implements Skill {
    private final DeadCyclePlugin plugin;
    private final SkillManager skillManager;
    /**
     * Tuning values filled by loadConfig; each one is clamped to a floor there, so a bad config
     * entry cannot make them zero or negative.
     */
    private int manaCost;
    private long cooldownMs;
    private long cooldownReducePerLevelMs;
    private long minCooldownMs;
    private double baseDamage;
    private double damagePerLevel;
    private double baseRadius;
    private double radiusPerLevel;
    private double maxRadius;
    private int slashSwarmHits;
    private long slashSwarmTickDelay;
    private double slashSwarmDamageMultiplier;

    public CursedCutSkill(DeadCyclePlugin plugin, SkillManager skillManager) {
        this.plugin = plugin;
        this.skillManager = skillManager;
        loadConfig();
    }

    /**
     * Each setting falls back to its default when missing and is then clamped. maxRadius is
     * floored at baseRadius, so the radius cap is never below the starting radius.
     */
    private void loadConfig() {
        this.manaCost = Math.max(1, plugin.getConfig().getInt("skills.cursed.cut.xp_cost", 8));
        this.cooldownMs = Math.max(250L, plugin.getConfig().getLong("skills.cursed.cut.cooldown_ms", 4_200L));
        this.cooldownReducePerLevelMs = Math.max(0L, plugin.getConfig().getLong("skills.cursed.cut.cooldown_reduce_per_level_ms", 170L));
        this.minCooldownMs = Math.max(350L, plugin.getConfig().getLong("skills.cursed.cut.cooldown_min_ms", 1_300L));
        this.baseDamage = Math.max(0.1D, plugin.getConfig().getDouble("skills.cursed.cut.damage_base", 6.0D));
        this.damagePerLevel = Math.max(0.0D, plugin.getConfig().getDouble("skills.cursed.cut.damage_per_level", 0.4D));
        this.baseRadius = Math.max(1.4D, plugin.getConfig().getDouble("skills.cursed.cut.radius_base", 3.8D));
        this.radiusPerLevel = Math.max(0.0D, plugin.getConfig().getDouble("skills.cursed.cut.radius_per_level", 0.08D));
        this.maxRadius = Math.max(this.baseRadius, plugin.getConfig().getDouble("skills.cursed.cut.radius_max", 5.5D));
        this.slashSwarmHits = Math.max(2, plugin.getConfig().getInt("skills.cursed.cut.shift_hits", 16));
        this.slashSwarmTickDelay = Math.max(1L, plugin.getConfig().getLong("skills.cursed.cut.shift_hit_delay_ticks", 3L));
        this.slashSwarmDamageMultiplier = Math.max(0.15D, plugin.getConfig().getDouble("skills.cursed.cut.shift_damage_multiplier", 0.55D));
    }

    @Override
    public String getId() {
        return "cursed_cut";
    }

    @Override
    public String getDisplayName() {
        return "§cРазрез";
    }

    @Override
    public double getManaCost(Player p) {
        // Concentration makes the skill free; canUse and getErrorMessage skip the mana check under
        // the same condition.
        if (p != null && CursedTimeLockSkill.isConcentrationActive(p.getUniqueId())) {
            return 0.0D;
        }
        return this.manaCost;
    }

    /**
     * Each level past the first takes cooldownReducePerLevelMs off, with minCooldownMs as the
     * floor. With the defaults, level 5 gives 4200 - 4*170 = 3520 ms. Level 20 would give 970 ms,
     * so it is raised to 1300 ms.
     */
    @Override
    public long getCooldownMs(Player p) {
        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        long reduced = this.cooldownMs - (Math.max(0, level - 1) * this.cooldownReducePerLevelMs);
        return Math.max(this.minCooldownMs, reduced);
    }

    @Override
    public boolean canUse(Player p) {
        if (p == null || !p.isOnline()) {
            return false;
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return false;
        }
        // This check comes before the mana check, so concentration allows use even with too little
        // mana. getErrorMessage mirrors this order and returns null exactly where this method
        // returns true.
        if (CursedTimeLockSkill.isConcentrationActive(p.getUniqueId())) {
            return true;
        }
        return CursedLimiterSkill.hasEnoughSkillMana(p, this.manaCost);
    }

    @Override
    public String getErrorMessage(Player p) {
        if (p == null || !p.isOnline()) {
            return "§cИгрок не в сети.";
        }
        if (plugin.kit().getKit(p.getUniqueId()) != KitManager.Kit.CURSED) {
            return "§cЭтот навык доступен только киту Проклятый богами.";
        }
        if (CursedTimeLockSkill.isConcentrationActive(p.getUniqueId())) {
            return null;
        }
        if (!CursedLimiterSkill.hasEnoughSkillMana(p, this.manaCost)) {
            return CursedLimiterSkill.getManaErrorMessage(p, this.manaCost);
        }
        return null;
    }

    @Override
    public void activate(Player p) {
        if (p == null || !p.isOnline()) {
            return;
        }
        int level = plugin.progress().getKitLevel(p.getUniqueId(), KitManager.Kit.CURSED);
        int limiter = CursedLimiterSkill.getOpenedLimiter(p.getUniqueId());
        boolean concentration = CursedTimeLockSkill.isConcentrationActive(p.getUniqueId());
        // The level cap applies before the limiter scale, so an opened limiter can push the radius
        // past maxRadius. With the defaults at level 11: radius = min(5.5, 3.8 + 10*0.08) = 4.6
        // and damage = 6.0 + 10*0.4 = 10.0, both then multiplied by the limiter scales.
        double radius = Math.min(this.maxRadius, this.baseRadius + (Math.max(0, level - 1) * this.radiusPerLevel)) * CursedLimiterSkill.getRadiusScale(limiter);
        double damage = (this.baseDamage + (Math.max(0, level - 1) * this.damagePerLevel)) * CursedLimiterSkill.getDamageScale(limiter);

        // Radius, damage and limiter are captured now, so a level or limiter change during a
        // series does not affect hits already queued. With the defaults, 16 hits land 3 ticks
        // apart (delays 0 to 45 ticks), each at 0.55 of the full damage.
        if (p.isSneaking()) {
            p.sendActionBar(Component.text("Разрез: серия"));
            for (int i = 0; i < this.slashSwarmHits; i++) {
                final int hitIndex = i;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // Each scheduled hit checks the player's state again, because the player may
                    // log out or die between hits.
                    if (!p.isOnline() || p.isDead()) {
                        return;
                    }
                    performCut(p, radius, damage * this.slashSwarmDamageMultiplier, limiter, hitIndex, true);
                }, this.slashSwarmTickDelay * i);
            }
        } else {
            performCut(p, radius, damage, limiter, 0, false);
        }

        // Usage is registered once per activation, even when a series of hits follows.
        if (plugin.bossDuel() != null) {
            plugin.bossDuel().registerSkillUsage(p, getId());
        }

        // The cooldown starts right away, not when a series finishes. Concentration is read once
        // at the start of activate.
        if (!concentration) {
            long cooldown = getCooldownMs(p);
            skillManager.setCooldown(p.getUniqueId(), getId(), System.currentTimeMillis() + cooldown);
        }
    }

    private void performCut(Player player, double radius, double damage, int limiter, int hitIndex, boolean shiftMode) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        // Shift mode spreads the slash much wider (up to 120 degrees of yaw against 34) so a
        // series sweeps around the player.
        Vector slashDirection = shiftMode
            ? randomizedSlashDirection3d(look, 120.0D, 65.0D)
            : randomizedSlashDirection3d(look, 34.0D, 26.0D);
        int hits = 0;
        // The box spans radius horizontally and 1.9 blocks vertically around the feet. The
        // distance check below trims it to a sphere measured from the eye.
        for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), radius, 1.9D, radius)) {
            if (!(entity instanceof LivingEntity target) || !isCutTarget(target, player)) {
                continue;
            }
            // Distance runs from the eye to the target's feet position, not to its centre.
            Vector toTarget = target.getLocation().toVector().subtract(eye.toVector());
            double distance = toTarget.length();
            if (distance <= 0.0001D || distance > radius) {
                continue;
            }


            Vector dir = toTarget.clone().normalize();
            double dot = slashDirection.dot(dir);
            // Both vectors are unit length, so the dot product is the cosine of the angle between
            // them. 0.18 lets through targets up to about 80 degrees off the slash, and -0.15 up
            // to about 99 degrees, slightly behind.
            if (dot < (shiftMode ? -0.15D : 0.18D)) {
                continue;
            }
            target.damage(damage, player);
            // Clearing the no-damage window lets the next series hit, a few ticks later, register
            // instead of being absorbed.
            target.setNoDamageTicks(0);
            hits++;
        }

        spawnCutFx(player, radius, limiter, hitIndex, shiftMode, slashDirection);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.9F, shiftMode ? 1.45F : 1.2F);
        // The action bar is shown only on hits; during a series, each hit's message replaces the
        // previous one.
        if (hits > 0) {
            if (shiftMode) {
                player.sendActionBar(Component.text("Серия разрезов: попаданий " + hits));
            } else {
                player.sendActionBar(Component.text("Разрез попал по целям: " + hits));
            }
        }
    }

    private void spawnCutFx(Player player, double radius, int limiter, int hitIndex, boolean shiftMode, Vector slashDirection) {
        Location center = player.getLocation().clone().add(0.0D, 1.0D, 0.0D);
        // Builds a frame from the slash direction: forward, a horizontal right vector and up =
        // forward × right. Each has a fallback axis when it degenerates.
        Vector forward = slashDirection.lengthSquared() < 0.0001D ? player.getLocation().getDirection().normalize() : slashDirection.clone().normalize();
        // Rotates forward by 90 degrees in the horizontal plane. This is zero when the slash
        // points straight up or down, which is why there is an x-axis fallback.
        Vector right = new Vector(-forward.getZ(), 0.0D, forward.getX());
        if (right.lengthSquared() < 0.0001D) {
            right = new Vector(1, 0, 0);
        }
        right.normalize();
        Vector up = forward.clone().crossProduct(right);
        if (up.lengthSquared() < 0.0001D) {
            up = new Vector(0, 1, 0);
        }
        up.normalize();
        double visualScale = CursedLimiterSkill.getVisualScale(limiter);

        // Nine sweep points spaced 0.26 * scale apart along right, centred about 1.15 blocks
        // ahead, with random depth and vertical jitter that is larger in shift mode.
        for (int i = -4; i <= 4; i++) {
            double offset = i * 0.26D * visualScale;
            double verticalOffset = shiftMode
                ? ThreadLocalRandom.current().nextDouble(-0.42D, 0.42D) * visualScale
                : ThreadLocalRandom.current().nextDouble(-0.16D, 0.16D) * visualScale;
            Location point = center.clone()
                .add(forward.clone().multiply(1.15D + ThreadLocalRandom.current().nextDouble(-0.18D, 0.20D)))
                .add(right.clone().multiply(offset))
                .add(up.clone().multiply(verticalOffset));
            player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, point, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            player.getWorld().spawnParticle(Particle.CRIT, point, 2, 0.03D, 0.03D, 0.03D, 0.01D);
        }

        // The ring radius is 0.35 of the cut radius, kept between 0.6 and 2.0 before visual
        // scaling. For example, radius 4.6 gives 1.61, and any radius of 5.72 or more hits the 2.0
        // cap.
        double circleRadius = Math.max(0.6D, Math.min(2.0D, radius * 0.35D)) * visualScale;
        // The dust count grows with the limiter and shift mode, for example limiter 2 in shift
        // mode gives 8 + 6 + 4 = 18 particles.
        int redDust = 8 + limiter * 3 + (shiftMode ? 4 : 0);
        for (int i = 0; i < redDust; i++) {
            // hitIndex turns each series ring by a further 0.18 rad, so successive rings do not
            // overlap exactly.
            double angle = ((Math.PI * 2.0D) / redDust) * i + (hitIndex * 0.18D);
            Location point = center.clone().add(Math.cos(angle) * circleRadius, 0.08D, Math.sin(angle) * circleRadius);
            player.getWorld().spawnParticle(
                Particle.DUST,
                point,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                new Particle.DustOptions(Color.fromRGB(180, 30, 42), 1.05F + (limiter * 0.08F))
            );
        }
    }

    /**
     * The base is turned by a random yaw about the vertical axis, flattened to horizontal, and
     * then given a random pitch. The result's elevation therefore comes only from the random pitch
     * offset, not from the base vector's own vertical angle.
     */
    private Vector randomizedSlashDirection3d(Vector base, double maxYawOffsetDegrees, double maxPitchOffsetDegrees) {
        Vector dir = (base == null || base.lengthSquared() < 0.0001D) ? new Vector(0, 0, 1) : base.clone().normalize();

        double yawOffset = ThreadLocalRandom.current().nextDouble(-maxYawOffsetDegrees, maxYawOffsetDegrees);
        double yawRad = Math.toRadians(yawOffset);
        double cos = Math.cos(yawRad);
        double sin = Math.sin(yawRad);
        // This is a standard 2D rotation of the x/z components by the yaw angle.
        double x = dir.getX() * cos - dir.getZ() * sin;
        double z = dir.getX() * sin + dir.getZ() * cos;

        double pitchOffset = ThreadLocalRandom.current().nextDouble(-maxPitchOffsetDegrees, maxPitchOffsetDegrees);
        double pitchRad = Math.toRadians(pitchOffset);

        Vector horizontal = new Vector(x, 0.0D, z);
        // If the base points straight up or down, its horizontal part vanishes and +z is used
        // instead.
        if (horizontal.lengthSquared() < 0.0001D) {
            horizontal = new Vector(0, 0, 1);
        }
        horizontal.normalize();

        double y = Math.sin(pitchRad);
        double h = Math.cos(pitchRad);
        // cos² + sin² = 1 for a unit horizontal vector, so the result is already unit length
        // before normalize.
        Vector rotated = horizontal.multiply(h).setY(y);
        if (rotated.lengthSquared() < 0.0001D) {
            rotated = new Vector(0, 0, 1);
        }
        return rotated.normalize();
    }

    /**
     * Checks run in order: the source itself, then invalid or dead entities. Players count only
     * when the duel manager exists and allows damage between the two. Any Monster counts, then
     * marked bosses, then entities carrying the clone or summon mark.
     */
    private boolean isCutTarget(LivingEntity target, Player source) {
        if (target == null || source == null) {
            return false;
        }
        if (target.getUniqueId().equals(source.getUniqueId())) {
            return false;
        }
        if (!target.isValid() || target.isDead()) {
            return false;
        }
        if (target instanceof Player other) {
            return plugin.duels() != null && plugin.duels().isDuelDamageAllowed(source.getUniqueId(), other.getUniqueId());
        }
        if (target instanceof Monster) {
            return true;
        }
        if (isBoss(target)) {
            return true;
        }
        return isPlayerOwnedCompanion(target);
    }

    private boolean isBoss(LivingEntity target) {
        if (target instanceof Zombie zombie) {
            if (plugin.bossDuel() == null) {
                return false;
            }
            // Only a zombie whose boss mark is stored as byte 1 counts; a missing key or any other
            // value does not.
            Byte bossMark = zombie.getPersistentDataContainer().get(plugin.bossDuel().bossMarkKey(), PersistentDataType.BYTE);
            return bossMark != null && bossMark == (byte) 1;
        }
        return false;
    }

    private boolean isPlayerOwnedCompanion(LivingEntity target) {
        // The clone mark is checked first; if it is not set, the summon mark decides the result.
        if (plugin.cloneKit() != null) {
            Byte cloneMark = target.getPersistentDataContainer().get(plugin.cloneKit().cloneMarkKey(), PersistentDataType.BYTE);
            if (cloneMark != null && cloneMark == (byte) 1) {
                return true;
            }
        }
        if (plugin.summonerKit() != null) {
            Byte summonMark = target.getPersistentDataContainer().get(plugin.summonerKit().summonMarkKey(), PersistentDataType.BYTE);
            return summonMark != null && summonMark == (byte) 1;
        }
        return false;
    }

    /**
     * Reloads the tuning values from config; activations already scheduled keep the values they
     * captured.
     */
    @Override
    public void reset() {
        loadConfig();
    }
}
